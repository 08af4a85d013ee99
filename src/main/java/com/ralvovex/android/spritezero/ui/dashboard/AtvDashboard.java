/*
 * Builds the dashboard screen, first checking that app data is loaded and sending the user to
 * login if it is not. onCreate sets up each report button the same way: it gives the container a
 * title and icon, then either attaches the one shared click listener or dims the button. Which of
 * the two happens depends on a flag from the company parameters held by the data manager. The
 * listener compares the clicked view against the stored containers and images to choose which
 * report activity to start. The action bar logo opens the home screen, and the back key closes
 * this activity.
 */
package com.ralvovex.android.spritezero.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

/**
 * Dashboard with eight report buttons. Each button is wired or dimmed according to the company
 * parameters.
 */
public class AtvDashboard extends FmAbstractActivity {

	/**
	 * Containers and images are kept so the click listener can tell which report was tapped. Both
	 * views of an enabled report share that listener.
	 */
	private LinearLayout 	_llEngine;
	private LinearLayout 	_llDistance;
	private LinearLayout 	_llIdling;
	private LinearLayout 	_llSpeedViolations;
	private LinearLayout 	_llSpeedSeverity;
	private LinearLayout 	_llHarshDriving;
	private LinearLayout 	_llDriverSafety;
	private LinearLayout 	_llHighSpeed;
	private ImageView		_ivEngine;
	private ImageView 		_ivDistance;
	private ImageView 		_ivIdling;
	private ImageView 		_ivSpeedViolations;
	private ImageView 		_ivSpeedSeverity;
	private ImageView 		_ivHarshDriving;
	private ImageView 		_ivDriverSafety;
	private ImageView 		_ivHighSpeed;
	
	/**
	 * Action bar view that opens the home screen.
	 */
	private View 			_viewLogoHomeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try{
			super.onCreate(savedInstanceState);
			
			// The layout must be set before any findViewById below, or every lookup returns null.
			setContentView(R.layout.page_dashboard);
			
			// Assigned here, not at the field declaration near the end of the class.
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// Without loaded data the login screen is started and this activity closes.
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				Intent i = new Intent();
				i.setClass(this, AtvLogin.class);
				startActivity(i);
				// The return is needed because finish() does not stop this method; without it, the
				// view setup below would still run.
				finish();
				return;
		    }
		    
			TextView tv_page_title = (TextView) findViewById(R.id.control_action_bar_label);
			tv_page_title.setText(getString(R.string.page_dashboard_action_bar));
			
			_llEngine = (LinearLayout) findViewById(R.id.page_dashboard_engine);
			// Every button includes the same child ids, so the label and image are looked up
			// inside the container rather than from the activity.
			TextView tvEngine = (TextView) _llEngine.findViewById(R.id.control_dashboard_button_label);
			tvEngine.setText(getString(R.string.page_dashboard_button_engine));
			_ivEngine = (ImageView) _llEngine.findViewById(R.id.control_dashboard_button_image); 
			_ivEngine.setImageResource(R.drawable.btn_dash_engineon);
			
			// Disabled reports get no listener, so taps do nothing. The label is disabled and the
			// image is drawn at alpha 70 of 255, about 27% opacity.
			if(dataManager.getCompanyParameters().isEngineOnEnabled())
			{
				_ivEngine.setOnClickListener(dashboardOnClickListener);
				_llEngine.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				// This is the same view as tvEngine; the lookup is repeated.
				TextView tvLabel = (TextView) _llEngine.findViewById(R.id.control_dashboard_button_label);
				tvLabel.setEnabled(false);
				_ivEngine.setAlpha(70);
			}
	
			// Each block below repeats the engine pattern with its own container id, label string,
			// icon and company flag.
			_llDistance = (LinearLayout) findViewById(R.id.page_dashboard_distance);
			TextView tvDistance = (TextView) _llDistance.findViewById(R.id.control_dashboard_button_label);
			tvDistance.setText(getString(R.string.page_dashboard_button_distance));
			_ivDistance = (ImageView) _llDistance.findViewById(R.id.control_dashboard_button_image); 
			_ivDistance.setImageResource(R.drawable.btn_dash_distance);
			if(dataManager.getCompanyParameters().isDistanceTravelledEnabled())
			{
				_ivDistance.setOnClickListener(dashboardOnClickListener);
				_llDistance.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				TextView tvLabel = (TextView) _llDistance.findViewById(R.id.control_dashboard_button_label);
				tvLabel.setEnabled(false);
				_ivDistance.setAlpha(70);
			}
			
