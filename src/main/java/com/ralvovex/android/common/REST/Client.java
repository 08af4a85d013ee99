package com.ralvovex.android.common.REST;

import com.ralvovex.android.common.codec.DigestUtils;
import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.common.http.HttpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;

public class Client {	
	private static final int SOCKET_TIMEOUT_MS = 300000;
	private static final String AUTH_RESULT_RESP_HEADER = "FM-AUTH";
	
	private static HttpConnection getConnection(String target) throws MalformedURLException, IOException {
		HttpConnection connHelper = new HttpConnection();
		return connHelper.setTarget(target)
		.setConnectionTimeOut(SOCKET_TIMEOUT_MS)
		.setRequestTimeOut(SOCKET_TIMEOUT_MS)
		.setContentType("text/xml");
	}
	
	
	/**
	 * Process the XML response from the http connection helper. 
	 * @param helper Connection to execute a POST/GET request.
	 * @return An XMLResponse object, on success.
	 * @throws IOException Any errors encountered posting/getting the request.
	 */
	private static XMLResponse processResponse(HttpConnection helper) throws IOException {
		if (helper == null) {
			return null;
		}
		
		XMLResponse XMLResp = new XMLResponse();		
		XMLResp.setStatusCode(helper.getResponseCode());
		XMLResp.setResponseBody(helper.getResponseBody());
		String securityResult = helper.getResponseHeader(AUTH_RESULT_RESP_HEADER);
		
		readSecurityHeader(securityResult, XMLResp);
		
		return XMLResp;
	}
	
	/**
	 * Perform an HTTP GET request.
	 * @param url URL to get.
	 * @return The XMLResponse object.
	 * @throws Exception Any errors during GET request.
	 */
	private static XMLResponse doGet(String url) throws Exception {
		HttpConnection httpConn = new HttpConnection();
		try {
			httpConn = getConnection(url);
			httpConn.get();
			
			return processResponse(httpConn);
		} finally {
			if (httpConn != null)
				httpConn.close();
		}
	}
	/**
	 * Perform an HTTP POST request.
	 * @param url URL to post to.
	 * @param httpBody Body of the POST request.
	 * @return The XMLResponse object, or null on any error.
	 */
	private static XMLResponse doPost(String url, String httpBody) {		
		HttpConnection httpConn = new HttpConnection();
		XMLResponse xmlr = null;
		
		try {
			// Make POST call
			httpConn = getConnection(url);
			httpConn.post(httpBody);
			xmlr = processResponse(httpConn);
		}
		catch (Exception e)
		{
			return xmlr;
		}
		finally	
		{
			if (httpConn != null)
				httpConn.close();
		}
		
		return xmlr;
		
	}
	
	/**
	 * Perform a GET request and include the required security tokens.
	 * @param url URL to GET
	 * @param securityProvider An object implementing the ISecurityProvider interface.
	 * @return An XMLResponse object.
	 * @throws Exception Any errors during GET request.
	 */
	public static XMLResponse doGetXmlSecureUrl(String url, ISecurityProvider securityProvider) throws Exception 
	{
		return doGet(appendSecurityTokensToUrl(url, securityProvider));
	}
	/**
	 * Perform a POST request and include the required security tokens.
	 * @param url URL to POST
	 * @param postData Body of the POST request.
	 * @param securityProvider An object implementing the ISecurityProvider interface.
	 * @return An XMLResponse object
	 */
	public static XMLResponse doPostXmlSecureUrl(String url, String postData, ISecurityProvider securityProvider)
	{
		return doPost(appendSecurityTokensToUrl(url, securityProvider), postData);
	}
	
	public static XMLResponse doPostXml(String url, String postData)
	{
		return doPost(url, postData);
	}
	
	public static XMLResponse doGetXml(String url) throws Exception
	{
		return doGet(url);
	}

	/****************************************************************************************/
	/****************		PRIVATE HELPER FUNCTIONS EVERYTHING BELOW HERE 	*****************/
	/****************************************************************************************/
	private static String appendSecurityTokensToUrl(String urlBase, ISecurityProvider securityProvider)
	{
		String toReturn = null;
		String ts = generateUtcTimeStamp();

		if (urlBase.contains("?")) // contains URL parameters
			toReturn = String.format("%s&bt=%s&cs=%s&ts=%s&vn=%s", 
				urlBase, securityProvider.getPublicKey(), generateCakeSlice(ts, securityProvider), ts, securityProvider.getVersionName());
		else 
			toReturn = String.format("%s?bt=%s&cs=%s&ts=%s&vn=%s",
				urlBase,securityProvider.getPublicKey(), generateCakeSlice(ts, securityProvider),ts, securityProvider.getVersionName());
				
		return toReturn;
	}
	
	private static void readSecurityHeader(String securityHeader, XMLResponse xmlResponse)
	{
		if (!StringExt.IsNullOrWhiteSpace(securityHeader))
		{
			if (securityHeader.equals("OK")) 
			{
				xmlResponse.setAuthStatus(true);
				xmlResponse.setMustUpgrade(false);
			}
			else if (securityHeader.equals("UPGRADE"))
			{
				xmlResponse.setAuthStatus(true);
				xmlResponse.setMustUpgrade(true);
			}
			else if (securityHeader.equals("FAIL"))
			{
				xmlResponse.setAuthStatus(false);
				xmlResponse.setMustUpgrade(false);
			}
			else
			{
				xmlResponse.setAuthStatus(false);
				xmlResponse.setMustUpgrade(false);	
			}
		}
		else
		{
			xmlResponse.setAuthStatus(true);
			xmlResponse.setMustUpgrade(false);
		}
	}
	
	private static String generateCakeSlice(String timeStamp, ISecurityProvider securityProvider)
	{
		String toReturn = null;
		try {
			toReturn =  new String(Hex.encodeHex(DigestUtils.Sha(
				new StringBuilder(String.valueOf(securityProvider.getUniqueClientIdentifier())).append(timeStamp).toString().getBytes("UTF-8")))).toUpperCase();
		}  catch (UnsupportedEncodingException e) {
		}
		return toReturn;
	}

	private static String generateUtcTimeStamp()
	{
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(now.getTime());
	}
}
