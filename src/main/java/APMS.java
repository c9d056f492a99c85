/*
 * Command-line client that sends one SOAP request to a web service over HTTPS and prints the
 * reply. main picks the operation from the first argument, copies the remaining arguments into
 * public instance fields, and calls executePost. executePost asks getPostData to build the XML
 * envelope from those fields, escaping each value with escapeXml. Before connecting, executePost
 * installs a JVM-wide SSL socket factory whose DelegatingTrustManager defers to the JRE default
 * trust store, and sets hv as the default host name verifier. Fields must therefore be set before
 * executePost runs, and the TLS settings it changes are global JVM state.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class APMS {
	public final static boolean DEBUG 	= false;
	/**
	 * When true, executePost posts to URL_TEST; when false, it posts to URL_PRODUCTION.
	 */
	public final static boolean TEST	= true;
	
	public final static String URL_TEST			= "https://apms-test.example/APMSWebService/services/Service?wsdl/getAccountList";			// Test server
	public final static String URL_PRODUCTION	= "https://apms-prod.example/APMSWebService/services/Service?wsdl";  // Production server
	
	/**
	 * Each of these three names is matched against args[0], sent as the SOAPAction header, and
	 * selects the envelope built in getPostData.
	 */
	public final static String GET_ACCOUNT_LIST 		= "getAccountList";
	public final static String GET_TO_DO_LIST 			= "getToDoList";
	public final static String FINISH_APPLICATION 		= "finishApplication";
	
	public final static String SYSTEM_TYPE 			= "system_type";
	public final static String SYSTEM_ID 			= "system_id";
	public final static String CUSTODIAN 		= "custodian";
	public final static String ACCOUNT_TYPE 		= "account_type";
	public final static String COST_CENTER 		= "cost_center";
	
	public final static String DOC_NO 				= "doc_no";
	public final static String APPLY_NO 				= "apply_no";
	
	public final static String ACCOUNT_END_DATE 		= "account_end_date";
	public final static String HOME_DIR 				= "home_dir";
	public final static String ACCOUNT 					= "account";
	public final static String FINISH_DATE 				= "finish_date";
	public final static String COMMENT 				= "comment";
	public final static String STATUS 				= "status";
	public final static String CUS_EMP_NO 	= "cus_emp_no";
	
	/**
	 * Request values filled from the command line; each starts as the empty string, so a field
	 * that main does not set is sent as an empty element.
	 */
	public String system_type 			= "";
	public String system_id 			= "";
	public String custodian 		= "";
	public String account_type 		= "";
	public String cost_center 		= "";
	
	public String doc_no 				= "";
	public String apply_no 				= "";
	
	public String account_end_date 		= "";
	public String home_dir 				= "";
	public String account 					= "";
	public String finish_date 				= "";
	public String comment 				= "";
	public String status 				= "";
	public String cus_emp_no 	= "";
	
	/**
	 * Read when the class is initialized, before executePost replaces the default with hv, so hv
	 * can delegate to the platform verifier without calling itself.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	public static void main(String[] args) {
		APMS apms = new APMS();
				
		// Checking the length first keeps args[0] from throwing on an empty command line.
		if (args.length == 0) {
			System.out.println("no input parameters");
		}
		else if (args[0].equals(GET_ACCOUNT_LIST)) {
			apms.LOG(GET_ACCOUNT_LIST);
	
			
			// Expects at least six arguments: the action, then system type, system id, custodian,
			// account type and cost center, in that order.
			apms.system_type 				= args[1];
			apms.system_id 					= args[2];
			apms.custodian 			= args[3];
			apms.account_type 				= args[4];
			apms.cost_center 				= args[5];
	
			
			apms.executePost(GET_ACCOUNT_LIST);
		}
		else if (args[0].equals(GET_TO_DO_LIST)) {
			apms.LOG(GET_TO_DO_LIST);
	
			
			// Only custodian is sent for this action; the other fields stay empty and do not
			// appear in this envelope.
			apms.custodian 	    	= args[1];
	
			
			apms.executePost(GET_TO_DO_LIST);
		}
		else if (args[0].equals(FINISH_APPLICATION)) {
			apms.LOG(FINISH_APPLICATION);
	
			
			// Expects at least ten arguments; positions 1 to 9 map in order onto the nine fields
			// of the finishApplication envelope.
			apms.doc_no 					= args[1];
			apms.apply_no 					= args[2];
			apms.account_end_date 		    = args[3];
			apms.home_dir 					= args[4];
			apms.account 					= args[5];
			apms.finish_date 				= args[6];
			apms.comment 					= args[7];
			apms.status 					= args[8];
			apms.cus_emp_no 	            = args[9];
	
			
			apms.executePost(FINISH_APPLICATION);
		}
		else {
			// With DEBUG false, an unknown action prints nothing and the program exits without
			// sending a request.
			apms.LOG("input error");
        }


	}
	
	private void LOG(String msg) {
		// DEBUG is a compile-time constant, so while it is false every LOG call is silent,
		// including the one that would print the full envelope from getPostData.
		if (DEBUG) {
			System.out.println(msg);
        }
	}
	
	/**
	 * Posts the SOAP request for the given action and prints the response.
	 */
	private String executePost(String action){
        try{
			// TEST is true, so requests go to URL_TEST.
			URL url = new URL(TEST ? URL_TEST : URL_PRODUCTION);
            String postData = getPostData(action);
            
            // Must run before openConnection, because an HttpsURLConnection takes the default
            // socket factory when it is created.
            installDefaultSSLSocketFactory();
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            // Sets hv as the JVM-wide default verifier for HttpsURLConnection objects, which is
            // state shared by every connection in the process.
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
            
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST"); //HTTP POST
            con.setRequestProperty("SOAPAction", action);
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The length is counted in UTF-8 bytes, matching what is written below; "é" is one
            // char but two bytes, so postData.length() would come out too small.
            con.setRequestProperty("Content-Length", String.valueOf(postData.getBytes("UTF-8").length));
	        
	        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
	        wr.write(postData.getBytes("UTF-8"));

	        // Getting the input stream sends the request and waits for the reply; an HTTP error
	        // status makes it throw IOException, which is handled below.
	        InputStream content = con.getInputStream();
            BufferedReader in   = 
            		new BufferedReader (new InputStreamReader (content));
            
            String line = null;
            String response = "";
            // readLine strips line terminators, so a multi-line reply is joined into one line;
            // bytes are decoded with the platform default charset.
            while ((line = in.readLine()) != null) {
            	response += line;
            }
            in.close();
            
            System.out.println(response);
		}
		catch (MalformedURLException e) {
            e.printStackTrace();
        }
		catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
		// The method returns the empty string on success and on failure alike; the reply is only
		// printed.
		return "";
	}
	
	public String getPostData(String operation) {
		String msg = "";
		
		// GET_ACCOUNT_LIST, GET_TO_DO_LIST and FINISH_APPLICATION each build their envelope; any other
		// operation leaves msg as the empty string.
		if (operation.equals(GET_ACCOUNT_LIST)) {
			msg =	
					"<soapenv:Envelope "+
					"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
					"xmlns:web=\"http://webservice.apms.example\">"+
					"<soapenv:Header/>"+
					"<soapenv:Body>"+
					"<web:getAccountList>"+
					"<!--Optional:--><web:system_type>" + escapeXml(system_type) + "</web:system_type>"+
					"<!--Optional:--><web:system_id>" + escapeXml(system_id) + "</web:system_id>"+
					"<!--Optional:--><web:custodian>" + escapeXml(custodian) + "</web:custodian>"+
					"<!--Optional:--><web:account_type>" + escapeXml(account_type) + "</web:account_type>"+
					"<!--Optional:--><web:cost_center>" + escapeXml(cost_center) + "</web:cost_center>"+
					"</web:getAccountList>"+
					"</soapenv:Body>"+
					"</soapenv:Envelope>";

		}
		
		else if (operation.equals(GET_TO_DO_LIST)) {
			msg =	
					"<soapenv:Envelope "+
					"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
					"xmlns:web=\"http://webservice.apms.example\">"+
					"<soapenv:Header/>"+
					"<soapenv:Body>"+
					"<web:getToDoList>"+
					"<!--Optional:--><web:custodian>" + escapeXml(custodian) + "</web:custodian>"+
					"</web:getToDoList>"+
					"</soapenv:Body>"+
					"</soapenv:Envelope>";
		}
		
		else if (operation.equals(FINISH_APPLICATION)) {
			msg =	
					"<soapenv:Envelope "+
					"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
					"xmlns:web=\"http://webservice.apms.example\">"+
					"<soapenv:Header/>"+
					"<soapenv:Body>"+
					"<web:finishApplication>"+
					"<!--Optional:--><web:doc_no>" + escapeXml(doc_no) + "</web:doc_no>"+
					"<!--Optional:--><web:apply_no>" + escapeXml(apply_no) + "</web:apply_no>"+
					"<!--Optional:--><web:account_end_date>" + escapeXml(account_end_date) + "</web:account_end_date>"+
					"<!--Optional:--><web:home_dir>" + escapeXml(home_dir) + "</web:home_dir>"+
					"<!--Optional:--><web:account>" + escapeXml(account) + "</web:account>"+
					"<!--Optional:--><web:finish_date>" + escapeXml(finish_date) + "</web:finish_date>"+
					"<!--Optional:--><web:comment>" + escapeXml(comment) + "</web:comment>"+
					"<!--Optional:--><web:status>" + escapeXml(status) + "</web:status>"+
					"<!--Optional:--><web:cus_emp_no>" + escapeXml(cus_emp_no) + "</web:cus_emp_no>"+
					"</web:finishApplication>"+
					"</soapenv:Body>"+
					"</soapenv:Envelope>";
		}
		
		// When DEBUG is on, this logs the complete envelope, including every argument value.
		LOG(msg);
		return msg;

	}
	
	// Escapes XML special characters so values cannot alter the envelope structure
	private static String escapeXml(String value) {
		// Turns null into the text "null" rather than failing. The ampersand is replaced first so
		// the entities added by later replacements are not escaped twice. For example, "a<b&c"
		// becomes "a&lt;b&amp;c".
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/****************************************************************************************
	 * Prints a warning with the URL host and the peer host, then applies the platform's
	 * host name verification.
	 ****************************************************************************************/
	HostnameVerifier hv = new HostnameVerifier() {
	    // When called, prints both host names and then returns the platform verifier's answer
	    // unchanged.
	    @Override
	    public boolean verify(String urlHostName, SSLSession session) {
			System.out.println("Warning: URL Host: "+urlHostName+" vs. "+
		                                    session.getPeerHost());
		    return PLATFORM_HOSTNAME_VERIFIER.verify(urlHostName, session);
		}
	};
	
	/****************************************************************************************
	 * Installs a default SSL socket factory that validates server certificates against
	 * the platform's trust store.
	 ****************************************************************************************/
	private static void installDefaultSSLSocketFactory() throws Exception {
		// Create a trust manager that validates certificate chains with the platform defaults
		TrustManager[] trustManagers = new TrustManager[1]; 
		// One trust manager is enough, since SSLContext uses the first X509TrustManager in the
		// array.
		trustManagers[0] = new DelegatingTrustManager();
		// Calling init with null key managers means no client certificate is presented, and a null
		// SecureRandom lets the platform choose its default source.
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustManagers, null);
		// Replaces the default for the whole JVM; each call builds a fresh context, and its new
		// DelegatingTrustManager reloads the trust store.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
		// Calling init with a null KeyStore loads the JRE default trust store, the one named by
		// javax.net.ssl.trustStore or else the bundled cacerts file.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		// Returns the first X509TrustManager found; the KeyStoreException below is a
		// GeneralSecurityException, so callers handle one checked type.
		for (TrustManager t : tmf.getTrustManagers()) {
			if (t instanceof X509TrustManager) {
				return (X509TrustManager) t;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}
	
	static class DelegatingTrustManager implements TrustManager,
		X509TrustManager {
		/**
		 * Fixed at construction; every check below forwards to it.
		 */
		private final X509TrustManager delegate;
		/**
		 * Construction fails with GeneralSecurityException when no platform trust manager can be
		 * obtained. installDefaultSSLSocketFactory passes that on to executePost's catch.
		 */
		DelegatingTrustManager() throws GeneralSecurityException {
			delegate = platformTrustManager();
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
		/**
		 * Turns the delegate's exception into false. The auth type is taken from the first
		 * certificate's key algorithm, for example "RSA", and an empty or null array also yields
		 * false through the caught exception.
		 */
		public boolean isServerTrusted(
		X509Certificate[] certs) {
			try {
				delegate.checkServerTrusted(certs, certs[0].getPublicKey().getAlgorithm());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		/**
		 * Same pattern as isServerTrusted, applied to client chains.
		 */
		public boolean isClientTrusted(
		X509Certificate[] certs) {
			try {
				delegate.checkClientTrusted(certs, certs[0].getPublicKey().getAlgorithm());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		/**
		 * Unlike the boolean methods, these let CertificateException propagate, which is what
		 * aborts the TLS handshake.
		 */
		@Override
		public void checkServerTrusted(
		X509Certificate[] certs, String authType)
		throws CertificateException {
			delegate.checkServerTrusted(certs, authType);
		}
		@Override
		public void checkClientTrusted(
		X509Certificate[] certs, String authType)
		throws CertificateException {
			delegate.checkClientTrusted(certs, authType);
		}
	}
}
