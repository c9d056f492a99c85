/*
 * Stand-in for the APMS web service, which can't be had here; it is not the real service.
 * A small HTTPS server on 127.0.0.1:443 that answers getAccountList, getToDoList and
 * finishApplication from the records in stubs/apms-data.xml, held in memory while it runs.
 * Start it from the repository root: java stubs/ApmsStub.java
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ApmsStub {
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String PATH = "/APMSWebService/services/Service";
	static final String KEY_STORE = "stubs/apms-stub.p12";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final String[] ACCOUNT_FILTER = {"system_type", "system_id", "custodian", "account_type", "cost_center"};
	static final String[] FINISH_FIELDS = {"account_end_date", "home_dir", "account", "finish_date", "comment", "status", "cus_emp_no"};

	/** A request the service can't answer; sent back as a SOAP Fault with HTTP 500. */
	static class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	public static void main(String[] args) throws Exception {
		start("stubs/apms-data.xml");
		System.out.println("APMS stand-in listening on https://127.0.0.1:443" + PATH);
	}

	/** Starts the stand-in on the records of dataFile; stop it with stop(0) on the server returned. */
	public static HttpsServer start(String dataFile) throws Exception {
		Document data = newBuilder().parse(Path.of(dataFile).toFile());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(KEY_STORE))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(PATH, exchange -> handle(data, exchange));
		server.start();
		return server;
	}

	static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	// The default executor runs one exchange at a time, so the records need no lock.
	static void handle(Document data, HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			answer = answer(data, exchange.getRequestBody().readAllBytes());
		} catch (Fault fault) {
			code = 500;
			answer = fault(fault.getMessage());
		} catch (Exception e) {
			code = 500;
			answer = fault("server error: " + e);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String answer(Document data, byte[] request) throws Exception {
		if (request.length == 0) {
			throw new Fault("empty request body");
		}
		Document envelope;
		try {
			envelope = newBuilder().parse(new ByteArrayInputStream(request));
		} catch (org.xml.sax.SAXException e) {
			throw new Fault("malformed request: " + e.getMessage());
		}
		NodeList bodies = envelope.getElementsByTagNameNS(SOAP_NS, "Body");
		Element operation = bodies.getLength() == 0 ? null : element(bodies.item(0).getFirstChild());
		if (operation == null) {
			throw new Fault("no operation in the SOAP Body");
		}
		Map<String, String> params = new HashMap<>();
		for (Element param = element(operation.getFirstChild()); param != null; param = element(param.getNextSibling())) {
			params.put(param.getLocalName(), param.getTextContent());
		}

		String name = operation.getLocalName();
		List<Element> matched = new ArrayList<>();
		if (name.equals("getAccountList")) {
			for (Element account : records(data, "account")) {
				boolean match = true;
				for (String field : ACCOUNT_FILTER) {
					String wanted = params.getOrDefault(field, "");
					match &= wanted.isEmpty() || wanted.equals(account.getAttribute(field));
				}
				if (match) {
					matched.add(account);
				}
			}
		} else if (name.equals("getToDoList")) {
			for (Element application : records(data, "application")) {
				if (application.getAttribute("custodian").equals(params.get("custodian"))
						&& !application.hasAttribute("finish_date")) {
					matched.add(application);
				}
			}
		} else if (name.equals("finishApplication")) {
			for (Element application : records(data, "application")) {
				if (application.getAttribute("doc_no").equals(params.get("doc_no"))
						&& application.getAttribute("apply_no").equals(params.get("apply_no"))) {
					for (String field : FINISH_FIELDS) {
						application.setAttribute(field, params.getOrDefault(field, ""));
					}
					matched.add(application);
					break;
				}
			}
			if (matched.isEmpty()) {
				throw new Fault("no such application: doc_no " + params.get("doc_no") + ", apply_no " + params.get("apply_no"));
			}
		} else {
			throw new Fault("unknown operation: " + name);
		}

		Document response = newBuilder().newDocument();
		Element result = response.createElement(name + "Response");
		for (Element record : matched) {
			result.appendChild(response.importNode(record, true));
		}
		return envelope(response, result);
	}

	static String fault(String message) {
		try {
			Document response = newBuilder().newDocument();
			Element fault = response.createElementNS(SOAP_NS, "soapenv:Fault");
			fault.appendChild(response.createElement("faultcode")).setTextContent("soapenv:Client");
			fault.appendChild(response.createElement("faultstring")).setTextContent(message);
			return envelope(response, fault);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Wraps content in a SOAP envelope of the document and writes it out. */
	static String envelope(Document response, Element content) throws Exception {
		Element envelope = response.createElementNS(SOAP_NS, "soapenv:Envelope");
		response.appendChild(envelope);
		envelope.appendChild(response.createElementNS(SOAP_NS, "soapenv:Body")).appendChild(content);
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(text));
		return text.toString();
	}

	static List<Element> records(Document data, String tag) {
		List<Element> records = new ArrayList<>();
		NodeList nodes = data.getDocumentElement().getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			records.add((Element) nodes.item(i));
		}
		return records;
	}

	/** The first element at or after node among its siblings, or null. */
	static Element element(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
