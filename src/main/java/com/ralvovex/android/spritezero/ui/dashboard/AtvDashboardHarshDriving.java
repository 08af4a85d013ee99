/*
 * Shows a harsh-driving dashboard with two parts: a pie gauge with fleet totals and per-vehicle
 * averages, and stacked bars with one three-part bar per vehicle, spread over the pages of a
 * ViewFlipper. onCreate draws cached data from the shared data manager. If that data is missing or
 * expired, it starts the update service and shows a progress indicator instead. The service's
 * broadcast reaches the receiver, which is registered only between onResume and onPause. The
 * receiver posts a message to the handler, which re-reads the snapshot and redraws both parts.
 * Touching a bar or its label opens a popup with that vehicle's counts, and vertical swipes or the
 * arrow buttons move between pages.
 */
package com.ralvovex.android.spritezero.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvovex.android.common.extensions.GraphicsExt;
import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CReportItemHarshDriving;
import com.ralvovex.android.spritezero.model.IDashboardHarshDriving;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardHarshDriving;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlPie;
import com.ralvovex.android.spritezero.ui.control.CtrlPieItem;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.constants.Constants;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvDashboardHarshDriving extends FmAbstractActivity {
	/**
	 * Application-wide instance that supplies the snapshot, the expiry check and the company
	 * parameters checked in onCreate.
	 */
	private CDataManager dataManager = null;
	
	/**
	 * Latest snapshot read from the data manager. The handler replaces it on every message, and
	 * the touch listener indexes its item list.
	 */
	private IDashboardHarshDriving _dashboardHarshDriving;	

	/**
	 * Matches broadcasts whose action is the update service's class name. onResume registers the
	 * receiver with this filter.
	 */
	private IntentFilter dashboardHarshDrivingFilter = new IntentFilter(SvcUpdateDashboardHarshDriving.class.getName());
	/**
	 * Codes carried in Message.what. The handler tests only for REPORT_SUCCESS, so any other value
	 * takes the error-dialog path.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;
	
	private TextView _tvActionBar;
	private ViewFlipper _vfCenter;
	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;
	private RelativeLayout _rlPageCenter;
	
	private View _viewPortrait;
	private View _viewLandscape;
	
	private TextView _tvSpeed1Value;
	private TextView _tvSpeed1Label;
	private TextView _tvSpeed2Value;
	private TextView _tvSpeed2Label;
	private TextView _tvSpeed3Value;
	private TextView _tvSpeed3Label;
	
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	
	private TextView _tvValueLabel;
	private TextView _tvValue;
	
	private TextView _tvCountAndPeriod;
	
	private TextView _tvVehicleCount;
	
	/**
	 * Labels and bars are gathered from page 1 first, then page 2, so list index i matches item
	 * index i. The touch listener reads both lists at the same index, up to the label count.
	 */
	private List<TextView> tvLabels;
	private List<RelativeLayout> rlBars;
	
	private View _viewLogoHomeButton;
	private View _viewActionBarProgress;
	/**
	 * Records in onPause whether a service refresh was still pending, so that onResume can finish
	 * or restart it.
	 */
	private boolean _loadingWhenPaused = false;
	
	/**
	 * Y of the last ACTION_DOWN, in the touched view's coordinates. ACTION_UP compares against it
	 * to detect a vertical swipe.
	 */
	private float _startY;
	
	/**
	 * Item whose bar or label was last pressed. The popup's onCreate reads it to fill its texts.
	 */
	private CReportItemHarshDriving _focusedHarshDriving;
	/**
	 * Popup currently shown for a bar. switchOrientation dismisses and clears it.
	 */
	private CQADashboardHarshDriving _cqaDashboardHarshDriving;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    switchOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.page_dashboard_harshdriving);
			
			this.dataManager = CDataManager.getInstance(this.getApplicationContext());
			
			// Without loaded data the login screen is requested and this screen closes.
			if(!((AppUIShareData)this.getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				
				this.startActivity(intent);
				finish();
				return;
			}
			
			if(this.dataManager.getCompanyParameters() == null) {
				// finish() returns normally, so the remaining setup is skipped here.
				finish();
				return;
			}
			
			this._dashboardHarshDriving = this.dataManager.getDashboardHarshDriving();
			
			this._tvActionBar = (TextView) this.findViewById(R.id.control_action_bar_label);
			
			this._viewPortrait = this.findViewById(R.id.page_dashboard_harshdriving_portrait);
			this._viewLandscape = this.findViewById(R.id.page_dashboard_harshdriving_landscape);
			
			// _cqaDashboardHarshDriving is still null at this point, so this call only picks the
			// layout and the title text.
			this.switchOrientation();
			
			this._tvSpeed1Value = (TextView) this.findViewById(R.id.page_dashboard_yellow_value);
			this._tvSpeed1Value.setBackgroundResource(R.drawable.page_dashboard_portrait_brakes);
			this._tvSpeed1Label = (TextView) this.findViewById(R.id.page_dashboard_yellow_label);
			
			this._tvSpeed2Value = (TextView) this.findViewById(R.id.page_dashboard_orange_value);
			this._tvSpeed2Value.setBackgroundResource(R.drawable.page_dashboard_portrait_cornering);
			this._tvSpeed2Label = (TextView) this.findViewById(R.id.page_dashboard_orange_label);
			
			this._tvSpeed3Value = (TextView) this.findViewById(R.id.page_dashboard_red_value);
			this._tvSpeed3Value.setBackgroundResource(R.drawable.page_dashboard_portrait_starts);			
			this._tvSpeed3Label = (TextView) this.findViewById(R.id.page_dashboard_red_label);
			
			this._llPieView = (LinearLayout) this.findViewById(R.id.page_dashboard_pie);
			this._llPieInnerView = (LinearLayout) this.findViewById(R.id.page_dashboard_pie_inner);
			
			this._tvMinLabel = (TextView) this.findViewById(R.id.page_dashboard_min_label);
			this._tvMaxLabel = (TextView) this.findViewById(R.id.page_dashboard_max_label);
			
			this._tvValueLabel = (TextView) this.findViewById(R.id.page_dashboard_average_value_label);
			this._tvValue = (TextView) this.findViewById(R.id.page_dashboard_average_value);
			
			this._tvCountAndPeriod = (TextView) this.findViewById(R.id.page_dashboard_count_and_period);
			
			// A single white item with Percent 1.0F makes a slice covering the whole pie, and it
			// is added to the inner pie container.
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();

			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.rgb(255, 255, 255);
			whitePieItem.Percent = 1.0F;
			
			innerPieItems.add(whitePieItem);
			
			CtrlPie whitePie = new CtrlPie(this, innerPieItems, true);
			this._llPieInnerView.addView(whitePie);
			
			this._rlPageCenter = (RelativeLayout) this.findViewById(R.id.page_dashboard_harshdriving_center);
			// The same listener goes on the center area, the flipper, each label and each bar. It
			// returns true, so whichever view receives ACTION_DOWN also receives the matching
			// ACTION_UP.
			this._rlPageCenter.setOnTouchListener(this.viewTouchListener);

			this._vfCenter = (ViewFlipper) this.findViewById(R.id.page_dashboard_harshdriving_center_pages);
			this._vfCenter.setOnTouchListener(this.viewTouchListener);
			
			this._tvVehicleCount = (TextView) this.findViewById(R.id.page_dashboard_harshdriving_vehicle_count);
			
			this.tvLabels = new ArrayList<TextView>();
			this.rlBars = new ArrayList<RelativeLayout>();
			
			TextView tvLabel;
			RelativeLayout rlBar;
			
			LinearLayout llLabelArea1 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page2_label_area);
			
			LinearLayout llBarArea1 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page2_bar_area);
			
			for(int i = 0; i < llLabelArea1.getChildCount(); i++) {
				tvLabel = (TextView) llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(this.viewTouchListener);
				
				this.tvLabels.add(tvLabel);
			}
			
			for(int i = 0; i < llLabelArea2.getChildCount(); i++) {
				tvLabel = (TextView) llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(this.viewTouchListener);
				
				this.tvLabels.add(tvLabel);
			}
			
			for(int i = 0; i < llBarArea1.getChildCount(); i++) {
				rlBar = (RelativeLayout) llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(this.viewTouchListener);
				
				this.rlBars.add(rlBar);
			}
			
			for(int i = 0; i < llBarArea2.getChildCount(); i++) {
				rlBar = (RelativeLayout) llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(this.viewTouchListener);
				
				this.rlBars.add(rlBar);
			}
			
			this._viewActionBarProgress = (View) this.findViewById(R.id.control_action_bar_progress);
			// The indicator is hidden by default and is made visible below only while a service
			// refresh is pending.
			this._viewActionBarProgress.setVisibility(View.INVISIBLE);
			
			android.widget.RelativeLayout.LayoutParams rlParam = 
					(android.widget.RelativeLayout.LayoutParams) this._viewActionBarProgress.getLayoutParams();
			rlParam.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
			
			// With stale data, the flipper stays hidden until the handler reports the result. With
			// fresh data, the cached snapshot is drawn at once.
			if(this.dataManager.isHarshDrivingDataNotLoadedOrExpired()) {
				this.startService(new Intent(this.getApplicationContext(), SvcUpdateDashboardHarshDriving.class));
				
				this._vfCenter.setVisibility(View.INVISIBLE);
				this._viewActionBarProgress.setVisibility(View.VISIBLE);
			} else {
				this._vfCenter.setVisibility(View.VISIBLE);
				
				this.populate(this._dashboardHarshDriving);
			}

			// Both arrows must be assigned before switchArrows runs, because it sets the
			// visibility of each.
			this._ivArrowUp = (ImageView) this.findViewById(R.id.page_dashboard_harshdriving_arrowup);
			this._ivArrowUp.setOnClickListener(this.arrowClickListener);
			
			this._ivArrowDown = (ImageView) this.findViewById(R.id.page_dashboard_harshdriving_arrowdown);
			this._ivArrowDown.setOnClickListener(this.arrowClickListener);
			
			this.switchArrows();
			
			this._viewLogoHomeButton = this.findViewById(R.id.control_action_bar_pebble);
			
			// Opens the home screen on top, and this activity is not finished.
			this._viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(AtvDashboardHarshDriving.this, AtvHome.class);
					
					AtvDashboardHarshDriving.this.startActivity(intent);
				}
			});
			
		} catch(Exception ex) {
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(this, true, this.getClass().getName());
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
		// The receiver is registered only while the activity is in the foreground. onPause removes
		// it, so a refresh that was loading then is drawn here or started again.
		this.registerReceiver(this.refreshDashboardHarshDriving, this.dashboardHarshDrivingFilter);
		// The flag is cleared first, so a later resume without a new pending refresh does nothing.
		// If the data became fresh while paused, a success message draws it; otherwise the service
		// is started again.
		if(this._loadingWhenPaused) {
			this._loadingWhenPaused = false;
			if(!this.dataManager.isHarshDrivingDataNotLoadedOrExpired())
				this.handler.sendEmptyMessage(REPORT_SUCCESS);
			else
				this.startService(new Intent(this.getApplicationContext(), SvcUpdateDashboardHarshDriving.class));
		}
	}

	@Override
	protected void onPause()
	{
	    super.onPause();
	    // The null check covers the case where onCreate returned before the indicator was looked
	    // up.
	    this._loadingWhenPaused = this._viewActionBarProgress != null && this._viewActionBarProgress.getVisibility() == View.VISIBLE;
	    
	    // unregisterReceiver throws IllegalArgumentException for a receiver that is not
	    // registered, and any exception here is ignored so that onPause completes.
	    try {
	    	this.unregisterReceiver(this.refreshDashboardHarshDriving);
	    } catch(Exception ex) {}
	}
	
	private final BroadcastReceiver refreshDashboardHarshDriving = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered on this activity, so the delivering context is expected
			// to be this instance; any other context is ignored.
			if(context != AtvDashboardHarshDriving.this) {
				return;
			}

			// The result flag is keyed by the service class name plus ".IsSuccess". A missing
			// extra counts as a failure.
			boolean isSuccess = intent.getBooleanExtra(
					SvcUpdateDashboardHarshDriving.class.getName() + ".IsSuccess", 
					false);

			// UI work is handed to the handler, so the redraw runs from the message queue rather
			// than inside onReceive.
			AtvDashboardHarshDriving.this.handler.sendEmptyMessage(
					isSuccess ? 
					AtvDashboardHarshDriving.this.REPORT_SUCCESS : 
					AtvDashboardHarshDriving.this.REPORT_FAIL);
		}
	};
	
	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the activity, so
	 * handleMessage runs there.
	 */
	private final Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) {
				
			// update component

			AtvDashboardHarshDriving.this._dashboardHarshDriving = 
					AtvDashboardHarshDriving.this.dataManager.getDashboardHarshDriving();
			
			// Success needs both the success code and a non-null snapshot. A success message with
			// no snapshot still shows the error dialog.
			if(msg.what == AtvDashboardHarshDriving.this.REPORT_SUCCESS && 
					AtvDashboardHarshDriving.this._dashboardHarshDriving != null)
			{
				AtvDashboardHarshDriving.this._vfCenter.setVisibility(View.VISIBLE);
				
				AtvDashboardHarshDriving.this.populate(AtvDashboardHarshDriving.this._dashboardHarshDriving);
				
			} else {
				AppUIUtils.showErrorDialog(AtvDashboardHarshDriving.this, 
						AtvDashboardHarshDriving.this.getString(R.string.report_data_load_error));
			}

			// The indicator is hidden in both branches, which also makes the next onPause record
			// nothing as pending.
			AtvDashboardHarshDriving.this._viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};
	
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			try {
				
			switch(event.getAction()) {
				// Finds the first index whose label or bar is the touched view and that has an
				// item, then anchors a new popup at that bar. Touches on the center area or the
				// flipper match no index and only record the start Y.
				case MotionEvent.ACTION_DOWN:
					TextView tvLabel;
					RelativeLayout rlBar;
					
					for(int i = 0; i < AtvDashboardHarshDriving.this.tvLabels.size(); i++) {
						tvLabel = AtvDashboardHarshDriving.this.tvLabels.get(i);
						rlBar = AtvDashboardHarshDriving.this.rlBars.get(i);
						
						if((view.equals(tvLabel) || view.equals(rlBar)) && 
								AtvDashboardHarshDriving.this._dashboardHarshDriving.getItems().size() > i) {
							AtvDashboardHarshDriving.this._focusedHarshDriving = 
									(CReportItemHarshDriving) AtvDashboardHarshDriving.this._dashboardHarshDriving.getItems().get(i);		
							
							AtvDashboardHarshDriving.this._cqaDashboardHarshDriving = 
									new CQADashboardHarshDriving(rlBar);
							AtvDashboardHarshDriving.this._cqaDashboardHarshDriving.showGrowUp(0, 20);
							
							break;
						}
					}
					
					AtvDashboardHarshDriving.this._startY = event.getY();
					
					break;
				case MotionEvent.ACTION_UP:
					float endY = event.getY();					
							
					// Upward swipe, by more than 40 pixels, moves to the next page. For example,
					// down at 300 and up at 250 passes the test because 300 > 290. Nothing happens
					// when the last page is already shown.
					if(AtvDashboardHarshDriving.this._startY > endY + 40) {
						if(AtvDashboardHarshDriving.this._vfCenter.getDisplayedChild() != 
								AtvDashboardHarshDriving.this._vfCenter.getChildCount() - 1) {
							
							AtvDashboardHarshDriving.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(
									AtvDashboardHarshDriving.this, 
									R.anim.page_dashboard_push_top_in));
							
							AtvDashboardHarshDriving.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(
									AtvDashboardHarshDriving.this, 
									R.anim.page_dashboard_push_top_out));
							
							AtvDashboardHarshDriving.this._vfCenter.showNext();
							AtvDashboardHarshDriving.this.switchArrows();
						}
					}
				
					// Downward swipe moves to the previous page. For example, down at 100 and up
					// at 150 passes the test because 100 < 110. Moves of 40 pixels or less in
					// either direction change nothing.
					if(AtvDashboardHarshDriving.this._startY < endY - 40) {
						if(AtvDashboardHarshDriving.this._vfCenter.getDisplayedChild() != 0) {
							
							AtvDashboardHarshDriving.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(
									AtvDashboardHarshDriving.this, 
									R.anim.page_dashboard_push_bottom_in));
							
							AtvDashboardHarshDriving.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(
									AtvDashboardHarshDriving.this, 
									R.anim.page_dashboard_push_bottom_out));
							
							AtvDashboardHarshDriving.this._vfCenter.showPrevious();
							AtvDashboardHarshDriving.this.switchArrows();
						}					
					}
					
					break;
				default:
					break;
			}
			
			} catch(Resources.NotFoundException ex) {
				CLogger.getInstance(AtvDashboardHarshDriving.this.getApplicationContext()).logError("Exception caught", ex);
			}
			
			return true;
		}
	};

	private View.OnClickListener arrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
			
				if(view.equals(AtvDashboardHarshDriving.this._ivArrowUp)) {
					// results in slide to bottom 
					if(AtvDashboardHarshDriving.this._vfCenter.getDisplayedChild() != 0) {
						AtvDashboardHarshDriving.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(
								AtvDashboardHarshDriving.this, 
								R.anim.page_dashboard_push_bottom_in));
						
						AtvDashboardHarshDriving.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(
								AtvDashboardHarshDriving.this, 
								R.anim.page_dashboard_push_bottom_out));
						
						AtvDashboardHarshDriving.this._vfCenter.showPrevious();
						AtvDashboardHarshDriving.this.switchArrows();
					}					
				} else if(view.equals(AtvDashboardHarshDriving.this._ivArrowDown)) {
					// results in slide to top
					if(AtvDashboardHarshDriving.this._vfCenter.getDisplayedChild() != 
							AtvDashboardHarshDriving.this._vfCenter.getChildCount() - 1) {
						AtvDashboardHarshDriving.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(
								AtvDashboardHarshDriving.this, 
								R.anim.page_dashboard_push_top_in));
						
						AtvDashboardHarshDriving.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(
								AtvDashboardHarshDriving.this, 
								R.anim.page_dashboard_push_top_out));
						
						AtvDashboardHarshDriving.this._vfCenter.showNext();
						AtvDashboardHarshDriving.this.switchArrows();
					}
				}
			
			} catch(Resources.NotFoundException ex) {
				CLogger.getInstance(AtvDashboardHarshDriving.this.getApplicationContext()).logError("Exception caught", ex);
			}
		}
	};
	
	/**
	 * Writes the count only when its measured text width is strictly less than the segment width;
	 * otherwise the text is hidden and keeps its earlier value. For example, a 0-pixel segment
	 * always hides its count.
	 */
	private void setBarText(Context context, TextView tvSpeed, String content, int relativeLayoutWidth) {
		if(GraphicsExt.getTextWidth(context, tvSpeed, content) < relativeLayoutWidth) {
			tvSpeed.setVisibility(View.VISIBLE);
			tvSpeed.setText(content);
		} else {
			tvSpeed.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Scales each of the three counts against max, using the bar width declared in its layout
	 * params. For example, with max 20, width 200 and counts 5, 3 and 2, the segments get 50, 30
	 * and 20 pixels. The segment widths are changed in place on their layout params.
	 */
	private void populate(CReportItemHarshDriving item, RelativeLayout rlBar, TextView tvLabel, int max, Context context) {				
		rlBar.setVisibility(View.VISIBLE);
		
		tvLabel.setText(item.getVehicleLabel());		
		
		float maxWidth = rlBar.getLayoutParams().width;
		int speed1Size = (int) (1.0F * item.getItemValue().Item1 / max * maxWidth);
		int speed2Size = (int) (1.0F * item.getItemValue().Item2 / max * maxWidth);
		int speed3Size = (int) (1.0F * item.getItemValue().Item3 / max * maxWidth);

		TextView tvSpeed;

		tvSpeed = (TextView) rlBar.findViewById(R.id.control_dashboard_harshdriving_bar1_speed);

		this.setBarText(context, tvSpeed, String.valueOf(item.getItemValue().Item1), speed1Size);
		
		tvSpeed = (TextView) rlBar.findViewById(R.id.control_dashboard_harshdriving_bar2_speed);

		this.setBarText(context, tvSpeed, String.valueOf(item.getItemValue().Item2), speed2Size);
		
		tvSpeed = (TextView) rlBar.findViewById(R.id.control_dashboard_harshdriving_bar3_speed);

		this.setBarText(context, tvSpeed, String.valueOf(item.getItemValue().Item3), speed3Size);
		
		RelativeLayout rlItem;
		android.widget.RelativeLayout.LayoutParams rlParam;
		
		rlItem = (RelativeLayout) rlBar.findViewById(R.id.control_dashboard_harshdriving_bar_speed1);
		rlParam = (android.widget.RelativeLayout.LayoutParams) rlItem.getLayoutParams();
		rlParam.width = speed1Size;
		
		rlItem = (RelativeLayout) rlBar.findViewById(R.id.control_dashboard_harshdriving_bar_speed2);
		rlParam = (android.widget.RelativeLayout.LayoutParams) rlItem.getLayoutParams();
		rlParam.width = speed2Size;
		
		rlItem = (RelativeLayout) rlBar.findViewById(R.id.control_dashboard_harshdriving_bar_speed3);
		rlParam = (android.widget.RelativeLayout.LayoutParams) rlItem.getLayoutParams();
		rlParam.width = speed3Size;
	}
	
	/**
	 * Draws the gauge part first, then the bars.
	 */
	private void populate(IDashboardHarshDriving dashboardHarshDriving) {
		this.populateGaugeView(dashboardHarshDriving);
		
		this.populateBarView(dashboardHarshDriving);
	}
	
	private void populateBarView(IDashboardHarshDriving dashboardHarshDriving) {
		Context context = this.getApplicationContext();

		try {
			List<CReportItemHarshDriving> items  = dashboardHarshDriving.getItems();
			
			// max starts at 1, so an all-zero list still divides by a nonzero value. Each item
			// contributes the sum of its three counts. For example, items (2,1,0) and (5,3,2) give
			// max 10.
			int max = 1;
			
			int total = 0;
			
			for(CReportItemHarshDriving item : items) {
				total = item.getItemValue().Item1 + item.getItemValue().Item2;				
				
				max = Math.max(max, total + item.getItemValue().Item3);
			}
			
			// Every bar is hidden first, and only bars that receive an item are made visible
			// again, so bars left over from a longer earlier list stay hidden.
			for(RelativeLayout rlBar : this.rlBars) {
				rlBar.setVisibility(View.INVISIBLE);
			}
			
			int itemSize = items.size();
			
			if(itemSize > 0) {
				// The shown count is capped at 10, whatever the number of bars.
				this._tvVehicleCount.setText("Bottom " + Math.min(10, itemSize));
			} else {
				this._tvVehicleCount.setText(R.string.dashboard_not_available);
			}			
			
			TextView keyText;
			
			keyText = (TextView) this.findViewById(R.id.control_dashboard_harshdriving_bar1_key_text);
			keyText.setText(R.string.page_dashboard_harsh_driving_action_brakes);
			
			keyText = (TextView) this.findViewById(R.id.control_dashboard_harshdriving_bar2_key_text);
			keyText.setText(R.string.page_dashboard_harsh_driving_action_cornering);
			
			keyText = (TextView) this.findViewById(R.id.control_dashboard_harshdriving_bar3_key_text);
			keyText.setText(R.string.page_dashboard_harsh_driving_action_starts);
			
			// Item i fills bar i and label i. Bars and labels from both pages sit in one list,
			// page 1 first. Items beyond the last bar or label are not shown.
			for(int i = 0; i < items.size() && i < this.rlBars.size() && i < this.tvLabels.size(); i++) {
				this.populate(items.get(i), this.rlBars.get(i), this.tvLabels.get(i), max, context);
			}
			
		} catch(Exception ex) {
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(this, true, this.getClass().getName());
		}
	}
	
	/**
	 * A null snapshot, a null item list and an empty item list all count as no data.
	 */
	private boolean isDataAvailable(IDashboardHarshDriving dashboardHarshDriving) {
		return dashboardHarshDriving != null && dashboardHarshDriving.getItems() != null && dashboardHarshDriving.getItems().size() > 0;
	}
	
	private void populateGaugeView(IDashboardHarshDriving dashboardHarshDriving) {
		try {
		
		if(this.isDataAvailable(dashboardHarshDriving)) {		
			View llNoData = this.findViewById(R.id.page_dashboard_portrait_no_data_available);
			View llHasData = this.findViewById(R.id.page_dashboard_portrait_data_available);
			
			llNoData.setVisibility(View.GONE);
			llHasData.setVisibility(View.VISIBLE);
			
			float yellowPercent = 0;
			float orangePercent = 0;
			float redPercent = 0;
			
			// pie view
			
			int total = dashboardHarshDriving.getTotal().Item1 + dashboardHarshDriving.getTotal().Item2 + dashboardHarshDriving.getTotal().Item3;
			
			// This is integer division, so the result is truncated: a total of 25 over 4 vehicles
			// gives 6. A vehicle count of zero throws here, and the exception is handled by the
			// catch at the end.
			int avg = total / dashboardHarshDriving.getVehicleCount();
						
			if(total != 0) {
				// Each share is halved, so the three slices together span half of the pie. For
				// example, totals of 10, 6 and 4 give 0.25, 0.15 and 0.10. When the total is 0,
				// all three slices stay at 0.
				yellowPercent = 1.0F * dashboardHarshDriving.getTotal().Item1 / (1.0F * total) * 0.5F;
				orangePercent = 1.0F * dashboardHarshDriving.getTotal().Item2 / (1.0F * total) * 0.5F;
				redPercent = 1.0F * dashboardHarshDriving.getTotal().Item3 / (1.0F * total) * 0.5F;
			}
			
			List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();

			CtrlPieItem outerPieItem;
			
			outerPieItem = new CtrlPieItem();
			outerPieItem.Color = Color.rgb(89, 18, 18);
			outerPieItem.Percent = yellowPercent;
			
			outerPieItems.add(outerPieItem);
			
			outerPieItem = new CtrlPieItem();
			outerPieItem.Color = Color.rgb(123, 34, 34);
			outerPieItem.Percent = orangePercent;
			
			outerPieItems.add(outerPieItem);
			
			outerPieItem = new CtrlPieItem();
			outerPieItem.Color = Color.rgb(132, 87, 93);
			outerPieItem.Percent = redPercent;
			
			outerPieItems.add(outerPieItem);

			CtrlPie outerPie = new CtrlPie(this, outerPieItems, true);		
			this._llPieView.addView(outerPie);
			
			// text header
			
			this._tvValueLabel.setText(this.getString(R.string.page_dashboard_harsh_driving_average));
			
			this._tvSpeed1Value.setVisibility(View.VISIBLE);
			this._tvSpeed1Label.setVisibility(View.VISIBLE);
			
			this._tvSpeed2Value.setVisibility(View.VISIBLE);
			this._tvSpeed2Label.setVisibility(View.VISIBLE);
			
			this._tvSpeed3Value.setVisibility(View.VISIBLE);
			this._tvSpeed3Label.setVisibility(View.VISIBLE);
			
			// These per-category averages are rounded rather than truncated: 10 over 4 vehicles is
			// 2.5, which Math.round turns into 3.
			this._tvSpeed1Value.setText(String.valueOf(Math.round(
					dashboardHarshDriving.getTotal().Item1 / (1.0F * dashboardHarshDriving.getVehicleCount())
					)));
			this._tvSpeed2Value.setText(String.valueOf(Math.round(
					dashboardHarshDriving.getTotal().Item2 / (1.0F * dashboardHarshDriving.getVehicleCount())
					)));
			this._tvSpeed3Value.setText(String.valueOf(Math.round(
					dashboardHarshDriving.getTotal().Item3 / (1.0F * dashboardHarshDriving.getVehicleCount())
					)));
			
			this._tvSpeed1Label.setText(R.string.page_dashboard_harsh_driving_action_brakes);
			this._tvSpeed2Label.setText(R.string.page_dashboard_harsh_driving_action_cornering);
			this._tvSpeed3Label.setText(R.string.page_dashboard_harsh_driving_action_starts);
			
			// The gauge range runs from 0 to the truncated average, and the shown value is that
			// same average.
			this._tvMinLabel.setText(String.valueOf(0));
			this._tvMaxLabel.setText(Integer.toString(avg));
			
			this._tvValue.setText(Integer.toString(avg));
			this._tvValue.setTextColor(Constants.InvalidGaugeColor.getColor());
			
			String countAndPeriod = this.getString(R.string.page_dashboard_xxx_active_vehicles);
			// The "[NUMBER]" placeholder in the string resource is replaced by the vehicle count.
			countAndPeriod = countAndPeriod.replace("[NUMBER]", String.valueOf(dashboardHarshDriving.getVehicleCount()));
			
			this._tvCountAndPeriod.setText(countAndPeriod);
		} else {
			// Without data, only the no-data panel stays visible.
			View llNoData = this.findViewById(R.id.page_dashboard_portrait_no_data_available);
			View llHasData = this.findViewById(R.id.page_dashboard_portrait_data_available);
			
			llNoData.setVisibility(View.VISIBLE);
			llHasData.setVisibility(View.GONE);
		}
		
		} catch (Exception ex) {
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	/**
	 * Orientation is decided from the display's width and height, not from the configuration, so a
	 * square display counts as landscape. In landscape the title also gets a second string
	 * appended.
	 */
	private void switchOrientation() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display.getWidth() < display.getHeight()){
			// portrait
			this._viewLandscape.setVisibility(View.GONE);
			this._viewPortrait.setVisibility(View.VISIBLE);
			
			this._tvActionBar.setText(this.getString(R.string.page_dashboard_harsh_driving_action_bar));
        } else {  	
        	// landscape
        	this._viewLandscape.setVisibility(View.VISIBLE);
    		this._viewPortrait.setVisibility(View.GONE);
    		
    		this._tvActionBar.setText(
    				this.getString(R.string.page_dashboard_harsh_driving_action_bar) + 
    				" " + 
    				this.getString(R.string.page_dashboard_action_bar_yesterday));
        }	
		
		// Any open popup is dismissed and dropped, so a later touch builds a fresh one.
		if(this._cqaDashboardHarshDriving != null) {
			this._cqaDashboardHarshDriving.dismiss();
			this._cqaDashboardHarshDriving = null;
		}
	}
	
	private void switchArrows() {
		// Page 0 shows only the down arrow and page 1 shows only the up arrow. Any other index is
		// handled like page 0.
		switch(this._vfCenter.getDisplayedChild()) {
		case 0:
			this._ivArrowUp.setVisibility(View.INVISIBLE);
			this._ivArrowDown.setVisibility(View.VISIBLE);
			break;
		case 1:
			this._ivArrowUp.setVisibility(View.VISIBLE);
			this._ivArrowDown.setVisibility(View.INVISIBLE);
			break;
		default:
			this._ivArrowUp.setVisibility(View.INVISIBLE);
			this._ivArrowDown.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Popup anchored to one bar. Its onCreate fills the vehicle label, the three counts and their
	 * sum from _focusedHarshDriving; with no focused item, the inflated layout is shown unfilled.
	 */
	private class CQADashboardHarshDriving extends CtrlQuickAction {
		public CQADashboardHarshDriving(View anchor) {
			super(anchor, AtvDashboardHarshDriving.this.getApplicationContext());
		}

		@Override
		protected void onCreate() {
			try {
			
			// The layout is inflated with no parent, and the whole layout becomes the popup's
			// content.
			LinearLayout ll = (LinearLayout) ((LayoutInflater) AtvDashboardHarshDriving.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.page_dashboard_harshdriving_action, null);
			
			if(AtvDashboardHarshDriving.this._focusedHarshDriving != null) {
			((TextView) ll.findViewById(R.id.page_dashboard_harshdriving_action_vehicle)).
				setText(AtvDashboardHarshDriving.this._focusedHarshDriving.getVehicleLabel());
			
			((TextView) ll.findViewById(R.id.page_dashboard_harshdriving_action_speed1)).
				setText(String.valueOf(AtvDashboardHarshDriving.this._focusedHarshDriving.getItemValue().Item1));
			((TextView) ll.findViewById(R.id.page_dashboard_harshdriving_action_speed2)).
				setText(String.valueOf(AtvDashboardHarshDriving.this._focusedHarshDriving.getItemValue().Item2));
			((TextView) ll.findViewById(R.id.page_dashboard_harshdriving_action_speed3)).
				setText(String.valueOf(AtvDashboardHarshDriving.this._focusedHarshDriving.getItemValue().Item3));
					
			TextView tvTotal = (TextView) ll.findViewById(R.id.page_dashboard_harshdriving_action_total);
			// The total is the sum of the three counts. For example, 5 + 3 + 2 shows 10.
			int total = AtvDashboardHarshDriving.this._focusedHarshDriving.getItemValue().Item1 + 
					AtvDashboardHarshDriving.this._focusedHarshDriving.getItemValue().Item2;
			tvTotal.setText(String.valueOf(total + AtvDashboardHarshDriving.this._focusedHarshDriving.getItemValue().Item3));
			}
			
			this.setContentView(ll);
			
			} catch (Exception ex) {
				CLogger.getInstance(AtvDashboardHarshDriving.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvDashboardHarshDriving.this.getApplicationContext(), true, this.getClass().getName());
			}
		}
	}
}
