/*
 * Shows a per-vehicle speed-violation dashboard as a two-page bar chart plus a gauge of the
 * average per vehicle. Data comes from CDataManager. When it is missing or expired,
 * SvcUpdateDashboardSpeedViolations is started, and its broadcast reaches the receiver, which
 * posts a message to the handler; the handler re-reads the data manager and calls populate.
 * Touching a bar or label opens a CQADashboardStops popup for that vehicle. Vertical swipes or the
 * arrow images flip the ViewFlipper pages. onPause and onResume keep a flag so a load still
 * pending while paused is rechecked or restarted.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvovex.android.common.extensions.GraphicsExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardSpeedViolations;
import com.ralvovex.android.spritezero.model.CReportItemSpeedViolations;
import com.ralvovex.android.spritezero.model.IDashboardSpeedViolations;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedViolations;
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

/**
 * View and data fields are assigned in onCreate and read later by the receiver, handler and
 * listeners, so those callbacks rely on onCreate having passed its early returns and the try
 * block.
 */
public class AtvDashboardSpeedViolations extends FmAbstractActivity {

	/**
	 * Singleton fetched in onCreate; the handler, the populate methods and the popup all read
	 * company parameters and dashboard data through it.
	 */
	private CDataManager dataManager = null;
	/**
	 * Latest dashboard read from the data manager; it can still be null right after onCreate when
	 * nothing is cached. The touch listener indexes its items by bar position.
	 */
	private CDashboardSpeedViolations _dashboardSpeedViolations;

	/**
	 * Y of the last ACTION_DOWN, compared on ACTION_UP to tell an upward or downward swipe.
	 */
	private float _startY;
	/**
	 * Message codes sent to the handler: 0 for a successful load, 1 for a failed one.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;
	/**
	 * Matches the action the receiver listens for; it is registered in onResume and unregistered
	 * in onPause, so broadcasts sent while paused are not received.
	 */
	IntentFilter dashboardSpeedViolationsFilter = new IntentFilter("com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedViolations");

	private View _viewActionBarProgress;
	private View _viewLogoHomeButton;
	private View _viewPortrait;
	private View _viewLandscape;
	private View _viewPointer;
	private TextView _tvActionBar;
	private TextView _tvValueLabel;
	private TextView _tvAcceptLabel;
	private TextView _tvAcceptValue;
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	private TextView _tvValue;
	private TextView _tvCountAndPeriod;
	private TextView _tvDescription;
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	private ViewFlipper _vfCenter;
	private RelativeLayout _rlPageCenter;
	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;

	/**
	 * Filled in onCreate with page 1 children first, then page 2, so index i in rlBars, in
	 * tvLabels and in the dashboard item list all refer to the same vehicle.
	 */
	private List<RelativeLayout> rlBars;
	private List<TextView> tvLabels;
	private TextView _tvVehicleCount;

	/**
	 * Popup currently shown, if any; switchOrientation dismisses and clears it.
	 */
	private CQADashboardStops _cqaDashboardStops;
	/**
	 * Item picked by the last bar or label touch; CQADashboardStops reads it to fill the popup.
	 */
	private CReportItemSpeedViolations _focusedSpeedViolations;
	/**
	 * True when the progress indicator was visible at pause, meaning a service load was pending
	 * while the receiver was unregistered.
	 */
	private boolean _loadingWhenPaused = false;

