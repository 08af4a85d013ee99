/*
 * Android service that hands the system the binder of an authenticator supplied by a subclass.
 * onCreate builds the authenticator once through getAuthenticator, and onBind returns that
 * object's binder, so binding relies on onCreate having run first. All lifecycle logging is
 * verbose-only under the subclass's tag.
 */
package com.ralvovex.android.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class AuthenticationServiceBase<TAuthenticator extends AuthenticatorBase>
extends Service {
	private TAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		if (Log.isLoggable(getLogTag(), Log.VERBOSE)) {
			Log.v(getLogTag(), "Authentication Service started.");
		}
		mAuthenticator = getAuthenticator(this);
	}

	@Override
	public void onDestroy() {
		if (Log.isLoggable(getLogTag(), Log.VERBOSE)) {
			Log.v(getLogTag(), "Authentication Service stopped.");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (Log.isLoggable(getLogTag(), Log.VERBOSE)) {
			Log.v(getLogTag(),
					"getBinder()...  returning the AccountAuthenticator "
							+ "binder for intent " + intent);
		}
		return mAuthenticator.getIBinder();
	}

	/**
	 * Called once, from onCreate, with the service itself as the context; the result must not be
	 * null because onBind dereferences it.
	 */
	protected abstract TAuthenticator getAuthenticator(final Context context);
	protected abstract String getLogTag();
}
