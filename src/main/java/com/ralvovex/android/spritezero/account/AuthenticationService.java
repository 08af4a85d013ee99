/*
 * Hands AuthenticationServiceBase the shared log tag from Constants and an Authenticator built
 * from the given context; each getAuthenticator call creates a new instance.
 */
package com.ralvovex.android.spritezero.account;

import android.content.Context;

import com.ralvovex.android.account.AuthenticationServiceBase;

public class AuthenticationService extends AuthenticationServiceBase<Authenticator>{
	
	@Override
	protected String getLogTag() { return Constants.LOG_KEY; }
	
	@Override
	protected Authenticator getAuthenticator(Context context) {
		return new Authenticator(context);		
	}
}
