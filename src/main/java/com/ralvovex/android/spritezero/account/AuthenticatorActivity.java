/*
 * Configures the shared login screen from AuthenticatorActivityBase. All user-facing messages and
 * the account label come from string resources. It also offers a two-entry region list and picks a
 * default region from saved preferences or the device locale. Validation follows the same rule as
 * Authenticator.
 */
package com.ralvovex.android.spritezero.account;

import com.ralvovex.android.account.AuthenticatorActivityBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.model.CUser;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AuthenticatorActivityBase {

	@Override
	protected String getLogTag() { return Constants.LOG_KEY; }
	
	@Override
	protected String getAccountType() { return Constants.ACCOUNT_TYPE; }

	@Override
	protected String getInvalidLoginMessage() { return getString(R.string.login_activity_loginfail_text_both); }

	@Override
	protected String getInvalidPasswordMessage() { return getString(R.string.login_activity_loginfail_text_pwonly); }

	@Override
	protected String getAuthenticatingMessage() { return getString(R.string.ui_activity_authenticating); }
	
	@Override
	protected String getAccountTypeLabel() { return getString(R.string.label); }
	
	@Override
	protected String getMissingPasswordMessage() { return getString(R.string.login_activity_loginfail_text_pwmissing); }
	
	@Override
	protected String getNewAccountMessage() { return getString(R.string.login_activity_newaccount_text); }

	@Override
	protected boolean validate(String userName, String password, String region) {
		// attempts to authenticate. Returns false if fails.
		CUser user = SvcManager.getInstance(this.getApplicationContext()).login(userName, password, AppUIUtils.getRegionValue(this, region));
		// Uses the application context for SvcManager but the activity itself for the region
		// lookup; the result is true only for a non-null user whose result is exactly "SUCCESS".
		return user != null && user.getResult().compareTo("SUCCESS") == 0;
	}
	
	@Override
	protected List<String> getRegionList(){
		// Entries are fetched by index 0 and 1, the same indices getSelectedRegion falls back to.
		List<String> regions = new ArrayList<String>();
		regions.add(AppUIUtils.getRegionString(this.getApplicationContext(), 0));
		regions.add(AppUIUtils.getRegionString(this.getApplicationContext(), 1));
		return regions;
	}

	@Override
	protected int getSelectedRegion() {
		int selection = PreferenceConfig.getInstance(this).getRegionIndex();
		// A stored index of -1 means no choice is saved, so the default comes from the device
		// locale.
		if (selection == -1) {
			Locale userLocale = Locale.getDefault();
	        // Only a country of GB or IE yields 0; the US locale and any other locale yield 1. For
	        // example, English in Ireland gives 0, while French in France gives 1.
	        if (userLocale == Locale.US)
	            return 1;
	        else if (userLocale.getCountry().equals("GB") || userLocale.getCountry().equals("IE"))
	            return 0;
	        else
	        	return 1;
		}
		// A saved index is returned as stored, with no check against the size of the region list.
		return selection;
	}
}
