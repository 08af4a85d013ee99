/*
 * Shows a high-speed dashboard with two parts: a gauge pie of the three speed totals, and a
 * two-area flipper of per-vehicle bars. onCreate wires the views, then either draws the data
 * CDataManager already holds or starts SvcUpdateDashboardHighSpeed. That service's broadcast
 * reaches refreshDashboardHighSpeed, which posts a success or fail message to handler; handler
 * re-reads the data and calls populate. The receiver is registered only between onResume and
 * onPause, so onPause records whether a load was pending and onResume redraws or restarts it.
 * Touching a label or bar opens a CQADashboardHighSpeed popup for that item through
 * _focusedHighSpeed, and vertical swipes or the arrow images page the flipper.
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
import android.text.Html;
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

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CReportItemHighSpeed;
import com.ralvovex.android.spritezero.model.IDashboardHighSpeed;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlPie;
import com.ralvovex.android.spritezero.ui.control.CtrlPieItem;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvDashboardHighSpeed extends FmAbstractActivity {
	private CDataManager						dataManager							= null;
	private IDashboardHighSpeed					_dashboardHighSpeed;
	private TextView							_tvDescription;
	private TextView							_tvCountAndPeriod;
	private TextView							_tvMinLabel;
	private TextView							_tvMaxLabel;
	private TextView							_tvValueLabel;
	private TextView							_tvValue;
	private TextView							_tvActionBar;
	private View								_viewPortrait;
	private View								_viewLandscape;
	private LinearLayout						_llPieView;
	private LinearLayout						_llPieInnerView;
	private TextView							_tvSpeed1Value;
	private TextView							_tvSpeed1Label;
	private TextView							_tvSpeed2Value;
	private TextView							_tvSpeed2Label;
	private TextView							_tvSpeed3Value;
	private TextView							_tvSpeed3Label;
	private ImageView							_ivArrowUp;
	private ImageView							_ivArrowDown;
	private RelativeLayout						_rlPageCenter;
	private ViewFlipper							_vfCenter;
	/**
	 * The action string must match what the update service broadcasts; registerReceiver in
	 * onResume uses this filter.
	 */
	private IntentFilter						dashboardHighSpeedFilter			= new IntentFilter("com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed");

	/**
	 * The quick-action popup currently open, or null; switchOrientation dismisses it and clears
	 * the field.
	 */
	private CQADashboardHighSpeed				_cqaDashboardHighSpeed;
	/**
	 * Y coordinate of the last ACTION_DOWN, compared with the ACTION_UP position to detect a
	 * vertical swipe.
	 */
	private float								_startY;
	private View						_viewLogoHomeButton;

	private View								_viewActionBarProgress;
	/**
	 * Set in onPause when the progress indicator is visible, meaning a service refresh was still
	 * running. A broadcast sent while the receiver is unregistered is never seen, so onResume uses
	 * this flag to recover.
	 */
	private boolean								_loadingWhenPaused = false;

	private TextView							_tvVehicleCount;
	/**
	 * Labels from both flipper areas, first area then second. The order matches rlBars, so index i
	 * pairs label i with bar i and with report item i.
	 */
	private List<TextView>						tvLabels;
	private List<RelativeLayout>				rlBars;

	/**
	 * The report item the user last touched; CQADashboardHighSpeed.onCreate reads it to fill the
	 * popup, so it must be set before the popup is shown.
	 */
	private CReportItemHighSpeed				_focusedHighSpeed;
	/**
	 * Message codes passed from the receiver to handler; any other what value, including
	 * REPORT_FAIL, takes the error branch.
	 */
	private int									REPORT_SUCCESS						= 0;
	private int									REPORT_FAIL							= 1;

	/**
	 * Turns the service's completion broadcast into a handler message so the drawing happens in
	 * handleMessage.
	 */
	private final BroadcastReceiver				refreshDashboardHighSpeed			= new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only handle broadcasts delivered to this activity
			if (context == AtvDashboardHighSpeed.this) {
				// A missing extra counts as failure, so the handler shows the error dialog.
				boolean isSuccess = intent.getBooleanExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed.IsSuccess", false);
				
				handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);
			}
		}
	};

	/**
	 * Receives REPORT_SUCCESS or REPORT_FAIL from the receiver or from onResume, and always hides
	 * the progress indicator at the end, whatever the outcome.
	 */
	private final Handler						handler								= new Handler() {
		@Override
        public void handleMessage(final Message message) {
			// Re-read here because the service may have replaced the cached dashboard since
			// onCreate; the touch listener also uses this field.
			_dashboardHighSpeed = dataManager.getDashboardHighSpeed();
			
            // Success with no data is treated like a failure, so populate never receives a null
            // report from this path.
            if (message.what == REPORT_SUCCESS && _dashboardHighSpeed != null) {
            	_vfCenter.setVisibility(RelativeLayout.VISIBLE);
            	populate(_dashboardHighSpeed);
            }
            else {
            	AppUIUtils.showErrorDialog(AtvDashboardHighSpeed.this, getString(R.string.report_data_load_error));
            }

			_viewActionBarProgress.setVisibility(View.INVISIBLE);
        }
	};
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// The screen is not rebuilt here; switchOrientation only swaps which of the portrait or
		// landscape layouts is visible.
		super.onConfigurationChanged(newConfig);
		switchOrientation();
	}

	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		// Any exception during setup is logged and broadcast through AppUIUtils instead of
		// crashing the activity.
		try {
	        super.onCreate(savedInstanceState);
			setContentView(R.layout.page_dashboard_high_speed);
	
			//Initialize Local Resources
			dataManager = CDataManager.getInstance(getApplicationContext());
	        // Without loaded data login is started and this activity closes.
	        if (!((AppUIShareData)getApplication()).isDataLoaded()) {
	        	// Without loaded data, control goes to the login screen and this activity
	        	// finishes; the return keeps the view setup below from running.
	        	Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
	        }
	
			// Finishing and returning when company parameters are missing keeps the rest of
			// onCreate from running without them.
			if (dataManager.getCompanyParameters() == null) { // Need to make sure that it does not error if the CompanyParameters are
				// null
				finish();
				return;
			}
	
			_dashboardHighSpeed = dataManager.getDashboardHighSpeed();

			_tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
	
			_viewPortrait = findViewById(R.id.page_dashboard_high_speed_portrait);
			_viewLandscape = findViewById(R.id.page_dashboard_high_speed_landscape);
			// switchOrientation needs _viewPortrait, _viewLandscape and _tvActionBar, so it must
			// stay after those three lookups.
			switchOrientation();
			_tvSpeed1Value = (TextView)findViewById(R.id.page_dashboard_yellow_value);
			_tvSpeed1Label = (TextView)findViewById(R.id.page_dashboard_yellow_label);
			_tvSpeed2Value = (TextView)findViewById(R.id.page_dashboard_orange_value);
			_tvSpeed2Label = (TextView)findViewById(R.id.page_dashboard_orange_label);
			_tvSpeed3Value = (TextView)findViewById(R.id.page_dashboard_red_value);
			_tvSpeed3Label = (TextView)findViewById(R.id.page_dashboard_red_label);
	
			_llPieView = (LinearLayout)findViewById(R.id.page_dashboard_pie);
			_llPieInnerView = (LinearLayout)findViewById(R.id.page_dashboard_pie_inner);
			_tvMinLabel = (TextView)findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView)findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView)findViewById(R.id.page_dashboard_average_value_label);
			_tvValue = (TextView)findViewById(R.id.page_dashboard_average_value);
			_tvDescription = (TextView)findViewById(R.id.page_dashboard_description);
			_tvCountAndPeriod = (TextView)findViewById(R.id.page_dashboard_count_and_period);
	
			//Draw the white inner pie
			List<CtrlPieItem> pieItemList = new ArrayList<CtrlPieItem>();
			// A single slice at Percent 1.0 fills the whole inner pie in white, drawn inside the
			// coloured gauge pie that populateGaugeView adds to _llPieView.
			CtrlPieItem pieItem = new CtrlPieItem();
			pieItem.Color = Color.rgb(255, 255, 255);
			pieItem.Percent = 1.0f;
			pieItemList.add(pieItem);
	
			CtrlPie lpPie = new CtrlPie(this, pieItemList, true);
			_llPieInnerView.addView(lpPie);
	

			_rlPageCenter = (RelativeLayout)findViewById(R.id.page_dashboard_high_speed_center);
			// The page container, the flipper, every label and every bar share viewTouchListener,
			// so a swipe on any of them pages the flipper.
			_rlPageCenter.setOnTouchListener(viewTouchListener);
			_vfCenter = (ViewFlipper)findViewById(R.id.page_dashboard_high_speed_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);
	
			_tvVehicleCount = (TextView)findViewById(R.id.page_dashboard_high_speed_vehicle_count);
	
			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();
	
			LinearLayout labelArea1 = (LinearLayout)findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout labelArea2 = (LinearLayout)findViewById(R.id.page_dashboard_center_page2_label_area);
			LinearLayout barArea1 = (LinearLayout)findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout barArea2 = (LinearLayout)findViewById(R.id.page_dashboard_center_page2_bar_area);
	
			// Children are cast directly, so the label areas must contain only TextViews and the
			// bar areas only RelativeLayouts, or a ClassCastException reaches the outer catch.
			for (int i = 0; i < labelArea1.getChildCount(); i++) {
				TextView tvLabel = (TextView)labelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
	
			for (int i = 0; i < labelArea2.getChildCount(); i++) {
				TextView tvLabel = (TextView)labelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
	
			for (int i = 0; i < barArea1.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout)barArea1.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
			for (int i = 0; i < barArea2.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout)barArea2.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
	
			// Hide the progress indicator and align it to the right
			_viewActionBarProgress = (View)findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
	
			// Changing the existing layout params in place adds the right-alignment rule to the
			// progress view.
			RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams)_viewActionBarProgress.getLayoutParams();
			progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
			// Stale or missing data starts the service and hides the flipper behind the progress
			// indicator; the result then arrives through refreshDashboardHighSpeed and handler.
			// Fresh data is drawn at once.
			if (dataManager.isHighSpeedDataNotLoadedOrExpired()) {
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardHighSpeed.class));
				_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);
			}
			else {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardHighSpeed);
			}
	
			_ivArrowUp = (ImageView)findViewById(R.id.page_dashboard_high_speed_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);
			_ivArrowDown = (ImageView)findViewById(R.id.page_dashboard_high_speed_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);
	
			// switchArrows runs after both arrows are found, since it sets the visibility of both.
			switchArrows();
	
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(AtvDashboardHighSpeed.this, AtvHome.class);
					startActivity(intent);
				}
			});
			
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this, true, this.getClass().getName());
		}
    }

	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Register receiver; a refresh that was loading when paused is drawn or started again
		registerReceiver(refreshDashboardHighSpeed, dashboardHighSpeedFilter);
		// The flag is cleared first so the recovery runs only once. If the data became fresh while
		// paused, a REPORT_SUCCESS message draws it; otherwise the service is started again.
		if (_loadingWhenPaused) {
			_loadingWhenPaused = false;
			if (!dataManager.isHighSpeedDataNotLoadedOrExpired())
				handler.sendEmptyMessage(REPORT_SUCCESS);
			else
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardHighSpeed.class));
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Captured before unregistering, because a broadcast arriving after this point would be
		// lost and the progress indicator would stay visible.
		_loadingWhenPaused = _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE;
		
		//Remove registered receiver
		try
		{
			// Exceptions here are ignored, for example when onCreate returned early and onResume
			// registration state differs.
			unregisterReceiver(refreshDashboardHighSpeed);
		}
		catch (Exception e)
		{

		}
	}

	
	/**
	 * Fills one bar row for an item: the label, the three speed texts and the widths of the three
	 * inner segments. Each width is the item's value divided by maxSpeed, times the row's layout
	 * width. With maxSpeed 50, Item1 10 and a row width of 200, the first segment is 10 / 50 * 200
	 * = 40.
	 */
	private void populate(CReportItemHighSpeed actItem, RelativeLayout bar, TextView label, int maxSpeed, Context applicationContext) {
		bar.setVisibility(View.VISIBLE);

		label.setText(actItem.getVehicleLabel());

		//Posted speed
		TextView speed1 = (TextView)bar.findViewById(R.id.control_dashboard_high_speed_bar1_speed);
		speed1.setText(String.valueOf(actItem.getItemValue().Item1));

		TextView speed2 = (TextView)bar.findViewById(R.id.control_dashboard_high_speed_bar2_speed);
		speed2.setText(String.valueOf(actItem.getItemValue().Item2));

		TextView speed3 = (TextView)bar.findViewById(R.id.control_dashboard_high_speed_bar3_speed);
		speed3.setText(String.valueOf(actItem.getItemValue().Item3));

		RelativeLayout bar1 = (RelativeLayout)bar.findViewById(R.id.control_dashboard_high_speed_bar_speed1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bar1.getLayoutParams();
		float barWidth = bar.getLayoutParams().width;
		// The 1.0f factor forces float division; integer division would round every value below
		// maxSpeed down to 0.
		params.width = (int)(actItem.getItemValue().Item1 * 1.0f / maxSpeed * barWidth);

		RelativeLayout bar2 = (RelativeLayout)bar.findViewById(R.id.control_dashboard_high_speed_bar_speed2);
		params = (RelativeLayout.LayoutParams)bar2.getLayoutParams();
		barWidth = bar.getLayoutParams().width;
		params.width = (int)(actItem.getItemValue().Item2 * 1.0f / maxSpeed * barWidth);

		RelativeLayout bar3 = (RelativeLayout)bar.findViewById(R.id.control_dashboard_high_speed_bar_speed3);
		params = (RelativeLayout.LayoutParams)bar3.getLayoutParams();
		barWidth = bar.getLayoutParams().width;
		params.width = (int)(actItem.getItemValue().Item3 * 1.0f / maxSpeed * barWidth);
	}

	
	/**
	 * The gauge is drawn before the bars; each part catches its own exceptions, so a failure in
	 * one does not stop the other.
	 */
	private void populate(IDashboardHighSpeed report) {
		populateGaugeView(report);
		populateBarView(report);
	}

	
	private void populateBarView(IDashboardHighSpeed report) {
    	Context ctx = getApplicationContext();
    	
    	try {

	    	List<CReportItemHighSpeed> reportItem = report.getItems();
	
			//Find out the maximum number to draw the bar view about that number
			int max = 1;
			for (CReportItemHighSpeed actItem : reportItem)
			{
				// max ends as the largest Item1 + Item2 + Item3 over all items. With sums 12 and
				// 30, max is 30, so the largest row fills the full bar width.
				int actMax = actItem.getItemValue().Item1 + actItem.getItemValue().Item2;
	
				actMax = Math.max(max, actMax + actItem.getItemValue().Item3);
				max = actMax;
			}
	
			//Hide all bars
	
			for (RelativeLayout bar : rlBars)
	
			{
	
				// All bars are hidden first so that rows beyond the item count stay invisible; the
				// per-item populate makes each used row visible again.
				bar.setVisibility(RelativeLayout.INVISIBLE);
	
			}
	
			//Number of items shown, at most 10
	
			int itemCount = reportItem.size();
	
			// The label count is capped at 10, but the loop below is bounded by the list sizes
			// instead.
			int showItemCount = Math.min(10, itemCount);
	
			if (itemCount > 0)
	
			{
	
				// The count text is fixed English rather than a string resource; an empty list
				// shows the not-available resource instead.
				_tvVehicleCount.setText("Bottom " + showItemCount);
	
			}
	
			else
				_tvVehicleCount.setText(R.string.dashboard_not_available);
	
			
			
			
			//Posted speed labels
			
			String postedSpeed1 = AppUIUtils.getHighSpeedThreshold1(getApplicationContext());
            String postedSpeed2 = AppUIUtils.getHighSpeedThreshold2(getApplicationContext());
            String postedSpeed3 = AppUIUtils.getHighSpeedThreshold3(getApplicationContext());
	
            // These key texts are found through the activity, not a bar, so they name the three
            // threshold columns once for the whole bar view.
            TextView bar1 = (TextView)findViewById(R.id.control_dashboard_high_speed_bar1_key_text);
            bar1.setText(postedSpeed1);
            TextView bar2 = (TextView)findViewById(R.id.control_dashboard_high_speed_bar2_key_text);
            bar2.setText(postedSpeed2);
            TextView bar3 = (TextView)findViewById(R.id.control_dashboard_high_speed_bar3_key_text);
            bar3.setText(postedSpeed3);
			
			// The loop stops at the shortest of the item, bar and label lists, so extra items are
			// not drawn and extra rows stay hidden.
			for (int i = 0; i < reportItem.size() && i < rlBars.size() && i < tvLabels.size(); i++) {
				populate(reportItem.get(i), rlBars.get(i), tvLabels.get(i), max, ctx);
			}

    	} catch (Exception e) {
    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
    		AppUIUtils.sendExceptionBroadcast(this, true, this.getClass().getName());
    	}
	}

	
	private boolean isDataAvailable(IDashboardHighSpeed report) {
		// True only for a non-null report with a non-empty item list; any other case shows the
		// no-data view in populateGaugeView.
		return report != null && report.getItems() != null && report.getItems().size() > 0;
	}

	
	private void populateGaugeView(IDashboardHighSpeed report) {
    	try {
			// Switches between the data and no-data layouts and fills the gauge only when items
			// exist.
			if (isDataAvailable(report) == true) {
				findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.GONE);
				findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.VISIBLE);
				
                // The percents stay 0 when all totals are 0, which avoids dividing by zero.
                float speedMaxPercent1 = 0, speedMaxPercent2 = 0, speedMaxPercent3 = 0;
                int totalSpeed = report.getTotal().Item1 + report.getTotal().Item2 + report.getTotal().Item3;
                // Integer division: totals 20, 10 and 10 over 4 vehicles give 40 / 4 = 10, shown
                // as the average value and the gauge maximum.
                int maxSpeed = (totalSpeed / report.getVehicleCount());

                if (totalSpeed != 0) {
                	// Each slice is its share of the total, halved so that the three slices
                	// together cover half the pie. Totals 20, 10 and 10 give 0.25, 0.125 and
                	// 0.125.
                	speedMaxPercent1 = report.getTotal().Item1 * 1.0f / (totalSpeed * 1.0f) * 0.5f;
                	speedMaxPercent2 = report.getTotal().Item2 * 1.0f / (totalSpeed * 1.0f) * 0.5f;
                	speedMaxPercent3 = report.getTotal().Item3 * 1.0f / (totalSpeed * 1.0f) * 0.5f;
                }
                
                List<CtrlPieItem> pieItemList = new ArrayList<CtrlPieItem>();

                // Yellow
                CtrlPieItem pieItem = new CtrlPieItem();
                pieItem.Color = Color.rgb(255, 234, 0);
                pieItem.Percent = speedMaxPercent1;
                pieItemList.add(pieItem);

                // Orange ff9900
                pieItem = new CtrlPieItem();
                pieItem.Color = Color.rgb(255, 153, 0);
                pieItem.Percent = speedMaxPercent2;
                pieItemList.add(pieItem);

                // Red
                pieItem = new CtrlPieItem();
                pieItem.Color = Color.rgb(255, 0, 0);
                pieItem.Percent = speedMaxPercent3;
                pieItemList.add(pieItem);

                CtrlPie pie = new CtrlPie(this, pieItemList, true);
                // The coloured gauge pie is appended to _llPieView on every call; the white inner
                // pie sits in _llPieInnerView.
                _llPieView.addView(pie);
    			
                String postedSpeed1 = AppUIUtils.getHighSpeedThreshold1(getApplicationContext());
                String postedSpeed2 = AppUIUtils.getHighSpeedThreshold2(getApplicationContext());
                String postedSpeed3 = AppUIUtils.getHighSpeedThreshold3(getApplicationContext());
    			
    			_tvValueLabel.setText(getString(R.string.page_dashboard_speed_severity_average));
                
                // We always know there will be 3 posted speed
                _tvSpeed1Value.setVisibility(View.VISIBLE);
                _tvSpeed2Value.setVisibility(View.VISIBLE);
                _tvSpeed3Value.setVisibility(View.VISIBLE);
                _tvSpeed1Label.setVisibility(View.VISIBLE);
                _tvSpeed2Label.setVisibility(View.VISIBLE);
                _tvSpeed3Label.setVisibility(View.VISIBLE);
                
                // Each value is that threshold's total divided by vehicle count with integer
                // division, so 20 over 4 vehicles shows 5.
                _tvSpeed1Value.setText(String.valueOf((report.getTotal().Item1 / report.getVehicleCount())));
                _tvSpeed2Value.setText(String.valueOf((report.getTotal().Item2 / report.getVehicleCount())));
                _tvSpeed3Value.setText(String.valueOf((report.getTotal().Item3 / report.getVehicleCount())));
                _tvSpeed1Label.setText(postedSpeed1);
                _tvSpeed2Label.setText(postedSpeed2);
                _tvSpeed3Label.setText(postedSpeed3);

                _tvMinLabel.setText(String.valueOf(0));
    			_tvMaxLabel.setText(String.valueOf(maxSpeed));

                String description = getString(R.string.page_dashboard_speed_severity_description);
                // Square brackets in the resource become angle brackets, turning the placeholders
                // into tokens like <POSTEDSPEED1>. Any other bracketed tags become HTML for
                // Html.fromHtml.
                description = description.replace("[","<").replace("]",">");
                description = description.replace("<POSTEDSPEED1>",postedSpeed1);
                description = description.replace("<POSTEDSPEED2>",postedSpeed2);
                description = description.replace("<POSTEDSPEED3>",postedSpeed3);
                // The <COMPANYNAME> placeholder is filled with the current user's name from the
                // data manager.
                description = description.replace("<COMPANYNAME>", dataManager.getUser().getName());
    			_tvDescription.setText(Html.fromHtml(description));

    			_tvValue.setText(Integer.toString(maxSpeed));
                _tvValue.setTextColor(Color.BLACK);

    			String datePeriod = getString(R.string.page_dashboard_xxx_active_vehicles);
    			// The [NUMBER] placeholder keeps its square brackets because this string skips the
    			// bracket conversion.
    			datePeriod = datePeriod.replace("[NUMBER]", String.valueOf(report.getVehicleCount()));

    			_tvCountAndPeriod.setText(datePeriod);
			} else {

				findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.VISIBLE);
				findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.GONE);
			}
    	} catch (Exception e) {
    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
    		AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
    	}
	}

	
	/**
	 * Chooses the layout by comparing the default display's width and height, so a square display
	 * counts as landscape. Only the landscape action bar adds the yesterday suffix.
	 */
	private void switchOrientation() {
		WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d.getWidth() < d.getHeight()) {

			// Portrait: set the action bar text
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);
			_tvActionBar.setText(getString(R.string.page_dashboard_high_speed_action_bar));
		}
		else
		{

			// Landscape: set the action bar text with the period
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);
			_tvActionBar.setText(getString(R.string.page_dashboard_high_speed_action_bar) + " " + getString(R.string.page_dashboard_action_bar_yesterday));
		}
		// Any open popup is dismissed so it is not left showing after the layout switch.
		if (_cqaDashboardHighSpeed != null) {
			_cqaDashboardHighSpeed.dismiss();
			_cqaDashboardHighSpeed = null;
		}
	}
	
	/**
	 * Area 0 shows only the down arrow and area 1 only the up arrow; any other index falls back to
	 * the area 0 state.
	 */
	private void switchArrows() {
		switch (_vfCenter.getDisplayedChild())
		{
			case 0:

				_ivArrowUp.setVisibility(View.INVISIBLE);
				_ivArrowDown.setVisibility(View.VISIBLE);
				break;
			case 1:

				_ivArrowUp.setVisibility(View.VISIBLE);
				_ivArrowDown.setVisibility(View.INVISIBLE);
				break;
			default:

				_ivArrowUp.setVisibility(View.INVISIBLE);
				_ivArrowDown.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Serves two gestures. ACTION_DOWN on a label or bar opens the popup for that row. An
	 * ACTION_UP more than 40 pixels above or below the down position flips to the next or previous
	 * area.
	 */
	private View.OnTouchListener							viewTouchListener	= new View.OnTouchListener() {
																			@Override
																			public boolean onTouch(View view, MotionEvent event) {
																				try {
																					switch (event.getAction()) {
										        case MotionEvent.ACTION_DOWN:
										
										        	// Searching by index keeps label, bar and report
										        	// item aligned; the first match with an existing
										        	// item wins, and the break leaves the search loop.
										        	for (int i = 0; i < tvLabels.size(); i++)
										        	{
										        		TextView tvLabel = tvLabels.get(i);
										        		RelativeLayout rlBar = rlBars.get(i);
										
										        		if (view.equals(tvLabel) || view.equals(rlBar))
										        		{
										        			// Rows without a report item open no popup, for
										        			// example when fewer items than rows were returned.
										        			if (_dashboardHighSpeed.getItems().size() > i)
										        			{
										        				_focusedHighSpeed = _dashboardHighSpeed.getItems().get(i);
										        				// _focusedHighSpeed is set before the popup is
										        				// created because the popup's onCreate reads it.
										        				_cqaDashboardHighSpeed = new CQADashboardHighSpeed(rlBar);
										        				_cqaDashboardHighSpeed.showGrowUp(0, 20);
										        				break;
										        			}
										        		}
										        	}
										
										        	_startY = event.getY();
										            break;
										
										            case MotionEvent.ACTION_UP:
															                float stopY = event.getY();
										
										                    // A swipe upward moves to the next area unless the
										                    // last one is already shown. Down at 300 and up at
										                    // 250 passes because 300 > 290.
										                    if (_startY > stopY + 40) {
										                        if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1)
										                    	{
										                    		_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_in));
										                    		_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_out));
										                    		_vfCenter.showNext();
										                    		switchArrows();
										                    	}
										                	}
										
										                    // A swipe downward of more than 40 pixels moves to
										                    // the previous area unless the first is already
										                    // shown.
										                    if (_startY < stopY - 40) {
										                        if ((_vfCenter.getDisplayedChild() != 0))
										                    	{
										                            _vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_in));
										                            _vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_out));
										                            _vfCenter.showPrevious();
										                            switchArrows();
										                        }
										                	}
										                    break;
										        }
										
																					} catch (Resources.NotFoundException e) {
																						CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
																					}
																					// Returning true consumes the event so this view
																					// keeps receiving the matching ACTION_UP needed for
																					// the swipe check.
																					return (true);
																				}
																			};

    /**
     * Gives the arrow images the same paging as swipes: up acts as a downward swipe and down as an
     * upward one, using the same animations and bounds.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			try 
			{
				if (v.equals(_ivArrowUp)) 
				{
					if (_vfCenter.getDisplayedChild() != 0)
			    	{
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_in));
			    		_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
			    	}
				}
				else if (v.equals(_ivArrowDown)) 
				{
					if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1)
			    	{
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_in));
			    		_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						switchArrows();
			    	}
				}
			} 
			catch (Resources.NotFoundException e) 
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			}
		}
    };
 
	/**
	 * Popup anchored to the touched bar, showing the focused vehicle's three threshold values and
	 * their sum.
	 */
	private class CQADashboardHighSpeed extends CtrlQuickAction {
		public CQADashboardHighSpeed(View anchor) {
			super(anchor, AtvDashboardHighSpeed.this.getApplicationContext());
		}

		
		@Override
        protected void onCreate() {
			try {
				LayoutInflater layoutInflater = (LayoutInflater)AtvDashboardHighSpeed.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.page_dashboard_high_speed_action, null);
	
				// With no focused item the inflated layout is still set as the content, but left
				// unfilled.
				if (_focusedHighSpeed != null) {
					((TextView)view.findViewById(R.id.page_dashboard_high_speed_action_vehicle)).setText(_focusedHighSpeed.getVehicleLabel());
	
					//Show the posted speed texts
					String postedSpeed1 = AppUIUtils.getHighSpeedThreshold1(AtvDashboardHighSpeed.this.getApplicationContext());
	                String postedSpeed2 = AppUIUtils.getHighSpeedThreshold2(AtvDashboardHighSpeed.this.getApplicationContext());
	                String postedSpeed3 = AppUIUtils.getHighSpeedThreshold3(AtvDashboardHighSpeed.this.getApplicationContext());
					
					((TextView)view.findViewById(R.id.page_dashboard_high_speed_action_speed1_text)).setText(postedSpeed1);
					((TextView)view.findViewById(R.id.page_dashboard_high_speed_action_speed2_text)).setText(postedSpeed2);
					((TextView)view.findViewById(R.id.page_dashboard_high_speed_action_speed3_text)).setText(postedSpeed3);
					
					((TextView)view.findViewById(R.id.page_dashboard_high_speed_action_speed1)).setText(String.valueOf(_focusedHighSpeed.getItemValue().Item1));
					((TextView)view.findViewById(R.id.page_dashboard_high_speed_action_speed2)).setText(String.valueOf(_focusedHighSpeed.getItemValue().Item2));
					((TextView)view.findViewById(R.id.page_dashboard_high_speed_action_speed3)).setText(String.valueOf(_focusedHighSpeed.getItemValue().Item3));
	
					TextView totalTv = (TextView)view.findViewById(R.id.page_dashboard_high_speed_action_total);
					// The total is the sum of the item's three values, the same sum
					// populateBarView uses to find the bar maximum.
					int total = _focusedHighSpeed.getItemValue().Item1 + _focusedHighSpeed.getItemValue().Item2;
					totalTv.setText(String.valueOf(total + _focusedHighSpeed.getItemValue().Item3));
				}
	
				setContentView(view);
			} catch (Exception e) {
				CLogger.getInstance(AtvDashboardHighSpeed.this.getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(AtvDashboardHighSpeed.this.getApplicationContext(), true, this.getClass().getName());
			}
		}

	}
}
