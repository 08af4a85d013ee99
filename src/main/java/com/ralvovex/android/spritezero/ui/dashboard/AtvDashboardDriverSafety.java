/*
 * Shows a driver-safety dashboard: a half-circle gauge of the fleet's average score, plus flipping
 * pages of per-vehicle bars. onCreate wires the views and then does one of two things. It either
 * populates from data already held by CDataManager, or starts SvcUpdateDashboardDriverSafety. The
 * service's broadcast reaches refreshDashboardDriverSafety, which posts a success or fail code to
 * handler; handler re-reads the data manager and calls populate. The receiver is registered only
 * between onResume and onPause, so _loadingWhenPaused remembers a pending load for onResume to
 * pick up. Swipes and arrow clicks change the displayed page, and pressing a bar opens a
 * quick-action popup for that vehicle through _focusedDriverSafety.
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
import com.ralvovex.android.spritezero.model.CDashboardDriverSafety;
import com.ralvovex.android.spritezero.model.CReportItemDriverSafety;
import com.ralvovex.android.spritezero.model.IDashboardDriverSafety;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardDriverSafety;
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

public class AtvDashboardDriverSafety extends FmAbstractActivity {

	/**
	 * Latest dashboard snapshot, set in onCreate and by handler; the touch listener reads it to
	 * map a pressed slot index to an item.
	 */
	private CDashboardDriverSafety _dashboardDriverSafety;
	private TextView _tvActionBar;
	private View _viewActionBarProgress;
	/**
	 * Set in onPause when the progress view is visible, meaning a service load is outstanding
	 * while the receiver is unregistered; onResume reads and clears it.
	 */
	private boolean _loadingWhenPaused = false;
	private View _viewLogoHomeButton;
	/**
	 * Only one of _viewLandscape and _viewPortrait is visible at a time; switchOrientation picks
	 * which.
	 */
	private View _viewLandscape;
	private View _viewPortrait;

	private TextView _tvAcceptLabel;
	private TextView _tvAcceptValue;
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	private View _viewPointer;
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	private TextView _tvValue;
	private TextView _tvValueLabel;
	private TextView _tvDescription;
	private TextView _tvCountAndPeriod;

	private CDataManager dataManager = null;
	/**
	 * Matches the action string named after the update service; it is registered in onResume, so
	 * broadcasts sent while paused are not received.
	 */
	IntentFilter dashboardDriverSafetyFilter = new IntentFilter(
			"com.ralvovex.android.spritezero.service.SvcUpdateDashboardDriverSafety");
	/**
	 * Codes passed as msg.what to handler, which compares against REPORT_SUCCESS only.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;

	private RelativeLayout _rlPageCenter;
	private ViewFlipper _vfCenter;
	private TextView _tvVehicleCount;
	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;

	/**
	 * Filled in onCreate from page-one children, then page-two children, so index i in rlBars and
	 * tvLabels names the same slot and maps to item i of the dashboard.
	 */
	private List<RelativeLayout> rlBars;
	private List<TextView> tvLabels;

	/**
	 * Y of the last ACTION_DOWN, compared with the ACTION_UP Y to detect a vertical swipe.
	 */
	private float _startY;

	/**
	 * Popup for the most recently pressed bar; replaced on each press and dismissed by
	 * switchOrientation.
	 */
	private CQADashboardStops _cqaDashboardStops;
	private CReportItemDriverSafety _focusedDriverSafety;

	private final BroadcastReceiver refreshDashboardDriverSafety = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only deliveries whose context is this activity are handled; the result is forwarded
			// through handler rather than processed here.
			if (context == AtvDashboardDriverSafety.this) {
				boolean isSuccess = intent.getBooleanExtra(
						"com.ralvovex.android.spritezero.service.SvcUpdateDashboardDriverSafety.IsSuccess", false);
				handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS
						: REPORT_FAIL);
			}
		}
	};

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reloads from the data manager when the message is handled, so the view shows
			// whatever the service stored. A fail code, or success with no data, shows the error
			// dialog; the progress view is hidden in every case.
			_dashboardDriverSafety = dataManager.getDashboardDriverSafety();
			if (msg.what == REPORT_SUCCESS && _dashboardDriverSafety != null)
			{
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardDriverSafety);
			}
			else
				AppUIUtils
						.showErrorDialog(
								AtvDashboardDriverSafety.this,
								getString(R.string.report_data_load_error));
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};

	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			try
			{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Finds the pressed label or bar; the item-count check keeps slot i from
					// indexing past the items when there are more slots than vehicles.
					// _focusedDriverSafety is set before the popup is built so its onCreate can
					// read it.
					for (int i = 0; i < tvLabels.size(); i++) {
							TextView tvLabel = tvLabels.get(i);
							RelativeLayout rlBar = rlBars.get(i);
	
							if ((v.equals(tvLabel) || v.equals(rlBar))
									&& (_dashboardDriverSafety.getItems().size() > i)) {
								_focusedDriverSafety = _dashboardDriverSafety.getItems()
										.get(i);
								_cqaDashboardStops = new CQADashboardStops(rlBar);
								_cqaDashboardStops.showGrowUp(0, 20);
								break;
							}
						}
	
					// Stored on every down event, including ones that opened a popup, so a press
					// on a bar can still end as a swipe.
					_startY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
	
					break;
				case MotionEvent.ACTION_UP:
					// A move of more than 40 px decides direction. Down at 300 and up at 250 gives
					// 300 > 290: a swipe up, showing the next page unless the last is shown. Up at
					// 360 gives 300 < 320: a swipe down to the previous page unless on the first.
					// Smaller moves change nothing.
					float currentY = event.getY();
	
					/* Swipe up? */
					if ((_startY > (currentY + 40))
							&& (_vfCenter.getDisplayedChild() != (_vfCenter.getChildCount() - 1))) {
						_vfCenter
								.setInAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardDriverSafety.this,
												R.anim.page_dashboard_push_top_in));
						_vfCenter
								.setOutAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardDriverSafety.this,
												R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						// Called after each page change so arrow visibility follows the displayed
						// child.
						switchArrows();
					}
	
					/* Swipe down? */
					if ((_startY < (currentY - 40))
							&& (_vfCenter.getDisplayedChild() != 0)) {
						_vfCenter
								.setInAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardDriverSafety.this,
												R.anim.page_dashboard_push_bottom_in));
						_vfCenter
								.setOutAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardDriverSafety.this,
												R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
					break;
				}
			}
			catch(Resources.NotFoundException e){
				// Only a missing resource, such as an animation, is caught. It is logged and
				// reported through the exception broadcast, and the event is still reported as
				// consumed.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName() );		
			}
			/*
			 * Return 'true' to indicate that the event have been consumed. If
			 * auto-generated 'false', your code can detect ACTION_DOWN only,
			 * and won't even deliver the other actions.
			 */
			return true;
		}
	};

	private View.OnClickListener arrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				// The up arrow uses the same previous-page animations as a downward swipe, and the
				// down arrow uses the next-page ones like an upward swipe. Each does nothing on
				// the first or last page respectively.
				if (v.equals(_ivArrowUp)) {
					if (_vfCenter.getDisplayedChild() != 0) {
						_vfCenter
								.setInAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardDriverSafety.this,
												R.anim.page_dashboard_push_bottom_in));
						_vfCenter
								.setOutAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardDriverSafety.this,
												R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
				} else if (v.equals(_ivArrowDown)) {
					if (_vfCenter.getDisplayedChild() != (_vfCenter
							.getChildCount() - 1)) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(
								AtvDashboardDriverSafety.this,
								R.anim.page_dashboard_push_top_in));
						_vfCenter.setOutAnimation(AnimationUtils
								.loadAnimation(AtvDashboardDriverSafety.this,
										R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						switchArrows();
					}
				}
			}
			catch(Resources.NotFoundException e){
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName() );		
			}				 
			
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-selects the portrait or landscape view and closes any open popup each time the
		// configuration changes on this instance.
		switchOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_dashboard_driver_safety);
			dataManager = CDataManager.getInstance(getApplicationContext());
			// Without loaded app data the user is sent to the login screen and this activity
			// closes; the return skips all view setup below.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
	
			// Missing company parameters also close the screen; later code reads them for the
			// benchmark and the speeding flag.
			if (dataManager.getCompanyParameters() == null) {
				this.finish();
				return;
			}
	
			_dashboardDriverSafety = dataManager.getDashboardDriverSafety();
	
			_tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
	
			_viewPortrait = findViewById(R.id.page_dashboard_driver_safety_portrait);
			_viewLandscape = findViewById(R.id.page_dashboard_driver_safety_landscape);
	
			// Must run after _tvActionBar, _viewPortrait and _viewLandscape are found, because it
			// uses all three; _cqaDashboardStops is still null at this point.
			switchOrientation();
			_tvAcceptValue = (TextView) findViewById(R.id.page_dashboard_green_value);
			_tvAcceptLabel = (TextView) findViewById(R.id.page_dashboard_green_label);
			_llPieView = (LinearLayout) findViewById(R.id.page_dashboard_pie);
			_llPieInnerView = (LinearLayout) findViewById(R.id.page_dashboard_pie_inner);
			_viewPointer = findViewById(R.id.page_dashboard_pointer);
			_tvMinLabel = (TextView) findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView) findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView) findViewById(R.id.page_dashboard_average_value_label);
			_tvValue = (TextView) findViewById(R.id.page_dashboard_average_value);
			_tvDescription = (TextView) findViewById(R.id.page_dashboard_description);
			_tvCountAndPeriod = (TextView) findViewById(R.id.page_dashboard_count_and_period);
	
			// A single white slice at 100% forms the pie inside _llPieInnerView; the coloured
			// outer pie is added later by populateGaugeView.
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.WHITE;
			whitePieItem.Percent = 1.0f;
			innerPieItems.add(whitePieItem);
			CtrlPie whitePie = new CtrlPie(
					AtvDashboardDriverSafety.this,
					innerPieItems, false);
			_llPieInnerView.addView(whitePie);
	
			_rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_driver_safety_center);
			_rlPageCenter.setOnTouchListener(viewTouchListener);
	
			_vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_driver_safety_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);
	
			_tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_driver_safety_vehicle_count);
	
			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();
	
			// Page-one areas are read before page-two areas, so pairing label i with bar i relies
			// on both areas listing slots in the same order.
			LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_driver_safety_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_driver_safety_center_page2_label_area);
			LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);
	
			TextView tvLabel;
			RelativeLayout rlBar;
	
			for (int i = 0; i < llLabelArea1.getChildCount(); i++) {
				tvLabel = (TextView) llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
			for (int i = 0; i < llLabelArea2.getChildCount(); i++) {
				tvLabel = (TextView) llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
	
			for (int i = 0; i < llBarArea1.getChildCount(); i++) {
				rlBar = (RelativeLayout) llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
			for (int i = 0; i < llBarArea2.getChildCount(); i++) {
				rlBar = (RelativeLayout) llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
	
			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
	
			RelativeLayout.LayoutParams viewActionBarProgressLayoutParams = (RelativeLayout.LayoutParams) _viewActionBarProgress
					.getLayoutParams();
			// Pins the progress view to the right edge of its RelativeLayout parent.
			viewActionBarProgressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
			// Stale or absent data starts the update service and hides the pages behind the
			// progress view until handler gets the result; current data is drawn at once.
			if (dataManager
					.isDriverSafetyDataNotLoadedOrExpired()) {
				Intent svcDashboardReports = new Intent(getApplicationContext(),
						SvcUpdateDashboardDriverSafety.class);
				
    			startService(svcDashboardReports);
    			_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);
			} else {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardDriverSafety);
			}
			
			_ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_driver_safety_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);
	
			_ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_driver_safety_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);
			// Runs after both arrows are found; a ViewFlipper starts on child 0, so only the down
			// arrow shows at first.
			switchArrows();
	
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// The logo opens the home screen without finishing this activity.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvDashboardDriverSafety.this, AtvHome.class);
					AtvDashboardDriverSafety.this.startActivity(intent);
				}
			});
		}
		catch(Exception e){
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName() );		
		}		 
			
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(refreshDashboardDriverSafety, dashboardDriverSafetyFilter);
		// If the data became current during the pause, it is drawn through handler as a success.
		// Otherwise the service is started again, and the progress view stays visible from before.
		if (_loadingWhenPaused) {
			_loadingWhenPaused = false;
			if (!dataManager.isDriverSafetyDataNotLoadedOrExpired())
				handler.sendEmptyMessage(REPORT_SUCCESS);
			else
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardDriverSafety.class));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A visible progress view means a load is pending, recorded because the receiver is about
		// to be unregistered. The null check covers an onCreate that returned before finding the
		// view.
		_loadingWhenPaused = _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE;

		try {
			// Exceptions are swallowed, such as the IllegalArgumentException Android throws when
			// the receiver is not registered.
			unregisterReceiver(refreshDashboardDriverSafety);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills one bar slot. It sets the label, sizes the filled part by the item value, shows the
	 * number only when it fits, and colours the fill against acceptValue.
	 */
	private void populate(CReportItemDriverSafety reportItem,
			RelativeLayout rlBar, TextView tvLabel, int acceptValue,
			int maxValue, Context context) {
		// Taken from the bar's layout params, so it is the width set in the layout rather than a
		// measured width.
		int rlBarWidth = rlBar.getLayoutParams().width;

		int itemValue = reportItem.getItemValue();
		int maxReferenceValue = acceptValue == Integer.MAX_VALUE ? maxValue : Math.max(acceptValue, maxValue);
		// Bar fill is proportional to the larger of benchmark and 100. Example: value 45,
		// benchmark 70, bar 200 px gives 45 / 100 * 200 = 90 px. With speeding disabled the
		// reference is 100.
		int barValueWidth = (int) ((1.0f * itemValue / maxReferenceValue) * rlBarWidth);

		tvLabel.setText(reportItem.getVehicleLabel());

		String itemValueString = Integer.toString(itemValue);
		TextView tvTime = (TextView) rlBar
				.findViewById(R.id.control_dashboard_driver_safety_bar_driver_safety_text);

		// The number is drawn inside the fill only when its text width is less than the fill
		// width. A 90 px fill shows "45" if that text is narrower than 90 px; a very short fill
		// hides it.
		if (GraphicsExt.getTextWidth(context, tvTime, itemValueString) < barValueWidth) {
			tvTime.setVisibility(View.VISIBLE);
			tvTime.setText(itemValueString);
		} else
			tvTime.setVisibility(View.INVISIBLE);

		// Values above acceptValue get the green fill and the rest red; a benchmark of 70 makes 71
		// green and 70 red. With speeding disabled acceptValue is Integer.MAX_VALUE, so every bar
		// is red.
		if (itemValue > acceptValue)
			rlBar.findViewById(
					R.id.control_dashboard_driver_safety_bar_actual_view)
					.setBackgroundResource(R.drawable.control_bar_inner_green1);
		else
			rlBar.findViewById(
					R.id.control_dashboard_driver_safety_bar_actual_view)
					.setBackgroundResource(R.drawable.control_bar_inner_red1);
		

		// populateBarView hides every bar first, so only slots that receive an item become visible
		// here.
		rlBar.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams barDetailsLayoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) rlBar
				.findViewById(R.id.control_dashboard_driver_safety_bar_actual))
				.getLayoutParams();
		// Sets the filled width by changing the inner view's params object in place.
		barDetailsLayoutParams.width = barValueWidth;
	}

	/**
	 * Bars are filled before the gauge; each part catches and reports its own exceptions, so a
	 * failure in one does not skip the other.
	 */
	private void populate(IDashboardDriverSafety dashboard) {
		populateBarView(dashboard);
		populateGaugeView(dashboard);
	}

	private void populateBarView(IDashboardDriverSafety dashboard) {
		
		Context context = getApplicationContext();
		try
		{			
			List<CReportItemDriverSafety> items = dashboard.getItems();
			// With speeding disabled, Integer.MAX_VALUE marks no benchmark, and the per-bar code
			// then falls back to the fixed 100 as its reference.
			int acceptValue = dataManager.getCompanyParameters().isSpeedingEnabled() ? dataManager.getCompanyParameters().DriverSafetyBenchmark : Integer.MAX_VALUE;
			int maxValue = 100;
	
			int count = items.size();
	
			if (count > 0) {
				// The count is capped at ten: 14 items read "Bottom 10" and 6 read "Bottom 6"; an
				// empty list shows the not-available string.
				_tvVehicleCount.setText("Bottom "
						+ Integer.valueOf(Math.min(10, count)));
			} else
				_tvVehicleCount.setText(R.string.dashboard_not_available);
	
			for (RelativeLayout rlBar : rlBars) {
				rlBar.setVisibility(View.INVISIBLE);
			}
	
			// Each item fills the matching bar and label. Items beyond the last bar or label are
			// not shown.
			for (int i = 0; i < items.size() && i < rlBars.size() && i < tvLabels.size(); i++) {
				populate(items.get(i), rlBars.get(i), tvLabels.get(i),
						acceptValue, maxValue, context);
			}
		}
		catch(Exception e){
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName() );		
		}
	}

	/**
	 * True only for a non-null dashboard with a non-null, non-empty item list; anything else sends
	 * populateGaugeView to the no-data view.
	 */
	private boolean isDataAvailable(IDashboardDriverSafety dashboard)
	{
		return dashboard != null && dashboard.getItems() != null && dashboard.getItems().size() > 0;
	}
		
	private void populateGaugeView(IDashboardDriverSafety dashboard) {
		
		try
		{
			if (isDataAvailable(dashboard))
			{
				findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.GONE);
				findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.VISIBLE);
					
				int acceptValue = 0;
				float acceptColorPercentValue = 0.0f;
				float invalidColorPercentValue = 0.0f;
				float barAngle = 0.0f;
				float maxValue = 100.0f;
		
				// Average is total over vehicle count, rounded: a total of 520 over 8 vehicles
				// gives 65.
				float averageSpeed = Math.round(1.0f * dashboard.getTotal()
						/ (1.0f * dashboard.getVehicleCount()));
		
				// The benchmark-dependent values are set only when the vehicle count is positive.
				// Otherwise both slice fractions and the pointer angle stay 0, and the benchmark
				// label is hidden.
				if (dashboard.getVehicleCount() > 0) {
					acceptValue = dataManager.getCompanyParameters().DriverSafetyBenchmark;
					// The two slices split a half circle (0.5 in total) at the benchmark: 70 gives
					// 0.35 for the invalid colour and 0.15 for the valid one. The pointer scales
					// the score to 180 degrees, so 65 rotates it 117 degrees.
					invalidColorPercentValue = acceptValue / 2.0f / 100.0f;
					acceptColorPercentValue = (maxValue - acceptValue) / 2.0f / 100.0f;
					float maxValuePart = averageSpeed / maxValue;
					barAngle = 180 * maxValuePart;
		
					// An average below the benchmark uses the invalid colour, and an equal or
					// higher one the valid colour; 65 against 70 is drawn in the invalid colour.
					_tvValue.setTextColor(averageSpeed < acceptValue ? Constants.InvalidGaugeColor
							.getColor() : Constants.ValidGaugeColor.getColor());
					
					_tvAcceptValue.setVisibility(View.VISIBLE);
					_tvAcceptValue.setText(Integer.toString(acceptValue));
					_tvAcceptLabel.setVisibility(View.VISIBLE);
					String vehiclePeriod = getString(R.string.page_dashboard_xxx_active_vehicles);
					// The [NUMBER] placeholder in the string resource is replaced by the vehicle
					// count.
					vehiclePeriod = vehiclePeriod.replace("[NUMBER]", String.valueOf(dashboard.getVehicleCount()));
					_tvCountAndPeriod.setText(vehiclePeriod);
					_tvAcceptLabel.setText(getString(R.string.page_dashboard_benchmark)); 
				}
				else
					_tvAcceptLabel.setVisibility(View.INVISIBLE);
					
				// Built from the two slice fractions above; a new outer pie view is added to
				// _llPieView each time this branch runs.
				List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();
				CtrlPieItem invalidColorPieItem = new CtrlPieItem();
				invalidColorPieItem.Color = Constants.InvalidGaugeColor.getColor();
				invalidColorPieItem.Percent = invalidColorPercentValue;
				outerPieItems.add(invalidColorPieItem);
				CtrlPieItem validColorPieItem = new CtrlPieItem();
				validColorPieItem.Color = Constants.ValidGaugeColor.getColor();
				validColorPieItem.Percent = acceptColorPercentValue;
				outerPieItems.add(validColorPieItem);
				CtrlPie outerPie = new CtrlPie(
						AtvDashboardDriverSafety.this,
						outerPieItems, true);
				_llPieView.addView(outerPie);
		
				_tvMinLabel.setText(String.valueOf(0));
				// maxValue is a float, so it is rounded and the label reads "100".
				_tvMaxLabel.setText(String.valueOf(Math.round(maxValue)));
				_tvValue.setText(Integer.toString(Math.round(averageSpeed)));
				_tvValueLabel.setText(getString(R.string.page_dashboard_driver_safety_average));
		
				_viewPointer.setVisibility(View.VISIBLE);
				// Rotates the pointer about its centre from 0 to barAngle over one second;
				// setFillAfter keeps it at the end angle afterwards.
				RotateAnimation rotateAnimation = new RotateAnimation(0.0f,
						barAngle, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setDuration(1000);
				rotateAnimation.setFillAfter(true);
				_viewPointer.startAnimation(rotateAnimation);
		
				String description = getString(R.string.page_dashboard_driver_safety);
				// Square brackets in the resource become angle brackets, so placeholders turn into
				// <VEHICLECOUNT> and <AVGSAFETYSCORE> and are then replaced. Any other bracketed
				// text stays as HTML tags for Html.fromHtml.
				description = description.replace("[", "<").replace("]", ">");
				description = description.replace("<VEHICLECOUNT>",
						Integer.toString(dashboard.getVehicleCount()));
				description = description.replace("<AVGSAFETYSCORE>",
						Integer.toString((int) averageSpeed));		
				_tvDescription.setText(Html.fromHtml(description));
			}
			else
			{
				// Without data, the no-data view replaces the gauge view; the bars are handled
				// separately by populateBarView.
				findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.VISIBLE);
				findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.GONE);
					
			}
		}
		catch(Exception e){
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName() );		
		}		 
		
	}

	/**
	 * Compares display width with height: a display narrower than it is tall counts as portrait,
	 * and a square one as landscape.
	 */
	private void switchOrientation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display.getWidth() < display.getHeight()) {
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);
			_tvActionBar
					.setText(getString(R.string.page_dashboard_driver_safety_action_bar));
		} else {
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);
			// The landscape title appends a second string resource after a space.
			_tvActionBar.setText(getString(R.string.page_dashboard_driver_safety_action_bar) + " "
					+ getString(R.string.page_dashboard_action_bar_yesterday));
		}

		// Any open popup is dismissed and cleared, so the next bar press creates a fresh one.
		if (_cqaDashboardStops != null) {
			_cqaDashboardStops.dismiss();
			_cqaDashboardStops = null;
		}
	}

	private void switchArrows() {
		// Page 0 shows only the down arrow and page 1 only the up arrow; any other index falls
		// back to the page-0 arrangement.
		switch (_vfCenter.getDisplayedChild()) {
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
		}
	}

	/**
	 * Quick-action popup anchored to a pressed bar; its content comes from _focusedDriverSafety,
	 * which the touch handler sets before constructing it.
	 */
	private class CQADashboardStops extends CtrlQuickAction {

		public CQADashboardStops(View anchor) {
			// Passes the application context, while inflation in onCreate uses the activity's own
			// inflater service.
			super(anchor, AtvDashboardDriverSafety.this.getApplicationContext());
		}

		@Override
		protected void onCreate() {
			try
			{
				LinearLayout view = (LinearLayout) ((LayoutInflater) AtvDashboardDriverSafety.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.page_dashboard_driver_safety_action, null);
	
				// With no focused item, the inflated layout is shown without the vehicle,
				// benchmark or actual values filled in.
				if (_focusedDriverSafety != null) {
					TextView tvVehicle = (TextView) view
							.findViewById(R.id.page_dashboard_driver_safety_action_vehicle);
					tvVehicle.setText(_focusedDriverSafety.getVehicleLabel());
	
					TextView tvBenchmark = (TextView) view
							.findViewById(R.id.page_dashboard_driver_safety_action_benchmark);
					// Shows DriverSafetyBenchmark whatever the speeding flag says, unlike the bar
					// colouring, which ignores the benchmark when speeding is disabled.
					tvBenchmark.setText(String.valueOf(dataManager
							.getCompanyParameters().DriverSafetyBenchmark));
	
					TextView tvActual = (TextView) view
							.findViewById(R.id.page_dashboard_driver_safety_action_actual);
					tvActual.setText(String.valueOf(_focusedDriverSafety
							.getItemValue()));
				}
	
				setContentView(view);
			}
			catch(Exception e){
				CLogger.getInstance(AtvDashboardDriverSafety.this.getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(AtvDashboardDriverSafety.this.getApplicationContext(), true, getClass().getName() );		
			}
			 
		}
	}
}
