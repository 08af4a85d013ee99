/*
 * Implements the Android account authenticator callbacks, answering directly where it can and
 * otherwise returning a bundle whose KEY_INTENT starts the subclass's login activity. The stored
 * account password also serves as the auth token: getAuthToken and confirmCredentials check a
 * password through the abstract validate, together with the region kept in the account's user data
 * under PARAM_REGION. loginIntent pre-fills the name and region for an existing account, while
 * addAccount starts the activity without them. The constructor's Context is kept to build these
 * intents and to reach AccountManager.
 */
package com.ralvovex.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Account authenticator base; subclasses supply the types, the login screen and the credential
 * check.
 */
public abstract class AuthenticatorBase extends AbstractAccountAuthenticator {
	private final Context mContext;

	public AuthenticatorBase(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		Log.v(getLogTag(), "addAccount()");
		// Unlike loginIntent, no username or region extras are added; only the token type and the
		// response go to the activity.
		final Intent intent = new Intent(mContext, getAuthenticationActivity());
		intent.putExtra(AuthenticatorActivityBase.PARAM_AUTHTOKEN_TYPE, authTokenType);
		// The response travels with the intent so the activity can report its outcome back to the
		// AccountManager caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		return intentBundle(intent);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		Log.v(getLogTag(), "confirmCredentials()");
		// With a password in options, the check runs here and its outcome returns at once as
		// KEY_BOOLEAN_RESULT. Otherwise the login screen opens with the confirm-credentials flag
		// set. Both paths read account.name, so a null account throws NullPointerException.
		if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
			final boolean verified = validate(account.name,
					options.getString(AccountManager.KEY_PASSWORD), getRegion(account));
			final Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
			return result;
		}
		final Intent intent = loginIntent(account);
		intent.putExtra(AuthenticatorActivityBase.PARAM_CONFIRM_CREDENTIALS, true);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		return intentBundle(intent);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Property editing is not offered; every call throws to the caller.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle loginOptions) {
		Log.v(getLogTag(), "getAuthToken()");
		final Bundle result = new Bundle();
		// Only the subclass's token type is served. Any other value, including null, gets an error
		// bundle and never reaches the password lookup.
		if (!getAuthenticationTokenType().equals(authTokenType)) {
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}
		// getPassword returns null when nothing is stored, which skips validate and falls through
		// to the login screen.
		final String password = AccountManager.get(mContext).getPassword(account);
		if (password != null && validate(account.name, password, getRegion(account))) {
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
			// The token handed out is the stored password itself, and only after validate accepted
			// it on this request.
			result.putString(AccountManager.KEY_AUTHTOKEN, password);
			return result;
		}
		// Reached when no password is stored or validate rejects it.
		final Intent intent = loginIntent(account);
		intent.putExtra(AuthenticatorActivityBase.PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		return intentBundle(intent);
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The account type doubles as the label; unknown token types get null.
		return getAuthenticationTokenType().equals(authTokenType) ? getAccountType() : null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		final Bundle result = new Bundle();
		// Reports false whatever features were asked for, including an empty or null array.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle loginOptions) {
		// Always goes to the login screen. Unlike confirmCredentials, no confirm flag is set.
		final Intent intent = loginIntent(account);
		intent.putExtra(AuthenticatorActivityBase.PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		return intentBundle(intent);
	}

	private String getRegion(Account account) {
		// Null when no region was ever stored for the account; that null is then passed on to
		// validate and into the login intent.
		return AccountManager.get(mContext).getUserData(account, AuthenticatorActivityBase.PARAM_REGION);
	}

	// The login screen for an existing account: its name and region are fixed.
	private Intent loginIntent(Account account) {
		final Intent intent = new Intent(mContext, getAuthenticationActivity());
		intent.putExtra(AuthenticatorActivityBase.PARAM_USERNAME, account.name);
		intent.putExtra(AuthenticatorActivityBase.PARAM_REGION, getRegion(account));
		return intent;
	}

	private Bundle intentBundle(Intent intent) {
		final Bundle bundle = new Bundle();
		// A KEY_INTENT result makes AccountManager launch the activity instead of treating the
		// bundle as a final answer.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	protected abstract String getLogTag();
	protected abstract String getAuthenticationTokenType();
	protected abstract String getAccountType();
	/**
	 * region may be null, as getRegion shows. The result decides between handing out the stored
	 * password and showing the login screen.
	 */
	protected abstract boolean validate(String userName, String password, String region);
	/**
	 * Every intent this class builds targets this activity class.
	 */
	protected abstract Class<? extends AuthenticatorActivityBase> getAuthenticationActivity();
}
