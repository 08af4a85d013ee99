/*
 * Shows one alert from the application's selected-alert list and lets the user confirm it. If the
 * app data is not loaded, onCreate sends the user to login; if no alert is selected, it finishes;
 * otherwise it fills the views and shows the speed section only for speeding alerts. The confirm
 * button opens a dialog whose positive button runs ConfirmRequestTask. The task shows a blocking
 * progress dialog, asks the data manager to confirm the alert off the UI thread, then hides the
 * button and updates the cached counts, or shows an error. Exceptions are logged and sent with
 * sendExceptionBroadcast at severity true.
 */
package com.ralvovex.android.spritezero.ui.alert;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlSpeedLimit;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

public class AtvAlertDetail extends FmAbstractActivity {

	// Objects
	private CAlert _alert;
	/**
	 * Bound in onCreate to the action-bar pebble, which opens AtvHome.
	 */
	private View _viewLogoHomeButton;
	/**
	 * Created in the task's onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * Set in onCreate before any click can start the task that uses it.
	 */
	private CDataManager dataManager = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_alert_detail);
	
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// Data not loaded: open AtvLogin and finish so this screen is not left on the back
			// stack; the return keeps the rest of onCreate from reading data that is not there.
			if (!((AppUIShareData) this.getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				this.startActivity(intent);
				finish();
				return;
			}
			
			// An empty selection has no alert to show, so finishing returns to the previous
			// screen.
			if (((AppUIShareData) this.getApplication()).getSelectedAlerts().size() == 0) {
				//--- back to the main page if the alert disappeared ---
				finish();
				return;
			}				
			
			// Only the first selected alert is shown and confirmed, even when more are selected.
			_alert = ((AppUIShareData) this.getApplication()).getSelectedAlerts().get(0);
			
			// Action Bar label
			TextView tvActionBar;
			tvActionBar = (TextView)this.findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_alert_detail_action_bar));
			
			ImageView ivType = (ImageView)findViewById(R.id.page_alert_detail_type);
			ivType.setImageResource(AppUIUtils.getAlertTypeIcoResID(_alert.getAlertType()));
	
			((TextView) findViewById(R.id.page_alert_detail_vehicle))
				.setText(_alert.getVehicleLabel());
			((TextView) findViewById(R.id.page_alert_detail_datetime))
				.setText((_alert.getTimestamp() != null) ? DateUtils.dateToFormattedDateString(this, _alert.getTimestamp()) + " " + DateUtils.dateToLocallyFormattedTimeString(this, _alert.getTimestamp()) : "");
			((TextView) findViewById(R.id.page_alert_detail_alertname))
				.setText(_alert.getAlertName());
			((TextView) findViewById(R.id.page_alert_detail_alerttype))
				.setText(AppUIUtils.getAlertTypeDisplay(this, _alert.getAlertType()));
	
			// The speed-limit control and the speed text are filled only in this branch.
			if(_alert.isSpeedingAlert()){
				// If this is a speeding alert, show the details of the speeding
				CtrlSpeedLimit speedLimitCtrl = (CtrlSpeedLimit) findViewById(R.id.page_vehicle_item_speed_limit_ctrl);
				// The company's UseRoadSpeed parameter is passed to the control along with the
				// alert.
				speedLimitCtrl.Initialize(_alert, dataManager.getCompanyParameters().UseRoadSpeed);

				findViewById(R.id.page_alert_detail_alertspeed_section)
					.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.page_alert_detail_alertspeed))
					.setText(_alert.getSpeed());
				((TextView) findViewById(R.id.page_alert_detail_alertspeed)).setTextColor(Color.rgb(0x66, 0x66, 0x66));
				((TextView) findViewById(R.id.page_alert_detail_alertspeed)).setTextColor(Color.RED);
				
			}else{
				// GONE takes the section out of the layout rather than leaving a blank gap.
				findViewById(R.id.page_alert_detail_alertspeed_section)
					.setVisibility(View.GONE);
			}

			LinearLayout llConfirmArea = (LinearLayout)findViewById(R.id.page_alert_detail_unconfirmed_area);
			// The confirm area is made visible whatever the alert's state; only a successful
			// ConfirmRequestTask hides the button.
			llConfirmArea.setVisibility(View.VISIBLE);

			((Button) findViewById(R.id.page_alert_detail_unconfirmed_bt_confirm)).setOnClickListener(confirmButtonClickListener);

			// Logo's "Home" button
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Starts AtvHome without finishing this activity.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(AtvAlertDetail.this, AtvHome.class);
					startActivity(intent);	
				}
			});	

		} catch (Exception ex) {
			// Any failure while building the screen is logged and broadcast as severe; the screen
			// stays as far as it was filled.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean consumed = false;
		// A first back press finishes the screen and is consumed. Other keys and repeated back
		// events return false and are not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getRepeatCount() == 0) {
	    	finish();
	    	consumed = true;
	    }
	    
	    return consumed;	    
	}

	
	/**
	 * The Boolean result is true only when confirmMultipleAlerts reports success.
	 */
	private class ConfirmRequestTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user cannot dismiss it while the request
			// runs.
			_progressDialog = ProgressDialog.show(
					AtvAlertDetail.this,
					"",
					AtvAlertDetail.this.getString(R.string.alert_dialog_progressing),
					true,
					false);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean isSuccess = false;
			try{
				// The numeric ID becomes a string by concatenation, e.g. 42 gives "42", with an
				// empty string as the third argument.
				isSuccess = dataManager.confirmMultipleAlerts(AtvAlertDetail.this, _alert.getAlertID() + "", "");
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				// After an exception isSuccess stays false, so onPostExecute also shows the
				// failure dialog; getClass here names the task class.
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			return Boolean.valueOf(isSuccess);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			try{
				// Dismissed before either outcome is handled, so the error dialog is not shown
				// under the spinner.
				if(_progressDialog != null) {
					_progressDialog.dismiss();
				}
				// On success the confirm button is hidden so the same alert cannot be sent again
				// from this screen.
				if(isSuccess.booleanValue()){
					
					((Button)findViewById(R.id.page_alert_detail_unconfirmed_bt_confirm)).setVisibility(View.GONE);
		
					//--- Update Total Unconfirmed Alert Count ---
					dataManager.updateUnconfirmedAlertCount(1);							
		
					//--- reload again when returns to Alert List ---
					dataManager.setLastAlertRefreshTime(null);
		
				}else{
					// On failure the button stays visible, so the user can try again.
					AppUIUtils.showErrorDialog(AtvAlertDetail.this, getString(R.string.page_alert_confirm_alert_fail));			
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	}

	/**
	 * Assigned as the activity is constructed, so it already exists when onCreate attaches it to
	 * the confirm button.
	 */
	View.OnClickListener confirmButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				AlertDialog.Builder dlgConfirm = new AlertDialog.Builder(AtvAlertDetail.this);
				
				dlgConfirm.setTitle(getString(R.string.page_alert_confirm_dialog_title_single));
				
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent because the dialog builder takes it as its content view.
				LinearLayout confirmView = (LinearLayout) inflater.inflate(R.layout.page_alert_item_confirm_dialog, null);
	
				dlgConfirm.setView(confirmView);
				dlgConfirm.setPositiveButton(getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A new task is made on each confirmation because one AsyncTask instance
						// can be executed only once.
						new ConfirmRequestTask().execute();
					}
				});			    	
				
				// The listener does nothing, so Cancel only closes the dialog and nothing is sent.
				dlgConfirm.setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				dlgConfirm.create().show();
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				// Here getClass names the anonymous listener class, not the activity.
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};
}