	/**
	 * Acts only when the delivering context is this activity, which is the case for deliveries
	 * through the registration in onResume. A missing IsSuccess extra counts as failure.
	 */
	private final BroadcastReceiver refreshDashboardSpeedViolations = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == AtvDashboardSpeedViolations.this){
				boolean isSuccess = intent.getBooleanExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedViolations.IsSuccess",false);
				handler.sendEmptyMessage(isSuccess?REPORT_SUCCESS:REPORT_FAIL);
			}
		}
	};

	/**
	 * Re-reads the dashboard from the data manager on every message, so a success posted from
	 * onResume renders whatever is cached now. A null dashboard is handled as failure and shows
	 * the error dialog. The progress indicator is hidden in both cases, so onPause then records no
	 * pending load.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_dashboardSpeedViolations = dataManager.getDashboardSpeedViolations();

			if(msg.what == REPORT_SUCCESS && _dashboardSpeedViolations != null) {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardSpeedViolations);
			} else {
				AppUIUtils.showErrorDialog(AtvDashboardSpeedViolations.this, getString(R.string.report_data_load_error));	
			}

			_viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Re-selects the portrait or landscape view for the new display shape and closes any open
	 * popup.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switchOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			// The remaining setup runs in this order: layout, then the login and parameter checks,
			// then view lookup, then either a cached render or a service load.
			super.onCreate(savedInstanceState);	
			// Setup Interface		
			setContentView(R.layout.page_dashboard_speedviolations);

			//Retrieve common manager class
			dataManager = CDataManager.getInstance(getApplicationContext());

			// Go to login if user data is not loaded
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				// Login is required first; finish removes this screen so Back does not return to
				// an empty dashboard.
				Intent intent = new Intent();
				intent.setClass(AtvDashboardSpeedViolations.this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// Close if company parameters are missing
			if(dataManager.getCompanyParameters() == null){ finish(); return; }

			// May be null here; it is only used by populate when the data is not expired, and
			// otherwise the handler replaces it.
			_dashboardSpeedViolations = dataManager.getDashboardSpeedViolations();

			_tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
			_viewPortrait = findViewById(R.id.page_dashboard_speedviolations_portrait);
			_viewLandscape = findViewById(R.id.page_dashboard_speedviolations_landscape);

			// Needs _tvActionBar, _viewPortrait and _viewLandscape to be assigned first;
			// _cqaDashboardStops is still null, so no popup is dismissed.
			switchOrientation();

			_tvAcceptValue = (TextView)findViewById(R.id.page_dashboard_green_value);
			_tvAcceptLabel = (TextView)findViewById(R.id.page_dashboard_green_label);

			_llPieView = (LinearLayout)findViewById(R.id.page_dashboard_pie);
			_llPieInnerView = (LinearLayout)findViewById(R.id.page_dashboard_pie_inner);
			_viewPointer = findViewById(R.id.page_dashboard_pointer);

			_tvMinLabel = (TextView)findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView)findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView)findViewById(R.id.page_dashboard_average_value_label);
			_tvValue = (TextView)findViewById(R.id.page_dashboard_average_value);
			_tvDescription = (TextView)findViewById(R.id.page_dashboard_description);
			_tvCountAndPeriod = (TextView)findViewById(R.id.page_dashboard_count_and_period);

			// Draw "hole" in donuts. Don't populate dynamic data yet
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
			// One white slice with Percent 1 is the whole inner disc. It is added once here, while
			// the coloured pie is added later in populateGaugeView.
			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.WHITE;
			whitePieItem.Percent = 1f;
			innerPieItems.add(whitePieItem);

			// The last argument is false here and true for the trend pie in populateGaugeView.
			CtrlPie whitePie = new CtrlPie((Context)AtvDashboardSpeedViolations.this, innerPieItems, false);
			_llPieInnerView.addView(whitePie);

			// Get references to main screen view
			_rlPageCenter = (RelativeLayout)findViewById(R.id.page_dashboard_speedviolations_center);
			// The centre area and the flipper share the same listener, so a swipe anywhere over
			// them flips pages.
			_rlPageCenter.setOnTouchListener(viewTouchListener);

			_vfCenter = (ViewFlipper)findViewById(R.id.page_dashboard_speedviolations_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);

			_tvVehicleCount = (TextView)findViewById(R.id.page_dashboard_speed_violations_vehicle_count);

			// Setup touch events for vehicle labels
			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();

			LinearLayout llLabelArea1 = (LinearLayout)findViewById(R.id.page_dashboard_speedviolations_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout)findViewById(R.id.page_dashboard_speedviolations_center_page2_label_area);

			// Setup touch events for bars
			LinearLayout llBarArea1 = (LinearLayout)findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout)findViewById(R.id.page_dashboard_center_page2_bar_area);

			// Each child is cast directly, so a non-TextView child throws, and the outer catch
			// logs it and broadcasts the exception.
			for(int i = 0; i < llLabelArea1.getChildCount(); i++){
				TextView tvLabel = (TextView)llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}

			for(int i = 0; i < llLabelArea2.getChildCount(); i++){
				TextView tvLabel = (TextView)llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}

			// Bars are added in the same page order as labels, so tvLabels.get(i) and
			// rlBars.get(i) belong to the same row.
			for(int i = 0; i < llBarArea1.getChildCount(); i++){
				RelativeLayout rlBar = (RelativeLayout)llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			} 

			for(int i = 0; i < llBarArea2.getChildCount(); i++){
				RelativeLayout rlBar = (RelativeLayout)llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}

			// Stays hidden except while a service load is pending; onPause uses this visibility as
			// its loading flag.
			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);	
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			// Push progress to the right
			((RelativeLayout.LayoutParams)_viewActionBarProgress.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// If data is not loaded, or is stale, load data and stage. Else, load primary view
			if (dataManager.isSpeedViolationsDataNotLoadedOrExpired()) {

				// The flipper is hidden until the handler receives the result broadcast, so no
				// empty or stale bars show meanwhile.
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardSpeedViolations.class));
				_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);

			} else {

				// Stage UI and populate with data. Don't show dialog for loading
				_vfCenter.setVisibility(View.VISIBLE);
				// Cached data that has not expired is rendered directly, without a progress
				// indicator.
				populate(_dashboardSpeedViolations);

			}

			// Get reference to scroll arrows and add click listener
			_ivArrowUp = (ImageView)findViewById(R.id.page_dashboard_speedviolations_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);

			_ivArrowDown = (ImageView)findViewById(R.id.page_dashboard_speedviolations_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);

			// Sets arrow visibility for the flipper's starting page.
			switchArrows();

			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the home screen without finishing this one.
					Intent i = new Intent();
					i.setClass(AtvDashboardSpeedViolations.this, AtvHome.class);
					startActivity(i);
				}
			});
		}
		catch (Exception e)
		{
			// Any setup failure is logged and broadcast; the activity stays open with whatever
			// fields were set before the failure.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e );
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());		
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and paired with the unregister in onPause.
		registerReceiver(refreshDashboardSpeedViolations , dashboardSpeedViolationsFilter);
		// A load was pending when paused. If fresh data arrived meanwhile, a success message
		// renders it; otherwise the service is started again. The progress indicator is still
		// visible from before the pause.
		if(_loadingWhenPaused){
			_loadingWhenPaused = false;
			if(!dataManager.isSpeedViolationsDataNotLoadedOrExpired()){
				handler.sendEmptyMessage(REPORT_SUCCESS);
			} else {
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardSpeedViolations.class));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers an onCreate that returned early before the progress view was
		// found.
		_loadingWhenPaused = _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE;
		// Unregistering a receiver that is not registered throws; that case is swallowed here.
		try {	        
            unregisterReceiver(refreshDashboardSpeedViolations );

        } catch (Exception e) { 
        }
	}

	/**
	 * Fills one bar with an allowed segment and an excess segment scaled to barWidth. For example,
	 * maxAllowed 10, item 14, maxValue 20 and width 200 give allowed 10 and excess 4 over a
	 * highest value of 20, so the widths are 100 and 40.
	 */
	private void populate(CReportItemSpeedViolations report, RelativeLayout parentBar, TextView vehicleLabel, int maxAllowed, int maxValue, Context context){
		// Reads the width declared in the layout params rather than a measured width, so the
		// result does not depend on layout having run.
		int barWidth = parentBar.getLayoutParams().width;
		int itemValue = report.getItemValue();

		// Top rect is "allowed"
		int allowedCount = Math.min(maxAllowed, itemValue);
		int excessCount = Math.max(0, itemValue - maxAllowed);

		// Highest value is max of item values and allowed. Must make sure allowed is included to show reference point
		int highestValue = (maxAllowed == Integer.MAX_VALUE) ? maxValue : Math.max(maxAllowed, maxValue);

		int allowedWidth = (int) ((allowedCount * 1f / highestValue) * barWidth);
		int excessWidth = (int) ((excessCount * 1f / highestValue) * barWidth);

		vehicleLabel.setText(report.getVehicleLabel());

		String allowedStr = Integer.toString(allowedCount);
		TextView tvAllowed = (TextView)parentBar.findViewById(R.id.control_dashboard_speedviolations_bar_speedviolations_text);
		// Each count is shown only if its text is strictly narrower than its segment; otherwise it
		// is made invisible but still keeps its space.
		int allowedTextWidth = (int)GraphicsExt.getTextWidth(context, tvAllowed, allowedStr);

		if(allowedTextWidth < allowedWidth){
			tvAllowed.setVisibility(View.VISIBLE);
			tvAllowed.setText(allowedStr);
		} else {
			tvAllowed.setVisibility(View.INVISIBLE);
		}

		// Format and apply excess value. Test for width and show/hide accordingly
		String excessStr = Integer.toString(excessCount);
		TextView tvExcess = (TextView)parentBar.findViewById(R.id.control_dashboard_speedviolations_bar_excess_text);
		int excessTextWidth = (int)GraphicsExt.getTextWidth(context, tvExcess, excessStr);

		if(excessTextWidth < excessWidth){	
			tvExcess.setVisibility(View.VISIBLE);
			tvExcess.setText(excessStr);
		} else {
			tvExcess.setVisibility(View.INVISIBLE);
		}	

		// Show bar
		parentBar.setVisibility(View.VISIBLE);

		// Set allowed and excess sizes
		RelativeLayout rlAllowed = (RelativeLayout)parentBar.findViewById(R.id.control_dashboard_speedviolations_bar_allowed);
		RelativeLayout.LayoutParams lpAllowed = (RelativeLayout.LayoutParams)rlAllowed.getLayoutParams();
		// The layout params are mutated in place to resize the segments.
		lpAllowed.width = allowedWidth;

		RelativeLayout rlExcess = (RelativeLayout)parentBar.findViewById(R.id.control_dashboard_speedviolations_bar_excess);
		RelativeLayout.LayoutParams lpExcess = (RelativeLayout.LayoutParams)rlExcess.getLayoutParams();
		lpExcess.width = excessWidth;
	}

	/**
	 * The bar pages are filled first, then the gauge, both from the same dashboard.
	 */
	private void populate(IDashboardSpeedViolations dashboard){
		populateBarView(dashboard);	
		populateGaugeView(dashboard);
	}

	private void populateBarView(IDashboardSpeedViolations dashboard){

		Context context = getApplicationContext();

		try{
			List<CReportItemSpeedViolations> items = dashboard.getItems();

			int maxAllowed = Integer.MAX_VALUE;

			// Company parameters were checked for null in onCreate; without speeding enabled, no
			// allowed limit is drawn.
			if(dataManager.getCompanyParameters().isSpeedingEnabled()){
				maxAllowed = dataManager.getCompanyParameters().ExcessiveSpeedViolations;
			}

			// Determine highest value
			int maxValue = 1;

			for(CReportItemSpeedViolations item:items){
				maxValue = Math.max(maxValue, item.getItemValue());
			}

			int vehicleCount = items.size();

			// Display vehicle count message if data is available
			if(vehicleCount > 0){
				// The header reports at most 10, for example "Bottom 7" for seven items or "Bottom
				// 10" for twelve.
				_tvVehicleCount.setText("Bottom " + Math.min(10, vehicleCount));
			} else {
				_tvVehicleCount.setText(R.string.dashboard_not_available);	
			}
			
			// Hide all bar views
			for (RelativeLayout rlBar : rlBars) {
				// Bars are reset before filling, so bars left over from an earlier, longer list do
				// not stay visible.
				rlBar.setVisibility(View.INVISIBLE);
			}

			// Apply data to labels and bars
			for(int i = 0; i < items.size() && i < rlBars.size() && i < tvLabels.size(); i++){
				// Bars with no matching item stay hidden from the loop above. Items beyond the
				// last bar or label are not shown.
				populate(items.get(i), rlBars.get(i), tvLabels.get(i), maxAllowed, maxValue, context);
			}

		} catch(Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}

	}

	/**
	 * True only for a non-null dashboard whose item list exists and has at least one entry.
	 */
	private boolean isDataAvailable(IDashboardSpeedViolations dashboard){
		if(dashboard != null && dashboard.getItems() != null && dashboard.getItems().size() > 0){
			return true;
		}

		return false;
	}

	/**
	 * Places the needle, the two coloured slices and the labels for the average violations per
	 * vehicle, relative to the company benchmark, or shows the no-data view instead.
	 */
	private void populateGaugeView(IDashboardSpeedViolations dashboard){
		try{
			if(isDataAvailable(dashboard)){
				// Populate pie
				findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.GONE);
				findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.VISIBLE);

				// rap and ram become the Percent of the valid and invalid slices, rotation is the
				// needle angle in degrees, and maxScale becomes the max label.
				float rap = 0;
				float ram = 0;
				float rotation = 0;

				float maxScale = 1;

				// Average violations per vehicle
				int average = Math.round(( dashboard.getTotal() * 1f) / ( dashboard.getVehicleCount() * 1f) );

				// With no vehicles, the slices and rotation stay 0 and only maxScale and the
				// labels change.
				if(dashboard.getVehicleCount() > 0) {

					// Benchmark from company parameters
					int benchmark = dataManager.getCompanyParameters().ExcessiveSpeedViolations;

					// Scale gauge to 1.5x benchmark, or to the average if it is higher
					if(average < (benchmark * 1.5f)) {
						// For example, benchmark 10 gives a scale of 15; an average of 6 gives
						// scale 0.4 and a needle at 72 degrees. The fixed 0.33 and 0.17 sum to
						// 0.5, and 0.33/0.5 is about 10/15, the benchmark's place on the scale.
						float scale = (average / (benchmark * 1.5f));

						// Calculate number of degrees to animate for pointer
						rotation = 180 * scale; 
						maxScale = (benchmark * 1.5f);

						rap = 0.33f;
						ram = 0.17f;

					} else {

						// The scale grows to the average. For example, benchmark 10 and average 20
						// give rap 5/20 = 0.25 and ram 0.25, so the valid part is half the gauge
						// and the needle sits at 179.9 degrees.
						rap = (benchmark * 0.5f) / (average * 1f);
						ram = 0.5f - rap;

						rotation = 179.9f;
						maxScale = average;
					}

					// The average is shown in the invalid colour only when it is strictly above
					// the benchmark.
					_tvValue.setTextColor((average > benchmark) ? Constants.InvalidGaugeColor.getColor() : Constants.ValidGaugeColor.getColor());

					_tvAcceptValue.setVisibility(View.VISIBLE);
					_tvAcceptValue.setText(Integer.toString(benchmark));

					_tvAcceptLabel.setVisibility(View.VISIBLE);

					String summary = getString(R.string.page_dashboard_xxx_active_vehicles);
					// Fills the [NUMBER] placeholder of the resource string with the vehicle
					// count.
					summary = summary.replace("[NUMBER]", String.valueOf(dashboard.getVehicleCount()));
					_tvCountAndPeriod.setText(summary);

					_tvAcceptLabel.setText(getString(R.string.page_dashboard_benchmark));

				} else {
					// Display nothing
					maxScale = average;
					// The benchmark label is hidden, but _tvAcceptValue keeps its earlier
					// visibility.
					_tvAcceptLabel.setVisibility(View.INVISIBLE);
				}

				List<CtrlPieItem> pieItems = new ArrayList<CtrlPieItem>();
				CtrlPieItem piePartItem1st = new CtrlPieItem();
				piePartItem1st.Color = Constants.ValidGaugeColor.getColor();
				piePartItem1st.Percent= rap;
				pieItems.add(piePartItem1st);

				CtrlPieItem piePartItem2nd = new CtrlPieItem();
				piePartItem2nd.Color = Constants.InvalidGaugeColor.getColor();
				piePartItem2nd.Percent = ram;
				pieItems.add(piePartItem2nd);

				// A new trend pie is added to _llPieView on each call.
				CtrlPie trendPie = new CtrlPie((Context)AtvDashboardSpeedViolations.this, pieItems, true);
				_llPieView.addView(trendPie);

				// Animate needle
				_tvMinLabel.setText(String.valueOf(0));
				// maxScale is a float, so a scale of 15 shows as "15.0".
				_tvMaxLabel.setText(String.valueOf(maxScale));
				_tvValue.setText(Integer.toString(Math.round(average)));
				_tvValueLabel.setText(getString(R.string.page_dashboard_speed_violations_average));	

				_viewPointer.setVisibility(View.VISIBLE);
				// Rotates about the pointer's centre; fillAfter keeps it at the final angle after
				// the one-second animation.
				RotateAnimation ra = new RotateAnimation(0, rotation, Animation.RELATIVE_TO_SELF, (float)0.5, Animation.RELATIVE_TO_SELF, (float)0.5);
				ra.setDuration(1000);
				ra.setFillAfter(true);
				_viewPointer.startAnimation(ra);

				// Create average summary message and strip out placeholder characters
				String summary = getString(R.string.page_dashboard_speed_violations);

				// Square brackets in the resource become angle brackets, so its colour
				// placeholders turn into tag-like tokens that the next two replaces swap for
				// colour markup before Html.fromHtml.
				summary = summary.replace("[", "<");
				summary = summary.replace("]", ">");

				summary = summary.replace("<INVALIDCOLOR>", AppUIUtils.getHtmlFormattedString(Constants.InvalidGaugeColor));
				summary = summary.replace("<VALIDCOLOR>", AppUIUtils.getHtmlFormattedString(Constants.ValidGaugeColor));

				_tvDescription.setText(Html.fromHtml(summary));

			} else {
				// Display no data message
				findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.VISIBLE);
				findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.GONE);
			}

		} catch(Exception ex){
			//Log error
			CLogger.getInstance(getApplicationContext()).logError( "Exception caught", ex );
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,getClass().getName());
		}
	}

	/**
	 * Width less than height selects portrait; a square display counts as landscape, and its title
	 * gets the extra suffix string. Any popup is dismissed because its anchor may be in the view
	 * now hidden.
	 */
	private void switchOrientation() {
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display.getWidth()<display.getHeight()) {
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);
			_tvActionBar.setText(getString(R.string.page_dashboard_speed_violations_action_bar));
		} else {		
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);
			_tvActionBar.setText(getString(R.string.page_dashboard_speed_violations_action_bar) + " " + getString(R.string.page_dashboard_action_bar_yesterday));
		}

		if(_cqaDashboardStops != null){
			_cqaDashboardStops.dismiss();
			_cqaDashboardStops = null;
		}
	}

	/**
	 * Page 0 shows only the down arrow and page 1 only the up arrow; any other index is shown like
	 * page 0.
	 */
	private void switchArrows() {
		switch(_vfCenter.getDisplayedChild()) {
		case 0: {
			_ivArrowUp.setVisibility(View.INVISIBLE);
			_ivArrowDown.setVisibility(View.VISIBLE);
			break;
		}
		case 1: {
			_ivArrowUp.setVisibility(View.VISIBLE);
			_ivArrowDown.setVisibility(View.INVISIBLE);
			break;
		}
		default: {
			_ivArrowUp.setVisibility(View.INVISIBLE);
			_ivArrowDown.setVisibility(View.VISIBLE);
		}
		}
	}

	/**
	 * Flips one page per tap, with a bounds check so the first page never goes back and the last
	 * never goes forward.
	 */
	private View.OnClickListener arrowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try
			{
				// Loading either animation can throw Resources.NotFoundException, which the catch
				// below logs.
				if (v.equals(_ivArrowUp)) { 
					if(_vfCenter.getDisplayedChild() != 0) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_bottom_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_bottom_out));                	
						_vfCenter.showPrevious();
						switchArrows();
					}
				}  else if (v.equals(_ivArrowDown)) { 
					if(_vfCenter.getDisplayedChild() != (_vfCenter.getChildCount() -  1)) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_top_in));        
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						switchArrows();
					}
				}
			}
			catch (Resources.NotFoundException e) 
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,getClass().getName());
			}

		}
	};

	/**
	 * ACTION_DOWN hit-tests bars and labels and records the start Y; ACTION_UP compares Y to
	 * detect a swipe.
	 */
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try
			{

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {

					// Test for matching parent bar or label
					for(int i = 0; i < tvLabels.size(); i++) {
						
						TextView tvLabel = tvLabels.get(i);
						RelativeLayout rlBar = rlBars.get(i);

						// A touch on either the label or the bar of row i selects item i.
						if(v.equals(tvLabel) || v.equals(rlBar)){

							// Check sure there is a vehicle item to finish testing
							if(_dashboardSpeedViolations.getItems().size() > i){

								// Get reference to the report item based on index, track selection and display popup menu
								_focusedSpeedViolations = _dashboardSpeedViolations.getItems().get(i);
								// The popup is anchored to the bar even when the label was
								// touched.
								_cqaDashboardStops = new CQADashboardStops(rlBar);
								_cqaDashboardStops.showGrowUp(0, 20);

								// Leaves only the for loop; the switch case continues to record
								// _startY.
								break;
							}
						} 

					}

					_startY = event.getY();
					break;
				}
				case MotionEvent.ACTION_UP: {

					float nowY = event.getY();

					// A move of more than 40 pixels counts as a swipe. For example, down at 300
					// and up at 250 means 300 > 290, so the next page is shown; up at 350 means
					// 300 < 310, so the previous page is shown.
					if(_startY > nowY + 40) {
						if(_vfCenter.getDisplayedChild() != (_vfCenter.getChildCount() -  1)) {
							_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_top_in));        
							_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_top_out));
							_vfCenter.showNext();
							switchArrows();
						}
					}

					if(_startY < nowY - 40) {
						if(_vfCenter.getDisplayedChild() != 0) {
							_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_bottom_in));
							_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedViolations.this, R.anim.page_dashboard_push_bottom_out));                	
							_vfCenter.showPrevious();
							switchArrows();
						}
					}

					break;
				}

				}
			}
			catch (Resources.NotFoundException e) 
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,getClass().getName());
			}

			// Return true so additional touch events can be tracked
			return true;
		}
	};

	/**
	 * Popup showing one vehicle's benchmark, excess and total. Its onCreate reads
	 * _focusedSpeedViolations, which the touch listener assigns before constructing it.
	 */
	private class CQADashboardStops extends CtrlQuickAction {
		public CQADashboardStops(View anchor) { 
			super(anchor, getApplicationContext()); 
		}

		@Override
		protected void onCreate()	{
			try
			{

				LayoutInflater inflater = (LayoutInflater) AtvDashboardSpeedViolations.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);         
				LinearLayout view = (LinearLayout)inflater.inflate(R.layout.page_dashboard_speedviolations_action, null);
				
				// Excess is the value above the benchmark and never negative. For example,
				// benchmark 10 with a value of 14 gives 4, and a value of 8 gives 0.
				if(_focusedSpeedViolations != null){
					
					// Get benchmark value
					int benchmark = dataManager.getCompanyParameters().ExcessiveSpeedViolations;
					
					// Get excess
					int excess = _focusedSpeedViolations.getItemValue() > benchmark?
							_focusedSpeedViolations.getItemValue() - benchmark:
								0;
					
					// Apply values to view
					((TextView)view.findViewById(R.id.page_dashboard_speedviolations_action_vehicle)).setText(_focusedSpeedViolations.getVehicleLabel());
					((TextView)view.findViewById(R.id.page_dashboard_speedviolations_action_allowed)).setText(String.valueOf(benchmark));
					((TextView)view.findViewById(R.id.page_dashboard_speedviolations_action_excess)).setText(String.valueOf(excess));
					((TextView)view.findViewById(R.id.page_dashboard_speedviolations_action_total)).setText(String.valueOf(_focusedSpeedViolations.getItemValue()));
				}
				
				// The content view is set even without a focused item, leaving the layout's
				// default texts.
				setContentView(view);
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,getClass().getName());
			}
		};
	}
}
