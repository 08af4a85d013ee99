/*
 * Gives list screens the same broadcast handling as FmAbstractActivity: exception and
 * forced-logout broadcasts open dialogs between onCreate or onResume and onPause. It registers
 * through FmAbstractActivity.registerAppReceiver, so the version-dependent not-exported flag
 * applies here too. The receiversRegistered flag stops the first onResume from registering the
 * receivers a second time.
 */
package com.ralvovex.android.spritezero.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralvovex.android.spritezero.utility.AppUIUtils;

public abstract class FmAbstractListActivity extends ListActivity {
	private IntentFilter exceptionIntentFilter = new IntentFilter("com.ralvovex.android.spritezero.ExceptionCaught");
	private IntentFilter forcedLogoutIntentFilter = new IntentFilter("com.ralvovex.android.spritezero.ForcedLogout");
	/**
	 * True while both receivers are registered. It is cleared in onPause so that onResume knows to
	 * register again.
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
	protected void onResume() 
	{
		super.onResume();
		
		if (!receiversRegistered) 
		{
			FmAbstractActivity.registerAppReceiver(this, exceptionReceiver, exceptionIntentFilter);
			FmAbstractActivity.registerAppReceiver(this, forcedLogoutReceiver, forcedLogoutIntentFilter);
			receiversRegistered = true;
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// unregisterReceiver throws for a receiver that is not registered. The empty catch lets
		// onPause finish, and the flag still drops to false so the next onResume registers both
		// receivers again.
		try 
		{
			unregisterReceiver(exceptionReceiver);
			unregisterReceiver(forcedLogoutReceiver);
		} 
		catch (Exception ex) {
		}
		
		receiversRegistered = false;
	}

	private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// If the extras are missing, severity reads as false and the message as null.
			boolean severity = intent .getBooleanExtra("com.ralvovex.android.spritezero.ExceptionCaught.Severity", false);
			String message = intent .getStringExtra("com.ralvovex.android.spritezero.ExceptionCaught.Message");
			AppUIUtils.showExceptionDialog(FmAbstractListActivity.this, severity, message, context);
		}
	};
	
	private final BroadcastReceiver forcedLogoutReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The type defaults to 0 when the extra is absent. The dialog helper gets this
			// activity, not the broadcast context, as its first argument.
			int forcedLogoutType = intent .getIntExtra("com.ralvovex.android.spritezero.ForcedLogout.Type", 0);
			String forcedLogoutMessage = intent .getStringExtra("com.ralvovex.android.spritezero.ForcedLogout.Message");
			AppUIUtils.showForcedLogoutDialog(FmAbstractListActivity.this, context, forcedLogoutType, forcedLogoutMessage);
		}
	};
	
}