			_llIdling = (LinearLayout) findViewById(R.id.page_dashboard_idling);
			TextView tvIdling = (TextView) _llIdling.findViewById(R.id.control_dashboard_button_label);
			tvIdling.setText(getString(R.string.page_dashboard_button_idling));
			_ivIdling = (ImageView) _llIdling.findViewById(R.id.control_dashboard_button_image); 
			_ivIdling.setImageResource(R.drawable.btn_dash_idling);
			if(dataManager.getCompanyParameters().isIdlingEnabled())
			{
				_ivIdling.setOnClickListener(dashboardOnClickListener);
				_llIdling.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				TextView tvLabel = (TextView) _llIdling.findViewById(R.id.control_dashboard_button_label);
				tvLabel.setEnabled(false);
				_ivIdling.setAlpha(70);
			}
	
			_llSpeedViolations = (LinearLayout) findViewById(R.id.page_dashboard_speed_violations);
			TextView tvSpeedViolations = (TextView) _llSpeedViolations.findViewById(R.id.control_dashboard_button_label);
			tvSpeedViolations.setText(getString(R.string.page_dashboard_button_speed_violations));
			_ivSpeedViolations = (ImageView) _llSpeedViolations.findViewById(R.id.control_dashboard_button_image); 
			_ivSpeedViolations.setImageResource(R.drawable.btn_dash_speedviolations_usa);
			
			if(dataManager.getCompanyParameters().isSpeedingEnabled())
			{
				_ivSpeedViolations.setOnClickListener(dashboardOnClickListener);
				_llSpeedViolations.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				TextView tvLabel = (TextView) _llSpeedViolations.findViewById(R.id.control_dashboard_button_label);
				tvLabel.setEnabled(false);
				_ivSpeedViolations.setAlpha(70);
			}
			
			_llSpeedSeverity = (LinearLayout) findViewById(R.id.page_dashboard_speedseverity);
			TextView tvSpeedSeverity = (TextView) _llSpeedSeverity.findViewById(R.id.control_dashboard_button_label);
			tvSpeedSeverity.setText(getString(R.string.page_dashboard_button_speed_severity));
			_ivSpeedSeverity = (ImageView) _llSpeedSeverity.findViewById(R.id.control_dashboard_button_image); 
			_ivSpeedSeverity.setImageResource(R.drawable.btn_dash_speedseverity_usa);
			
			if(dataManager.getCompanyParameters().isSpeedingSeverityEnabled())
			{
				_ivSpeedSeverity.setOnClickListener(dashboardOnClickListener);
				_llSpeedSeverity.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				TextView tvLabel = (TextView) _llSpeedSeverity.findViewById(R.id.control_dashboard_button_label);
				tvLabel.setEnabled(false);
				_ivSpeedSeverity.setAlpha(70);
			}
			
			_llHarshDriving = (LinearLayout) findViewById(R.id.page_dashboard_harshdriving);
			TextView tvHarshDriving = (TextView) _llHarshDriving.findViewById(R.id.control_dashboard_button_label);
			tvHarshDriving.setText(getString(R.string.page_dashboard_button_harsh_driving));
			_ivHarshDriving = (ImageView) _llHarshDriving.findViewById(R.id.control_dashboard_button_image); 
			_ivHarshDriving.setImageResource(R.drawable.btn_dash_safetyscore1);
			
			if(dataManager.getCompanyParameters().isHarshDrivingEnabled())
			{
				_ivHarshDriving.setOnClickListener(dashboardOnClickListener);
				_llHarshDriving.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				TextView tvLabel = (TextView) _llHarshDriving.findViewById(R.id.control_dashboard_button_label);
				tvLabel.setEnabled(false);
				_ivHarshDriving.setAlpha(70);
			}
	
			_llDriverSafety = (LinearLayout) findViewById(R.id.page_dashboard_driver_safety);
			TextView tvDriverSafety = (TextView) _llDriverSafety.findViewById(R.id.control_dashboard_button_label);
			tvDriverSafety.setText(getString(R.string.page_dashboard_button_driver_safety));
			_ivDriverSafety = (ImageView) _llDriverSafety.findViewById(R.id.control_dashboard_button_image); 
			_ivDriverSafety.setImageResource(R.drawable.btn_dash_driversafety);
			
