/*
 * Builds a home screen with three pages in a flipper. Page 0 holds eight feature buttons, each
 * gated by a feature flag; pages 1 and 2 hold favourite vehicles and places, two per row, up to
 * twelve. One touch listener, attached to each enabled button and to the flipper, does four jobs:
 * it swaps pressed images, arms removal of a favourite after a one-second press, turns pages on
 * horizontal swipes and opens other screens on clicks. The shown page and each list screen's
 * search state live in the shared application object, so onPause saves the page and onResume
 * restores it. A broadcast receiver, registered only while resumed, refreshes the
 * unconfirmed-alert badge.
 */
package com.ralvovex.android.spritezero.ui.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.service.SvcCheckAlert;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.alert.AtvAlert;
import com.ralvovex.android.spritezero.ui.dashboard.AtvDashboard;
import com.ralvovex.android.spritezero.ui.garmin.AtvFindStop;
import com.ralvovex.android.spritezero.ui.history.AtvHistoryVehicle;
import com.ralvovex.android.spritezero.ui.near.AtvFindNear;
import com.ralvovex.android.spritezero.ui.poi.AtvPOI;
import com.ralvovex.android.spritezero.ui.poi.AtvPOIDetail;
import com.ralvovex.android.spritezero.ui.preference.AtvPreference;
import com.ralvovex.android.spritezero.ui.report.AtvReport;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicle;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleMap;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home activity; most of its behaviour comes from the touch, long-press and click handlers below
 * sharing the press and remove-mode fields.
 */
public class AtvHome extends FmAbstractActivity{
	
	/**
	 * The displayed child index is the page number: 0 for the feature buttons, 1 and 2 for the
	 * favourite rows; switchBottomDots and the swipe rules only know these three indices.
	 */
	private ViewFlipper _vfCenter;
	/**
	 * The eight feature buttons; the touch and click handlers tell them apart by comparing the
	 * touched view against each of these fields in turn.
	 */
	private LinearLayout _llDashBoard, _llAlerts, _llReport, _llVehicles, _llReplay, _llPOIs, _llNearVehicles, _llGarmin;
	/* Page 2 */
	private LinearLayout _llPage2Line1, _llPage2Line2, _llPage2Line3;
	/* Page 3 */
	private LinearLayout _llPage3Line1, _llPage3Line2, _llPage3Line3;
	/**
	 * Logout area at the top of the screen; it uses a plain click listener rather than the shared
	 * touch listener.
	 */
	private LinearLayout _llLogout;
	
	/**
	 * Page indicator dots, one per flipper page; switchBottomDots sets which is lit and which are
	 * shown.
	 */
	private ImageView _ivBottomDot1, _ivBottomDot2, _ivBottomDot3;
	
	/**
	 * Touch-down coordinates in the touched view's own frame; MOVE compares them against a 15 px
	 * tolerance and UP against 30 px for swipes and 15 px vertically for clicks.
	 */
	private float _startX, _startY;
	
	/**
	 * _pressView is the last view touched down and is what doLongPress shakes; _removeView is the
	 * favourite currently showing its remove image; _removeFavouriteView is the button that
	 * deletes that favourite.
	 */
	private View _removeFavouriteView, _removeView, _pressView;
	
	/**
	 * _startShaking is true only while the shake animation runs, so a release during it is not
	 * treated as a click; _justAfterShake lets the first click after a shake clear itself instead
	 * of leaving remove mode.
	 */
	private boolean _justAfterShake = false, _startShaking = false;
	
	/**
	 * Progress dialog owned by VehiclePosistionRequestTask, shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog _progressDialog;
	
	/**
	 * Reassigned in onCreate and onResume; switchBottomDots, popFavourite and the click handlers
	 * read favourites through it.
	 */
	private CDataManager dataManager = null;
	
	/**
	 * Only broadcasts with this action reach refreshAlerts, and only while the activity sits
	 * between onResume and onPause.
	 */
	private IntentFilter refreshAlertsFilter = new IntentFilter("com.ralvovex.android.spritezero.service.SvcGetAlert");
	/**
	 * Message codes that refreshAlerts posts to handler; only the success code changes the screen.
	 */
	private int ALERT_LOAD_SUCCESS = 0;
	private int ALERT_LOAD_FAIL = 1;
	
