/*
 * Supplies AuthenticatorBase with the log tag, account type, token type and login activity, and
 * checks credentials against the service. The token type is the same string as the account type,
 * since Constants defines one from the other. Credentials are checked by passing the user name,
 * password and region value from AppUIUtils to SvcManager's login.
 */
package com.ralvovex.android.spritezero.account;

import android.content.Context;

import com.ralvovex.android.account.AuthenticatorActivityBase;
import com.ralvovex.android.account.AuthenticatorBase;
import com.ralvovex.android.spritezero.model.CUser;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.utility.AppUIUtils;

/**
 * Account authenticator that validates credentials against the service.
 */
public class Authenticator extends AuthenticatorBase {
	/**
	 * Kept because validate needs it both for SvcManager.getInstance and for turning the region
	 * into the value login expects.
	 */
	private Context _context;
	// Authentication Service context
	public Authenticator(Context context) {
		super(context);
		_context = context;
	}
	
	@Override
	protected String getLogTag() { return Constants.LOG_KEY; }
	
	@Override
	protected String getAuthenticationTokenType() {
		return Constants.AUTHTOKEN_TYPE;
	}
	
	@Override
	protected String getAccountType() {
		return Constants.ACCOUNT_TYPE;
	}
	
	@Override
	protected boolean validate(String userName, String password, String region) {
		CUser user = SvcManager.getInstance(_context).login(userName, password, AppUIUtils.getRegionValue(_context, region));
		// Login passes only when a user comes back and its result string is exactly "SUCCESS",
		// case included; a null user gives false without contacting anything else.
		return user != null && user.getResult().compareTo("SUCCESS") == 0;
	}
	
	@Override
	protected Class<? extends AuthenticatorActivityBase> getAuthenticationActivity() {
		return AuthenticatorActivity.class;
	}
}
