/*
 * Runs a command-line SOAP client: the first argument picks an action, and the remaining
 * positional arguments fill the instance's public string fields. executeGet asks getPostData to
 * build a SOAP envelope from those fields, POSTs it over HTTPS to the endpoint chosen by TEST, and
 * prints the response body. Field values are XML-escaped before they go into the envelope. The
 * class also holds a hostname verifier and an X509 trust manager; both log or wrap the platform
 * defaults and leave the actual decision to them.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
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
	
	/**
	 * When false, LOG prints nothing, so the request envelope is never echoed.
	 */
	public static final boolean DEBUG = false;
   /**
    * Picks URL_TEST over URL_PRODUCTION in executeGet; switching endpoints means changing this
    * constant.
    */
   public static final boolean TEST  = true;//預設使用測試機
   public static final String URL_TEST = "https://test-host.example/APMSWebService/services/Service?wsdl";
   public static final String URL_PRODUCTION = "https://prod-host.example/APMSWebService/services/Service?wsdl";
   /**
    * These action names serve twice: as the first command-line argument and as the SOAPAction
    * header value.
    */
   public static final String GET_ACCOUNT_LIST = "getAccountList";
   public static final String GET_TO_DO_LIST = "getToDoList";
   public static final String FINISH_APPLICATION = "finishApplication";

   public static final String SYSTEM_TYPE = "system_type";
   public static final String SYSTEM_ID = "system_id";
   public static final String CUSTODIAN = "custodian";
   public static final String ACCOUNT_TYPE = "account_type";
   public static final String COST_CENTER = "cost_center";
   public static final String DOC_NO = "doc_no";
   public static final String APPLY_NO = "apply_no";
   public static final String ACCOUNT_END_DATE = "account_end_date";
   public static final String HOME_DIR = "home_dir";
   public static final String ACCOUNT = "account";
   public static final String FINISH_DATE = "finish_date";
   public static final String COMMENT = "comment";
   public static final String STATUS = "status";
   public static final String CUS_EMP_NO = "cus_emp_no";

	/**
	 * Starting at empty strings means fields an action never sets serialize as empty elements.
	 */
	public String system_type ="";
	public String system_id ="";
	public String custodian ="";
	public String account_type ="";
	public String cost_center ="";
	public String doc_no ="";
	public String apply_no ="";
	public String account_end_date ="";
	public String home_dir ="";
	public String account ="";
	public String finish_date ="";
	public String comment ="";
	public String status ="";
	public String cus_emp_no ="";

   public static void main(String[] args) {
	   APMS apms = new APMS();
	   
	   // Each branch reads a fixed number of positional arguments without checking the length, so
	   // fewer arguments than expected raise ArrayIndexOutOfBoundsException.
	   if(args.length == 0){
        	System.out.println("no input parameters");
	   }
	   else if(args[0].equals(GET_ACCOUNT_LIST)){
		   apms.LOG(GET_ACCOUNT_LIST);
		   // getAccountList expects, in order: system_type, system_id, custodian, account_type,
		   // cost_center.
		   apms.system_type = args[1];
		   apms.system_id = args[2];
		   apms.custodian = args[3];
		   apms.account_type = args[4];
		   apms.cost_center = args[5];
		   
		   apms.executeGet(GET_ACCOUNT_LIST);
	   }
	   else if(args[0].equals(GET_TO_DO_LIST)){
		   apms.LOG(GET_TO_DO_LIST);
		   apms.custodian = args[1];
		   apms.executeGet(GET_TO_DO_LIST);
	   }
	   else if(args[0].equals(FINISH_APPLICATION)){
		   apms.LOG(FINISH_APPLICATION);
		   // finishApplication expects nine values after the action name, in the order assigned
		   // here.
		   apms.doc_no = args[1];
		   apms.apply_no = args[2];
		   apms.account_end_date = args[3];
		   apms.home_dir = args[4];
		   apms.account = args[5];
		   apms.finish_date = args[6];
		   apms.comment = args[7];
		   apms.status = args[8];
		   apms.cus_emp_no = args[9];
		   apms.executeGet(FINISH_APPLICATION);
	   }
	   else{
		   apms.LOG("input error");
	   }
   }
   private void LOG(String obj){
	   	if(DEBUG){
	   		System.out.println(obj);
	   	}
   } 
   /**
    * The response is printed to standard output. Every path returns an empty string, so callers
    * get nothing from the return value.
    */
   private String executeGet(String SOAPAction){
	   String postdata="";
	   String xml = "";
	   try{
		   String url;
		   if(TEST){
			   url = URL_TEST;
		   }
		   else{
			   url = URL_PRODUCTION;
		   }
		   URL newUrl;
		   newUrl = new URL(url);
			   
           // The body is built before the connection opens, so Content-Length can be computed from
           // it.
           postdata = getPostData(SOAPAction);
           
           HttpsURLConnection conn =(HttpsURLConnection) newUrl.openConnection();
           // Without doOutput, getOutputStream would refuse to open a request body.
           conn.setDoOutput(true);
           conn.setDoInput(true);
           conn.setRequestMethod("POST");
           conn.setRequestProperty("SOAPAction", SOAPAction);
           conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
           conn.setRequestProperty("Content-Length", (String.valueOf(postdata.getBytes("UTF-8").length) + ""));
           OutputStream os = (OutputStream)conn.getOutputStream();

           DataOutputStream wr = new DataOutputStream(os);
           wr.write(postdata.getBytes("UTF-8"));
           wr.flush();
           // The request body must be fully written and closed before getInputStream, which sends
           // the request and reads the reply. An error status surfaces there as an IOException.
           wr.close();

           InputStream is = conn.getInputStream();
           
           // Read the content returned by the URL.
           BufferedReader in = new BufferedReader(new InputStreamReader(is));
           String inputLine = null;
           while ((inputLine = in.readLine()) != null) {
        	  String result = inputLine;
           	  // Lines are joined with no separator, so line breaks in the response are dropped.
           	  xml = xml + result;
           }
           in.close();
           System.out.println(xml);
	    }
	    catch(MalformedURLException e){
	        e.printStackTrace();
	    } 
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
   }
   
   public String getPostData(String SOAPAction){
	   String postdata = "";	  
	   // Only getAccountList gets an envelope. Any other action leaves postdata as the empty
	   // string.
	   if(SOAPAction.equals(GET_ACCOUNT_LIST)){
	       postdata += 
	    		   "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.apms.example\">" +
	    	       "<soapenv:Header/>" +
	    	       "<soapenv:Body>" +
	    	       "<web:getAccountList>" +
	    	           "<!--Optional:-->" +
	    	           "<web:system_type>" + escapeXml(system_type) + "</web:system_type>" +
	    	           "<!--Optional:-->" +
	    	           "<web:system_id>" + escapeXml(system_id) + "</web:system_id>" +
	    	           "<!--Optional:-->" +
	    	           "<web:custodian>" + escapeXml(custodian) + "</web:custodian>" +
	    	           "<!--Optional:-->" +
	    	           "<web:account_type>" + escapeXml(account_type) + "</web:account_type>" +
	    	           "<!--Optional:-->" +
	    	           "<web:cost_center>" + escapeXml(cost_center) + "</web:cost_center>" +
	    	       "</web:getAccountList>" +
	    	       "</soapenv:Body>" +
	    	       "</soapenv:Envelope>";
	   }
	   else if(SOAPAction.equals(GET_TO_DO_LIST)){
		   
	   }
	   LOG(postdata);
	   return postdata;
   }
   
   // Escapes XML special characters so values cannot alter the envelope structure
   private static String escapeXml(String value){
	   // A null value returns null, which string concatenation in getPostData would render as the
	   // text "null".
	   if(value == null){
		   return null;
	   }
	   // The ampersand must be replaced first. Otherwise "a<b" would become "a&lt;b" and then
	   // "a&amp;lt;b" when the & in the new entity is escaped.
	   return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			   .replace("\"", "&quot;").replace("'", "&apos;");
   }
   
   /**
    * This captures the default verifier once, at class load. If hv were ever installed as the
    * default, it would not end up calling itself.
    */
   private static final HostnameVerifier PLATFORM_HV = HttpsURLConnection.getDefaultHostnameVerifier();

   /**
    * Prints the requested host and the session's peer host, then returns whatever the captured
    * platform verifier decides.
    */
   HostnameVerifier hv =new HostnameVerifier() { 
	   public boolean verify(String urlHostName, SSLSession session) { 
		   System.out.println("Warning: URL Host: " + urlHostName + " vs. " + 
				   session.getPeerHost()); 
		   return PLATFORM_HV.verify(urlHostName, session); 
		   } 
	   };
	   
   /**
    * Builds an SSLContext whose only trust manager is miTM and installs its socket factory as the
    * default for HttpsURLConnections created afterwards. Null key managers mean no client
    * certificate is offered, and a null SecureRandom uses the default source.
    */
   private static void trustAllHttpsCertificates() throws Exception { 
       TrustManager[] trustAllCerts = new TrustManager[1]; 
       TrustManager tm = new miTM(); 
       trustAllCerts[0] = tm; 
       SSLContext sc = SSLContext.getInstance("SSL"); 
       sc.init(null, trustAllCerts, null); 
       HttpsURLConnection.setDefaultSSLSocketFactory( 
               sc.getSocketFactory()); 
   }
   
   /**
    * Wraps the platform's default X509TrustManager; every check is forwarded to it unchanged.
    */
   static class miTM implements TrustManager,X509TrustManager { 
       private final X509TrustManager platform;

       miTM() throws Exception {
           platform = platformTrustManager();
       }

       private static X509TrustManager platformTrustManager() throws Exception {
           TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
           // A null KeyStore makes the factory use the JVM's default trust store.
           tmf.init((KeyStore) null);
           // Returns the first X509 manager the factory offers. If there is none, construction
           // fails with IllegalStateException.
           for (TrustManager t : tmf.getTrustManagers()) {
               if (t instanceof X509TrustManager) {
                   return (X509TrustManager) t;
               }
           }
           throw new IllegalStateException("No X509TrustManager available");
       }

       public X509Certificate[] getAcceptedIssuers() { 
           return platform.getAcceptedIssuers(); 
       } 
       public boolean isServerTrusted(X509Certificate[] certs) { 
           try {
               // The auth type comes from the leaf certificate's key algorithm, e.g. "RSA". An
               // empty array throws ArrayIndexOutOfBoundsException instead of returning false.
               platform.checkServerTrusted(certs, certs[0].getPublicKey().getAlgorithm());
               return true;
           } catch (CertificateException e) {
               return false;
           }
       } 
       public boolean isClientTrusted(X509Certificate[] certs) { 
           try {
               platform.checkClientTrusted(certs, certs[0].getPublicKey().getAlgorithm());
               return true;
           } catch (CertificateException e) {
               return false;
           }
       } 

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// A rejected chain propagates as CertificateException, which aborts the TLS handshake.
		platform.checkServerTrusted(chain, authType);
	} 
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}
   } 
}
