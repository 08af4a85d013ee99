/*
 * Runs the sign-in screen and sends the user to AtvHome once a login succeeds. On each resume it
 * rebuilds the form and fills the region spinner and username. Unless CDataManager reports that a
 * logout is under way, it hides the form and starts a background login. If a system account of the
 * app's type exists, it tries that account first and falls back to the automatic login when that
 * fails. Pressing Enter checks the two fields and runs a manual login. Each task maps its integer
 * result to the same outcomes: code 0 marks data loaded and opens AtvHome, while failure codes
 * clean up and show the form again.
 */
package com.ralvovex.android.spritezero.ui.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralvovex.android.common.extensions.GSFExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AtvLogin extends FmAbstractActivity
{
	/**
	 * Fetched again from the singleton on every resume; used to read and then clear the
	 * logging-out flag.
	 */
	private CDataManager dataManager = null;

	private EditText _etUsername;
	private EditText _etPassword;
	private Spinner _spRegion;
	private Button _btnEnter;
	/**
	 * The form panel and _llProgress are always switched in opposite directions, so only one of
	 * form or progress is visible at a time.
	 */
	private LinearLayout _llEditText;
	private LinearLayout _llProgress;

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();

			// The layout is inflated in onResume rather than onCreate, so every return to the
			// foreground rebuilds the views, refetches every field and re-attaches the click
			// listener.
			setContentView(R.layout.page_login);

			dataManager = CDataManager.getInstance(getApplicationContext());

			_llEditText = (LinearLayout)findViewById(R.id.page_login_edittext);
			_llEditText.setVisibility(View.VISIBLE);

			_llProgress = (LinearLayout)findViewById(R.id.page_login_progress);
			_llProgress.setVisibility(View.INVISIBLE);

			_etUsername = (EditText)findViewById(R.id.page_login_username);
			_etPassword = (EditText)findViewById(R.id.page_login_password);

			_spRegion = (Spinner)findViewById(R.id.page_login_region);
			// The spinner positions are fixed: entry 0 comes from getRegionString index 0 and
			// entry 1 from index 1. The stored index and the locale defaults below are positions
			// in this list.
			List<String> regions = new ArrayList<String>();
			regions.add(AppUIUtils.getRegionString(getApplicationContext(),0));
			regions.add(AppUIUtils.getRegionString(getApplicationContext(),1));
			ArrayAdapter<String> adpRegion = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,regions);
			adpRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_spRegion.setAdapter(adpRegion);
			int selection = PreferenceConfig.getInstance(this).getRegionIndex();
			// A stored index of -1 is treated as "no region saved yet".
			if (selection != -1)
			{
				_spRegion.setSelection(selection);
			}
			else
			{
				// No stored region: pick a default from the device locale
				Locale userLocale = Locale.getDefault();
				// This compares object identity with the Locale.US constant. US and any locale
				// other than GB or IE both select position 1, so only GB and IE pick position 0.
				// For example, en_GB gives 0, while en_US and de_DE give 1.
				if (userLocale == Locale.US)
				{
					_spRegion.setSelection(1);
				}
				else if (userLocale.getCountry().equals("GB") || userLocale.getCountry().equals("IE"))
				{
					_spRegion.setSelection(0);
				}
				else
				{
					_spRegion.setSelection(1);
				}
			}
			_spRegion.setVisibility(View.VISIBLE);

			_btnEnter = (Button)findViewById(R.id.page_login_enter);
			_btnEnter.setVisibility(View.VISIBLE);

			// The username field is prefilled from the cache before the listener is attached.
			initializeUsername();

			_btnEnter.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// These checks use the untrimmed text, so a username of only spaces passes
					// here but reaches the login as an empty string after the trim in
					// LoginRequestTask.
					if (_etUsername.getText().toString().equals(""))
					{
						AppUIUtils.showErrorDialog(AtvLogin.this,getString(R.string.page_login_username_empty));
					}
					else if (_etPassword.getText().toString().equals(""))
					{
						AppUIUtils.showErrorDialog(AtvLogin.this,getString(R.string.page_login_password_empty));
					}
					else
					{
						// The form is hidden before the task starts, so Enter cannot be pressed
						// again while a request is running.
						_btnEnter.setVisibility(View.INVISIBLE);
						_llEditText.setVisibility(View.INVISIBLE);
						_spRegion.setVisibility(View.INVISIBLE);
						_llProgress.setVisibility(View.VISIBLE);
						new LoginRequestTask().execute();
					}
				}
			});

			// Automatic login runs only when the previous screen did not start a logout. The
			// progress panel is shown before choosing a task.
			if (dataManager.isLoggingOut() == false)
			{
				_btnEnter.setVisibility(View.INVISIBLE);
				_llEditText.setVisibility(View.INVISIBLE);
				_spRegion.setVisibility(View.INVISIBLE);
				_llProgress.setVisibility(View.VISIBLE);

				// An existing account of the app's type is tried first. Otherwise the login relies
				// on CDataManager's automatic path.
				if (GSFExt.hasAccountType(getApplicationContext(),"com.ralvovex.android.spritezero"))
				{
					new LoginFromAccountTask().execute();
				}
				else
				{
					new AutomaticLoginTask().execute();
				}
			}
			// The flag is cleared after it is checked, so a logout suppresses automatic login for
			// this one resume only.
			dataManager.setIsLoggingOut(false);
		}
		catch(Exception err)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught",err);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(),true,this.getClass().getName());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // The first back-key press is consumed, so this screen cannot be left with Back. Repeats
	    // and all other keys return false without calling the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {
	        return true;
	    }
	    else
	    {
	    	return(false);
	    }
	}

	/**
	 * The whole cached username is selected so that typing replaces it. The dataManager field is
	 * shadowed by a fresh singleton lookup.
	 */
	private void initializeUsername()
	{
		CDataManager dataManager = CDataManager.getInstance(getApplicationContext());
		_etUsername.setText(dataManager.getCachedUsername());
		_etUsername.selectAll();
	}

	/**
	 * Runs CDataManager's automatic login off the UI thread and maps its result code to navigation
	 * or form recovery on the UI thread.
	 */
	private class AutomaticLoginTask extends AsyncTask<Void,Void,Integer>
	{
		@Override
		protected Integer doInBackground(Void ... parms)
		{
			return(CDataManager.getInstance(getApplicationContext()).doAutomaticLogin(getApplication()));
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			try
			{
				int res = result.intValue();
				// Only codes 0, 1, 2 and 4 are handled. Any other code leaves the progress panel
				// visible and the form hidden.
				switch(res)
				{
					case 0:
					{
						((AppUIShareData)getApplication()).setDataLoaded(true);
						Intent intent = new Intent();
						intent.setClass(AtvLogin.this,AtvHome.class);
						startActivity(intent);
					}
					break;
	
					case 2:
					{
						// Code 2 logs out, shows the upgrade-required message and clears both
						// fields before showing the form again.
						CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
						AppUIUtils.showErrorDialog(AtvLogin.this,getString(R.string.page_login_upgrade_required));
						_etUsername.setText("");
						_etPassword.setText("");
						_btnEnter.setVisibility(View.VISIBLE);
						_llEditText.setVisibility(View.VISIBLE);
						_spRegion.setVisibility(View.VISIBLE);
						_llProgress.setVisibility(View.INVISIBLE);
					}
					break;
					
					case 1:
					{
						// Code 1 behaves like code 2 but shows the automatic-login failure
						// message.
						CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
						AppUIUtils.showErrorDialog(AtvLogin.this,getString(R.string.page_login_failed_automatic));
						_etUsername.setText("");
						_etPassword.setText("");
						_btnEnter.setVisibility(View.VISIBLE);
						_llEditText.setVisibility(View.VISIBLE);
						_spRegion.setVisibility(View.VISIBLE);
						_llProgress.setVisibility(View.INVISIBLE);
					}
					break;
	
					case 4:
					{
						// Code 4 cleans up and restores the form without any dialog or clearing of
						// fields.
						CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
						_btnEnter.setVisibility(View.VISIBLE);
						_llEditText.setVisibility(View.VISIBLE);
						_spRegion.setVisibility(View.VISIBLE);
						_llProgress.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			catch(Exception err)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught",err);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),true,this.getClass().getName());
			}
		}
	}

	/**
	 * Logs in with the first stored account of the app's type, using its name, its password and
	 * its "region" user data.
	 */
	private class LoginFromAccountTask extends AsyncTask<Void,Void,Integer>
	{
		@Override
		protected Integer doInBackground(Void ... parms)
		{
			AccountManager mgr = AccountManager.get(getApplicationContext());
			Account acct = mgr.getAccountsByType("com.ralvovex.android.spritezero")[0];
			String region = mgr.getUserData(acct,"region");
			// The stored region text goes through the same getRegionValue conversion as the
			// spinner text in LoginRequestTask.
			return(CDataManager.getInstance(getApplicationContext()).doNormalLogin(getApplication(),acct.name,mgr.getPassword(acct),AppUIUtils.getRegionValue(AtvLogin.this,region)));
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			try
			{
				int res = result.intValue();
				switch(res)
				{
					case 0:
					{
						((AppUIShareData)getApplication()).setDataLoaded(true);
						Intent intent = new Intent();
						intent.setClass(AtvLogin.this,AtvHome.class);
						startActivity(intent);
					}
					break;

					// Any failure with the stored account falls back to the automatic login
					default:
					{
						new AutomaticLoginTask().execute();
					}
				}
			}
			catch(Exception err)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught",err);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),true,this.getClass().getName());
			}
		}
	}
	
	private class LoginRequestTask extends AsyncTask<Void,Void,Integer>
	{
		@Override
		protected Integer doInBackground(Void ... parms)
		{
			// The default of 1 means an exception while reading the form or logging in is reported
			// as an ordinary login failure.
			int result = 1;
			try
			{
				// Surrounding whitespace is dropped from the username before the credentials are sent.
				String username = _etUsername.getText().toString().trim();
				String password = _etPassword.getText().toString();
				// The spinner's display text, not its position, is converted back to the numeric
				// region value.
				int region = AppUIUtils.getRegionValue(getApplicationContext(),(String)_spRegion.getSelectedItem().toString());
	
				result = CDataManager.getInstance(getApplicationContext()).doNormalLogin(getApplication(),username,password,region);
			}
			catch(Exception err)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught",err);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),true,this.getClass().getName());
			}
			return(result);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			try
			{
				int res = result.intValue();
				switch(res)
				{
					case 0:
					{
						((AppUIShareData)getApplication()).setDataLoaded(true);
						Intent intent = new Intent();
						intent.setClass(AtvLogin.this,AtvHome.class);
						startActivity(intent);
					}
					break;
	
					case 2:
					{
						CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
						AppUIUtils.showErrorDialog(AtvLogin.this,getString(R.string.page_login_upgrade_required));
						_etUsername.setText("");
						_etPassword.setText("");
						_btnEnter.setVisibility(View.VISIBLE);
						_llEditText.setVisibility(View.VISIBLE);
						_spRegion.setVisibility(View.VISIBLE);
						_llProgress.setVisibility(View.INVISIBLE);
					}
					break;
					
					case 1:
					{
						CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
						// Unlike the automatic task, a manual failure clears only the password,
						// keeping the username for a retry.
						AppUIUtils.showErrorDialog(AtvLogin.this,getString(R.string.page_login_failed));
						_etPassword.setText("");
						_btnEnter.setVisibility(View.VISIBLE);
						_llEditText.setVisibility(View.VISIBLE);
						_spRegion.setVisibility(View.VISIBLE);
						_llProgress.setVisibility(View.INVISIBLE);
					}
					break;
	
					// As in the automatic task, code 4 cleans up and shows the form again without
					// a dialog.
					case 4:
					{
						// Cleanup runs before the form is shown again, as in the other failure
						// branches.
						CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
						_btnEnter.setVisibility(View.VISIBLE);
						_llEditText.setVisibility(View.VISIBLE);
						_spRegion.setVisibility(View.VISIBLE);
						_llProgress.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			catch(Resources.NotFoundException err)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught",err);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),true,this.getClass().getName());
			}
		}
	}
}
