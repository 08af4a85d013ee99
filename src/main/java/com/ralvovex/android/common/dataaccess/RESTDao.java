/*
 * Static helpers that send HTTP requests through Client and turn the XML reply into a typed result
 * using a parser the caller supplies. Every parsed request goes through processResponse, which
 * screens the reply in a fixed order. On an offline, authorisation or upgrade signal it calls the
 * matching ILogoutManager callback instead of parsing. The POST helpers log exceptions and return
 * null, while doSecureGet lets them propagate.
 */
package com.ralvovex.android.common.dataaccess;

import com.ralvovex.android.common.REST.Client;
import com.ralvovex.android.common.REST.ILogoutManager;
import com.ralvovex.android.common.REST.ISecurityProvider;
import com.ralvovex.android.common.REST.XMLResponse;
import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.common.parser.IParse;

import org.apache.http.HttpStatus;

public class RESTDao {

	private static <TResult, TParser extends IParse<TResult>> TResult processResponse(
			String url, 
			String method,
			XMLResponse xmlResponse, 
			TParser parser, 
			ILogger logger,
			ILogoutManager logoutManager,
			boolean checkAuth) {
		TResult result = null;
		String logContext = "REST Client(" + method + "): " + url;
		// The checks run in order and the first match wins: empty reply, offline flag, non-200
		// status, failed authorisation (only when checkAuth is set), then forced upgrade. Only a
		// reply that passes all of them is parsed, so an offline reply is reported as offline even
		// when its status is not 200.
		if (xmlResponse == null 
			|| StringExt.IsNullOrWhiteSpace(xmlResponse.getResponseBody())) {
			logger.logError(logContext
					+ " fail - " 
					+ url);
		} else {
			if (xmlResponse.isAppOffline()) {
				logger.logError("application is offline");
				logoutManager.applicationIsOffline(xmlResponse.getResponseBody());
			} else if (xmlResponse.getStatusCode() != HttpStatus.SC_OK) {
				logger.logError(logContext
						+ " fail - " 
						+ url);
			} else if (checkAuth && !xmlResponse.isAuthStatus()){
				logger.logError("web service authorisation has failed");
				logoutManager.authorizationFailed();
			} else if (xmlResponse.isMustUpgrade()) {
				logger.logError("client forced to upgrade");
				logoutManager.upgradeRequired();
			} else {
				// Parser exceptions are not caught here, so they reach the public caller.
				result = parser.parse(xmlResponse.getResponseBody());
			}
		}
		return result;
	}
	
	public static <TResult, TParser extends IParse<TResult>> TResult doSecureGet(
			String url, 
			TParser parser, 
			ILogger logger,
			ISecurityProvider securityProvider,
			ILogoutManager logoutManager) 
		throws Exception {
		XMLResponse response = Client.doGetXmlSecureUrl(url, securityProvider);
		TResult result = processResponse(url, "GET", response, parser, logger, logoutManager, true);
		return result;
	}
	
	/**
	 * Unsecured GET that bypasses processResponse: it returns the raw body for status 200 and null
	 * otherwise, with no logging and no logout callbacks.
	 */
	public static String doGet(String url) throws Exception {
		String result = null;
		XMLResponse response = Client.doGetXml(url);
		if (response != null) {
			if (response.getStatusCode() == HttpStatus.SC_OK) {				
				result = response.getResponseBody();
			}
		}
		
		return result;
	}
	
	public static <TResult, TParser extends IParse<TResult>> TResult doPost(
			String url,
			String postBody,
			TParser parser, 
			ILogger logger,
			ILogoutManager logoutManager) {
		TResult result = null;
		try {
			XMLResponse response = Client.doPostXml(url, postBody);
			// Unsecured posts skip the authorisation check.
			result = processResponse(url, "POST", response, parser, logger, logoutManager, false);

		} catch (Exception e) {
			// Any exception, including a parser error, is logged and the method returns null.
			logger.logError("Exception caught", e);
		}

		return result;
	}

	public static <TResult, TParser extends IParse<TResult>> TResult doSecurePost(
			String url,
			String postBody,
			TParser parser, 
			ILogger logger,
			ISecurityProvider securityProvider,
			ILogoutManager logoutManager) {
		TResult result = null;
		try {
			XMLResponse response = Client.doPostXmlSecureUrl(url, postBody, securityProvider);
			result = processResponse(url, "POST", response, parser, logger, logoutManager, true);

		} catch (Exception e) {
			logger.logError("Exception caught", e);
		}

		return result;
	}	

}