			if(dataManager.getCompanyParameters().isSafetyScoreEnabled())
			{
				_ivDriverSafety.setOnClickListener(dashboardOnClickListener);
				_llDriverSafety.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				TextView tvLabel = (TextView) _llDriverSafety.findViewById(R.id.control_dashboard_button_label);
				tvLabel.setEnabled(false);
				_ivDriverSafety.setAlpha(70);
			}
			
			// The high-speed button has no id of its own: it sits beside driver safety in that row.
			_llHighSpeed = (LinearLayout) ((ViewGroup) _llDriverSafety.getParent()).getChildAt(1);
			// getChildAt(1) depends on the row order in the layout. If index 1 is not a
			// LinearLayout, the cast throws; if the row has only one child, the null container
			// fails at findViewById. Either way the outer catch skips the rest of onCreate,
			// including the home button listener.
			TextView tvHighSpeed = (TextView) _llHighSpeed.findViewById(R.id.control_dashboard_button_label);
			tvHighSpeed.setText(getString(R.string.page_dashboard_button_high_speed));
			_ivHighSpeed = (ImageView) _llHighSpeed.findViewById(R.id.control_dashboard_button_image); 
			_ivHighSpeed.setImageResource(R.drawable.btn_dash_highspeed);
			if(dataManager.getCompanyParameters().isHighSpeedEnabled())
			{
				_ivHighSpeed.setOnClickListener(dashboardOnClickListener);
				_llHighSpeed.setOnClickListener(dashboardOnClickListener);
			}
			else
			{
				// tvHighSpeed is reused directly, with the same effect as the fresh label lookups
				// in the other blocks.
				tvHighSpeed.setEnabled(false);
				_ivHighSpeed.setAlpha(70);
			}
			
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Home is started without finishing this activity.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvHome.class);
					startActivity(i);
				}
			});
		 }
		catch(Exception ex)
		{
			// Any failure leaves the activity open with only the buttons set up before the failing
			// step. The error is logged and an exception broadcast is sent.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
    }
	
	/**
	 * A field initializer, so the listener exists before onCreate attaches it. It reads the view
	 * fields at click time, so it sees the views stored in onCreate.
	 */
	private View.OnClickListener dashboardOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// View does not override equals, so each test is an identity check against the stored
			// fields. The checks are plain ifs rather than else-if, so all of them run on every
			// click. A disabled report never reaches here because its views have no listener.
			try
			{
				//Engine
				if (v.equals(_llEngine) || v.equals(_ivEngine)) {
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvDashboardEngine.class);
					startActivity(i);
				}
				
				//Distance
				if (v.equals(_llDistance) || v.equals(_ivDistance)){
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvDashboardDistance.class);
					startActivity(i);
				}
				
				//Idling
				if (v.equals(_llIdling) || v.equals(_ivIdling)){
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvDashboardIdling.class);
					startActivity(i);
				}
				
				//SpeedViolations
				if (v.equals(_llSpeedViolations) || v.equals(_ivSpeedViolations)){
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvDashboardSpeedViolations.class);
					startActivity(i);
				}
				
				//DriverSafety
				if (v.equals(_llDriverSafety) || v.equals(_ivDriverSafety)){
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvDashboardDriverSafety.class);
					startActivity(i);
				}
				
				//SpeedSeverity
				if (v.equals(_llSpeedSeverity) || v.equals(_ivSpeedSeverity)){
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvDashboardSpeedSeverity.class);
					startActivity(i);
				}
				
				//HarshDriving
				if (v.equals(_llHarshDriving) || v.equals(_ivHarshDriving)){
					Intent i = new Intent();
					i.setClass(AtvDashboard.this, AtvDashboardHarshDriving.class);
					startActivity(i);
				}
				
				//HighSpeed
				if (v.equals(_llHighSpeed) || v.equals(_ivHighSpeed)){
					Intent i = new Intent();
					// The high-speed container was found by its position in the driver safety row,
					// not by an id.
					i.setClass(AtvDashboard.this, AtvDashboardHighSpeed.class);
					startActivity(i);
				}
			}
			catch(Exception ex)
			{
				// A failed start, such as an ActivityNotFoundException, is logged and broadcast
				// instead of crashing the activity.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};
	
	/**
	 * Declared after its use in onCreate, but field initializers run at construction, before
	 * onCreate. So this null does not undo the assignment made there.
	 */
	private CDataManager dataManager = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Only the first back press event is handled; key repeats from a held back key fall
        // through.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) { 
            finish();
            return true; 
        }
        // Other keys and repeats return false without calling the superclass, so Activity's own
        // onKeyDown handling does not run for them.
        return false;
    }    
}
