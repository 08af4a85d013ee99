/*
 * Login screen for adding an account or re-entering the password of an existing one, built on the
 * platform's account-authenticator activity. onCreate reads the username, region and confirm flag
 * from the launching intent and fills the form. handleLogin collects the fields and, when both
 * username and password are present, shows a progress dialog and runs UserLoginTask. The task's
 * background validate call comes back on the UI thread through onAuthenticationResult or
 * onAuthenticationCancel. Success either adds or updates the account and stores the region, or
 * reports a confirm-credentials result, and then finishes the activity; subclasses supply texts,
 * account type, regions and validation.
 */
package com.ralvovex.android.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public abstract class AuthenticatorActivityBase
extends AccountAuthenticatorActivity {
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_REGION = "region";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";

	private AccountManager mAccountManager;
	private UserLoginTask mAuthTask = null;
	private String _userName;
	private String mPassword;
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private Spinner _spRegion;
	private String _region;

	private ProgressDialog mProgressDialog = null;
	private TextView mMessage;
	private Boolean mConfirmCredentials = false;

	protected boolean mRequestNewAccount = false;

	@Override
	public void onCreate(Bundle icicle) {
		Log.i(getLogTag(), "onCreate(" + icicle + ")");
		super.onCreate(icicle);
		mAccountManager = AccountManager.get(this);
		Log.i(getLogTag(), "loading data from Intent");
		final Intent intent = getIntent();
		_userName = intent.getStringExtra(PARAM_USERNAME);
		_region = intent.getStringExtra(PARAM_REGION);
		// A missing username extra means the account does not exist yet; this flag later decides
		// whether the username field is read, whether finishLogin adds or only updates the
		// account, and which failure text is shown.
		mRequestNewAccount = (_userName == null);
		mConfirmCredentials =
			intent.getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);
        Log.i(getLogTag(), "    request new: " + mRequestNewAccount);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.login_activity);
		getWindow().setFeatureDrawableResource(
				Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		mMessage = (TextView) findViewById(R.id.message);
		mUsernameEdit = (EditText) findViewById(R.id.username_edit);
		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
		
		_spRegion = (Spinner)findViewById(R.id.page_login_region);
		ArrayAdapter<String> adpRegion = new ArrayAdapter<String>(
        		this,
        		android.R.layout.simple_spinner_item, 
        		getRegionList());
        adpRegion.setDropDownViewResource(
        		android.R.layout.simple_spinner_dropdown_item);
        _spRegion.setAdapter(adpRegion);
        // The value from getSelectedRegion is taken as a position in the list returned by
        // getRegionList.
        _spRegion.setSelection(getSelectedRegion());

		if (!TextUtils.isEmpty(_userName)) mUsernameEdit.setText(_userName);
		// mPassword is still null here, so an existing account gets the missing-password prompt
		// and a new one gets the new-account message.
		mMessage.setText(getMessage());
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
	    final ProgressDialog dialog = new ProgressDialog(this);
	    dialog.setMessage(getAuthenticatingMessage());
	    dialog.setIndeterminate(true);
	    dialog.setCancelable(true);
	    dialog.setOnCancelListener(
        		new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	            Log.i(getLogTag(), "user cancelling authentication");
	            if (mAuthTask != null) {
	                mAuthTask.cancel(true);
	            }
	        }
	    });
	    // Kept so hideProgress knows a dialog exists and must be removed.
	    mProgressDialog = dialog;
	    return dialog;
	}

	public void handleLogin(View view) {
		// For an existing account the username from the intent is kept and the edit field is not
		// read.
		if (mRequestNewAccount){
			_userName = mUsernameEdit.getText().toString();
		}

		mPassword = mPasswordEdit.getText().toString();
		// Requires a non-empty region list, since an empty spinner has no selected item to read.
		_region = _spRegion.getSelectedItem().toString();
		// Empty fields start no login; the prompt is refreshed instead, e.g. an existing account
		// with an empty password shows the missing-password text again.
		if (TextUtils.isEmpty(_userName) || TextUtils.isEmpty(mPassword)) {
			mMessage.setText(getMessage());
		} else {
			showProgress();
			mAuthTask = new UserLoginTask();
			mAuthTask.execute();
		}
	}

	/**
	 * Called from onAuthenticationResult() when credentials were confirmed.
	 * Stores the password and sets the AccountAuthenticatorResult which is
	 * sent back to the caller.
	 * @param result the confirmCredentials result.
	 */
	private void finishConfirmCredentials(boolean result){
		Log.i(getLogTag(), "finishConfirmCredentials()");
		final Account account = new Account(_userName, getAccountType());
		// Confirming credentials only stores the newly typed password on the existing account; the
		// outcome travels back under the "booleanResult" key.
		mAccountManager.setPassword(account, mPassword);
		final Intent intent = new Intent();
		intent.putExtra("booleanResult", result);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Called from onAuthenticationResult() after a successful login. Adds the
	 * account or updates its password, stores the region and sets the
	 * AccountAuthenticatorResult which is sent back to the caller.
	 */
	private void finishLogin() {
		Log.i(getLogTag(), "finishLogin()");
		final Account account = new Account(_userName, getAccountType());
		if (mRequestNewAccount) {
			// Added with no user data bundle; the region is attached a few lines below through
			// setUserData.
			mAccountManager.addAccountExplicitly(account, mPassword, null);
		} else {
			mAccountManager.setPassword(account, mPassword);
		}
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, _userName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
		// The region is stored under the same key string as the intent extra, so it can be read
		// back from the account by that key.
		mAccountManager.setUserData(account, PARAM_REGION, _region);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Called when the authentication process completes (see UserLoginTask).
	 * @param success whether the credentials were validated.
	 */
	public void onAuthenticationResult(boolean success) {
		Log.i(getLogTag(), "onAuthenticationResult(" + success + ")");
		// Cleared first so a later dialog cancel no longer targets a task that has already
		// finished.
		mAuthTask = null;
		hideProgress();
		if (success) {
			if (!mConfirmCredentials) {
				finishLogin();
			} else {
				// This branch is reached only on success, so the value passed is true.
				finishConfirmCredentials(success);
			}
		} else {
			Log.e(getLogTag(), "onAuthenticationResult: failed to authenticate");
			// On failure the activity stays open so the user can correct the fields and try again.
			if (mRequestNewAccount) {
				mMessage.setText(getInvalidLoginMessage());
			} else {
				mMessage.setText(getInvalidPasswordMessage());
			}
		}
	}
	
	public void onAuthenticationCancel() {
		Log.i(getLogTag(), "onAuthenticationCancel()");
		mAuthTask = null;
		hideProgress();
	}

	/**
	 * Returns the message to be displayed at the top of the login dialog box.
	 */
	private CharSequence getMessage() {
		getAccountTypeLabel();
		if (TextUtils.isEmpty(_userName)) {
			return getNewAccountMessage();
		}
		if (TextUtils.isEmpty(mPassword)) {
			return getMissingPasswordMessage();
		}
		// Null leaves the message view empty when both username and password are filled.
		return null;
	}

	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
	    /**
	     * Runs off the UI thread and reads the activity's fields directly; any exception from
	     * validate is logged and counts as a failed login instead of propagating.
	     */
	    protected Boolean doInBackground(Void... params) {
	        Boolean authenticated = false;

	    	try {
				authenticated =
					validate(_userName, mPassword, _region);
			} catch (Exception ex) {
				Log.e(getLogTag(), "UserLoginTask.doInBackground: failed to authenticate");
				Log.i(getLogTag(), ex.toString());
			}

	        return authenticated;
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	onAuthenticationResult(success);
	    }

	    @Override
	    protected void onCancelled() {
	    	onAuthenticationCancel();
	    }
	}
	
	private void showProgress() {
		// Dialog id 0 is built by onCreateDialog the first time it is shown after a removal.
		showDialog(0);
	}

	/**
	 * Hides the progress UI for a lengthy operation.
	 */
	private void hideProgress() {
		if (mProgressDialog != null) {
			// Removed, not only dismissed, so the next showDialog builds a new one and keeps it.
			removeDialog(0);
			mProgressDialog = null;
		}
	}

	protected abstract String getLogTag();
	protected abstract String getAccountType();
	protected abstract String getAccountTypeLabel();
	protected abstract String getAuthenticatingMessage();
	protected abstract String getMissingPasswordMessage();
	protected abstract String getNewAccountMessage();
	protected abstract String getInvalidLoginMessage();
	protected abstract String getInvalidPasswordMessage();
	/**
	 * Runs on the background thread; true accepts the credentials, and a thrown exception is
	 * treated the same as false.
	 */
	protected abstract boolean validate(
			String userName, String password, String region);
	protected abstract int getSelectedRegion();
	protected abstract List<String> getRegionList();
}
