/*
 * Builds a SOAP envelope that requests service-obligation entitlement data for one product,
 * identified by serial number, product number and country code, and posts it over HTTP. The map
 * constructor copies the inputs, fills in the built-in application id and key when either is
 * missing, and builds soapXml at once, so later changes to the fields do not alter the envelope.
 * SendMessage then sends soapXml with the credentials as request headers, through a client from
 * getHttpClient, and returns the raw response stream.
 */
package com.hp.hpsa.Warranty;

import android.os.StrictMode;
import android.util.Log;


import java.io.InputStream;
import java.security.KeyStore;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RequestWriter {
	
	/**
	 * The envelope that SendMessage on this instance posts.
	 */
	public String soapXml = "";
	public String SERVICE_OPERATION = "getEntitlementBySn";
	public static String ResponseMessage;
	
	public String serialNo = "";
	public String countryCd = "";
	public String productNo = "";
	public String ErrorMsg;
	public String errMsg = null;
	
	public String CurrDateTime;
	public String sURL = null;
	private String GUID;
	/**
	 * SendMessage sends these as the application id and key headers, not inside the envelope.
	 */
	public String username = null;
	public String password = null;
	
	public String includeServiceNotes = null;
	

	public RequestWriter()
	{
		
	}
	/**
	 * Reads the keys serialNo, countryCd, url, productNo, username and password. A missing
	 * productNo keeps the empty default, but a missing serialNo or countryCd stays null, and
	 * string concatenation writes it into the XML as the text null. If either username or password
	 * is absent, both are replaced by the built-in pair. The fields must be set before
	 * getRequestXml runs, because it reads them.
	 */
	public RequestWriter(Map<String, String> p)
	{
		this.serialNo = p.get("serialNo");
		this.countryCd = p.get("countryCd");
		this.sURL = p.get("url");
		
		String prodNo = p.get("productNo");
		if(prodNo!=null)
			this.productNo = prodNo;
		this.username =p.get("username");
		this.password =p.get("password");
				
		if(username ==null || password==null)
		{
			username = "<APPLICATION_ID>";
			password = "<APPLICATION_KEY>";
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
		this.CurrDateTime = sdf.format(new Date(System.currentTimeMillis()));
		GUID = UUID.randomUUID().toString();
		
		
		String xmlString = getRequestXml();					
		constructRequestSOAPXml(xmlString);
							
	}
	
	/**
	 * Wraps the obligation request in a SOAP 1.1 envelope with a fixed application context name
	 * and the en-US locale.
	 */
	private void constructRequestSOAPXml(String xmlString)
	{
		
		soapXml ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://interfaces.obligation.sbs.it.hp.com/\">" +
				"<soapenv:Header/>" +
				"<soapenv:Body>"+
				"<int:retrieveServiceObligationResponsesByServiceObligationRequests>"+
				 "<context>"+
				 "<appContextName>HPSF</appContextName>"+
				 "<userLocale>en-US</userLocale>"+
				 "</context>"+
				 xmlString+
				 "</int:retrieveServiceObligationResponsesByServiceObligationRequests>"+
				 "</soapenv:Body>"+
				 "</soapenv:Envelope>"; 
	}
	/**
	 * Builds the obligationRequests element. It asks for product, obligation, header offer and
	 * message data for up to 100 product instances, and inserts the country, product and serial
	 * values as plain text.
	 */
	private String getRequestXml()
	{
		return "<obligationRequests>"+
		"<lnkServiceObligationDepthFilter>"+
		"<includeProductObjectOfServiceInstance>true</includeProductObjectOfServiceInstance>"+
		"<includeServiceObligation>true</includeServiceObligation>"+
		"<includeServiceObligationHeaderOffer>true</includeServiceObligationHeaderOffer>"+
		"<includeServiceObligationMessage>true</includeServiceObligationMessage>"+
		"<maxNumberOfProductObjectOfServiceInstance>100</maxNumberOfProductObjectOfServiceInstance>"+
		"</lnkServiceObligationDepthFilter>"+
		"<lnkServiceObligationEnrichment>"+
		"<iso2CountryCode>"+this.countryCd+"</iso2CountryCode>"+
	    "</lnkServiceObligationEnrichment>"+
	    "<lnkServiceObligationProductObjectOfServiceIdentifier>"+
		"<hpProductNumber>"+this.productNo+"</hpProductNumber>"+
		"<hpSerialNumber>"+this.serialNo+"</hpSerialNumber>"+
		"</lnkServiceObligationProductObjectOfServiceIdentifier>"+
		"</obligationRequests>";

	}
	
    /**
     * Creates a new client and connection manager on each call, with 15-second connect and read
     * timeouts, HTTP/1.1, UTF-8 content, and http on port 80 and https on port 443. If any of that
     * setup throws, a DefaultHttpClient with library defaults is returned instead, so these
     * timeouts then do not apply.
     */
    public HttpClient getHttpClient() {
    	
    	 DefaultHttpClient client = null;
    	
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            // Register the http and https schemes.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            
            // Relax StrictMode so network calls are allowed on the calling thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            		.permitAll().build();
            // The relaxed policy stays in effect on the calling thread after this method returns.
            StrictMode.setThreadPolicy(policy);
            
            // A thread-safe manager lets one client run requests from several threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            
            client = new DefaultHttpClient(ccm, params);
            
        } catch (Exception e) {
        
            Log.e("HPSA", "getHttpClient : " + e.getMessage());
            
            client = new DefaultHttpClient();
        }
 
       return client;
    }

	
	
	/**
	 * Posts this instance's envelope with the application id and key headers. Returns the body stream
	 * whatever the HTTP status, and null on any exception. The caller is responsible for closing
	 * the stream.
	 */
	public InputStream SendMessage(String sUrl)
    {		
        HttpClient httpclient;
 
        // HttpPost Request. 
        HttpPost httppost = new HttpPost(sUrl); 

        // The URL comes from the sUrl argument; the sURL field read from the map is not used here.
        InputStream strm = null;

        try {
        	
            // This is the data to send.
            String sRequestXML = soapXml;
            
            // With the no-argument constructor soapXml is still empty, so an empty body is posted.
            StringEntity se = new StringEntity(sRequestXML, "UTF-8");
            
            httppost.setHeader("Accept-Charset", "utf-8");
            httppost.setHeader("Accept", "text/xml,application/text+xml,application/soap+xml");
            httppost.setHeader("X-HP-SBS-ApplicationId" , username);
            httppost.setHeader("X-HP-SBS-ApplicationKey", password);
            
            httppost.setEntity(se);
            httpclient = getHttpClient(); 
           
            // The cast expects a BasicHttpResponse; any other response type throws, and the catch
            // turns that into a null return, as it does for a response without an entity.
            BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);
            
            // Response from server gets stored in httpEntity
            HttpEntity resEntity = httpResponse.getEntity();

            // Getting the content sent in response.
            strm = resEntity.getContent();
 
        } catch(Exception e) {
        	Log.e("HPSA", "SendMessage : " + e.getMessage());
            e.printStackTrace();
        }
        
        return strm;
    }	

}
