package com.ralvovex.android.spritezero.account;

/**
 * Defines constants for accessing authentication data from the
 * authenticator.
 */
public class Constants {
	/**
	 * Account type id
	 */
	public static final String ACCOUNT_TYPE = "com.ralvovex.android.spritezero";

	/**
	 * Auth token types
	 */
	public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

	/**
	 * Log Key for this Authenticator.
	 */
	public static final String LOG_KEY = "RalvoVex MCO";

}