	/**
	 * Turns an alert-load broadcast into a handler message, mapping the boolean extra to success
	 * or failure; a missing extra counts as failure.
	 */
	private final BroadcastReceiver refreshAlerts = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Acts only when the delivering context is this activity instance, the context it was
			// registered with in onResume.
			if(context == AtvHome.this) {
				boolean blnIsSuccess = intent.getBooleanExtra("com.ralvovex.android.spritezero.service.SvcGetAlerts.IsSuccess", false);	
				if(blnIsSuccess){
					handler.sendEmptyMessage(ALERT_LOAD_SUCCESS);
				}else{
					handler.sendEmptyMessage(ALERT_LOAD_FAIL);
				}
			}
		}
	};
	
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it runs on
	 * the main thread's looper and may touch views.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {	
			
			if (msg.what == ALERT_LOAD_SUCCESS) {
				
				// With a count above zero the badge shows the number, for example 3; at zero the
				// badge is hidden entirely with GONE.
				if(CDataManager.getInstance(getApplicationContext()).getCountUnconfirmedAlerts() > 0){
					((TextView)_llAlerts.findViewById(R.id.control_home_alert_button_count)).setText(String.valueOf(CDataManager.getInstance(getApplicationContext()).getCountUnconfirmedAlerts()));
					((TextView)_llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.VISIBLE);
				} else {
					((TextView)_llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.GONE);
				}
				
			}
			
		}
	};
    
    /**
     * Sets up the page and wires the buttons; it must run before onResume, which relies on
     * _llAlerts, _vfCenter and the favourite rows being assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_home);
			
			/* start login activity if user data isn't loaded */
			if(!((AppUIShareData)this.getApplication()).isDataLoaded()){
				// Without loaded user data the home screen is replaced by the login screen; the
				// early return leaves every view field unset.
				Intent _intent = new Intent();
				_intent.setClass(this, AtvLogin.class);
				startActivity(_intent);
				finish();
				return;
			}
			
			// The flipper itself also gets the touch listener, so swipes that start on empty page
			// area still turn pages.
			_vfCenter = (ViewFlipper)findViewById(R.id.page_home_center);	
			_vfCenter.setOnTouchListener(viewTouchListener);
			
			_ivBottomDot1 = (ImageView)findViewById(R.id.page_home_bottom_dot1);
			_ivBottomDot2 = (ImageView)findViewById(R.id.page_home_bottom_dot2);
			_ivBottomDot3 = (ImageView)findViewById(R.id.page_home_bottom_dot3);
	        
			/* DashBoard */
	        _llDashBoard = (LinearLayout)findViewById(R.id.page_home_dashboard);
	        ((TextView)_llDashBoard.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_dashboard));
	        ((ImageView)_llDashBoard.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_dashboard1);
	        // Each feature button follows one pattern: when its flag is on, the label is enabled
	        // and the touch listener attached; when off, the image is dimmed to alpha 70 of 255
	        // and no listener is attached, so the button ignores touches.
	        if(AppUIUtils.isControlCenterEnabled(getApplicationContext())){
	        	((TextView)_llDashBoard.findViewById(R.id.control_home_button_label)).setEnabled(true);
	        	_llDashBoard.setOnTouchListener(viewTouchListener);
	        } else {
	        	((ImageView)_llDashBoard.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        	((TextView)_llDashBoard.findViewById(R.id.control_home_button_label)).setEnabled(false);
	        }
	        
	        /* Report  */
	        _llReport =  (LinearLayout)findViewById(R.id.page_home_report);
	        ((TextView)_llReport.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_report));
	        ((ImageView)_llReport.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_report1);
	        if(AppUIUtils.isReportsEnabled(getApplicationContext())){
	        	((TextView)_llReport.findViewById(R.id.control_home_button_label)).setEnabled(true);
	        	_llReport.setOnTouchListener(viewTouchListener);
	        } else {
	        	((TextView)_llReport.findViewById(R.id.control_home_button_label)).setEnabled(false);
	        	((ImageView)_llReport.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        }
	        
	        /* Vehicles */
	        _llVehicles = (LinearLayout)findViewById(R.id.page_home_vehicles);
	        ((TextView)_llVehicles.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_vehicles));
	        ((ImageView)_llVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
	        if(AppUIUtils.isMapEnabled(getApplicationContext())){
	        	((TextView)_llVehicles.findViewById(R.id.control_home_button_label)).setEnabled(true);
	        	_llVehicles.setOnTouchListener(viewTouchListener);
	        } else {
	        	((TextView)_llVehicles.findViewById(R.id.control_home_button_label)).setEnabled(false);
	        	((ImageView)_llVehicles.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        }
	        
	        /* Alerts */
	        _llAlerts = (LinearLayout)findViewById(R.id.page_home_alerts);
	        // The alert label is kept in a local because the badge, a separate view, lives inside
	        // the same layout.
	        TextView alertTxt = (TextView)_llAlerts.findViewById(R.id.control_home_button_label);
	        alertTxt.setText(getString(R.string.page_home_button_alerts));
	        ((ImageView)_llAlerts.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_alerts1);
	        if(AppUIUtils.isAlertsEnabled(getApplicationContext())){
	        	alertTxt.setEnabled(true);
	        	_llAlerts.setOnTouchListener(viewTouchListener);
	        } else {
	        	alertTxt.setEnabled(false);
	        	((ImageView)_llAlerts.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        }
	        
	        /* POIs */
	        _llPOIs =  (LinearLayout)findViewById(R.id.page_home_pois);
	        TextView poiTxt = (TextView)_llPOIs.findViewById(R.id.control_home_button_label);
	        poiTxt.setText(getString(R.string.page_home_button_pois));
	        ((ImageView)_llPOIs.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
	        if(AppUIUtils.isPlacesEnabled(getApplicationContext())){
	        	poiTxt.setEnabled(true);
	        	_llPOIs.setOnTouchListener(viewTouchListener);
	        } else {
	        	poiTxt.setEnabled(false);
	        	((ImageView)_llPOIs.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        }
	        
	        
	        /* Replay */
	        _llReplay = (LinearLayout)findViewById(R.id.page_home_replay);
	        ((TextView)_llReplay.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_replay));
	        ((ImageView)_llReplay.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_routereplay1);
	        if(AppUIUtils.isVehicleHistoryEnabled(getApplicationContext())){
	        	((TextView)_llReplay.findViewById(R.id.control_home_button_label)).setEnabled(true);
	        	_llReplay.setOnTouchListener(viewTouchListener);
	        } else {
	        	((ImageView)_llReplay.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        	((TextView)_llReplay.findViewById(R.id.control_home_button_label)).setEnabled(false);
	        }
	       
	        
	        /* Find Me Vehicles */
	        _llNearVehicles = (LinearLayout)findViewById(R.id.page_home_near);
	        ((TextView)_llNearVehicles.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_near));
	        ((ImageView)_llNearVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_findnearest1);
	        if(AppUIUtils.isFindNearestEnabled(getApplicationContext())){
	        	((TextView)_llNearVehicles.findViewById(R.id.control_home_button_label)).setEnabled(true);
	        	_llNearVehicles.setOnTouchListener(viewTouchListener);
	        } else {
	        	((ImageView)_llNearVehicles.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        	((TextView)_llNearVehicles.findViewById(R.id.control_home_button_label)).setEnabled(false);
	        }
	        
	        /* Garmin Find Stops */
	        _llGarmin = (LinearLayout)findViewById(R.id.page_home_garmin);
	        ((TextView)_llGarmin.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_garmin));
	        ((ImageView)_llGarmin.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_garminstop1);
	        // The Garmin stop button is gated by the same find-nearest flag as the near-vehicles
	        // button, so the two are always enabled or disabled together.
	        if(AppUIUtils.isFindNearestEnabled(getApplicationContext())){
	        	((TextView)_llGarmin.findViewById(R.id.control_home_button_label)).setEnabled(true);
	        	_llGarmin.setOnTouchListener(viewTouchListener);
	        } else {
	        	((ImageView)_llGarmin.findViewById(R.id.control_home_button_image)).setAlpha(70);
	        	((TextView)_llGarmin.findViewById(R.id.control_home_button_label)).setEnabled(false);
	        }
	        
	        _llLogout = (LinearLayout)findViewById(R.id.page_home_top_logout);
	        // Logout asks for confirmation through a dialog before anything is cleared.
	        _llLogout.setOnClickListener(logoutOnClickListener);
	        
	        /* Favourites */
	        _llPage2Line1 = (LinearLayout)findViewById(R.id.page_home_page2_line1);
	        _llPage2Line2 = (LinearLayout)findViewById(R.id.page_home_page2_line2);
	        _llPage2Line3 = (LinearLayout)findViewById(R.id.page_home_page2_line3);
	        _llPage3Line1 = (LinearLayout)findViewById(R.id.page_home_page3_line1);
	        _llPage3Line2 = (LinearLayout)findViewById(R.id.page_home_page3_line2);
	        _llPage3Line3 = (LinearLayout)findViewById(R.id.page_home_page3_line3);
	        
	        // The remove-favourite button stays hidden until a long press on a favourite arms
	        // remove mode.
	        _removeFavouriteView = (View)findViewById(R.id.page_home_remove_favourite);
	        _removeFavouriteView.setVisibility(View.GONE);
	        _removeFavouriteView.setOnClickListener(removeFavouriteOnClick);
	        
	        // Must be assigned before switchBottomDots, which reads the favourite counts through
	        // it to decide which dots to show.
	        this.dataManager = CDataManager.getInstance(getApplicationContext()); 
	        switchBottomDots();
	        
	        // The alert-checking service is started only when the shared utility says it should
	        // be; startService on an already running service does not create a second one.
	        if (AppUIUtils.shouldStartAlertService(getApplicationContext())) { 
		        startService(new Intent(this, SvcCheckAlert.class));
	        }
	        
	        /* set flag for switching from Vehicle History to View History */
	        ((AppUIShareData)getApplication()).setIsHistoryFromRouteReplay(false);
    	}catch(Exception ex){
    		// Any setup failure is logged and then broadcast as an exception event naming this
    		// class.
    		CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
        	AppUIUtils.sendExceptionBroadcast(this, true, getClass().getName());
    	}
    }
    
    /**
     * Re-registers the alert receiver, refreshes the badge and favourites, and restores the page
     * saved by the last onPause.
     */
    @Override
    protected void onResume() {
    	try{
    	
	    	super.onResume();
	    	// Paired with the unregister call in onPause, so broadcasts are only handled while the
	    	// screen is in the foreground.
	    	this.registerReceiver(refreshAlerts, refreshAlertsFilter);
	    	/* load favourites */
	    	/* update alert counter if possible */
	    	this.dataManager = CDataManager.getInstance(getApplicationContext());
	    	
	        // The badge is refreshed here as well, because alerts may have been confirmed on
	        // another screen while this one was paused.
	        if(dataManager.getCountUnconfirmedAlerts() > 0){
	        	
		        ((TextView)_llAlerts.findViewById(R.id.control_home_alert_button_count)).setText(String.valueOf(dataManager.getCountUnconfirmedAlerts()));
		        ((TextView)_llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.VISIBLE);
		        
	        }else{
	        	((TextView)_llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.GONE);
	        }
	       
	        // Favourite rows are rebuilt only when both lists are loaded; otherwise the rows built
	        // earlier are left as they are.
	        if ((dataManager.getfavouritePOIs() != null) && (dataManager.getfavouriteVehicles() != null)) {
		        this.popFavourite();
	        }
	        
	        // Restores the page saved by onPause, so returning from a favourite's detail screen
	        // lands back on the favourites page.
	        _vfCenter.setDisplayedChild(((AppUIShareData)this.getApplication()).getHomeDisplayChild());
			switchBottomDots();
    	}catch(Exception ex){
    		CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
        	AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, getClass().getName());
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Any exception from unregistering is discarded, so pausing always continues to saving the
    	// page.
    	try {this.unregisterReceiver(refreshAlerts);} catch (Exception e) { }
		((AppUIShareData)this.getApplication()).setHomeDisplayChild(_vfCenter.getDisplayedChild());
    }
    
    /**
     * Rebuilds the favourite buttons on pages 1 and 2 from the data manager's two lists.
     */
    private void popFavourite() {
    	try{
	    	// All six rows are emptied first, so repeated calls never duplicate buttons.
	    	_llPage2Line1.removeAllViews();
			_llPage2Line2.removeAllViews();
			_llPage2Line3.removeAllViews();
			_llPage3Line1.removeAllViews();
			_llPage3Line2.removeAllViews();
			_llPage3Line3.removeAllViews();
			
			List<CVehicle> favouriteVehicles = dataManager.getfavouriteVehicles();
			List<CPoi> favouritePOIs = dataManager.getfavouritePOIs();
			
			LinearLayout _llButton;
			// Vehicles and places share one index: with 2 vehicles and 3 places, i runs 0 to 4,
			// where 0 and 1 are vehicles and 2 to 4 are places 0 to 2.
			for(int i = 0; i < favouriteVehicles.size() + favouritePOIs.size(); i++) {
				_llButton = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.control_home_button, null);
				_llButton.setGravity(Gravity.CENTER_HORIZONTAL);
				
				// Each button is 140 by 130 density-independent pixels converted to pixels; at
				// density 1.5 that is 210 by 195.
				int wtmp = (int)(140 * this.getResources().getDisplayMetrics().density);
				int htmp = (int)(130 * this.getResources().getDisplayMetrics().density);				
				_llButton.setLayoutParams(new ViewGroup.LayoutParams(wtmp, htmp));
				
				// The vehicle or place object is stored as the view's tag; the touch, long-press,
				// remove and click handlers all use the tag type to tell favourites from feature
				// buttons.
				if (i < favouriteVehicles.size()) {
					CVehicle selectedVehicle = favouriteVehicles.get(i);
					((TextView)_llButton.findViewById(R.id.control_home_button_label)).setText(selectedVehicle.getLabel());	
					((ImageView)_llButton.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
					_llButton.setOnTouchListener(viewTouchListener);
					_llButton.setTag(selectedVehicle); //use for later
				} else {
					CPoi selectedPOI = favouritePOIs.get(i - favouriteVehicles.size());
					((TextView)_llButton.findViewById(R.id.control_home_button_label)).setText(selectedPOI.getName());	
					((ImageView)_llButton.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
					_llButton.setOnTouchListener(viewTouchListener);
					_llButton.setTag(selectedPOI); //use for later
				}
				
				// Two buttons per row: row index is i / 2, with indices 0 to 5 filling page 1 and
				// 6 to 11 filling page 2. Index 12 and above matches no case, so those favourites
				// are built but not shown.
				switch (i) {
				case 0: _llPage2Line1.addView(_llButton); 
					break;
				case 1: _llPage2Line1.addView(_llButton);
					break;
				case 2: _llPage2Line2.addView(_llButton);
					break;
				case 3: _llPage2Line2.addView(_llButton);
					break;
				case 4: _llPage2Line3.addView(_llButton);
					break;
				case 5: _llPage2Line3.addView(_llButton);
					break;
				case 6: _llPage3Line1.addView(_llButton);
					break;
				case 7: _llPage3Line1.addView(_llButton);
					break;
				case 8: _llPage3Line2.addView(_llButton);
					break;
				case 9: _llPage3Line2.addView(_llButton);
					break;
				case 10: _llPage3Line3.addView(_llButton);
					break;
				case 11: _llPage3Line3.addView(_llButton);
					break;
				}
				
			}
			
			/* add a fake button for place holder */
			if ((favouriteVehicles.size() + favouritePOIs.size()) % 2 == 1) {
				// With an odd count, an empty, untagged button with no listener fills the second
				// slot of the last row so the rows keep the same alignment.
				_llButton = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.control_home_button, null);
				_llButton.setGravity(Gravity.CENTER_HORIZONTAL);
				
				int wtmp = (int)(140 * this.getResources().getDisplayMetrics().density);
				int htmp = (int)(130 * this.getResources().getDisplayMetrics().density);				
				_llButton.setLayoutParams(new ViewGroup.LayoutParams(wtmp, htmp));
				
				// The placeholder uses the next free index: with 5 favourites, index 5 puts it
				// beside the fifth button in page 1's third row.
				switch (favouriteVehicles.size() + favouritePOIs.size()) {
				case 0: _llPage2Line1.addView(_llButton); 
					break;
				case 1: _llPage2Line1.addView(_llButton);
					break;
				case 2: _llPage2Line2.addView(_llButton);
					break;
				case 3: _llPage2Line2.addView(_llButton);
					break;
				case 4: _llPage2Line3.addView(_llButton);
					break;
				case 5: _llPage2Line3.addView(_llButton);
					break;
				case 6: _llPage3Line1.addView(_llButton);
					break;
				case 7: _llPage3Line1.addView(_llButton);
					break;
				case 8: _llPage3Line2.addView(_llButton);
					break;
				case 9: _llPage3Line2.addView(_llButton);
					break;
				case 10: _llPage3Line3.addView(_llButton);
					break;
				case 11: _llPage3Line3.addView(_llButton);
					break;
				}
			}
    	}catch(Exception ex){
    		CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
        	AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, getClass().getName());
    	}
    }
    
    /**
     * Shows a yes/no dialog; only the yes button acts.
     */
    private View.OnClickListener logoutOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			try{
				AlertDialog _alertDialog = new AlertDialog.Builder(AtvHome.this).create();
				_alertDialog.setMessage(getString(R.string.page_home_logout_question));
				_alertDialog.setButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the data, resets the page to 0 and marks data as unloaded before
						// opening login, so a later onCreate will redirect to login again. This
						// activity is not finished here.
						dataManager.doCleanupAndLogout();
						_vfCenter.setDisplayedChild(0);
						((AppUIShareData)AtvHome.this.getApplication()).setDataLoaded(false);
						Intent _intent = new Intent();
						_intent.setClass(AtvHome.this, AtvLogin.class);
						startActivity(_intent);
					}
				});
				// The no button has no action beyond the dialog closing.
				_alertDialog.setButton2(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				_alertDialog.show();
			}catch(Exception ex){
				CLogger.getInstance(AtvHome.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvHome.this.getApplicationContext(), true, getClass().getName());
			}
		}
	};
	
	/**
	 * Posts doLongPress one second after a touch-down; MOVE and click handling remove it again.
	 */
	private Handler longPressHandler = new Handler();
	/**
	 * Runs one second after a touch-down that was not cancelled, and shakes the pressed view if it
	 * is a favourite.
	 */
	public final Runnable doLongPress = new Runnable() { 
		public void run() {
			try{
				if (_pressView != null) {
					// Feature buttons and the placeholder have no vehicle or place tag, so a long
					// press on them does nothing.
					if (_pressView.getTag() != null) { //vehicles and favourite pois only
						if (_pressView.getTag() instanceof CVehicle || _pressView.getTag() instanceof CPoi) {
							Animation rotateAnimation = AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_button_shake);
							rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
								
								public void onAnimationStart(Animation animation) {
									_startShaking = true;
								}
								
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								public void onAnimationEnd(Animation animation) {
									// Only one favourite can be in remove mode: a different one
									// already armed gets its normal image back first.
									if (_removeView != null && _removeView != _pressView && _removeView.getTag() != null) {
					        			if (_removeView.getTag() instanceof CVehicle) {
					        				((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
					        			} else if (_removeView.getTag() instanceof CPoi) {
					        				((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
					        			}
					        		}
									
									// The shaken view becomes the one that the remove button will
									// delete.
									_removeView = _pressView;
									
									if (_pressView.getTag() instanceof CVehicle) {
					        			((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles_remove);
					        		} else if (_pressView.getTag() instanceof CPoi) {
					        			((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois_remove);
					        		}
									_removeFavouriteView.setVisibility(View.VISIBLE);
									// Setting this flag lets the click that follows, usually the
									// release of this same press, be absorbed instead of
									// cancelling remove mode.
									_justAfterShake = true;
									_startShaking = false;
								}
							});
							_pressView.startAnimation(rotateAnimation);
						}
					}
				}
			}catch(Resources.NotFoundException ex){
				CLogger.getInstance(AtvHome.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvHome.this.getApplicationContext(), true, getClass().getName());
			}
		}
	}; 
    
	/**
	 * Deletes the favourite in remove mode, then rebuilds the rows and dots so the grid and page
	 * count shrink.
	 */
	private View.OnClickListener removeFavouriteOnClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			try{
				// The flag is cleared first, so the next click on a favourite leaves remove mode
				// normally.
				_justAfterShake = false;
				if (_removeView != null && _removeView.getTag() != null) {
					if (_removeView.getTag() instanceof CVehicle) {
						CVehicle favouriteVehicle = (CVehicle)_removeView.getTag();
						if (favouriteVehicle != null) {
							// The object's own favourite flag is cleared as well as its entry in
							// the data manager's list.
							favouriteVehicle.setFavourite(false);
							dataManager.removeFavouriteVehicle(favouriteVehicle);
							popFavourite();
							switchBottomDots();
						}
					} else if (_removeView.getTag() instanceof CPoi) {
						CPoi favouritePOI = (CPoi)_removeView.getTag();
						if (favouritePOI != null) {
							favouritePOI.setFavourite(false);
							dataManager.removeFavouritePOIs(AtvHome.this, favouritePOI);
							popFavourite();
							switchBottomDots();
						}
					}
				}
				// The button is hidden even when no favourite was armed.
				_removeFavouriteView.setVisibility(View.GONE);
			}catch(Exception ex){
				CLogger.getInstance(AtvHome.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvHome.this.getApplicationContext(), true, getClass().getName());
			}
		}
	};
	
	/**
	 * Handles touches for feature buttons, favourite buttons and the flipper, splitting them into
	 * press feedback, long press, swipe and click.
	 */
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			try{
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (v.equals(_llVehicles)) {
							((ImageView)_llVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles2);
						} else if (v.equals(_llDashBoard)) {
							((ImageView)_llDashBoard.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_dashboard2);
						} else if (v.equals(_llAlerts)) { 
							((ImageView)_llAlerts.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_alerts2);
						} else if (v.equals(_llReport)) { 
							((ImageView)_llReport.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_report2);
						} else if (v.equals(_llPOIs)) { 
							((ImageView)_llPOIs.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois2);
						} else if (v.equals(_llReplay)) { 
							((ImageView)_llReplay.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_routereplay2);
						} else if (v.equals(_llNearVehicles)) { 
							((ImageView)_llNearVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_findnearest2);
						} else if (v.equals(_llGarmin)) { 
							((ImageView)_llGarmin.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_garminstop2);
						} else if (v.getTag() != null) {
							// Favourite buttons are recognised by their tag, not by identity,
							// since they are recreated on each popFavourite.
							if (v.getTag() instanceof CVehicle) {
								((ImageView)v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles2);
							} else if (v.getTag() instanceof CPoi) {
								((ImageView)v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois2);
							}
						}
						_startX = event.getX();
						_startY = event.getY();
						_pressView = v;
						// Arms the long press; it fires after 1000 ms unless MOVE or a click
						// removes it first.
						longPressHandler.postDelayed(doLongPress, 1000); // long press after 1000 ms
						break;
					case MotionEvent.ACTION_MOVE:
						float motionX = event.getX();
						float motionY = event.getY();
						
						// Moving more than 15 px on either axis cancels the pending long press;
						// moving 10 px left and 20 px up, for example, cancels it through the
						// vertical check.
						if (_startX > motionX + 15 || _startX < motionX - 15) {
							longPressHandler.removeCallbacks(doLongPress);
						} else if (_startY > motionY + 15 || _startY < motionY - 15) {
							longPressHandler.removeCallbacks(doLongPress);
						}
						
						
						break;
					case MotionEvent.ACTION_UP:
						// Restores the normal image on release; a favourite in remove mode keeps
						// its remove image, which the later branch skips through the _removeView
						// check.
						if (v.equals(_llVehicles)) {
							((ImageView)_llVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
						} else if (v.equals(_llDashBoard)) {
							((ImageView)_llDashBoard.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_dashboard1);
						} else if (v.equals(_llAlerts)) { 
							((ImageView)_llAlerts.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_alerts1);
						} else if (v.equals(_llReport)) { 
							((ImageView)_llReport.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_report1);
						} else if (v.equals(_llPOIs)) { 
							((ImageView)_llPOIs.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
						} else if (v.equals(_llReplay)) { 
							((ImageView)_llReplay.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_routereplay1);
						} else if (v.equals(_llNearVehicles)) { 
							((ImageView)_llNearVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_findnearest1);
						} else if (v.equals(_llGarmin)) { 
							((ImageView)_llGarmin.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_garminstop1);
						} else if (v != _removeView) {
							if (v.getTag() != null) {
								if (v.getTag() instanceof CVehicle) {
									((ImageView)v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
								} else if (v.getTag() instanceof CPoi) {
									((ImageView)v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
								}
							}
						}
						
						float upX = event.getX();
						float upY = event.getY();
						
						// A leftward move of more than 30 px turns to the next page.
						if (_startX > upX + 30) { //swipe left
							// Page 0 may advance when there is at least 1 favourite, page 1 only
							// with at least 7; with 6 favourites page 1 is the last page.
							if ((_vfCenter.getDisplayedChild() == 0 && 
									dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 0) 
									|| (_vfCenter.getDisplayedChild() == 1 && 
											dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 6)) {
								_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_left_in));
								_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_left_out));
								_vfCenter.showNext();
								// Turning the page leaves remove mode: the armed favourite gets
								// its normal image, the field is cleared and the remove button
								// hidden.
								if (_removeView != null && _removeView.getTag() != null) {
				        			if (_removeView.getTag() instanceof CVehicle) {
				        				((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
				        			} else if (_removeView.getTag() instanceof CPoi) {
				        				((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
				        			}
				        			_removeView = null;
				        		}
								_removeFavouriteView.setVisibility(View.GONE);
								switchBottomDots();
							}
						} else if (_startX < upX - 30 && _vfCenter.getDisplayedChild() != 0) { //swipe right
							_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_in));
							_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_out));
							_vfCenter.showPrevious();
							if (_removeView != null && _removeView.getTag() != null) {
			        			if (_removeView.getTag() instanceof CVehicle) {
			        				((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
			        			} else if (_removeView.getTag() instanceof CPoi) {
			        				((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
			        			}
			        			_removeView = null;
			        		}
							_removeFavouriteView.setVisibility(View.GONE);
							switchBottomDots();
						} else if (_startY < upY + 15 && _startY > upY - 15) { //click
							// A release while the shake animation runs is not a click, so the
							// button does not open anything.
							if (_startShaking == false) {
								longPressHandler.removeCallbacks(doLongPress);
								onButtonClickListener(v);
							}
						}
						break;
				}
			}catch(Resources.NotFoundException ex){
				CLogger.getInstance(AtvHome.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvHome.this.getApplicationContext(), true, getClass().getName());
			}
			// Always consuming the event keeps MOVE and UP coming to this listener after DOWN.
			return true;
		}
	};
	
	/**
	 * Opens the screen for a clicked feature button, or opens or leaves remove mode for a clicked
	 * favourite.
	 */
	private void onButtonClickListener(View v) {
		try{
			// Before opening a list screen, its shared search state is reset: empty keyword, no
			// group or type, first position -1 and top 0, so the list starts unfiltered at the
			// top.
			if(v.equals(_llVehicles)){
				((AppUIShareData)AtvHome.this.getApplication()).setVehicleSearchKeyword("");
				((AppUIShareData)AtvHome.this.getApplication()).setVehicleGroup(null);
				((AppUIShareData)AtvHome.this.getApplication()).setVehicleFirstPosition(-1);
				((AppUIShareData)AtvHome.this.getApplication()).setVehicleFirstTop(0);
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvVehicle.class);
				startActivity(_intent);
			}else if(v.equals(_llDashBoard)){
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvDashboard.class);
				startActivity(_intent);
			}else if(v.equals(_llAlerts)){
				((AppUIShareData)AtvHome.this.getApplication()).setAlertSearchKeyword("");
				((AppUIShareData)AtvHome.this.getApplication()).setAlertType(-1);
				((AppUIShareData)AtvHome.this.getApplication()).setAlertFirstPosition(-1);
				((AppUIShareData)AtvHome.this.getApplication()).setAlertFirstTop(0);
				((AppUIShareData)AtvHome.this.getApplication()).setIsAlertFromHome(true);
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvAlert.class);
				startActivity(_intent);
			}else if(v.equals(_llReport)){
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvReport.class);
				startActivity(_intent);
			}else if(v.equals(_llPOIs)){
				// The places screen opens only when the place database exists; otherwise an error
				// dialog is shown.
				if (dataManager.doesPoiDbExist(getApplicationContext())) {
					((AppUIShareData)AtvHome.this.getApplication()).setPOISearchKeyword("");
					((AppUIShareData)AtvHome.this.getApplication()).setPOIType(null);
					((AppUIShareData)AtvHome.this.getApplication()).setPOIFirstPosition(-1);
					((AppUIShareData)AtvHome.this.getApplication()).setPOIFirstTop(0);
					Intent _intent = new Intent();
					_intent.setClass(AtvHome.this, AtvPOI.class);
					startActivity(_intent);
				} else {
					AppUIUtils.showErrorDialog(AtvHome.this, getString(R.string.page_home_poi_not_synced));
				}
			}else if(v.equals(_llReplay)){
				((AppUIShareData)AtvHome.this.getApplication()).setHistoryVehicleSearchKeyword("");
				((AppUIShareData)AtvHome.this.getApplication()).setHistoryVehicleGroup(null);
				((AppUIShareData)AtvHome.this.getApplication()).setHistoryVehicleFirstPosition(-1);
				((AppUIShareData)AtvHome.this.getApplication()).setHistoryVehicleFirstTop(0);
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvHistoryVehicle.class);
				startActivity(_intent);
			}else if(v.equals(_llNearVehicles)){
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvFindNear.class);
				startActivity(_intent);
			}else if(v.equals(_llGarmin)){
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvFindStop.class);
				startActivity(_intent);
			}else{
				// Clicking the armed favourite does not open it: the first click after the shake
				// is absorbed, a second leaves remove mode.
				if(_removeView != null && _removeView == v){
					if (_justAfterShake) {
						_justAfterShake = false;
					} else {
						cancelRemoveView();
					}
				}else{
					if (v.getTag() instanceof CVehicle) {
						CVehicle selectedVehicle = (CVehicle)v.getTag();
						List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
						selectedVehicles.add(selectedVehicle);
						((AppUIShareData)AtvHome.this.getApplication()).setSelectedVehicles(selectedVehicles);
						((AppUIShareData)AtvHome.this.getApplication()).setIsVehicleFromHome(true);
						// A vehicle with a known position opens the map at once; without one, a
						// background task fetches the position and then opens the map.
						if (selectedVehicle.getPosition() != null) { //position known, show map
							Intent _intent = new Intent();
							_intent.setClass(AtvHome.this, AtvVehicleMap.class);
							startActivity(_intent);
						} else { //request position first
							VehiclePosistionRequestTask _vehiclePosistionRequestTask = new VehiclePosistionRequestTask();
							_vehiclePosistionRequestTask.execute(selectedVehicle);
						}
					} else if (v.getTag() instanceof CPoi) {
						
						if (dataManager.doesPoiDbExist(getApplicationContext())) {
							CPoi selectedPOI = (CPoi)v.getTag();
							// The favourite place is looked up again by id, so the detail screen
							// shows the database copy rather than the stored favourite object.
							CPoi poi = dataManager.getSinglePoi(selectedPOI.getId());
							if (poi != null) { //check if db contains favourite poi
								((AppUIShareData)AtvHome.this.getApplication()).setSelectedPOI(poi);
								((AppUIShareData)AtvHome.this.getApplication()).setIsPOIFromHome(true);
								Intent _intent = new Intent();
								_intent.setClass(AtvHome.this, AtvPOIDetail.class);
								startActivity(_intent);
							} else {
								AppUIUtils.showErrorDialog(AtvHome.this, getString(R.string.page_home_poi_not_exist));
								// A favourite whose place is no longer in the database is removed
								// from favourites, and the rows and dots are rebuilt.
								dataManager.removeFavouritePOIs(getApplicationContext(), selectedPOI);
								popFavourite();
								switchBottomDots();
							}
						} else {
							AppUIUtils.showErrorDialog(AtvHome.this, getString(R.string.page_home_poi_not_synced));
						}
					}
					
					// After opening a favourite, remove mode ends, unless this is the click
					// absorbed right after a shake.
					if (_justAfterShake) {
						_justAfterShake = false;
					} else {
						cancelRemoveView();
					}
				}
			}
		}catch(Exception ex){
    		CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
        	AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, getClass().getName());
    	}
	}
	
	/**
	 * Leaves remove mode by restoring the armed favourite's normal image and hiding the remove
	 * button; it acts only off page 0, where favourites live.
	 */
	private void cancelRemoveView() {
		if (_vfCenter.getDisplayedChild() != 0) {

			if (_removeView != null && _removeView.getTag() != null) {
				if (_removeView.getTag() instanceof CVehicle) {
					((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
				} else if (_removeView.getTag() instanceof CPoi) {
				    ((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
				}
				_removeView = null;
			} 

			_removeFavouriteView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try{
			// Only the first back event is handled; held-key repeats fall through to return false.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				// Off page 0, the first back leaves remove mode if a favourite is armed; otherwise
				// it turns one page back.
				if (_vfCenter.getDisplayedChild() != 0) {
					if (_removeView != null && _removeView.getTag() != null) {
						if (_removeView.getTag() instanceof CVehicle) {
							((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
						} else if (_removeView.getTag() instanceof CPoi) {
							((ImageView)_removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
						}
						_removeView = null;
					} else {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_out));
						_vfCenter.showPrevious();
						switchBottomDots();
					}
				}	
				_removeFavouriteView.setVisibility(View.GONE);
				// Back is consumed on every page, including page 0, so it never leaves the home
				// screen from here.
				return true;					
			}
		}catch(Resources.NotFoundException ex){
	    	CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
	    	AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, getClass().getName());
	    }
		return false;
	}
	
	/**
	 * Lights the dot for the shown page, treating an unknown index as page 0, and shows only as
	 * many dots as there are pages.
	 */
	private void switchBottomDots() {
		try{
			switch (_vfCenter.getDisplayedChild()) {
				case 0:
					_ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_on);
					_ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_off);
					_ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_off);
					break;
				case 1:
					_ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_off);
					_ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_on);
					_ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_off);
					break;
				case 2:
					_ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_off);
					_ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_off);
					_ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_on);
					break;
				default:
					_ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_on);
					_ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_off);
					_ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_off);
					break;
			}
			
			//handle visibility
			if (dataManager.getfavouriteVehicles() != null
					&& dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 6 ) {
				// The third dot appears only with more than 6 favourites, matching the rule that
				// page 1 advances only with at least 7.
				_ivBottomDot3.setVisibility(View.VISIBLE);
			} else {
				_ivBottomDot3.setVisibility(View.GONE);
			}
			
			if (dataManager.getfavouriteVehicles() != null
					&& dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 0 ) {
				// The second dot appears with at least 1 favourite; with none only the first dot
				// shows.
				_ivBottomDot2.setVisibility(View.VISIBLE);
			} else {
				_ivBottomDot2.setVisibility(View.GONE);
			}
			
		}catch(Exception ex){
	    	CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
	    	AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, getClass().getName());
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A single menu item with id 1, which onOptionsItemSelected maps to the preferences
		// screen.
		menu.add(0, 1, 0, getString(R.string.page_home_button_preferences));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Intent _intent = new Intent();
				_intent.setClass(this, AtvPreference.class);
				startActivity(_intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches the selected vehicle's position in the background before opening its map.
	 */
	private class VehiclePosistionRequestTask extends AsyncTask<CVehicle, Void, Void> {

		@Override
		protected void onPreExecute() {
		    // The dialog is indeterminate and cannot be cancelled, so the user waits until
		    // onPostExecute dismisses it.
		    _progressDialog = ProgressDialog.show(AtvHome.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}
	
		@Override
		protected Void doInBackground(CVehicle... params) {
			
			// Positions are requested only while a user is present; otherwise nothing is fetched
			// and the map opens without one.
			if (dataManager.getUser() != null) {
				
				List<CVehicle> vehicles = Arrays.asList(params);
				// Positions are fetched for all passed vehicles at once; onButtonClickListener
				// passes one, and a null result leaves stored positions unchanged.
				List<CPosition> positions = SvcManager.getInstance(AtvHome.this).getPositions(vehicles);
				if (positions != null) {
					dataManager.updatePositions(AtvHome.this, positions);
				}
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			try{
				if(_progressDialog != null){
					_progressDialog.dismiss();
				}
				// The map opens after the request whether or not a position arrived.
				Intent _intent = new Intent();
				_intent.setClass(AtvHome.this, AtvVehicleMap.class);
				startActivity(_intent);
			}catch(Exception ex){
				CLogger.getInstance(AtvHome.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvHome.this.getApplicationContext(), true, getClass().getName());
			}
		}
	}
}
