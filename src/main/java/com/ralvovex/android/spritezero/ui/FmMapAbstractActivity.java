/*
 * A map-screen base activity that, while in the foreground, listens for two app-wide broadcasts
 * (caught exceptions and forced logouts) and turns each into a dialog through AppUIUtils. The
 * receivers are registered in onCreate and unregistered in onPause. onResume registers them again
 * only when the receiversRegistered flag shows that onPause has removed them. Without the flag,
 * the onResume that follows onCreate would register them twice.
 */
package com.ralvovex.android.spritezero.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.ralvovex.android.spritezero.utility.AppUIUtils;

public abstract class FmMapAbstractActivity extends MapActivity {
	
	private IntentFilter exceptionIntentFilter = new IntentFilter("com.ralvovex.android.spritezero.ExceptionCaught");
	private IntentFilter forcedLogoutIntentFilter = new IntentFilter("com.ralvovex.android.spritezero.ForcedLogout");
	/**
	 * True from registration until the next onPause, so onResume knows whether the receivers are
	 * already active.
	 */
	private boolean receiversRegistered = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FmAbstractActivity.registerAppReceiver(this, exceptionReceiver, exceptionIntentFilter);
		FmAbstractActivity.registerAppReceiver(this, forcedLogoutReceiver, forcedLogoutIntentFilter);
		receiversRegistered = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// After onCreate the flag is already true, so the first onResume skips this block; every
		// resume after a pause registers again.
		if(!receiversRegistered) {
			FmAbstractActivity.registerAppReceiver(this, exceptionReceiver, exceptionIntentFilter);
			FmAbstractActivity.registerAppReceiver(this, forcedLogoutReceiver, forcedLogoutIntentFilter);
			receiversRegistered = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Any exception from unregistering, such as for a receiver that is not registered, is
		// swallowed so the pause still completes and the flag is still cleared.
		try {
			unregisterReceiver(exceptionReceiver);
			unregisterReceiver(forcedLogoutReceiver);
		} catch(Exception ex) {}
		receiversRegistered = false;
	}
	
	/**
	 * Exceptions received via broadcast are handled by this BroadcastReceiver.
	 */
	private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing severity extra counts as false, and a missing message arrives as null.
			boolean severity = intent.getBooleanExtra("com.ralvovex.android.spritezero.ExceptionCaught.Severity", false);
			String message = intent.getStringExtra("com.ralvovex.android.spritezero.ExceptionCaught.Message");
			AppUIUtils.showExceptionDialog(FmMapAbstractActivity.this, severity, message, context);
		}
	};
	
	/**
	 * Forced Logout events received via broadcast are handled by this BroadcastReceiver.
	 */
	private final BroadcastReceiver forcedLogoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type extra arrives as 0.
			int forcedLogoutType = intent.getIntExtra("com.ralvovex.android.spritezero.ForcedLogout.Type", 0);
			String forcedLogoutMessage = intent.getStringExtra("com.ralvovex.android.spritezero.ForcedLogout.Message");
			AppUIUtils.showForcedLogoutDialog(FmMapAbstractActivity.this, context, forcedLogoutType, forcedLogoutMessage);
		}
	};

}
