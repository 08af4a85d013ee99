/*
 * Shows an engine-on/engine-off dashboard: a half-circle gauge compares the fleet's average
 * engine-on time with a company threshold, and flipper pages show one bar per vehicle split into
 * engine-on and engine-off segments. Data comes from CDataManager. If it is missing or expired,
 * onCreate starts SvcUpdateDashboardEngineOnOff and shows a progress view; the service's broadcast
 * reaches the receiver, which posts to the handler, which rereads the data and calls populate.
 * Touching a bar or label opens a popup with that vehicle's times, and vertical swipes or the
 * arrow buttons move between pages. onPause records whether a load was pending, and onResume
 * finishes or restarts it.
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
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvovex.android.common.extensions.GraphicsExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardEngineOnOff;
import com.ralvovex.android.spritezero.model.CReportItemEngineOnOff;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngineOnOff;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlPie;
import com.ralvovex.android.spritezero.ui.control.CtrlPieItem;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.constants.Constants;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvDashboardEngine extends FmAbstractActivity {

	/**
	 * Set in onCreate; supplies the dashboard snapshot, the expiry check and the company threshold
	 * used by the gauge.
	 */
	private CDataManager dataManager = null;
	/**
	 * Y of the last ACTION_DOWN, compared on ACTION_UP to detect a vertical swipe of more than 40
	 * px.
	 */
	private float _startY;
	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;

	/**
	 * Latest snapshot, reread by the handler; the touch listener uses it to map a bar index to a
	 * vehicle item.
	 */
	private CDashboardEngineOnOff _dashboardEngineOnOff;
	/**
	 * Item of the touched bar; CQADashboardEngine.onCreate reads it to fill the popup.
	 */
	private CReportItemEngineOnOff _focusedEngineOnOff;

	private View _viewPortrait, _viewLandscape, _viewLogoHomeButton;

	private TextView _tvActionBar;
	private TextView _tvVehicleCount;

	private ViewFlipper _vfCenter;
	private RelativeLayout _rlPageCenter;
	private View _viewActionBarProgress;
	/**
	 * True when the progress view was visible at pause, meaning a refresh had not finished.
	 */
	private boolean _loadingWhenPaused = false;

	/**
	 * Open popup, if any; switchOrientation dismisses and clears it.
	 */
	private CQADashboardEngine _cqaDashboardEngine;

	/**
	 * The receiver only gets broadcasts whose action matches this string.
	 */
	private IntentFilter dashboardEngineOnOffFilter = new IntentFilter(
			"com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine");
	/**
	 * Message codes sent to the handler; only REPORT_SUCCESS leads to drawing.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;

	private final BroadcastReceiver refreshDashboardEngineOnOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when the receiving context is this activity instance.
			if (context == AtvDashboardEngine.this) {
				// A missing extra reads as false and is handled as a failure.
				boolean isSuccess = intent.getBooleanExtra(
						"com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine.IsSuccess", false);

				// Hands the result to the handler, which was created on the activity's thread, so
				// view updates run there.
				handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS
						: REPORT_FAIL);
			}
		}
	};

	/**
	 * Parallel lists filled in onCreate, page 1 children before page 2; index i in each belongs to
	 * item i of the vehicle list.
	 */
	private List<TextView> tvLabels;
	private List<RelativeLayout> rlBars;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Rereads the snapshot on both codes, so later touches see the data the service
			// stored.
			_dashboardEngineOnOff = dataManager.getDashboardEngineOnOff();

			// A success broadcast with a null snapshot still ends in the error dialog.
			if (msg.what == REPORT_SUCCESS && _dashboardEngineOnOff != null) {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardEngineOnOff);

			} else {
				AppUIUtils.showErrorDialog(AtvDashboardEngine.this,
						getString(R.string.report_data_load_error));
			}

			// Hidden in every case; onPause reads this visibility to decide whether a load is
			// pending.
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};

	private TextView _tvCountAndPeriod;
	private TextView _tvDescription;
	private TextView _tvValue;
	private TextView _tvValueLabel;
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	private View _viewPointer;
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	private TextView _tvAcceptValue;
	private TextView _tvAcceptLabel;

	/**
	 * Popup anchored at a bar, showing the focused vehicle's label, engine-on time, engine-off
	 * time and their sum as hours worked.
	 */
	private class CQADashboardEngine extends CtrlQuickAction {
		public CQADashboardEngine(View anchor) {
			super(anchor, AtvDashboardEngine.this.getApplicationContext());
		}

		@Override
		protected void onCreate() {
			LinearLayout view = (LinearLayout) ((LayoutInflater) AtvDashboardEngine.this
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.page_dashboard_engine_action, null);

			// With no focused item the inflated layout is shown with its default texts.
			if (_focusedEngineOnOff != null) {
				((TextView) view
						.findViewById(R.id.page_dashboard_engine_action_vehicle))
						.setText(_focusedEngineOnOff.VehicleLabel);
				((TextView) view
						.findViewById(R.id.page_dashboard_engine_action_travel_time))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(_focusedEngineOnOff.EngineOnPeriod));
				((TextView) view
						.findViewById(R.id.page_dashboard_engine_action_stop_time))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(_focusedEngineOnOff.EngineOffPeriod));
				((TextView) view
						.findViewById(R.id.page_dashboard_engine_action_hours_worked))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(_focusedEngineOnOff.EngineOffPeriod
										+ _focusedEngineOnOff.EngineOnPeriod));
			}

			setContentView(view);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the portrait or landscape layout again for the new dimensions and closes any open
		// popup.
		switchOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);

			dataManager = CDataManager.getInstance(getApplicationContext());

			setContentView(R.layout.page_dashboard_engine);

			// Without loaded application data the screen goes to login and finishes; the return
			// skips all setup, so most fields stay null, which onPause allows for.
			if (!((AppUIShareData) this.getApplication()).isDataLoaded()) {
				// Data not loaded yet: send the user to the login screen
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				this.startActivity(intent);
				finish();
				return;
			}

			_dashboardEngineOnOff = dataManager.getDashboardEngineOnOff();

			_tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);

			_viewPortrait = findViewById(R.id.page_dashboard_engine_portrait);
			_viewLandscape = findViewById(R.id.page_dashboard_engine_landscape);

			// Must run after _tvActionBar, _viewPortrait and _viewLandscape are assigned, since it
			// uses all three.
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


			// A single white slice with Percent 1 forms the full inner disc of the gauge.
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.WHITE;
			whitePieItem.Percent = 1;
			innerPieItems.add(whitePieItem);

			CtrlPie whitePie = new CtrlPie(this, innerPieItems, false);
			_llPieInnerView.addView(whitePie);

			_rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_engine_center);

			// The same listener goes on the centre area, the flipper and every label and bar, so a
			// swipe is detected wherever the finger lands.
			_rlPageCenter.setOnTouchListener(viewTouchListener);

			_vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_engine_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);
			_tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_engine_vehicle_count);

			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();

			LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_engine_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_engine_center_page2_label_area);
			LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);

			// Each child is cast to TextView or RelativeLayout, so the label and bar areas must
			// contain only those types; a failed cast ends in the catch at the bottom.
			for (int i = 0; i < llLabelArea1.getChildCount(); i++) {
				TextView tvLabel = (TextView) llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}

			for (int i = 0; i < llLabelArea2.getChildCount(); i++) {
				TextView tvLabel = (TextView) llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}

			for (int i = 0; i < llBarArea1.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}

			for (int i = 0; i < llBarArea2.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}

			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			((RelativeLayout.LayoutParams) _viewActionBarProgress.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// Expired or missing data starts the service and hides the pages until the broadcast
			// arrives; otherwise the cached snapshot is drawn at once.
			if (dataManager.isEngineOnOffDataNotLoadedOrExpired()) {

				startService(new Intent(getApplicationContext(),
						SvcUpdateDashboardEngineOnOff.class));

				_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);

			} else {

				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardEngineOnOff);
			}

			_ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_engine_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);

			_ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_engine_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);
			// Sets the arrows for the page the flipper currently shows.
			switchArrows();

			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvDashboardEngine.this, AtvHome.class);
					AtvDashboardEngine.this.startActivity(intent);
				}
			});

		} catch (Exception e) {
			// Any failure during setup is logged and reported through an exception broadcast
			// instead of crashing.
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so a refresh that was loading when the screen paused is
		// drawn here if it finished meanwhile, and started again if not.
		registerReceiver(refreshDashboardEngineOnOff,
				dashboardEngineOnOffFilter);
		// Example: paused mid-load, and the service finished while paused, so its broadcast was
		// missed; data is now fresh, and REPORT_SUCCESS draws it. Still stale, and the service is
		// started again.
		if (_loadingWhenPaused) {
			_loadingWhenPaused = false;
			if (!dataManager.isEngineOnOffDataNotLoadedOrExpired())
				handler.sendEmptyMessage(REPORT_SUCCESS);
			else
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardEngineOnOff.class));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers an onCreate that returned early to the login screen.
		_loadingWhenPaused = _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE;

		try {
			// Unregistering a receiver that is not registered throws; that case is ignored.
			unregisterReceiver(refreshDashboardEngineOnOff);
		} catch (Exception e) {
			// Ignored
		}
	}

	private void populate(CReportItemEngineOnOff engineOnOff,
			RelativeLayout bar, TextView label, int max, Context context) {

		// Bar width in pixels comes from the layout parameters, so the bar needs a fixed width in
		// the layout for the segments to scale.
		int scale = bar.getLayoutParams().width;

		int engineOn = engineOnOff.EngineOnPeriod;
		int engineOff = engineOnOff.EngineOffPeriod;

		// Example: scale 200, max 120, off 60 gives 100 px, and on 30 gives 50 px. Max is taken
		// from engine-off only, so an engine-on period longer than max gives a segment wider than
		// scale. With max 0, the vehicle's own engine-on period is the scale, so that segment
		// fills the bar; if it is 0 too, 0/0f is NaN and casts to 0.
		float worstCase = max > 0 ? max * 1.0f : engineOn * 1.0f;
		int engineOnWidth = (int) (engineOn * 1.0f / worstCase * scale);
		int engineOffWidth = (int) (engineOff * 1.0f / worstCase * scale);

		label.setText(engineOnOff.VehicleLabel);

		RelativeLayout.LayoutParams layoutParamsEngineOn = (RelativeLayout.LayoutParams) ((RelativeLayout) bar
				.findViewById(R.id.control_dashboard_engine_bar_allowed))
				.getLayoutParams();
		// Both segment widths are written into the existing layout params of the bar's two child
		// views.
		layoutParamsEngineOn.width = engineOnWidth;

		RelativeLayout.LayoutParams layoutParamsEngineOff = (RelativeLayout.LayoutParams) ((RelativeLayout) bar
				.findViewById(R.id.control_dashboard_engine_bar_stops))
				.getLayoutParams();
		layoutParamsEngineOff.width = engineOffWidth;

		TextView engineOnLabel = (TextView) bar
				.findViewById(R.id.control_dashboard_engine_bar_engineon_time);
		TextView engineOffLabel = (TextView) bar
				.findViewById(R.id.control_dashboard_engine_bar_engineoff_time);

		String engineOnPeriod = DateUtils
				.absoluteMinutesToFormattedString(engineOnOff.EngineOnPeriod);
		String engineOffPeriod = DateUtils
				.absoluteMinutesToFormattedString(engineOnOff.EngineOffPeriod);

		engineOnLabel.setText(engineOnPeriod);
		engineOffLabel.setText(engineOffPeriod);

		// Bars start INVISIBLE from populateBarView; only bars given an item are shown.
		bar.setVisibility(View.VISIBLE);

		// A time label is hidden when its text is wider than its segment. Example: a 50 px segment
		// and a 60 px wide text hide the label.
		if (engineOnWidth < GraphicsExt.getTextWidth(context, engineOnLabel,
				engineOnPeriod)) {
			engineOnLabel.setVisibility(View.GONE);
		} else {
			engineOnLabel.setVisibility(View.VISIBLE);
		}

		if (engineOffWidth < GraphicsExt.getTextWidth(context, engineOffLabel,
				engineOffPeriod)) {
			engineOffLabel.setVisibility(View.GONE);
		} else {
			engineOffLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Largest engine-off period in the list; 0 for an empty list, which makes populate fall back
	 * to each vehicle's own engine-on period.
	 */
	private int getMaxEngineOff(List<CReportItemEngineOnOff> items) {
		int max = 0;
		for (CReportItemEngineOnOff reportItem : items) {
			max = Math.max(max, reportItem.EngineOffPeriod);
		}
		return max;
	}

	/**
	 * Fills the bar pages first, then the gauge; each handles its own errors, so a failure in one
	 * does not stop the other.
	 */
	private void populate(CDashboardEngineOnOff dashboardEngineOnOff) {
		populateBarView(dashboardEngineOnOff);
		populateGaugeView(dashboardEngineOnOff);
	}

	private void populateBarView(CDashboardEngineOnOff dashboardEngineOnOff) {
		Context context = this.getApplicationContext();

		try {

			List<CReportItemEngineOnOff> items = dashboardEngineOnOff.EngineOnOffList;
			int max = getMaxEngineOff(items);
			int listSize = items.size();

			if (listSize > 0) {
				// The caption is capped at 10, while the number of bars drawn depends on how many
				// bar views the layout has.
				_tvVehicleCount.setText("Bottom " + Math.min(10, listSize));

			} else {

				// With no items the caption says no data, and the loop below leaves every bar
				// hidden.
				_tvVehicleCount.setText(R.string.dashboard_not_available);
			}

			// Hides every bar first so bars from an earlier, longer list do not stay on screen.
			for (RelativeLayout layout : rlBars) {
				layout.setVisibility(View.INVISIBLE);
			}

			// Every item fills the bar and the label at the same index; items beyond the last bar
			// or label are not shown.
			for (int i = 0; i < items.size() && i < rlBars.size() && i < tvLabels.size(); i++) {
				CReportItemEngineOnOff reportItem = items.get(i);
				RelativeLayout bar = rlBars.get(i);
				TextView label = tvLabels.get(i);
				populate(reportItem, bar, label, max, context);
			}

		} catch (Exception e) {

			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	/**
	 * True only when the snapshot and its list are non-null and the list has at least one item.
	 */
	private boolean isDataAvailable(CDashboardEngineOnOff dashboardEngineOnOff) {
		return !(dashboardEngineOnOff == null
				|| dashboardEngineOnOff.EngineOnOffList == null || dashboardEngineOnOff.EngineOnOffList
				.size() <= 0);
	}

	private void populateGaugeView(CDashboardEngineOnOff dashboardEngineOnOff) {

		try {

			// Without data, the no-data view replaces the gauge and nothing else is set.
			if (!isDataAvailable(dashboardEngineOnOff)) {
				findViewById(R.id.page_dashboard_portrait_no_data_available)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.page_dashboard_portrait_data_available)
						.setVisibility(View.GONE);

				return;
			}

			findViewById(R.id.page_dashboard_portrait_no_data_available)
					.setVisibility(View.GONE);
			findViewById(R.id.page_dashboard_portrait_data_available)
					.setVisibility(View.VISIBLE);

			int sum = dashboardEngineOnOff.EngineOn;

			// With VehicleAmount 0 the float division gives a non-finite value instead of
			// throwing; the branch below is then skipped, leaving both slices and the angle at 0.
			float average = sum * 1.0f
					/ (dashboardEngineOnOff.VehicleAmount * 1.0f);

			float percentLong = 0;
			float percentShort = 0;
			float degree = 0;
			float max = average;

			// Example: threshold 3600 gives allowed 60. Average 45 is under 90, so slices are 0.33
			// and 0.17, the angle is 180*45/90 = 90 and the top label is 90. Average 120 gives
			// slices 0.25 and 0.25, the angle 179.9 and the top label 120. In both cases the green
			// share of the 0.5 half circle equals allowed divided by the scale maximum.
			if (dashboardEngineOnOff.VehicleAmount > 0) {

				float allowed = dataManager.getCompanyParameters().ExcessivedEngineOn * 1.0f
						/ 60;

				if (average < allowed * 1.5f) {
					percentLong = 0.33f;
					percentShort = 0.17f;
					degree = 180 * (average / (allowed * 1.5f));

					max = 1.5f * allowed;

				} else {
					percentLong = 0.5f * allowed / average;
					percentShort = 0.5f - percentLong;
					degree = 179.9f;
				}

				// The value text uses the invalid colour only when the average exceeds the
				// threshold; an equal average stays valid.
				_tvValue.setTextColor(average > allowed ? Constants.InvalidGaugeColor
						.getColor()
						: Constants.ValidGaugeColor.getColor());

				_tvAcceptValue.setVisibility(View.VISIBLE);
				_tvAcceptValue.setText(DateUtils.absoluteMinutesToFormattedString(Math
						.round(allowed)));
				_tvAcceptLabel.setVisibility(View.VISIBLE);

				String countAndPeriod = getString(R.string.page_dashboard_xxx_active_vehicles);
				// The string resource carries a [NUMBER] placeholder, replaced with the vehicle
				// count.
				countAndPeriod = countAndPeriod.replace("[NUMBER]",
						String.valueOf(dashboardEngineOnOff.VehicleAmount));

				_tvCountAndPeriod.setText(countAndPeriod);
				_tvAcceptLabel.setText(getString(R.string.page_dashboard_benchmark));

			} else {
				// Only the label is hidden here; the value view and count text keep what they had.
				_tvAcceptLabel.setVisibility(View.INVISIBLE);
			}

			List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();

			CtrlPieItem outerPieItem1 = new CtrlPieItem();
			outerPieItem1.Color = Constants.ValidGaugeColor.getColor();
			outerPieItem1.Percent = percentLong;
			outerPieItems.add(outerPieItem1);

			CtrlPieItem outerPieItem2 = new CtrlPieItem();
			outerPieItem2.Color = Constants.InvalidGaugeColor.getColor();
			outerPieItem2.Percent = percentShort;
			outerPieItems.add(outerPieItem2);

			// The two slices total 0.5, so the coloured part covers half the circle, with the
			// white inner pie filling its centre.
			CtrlPie outerPie = new CtrlPie(this, outerPieItems, true);
			_llPieView.addView(outerPie);

			_tvMinLabel.setText(DateUtils.absoluteMinutesToFormattedString(0));
			_tvMaxLabel.setText(DateUtils.absoluteMinutesToFormattedString(Math
					.round(max)));
			_tvValue.setText(DateUtils.absoluteMinutesToFormattedString(Math
					.round(average)));

			_tvValueLabel.setText(getString(R.string.page_dashboard_activity_average));

			_viewPointer.setVisibility(View.VISIBLE);
			// Rotates the pointer about its centre from 0 to the computed angle over 1 second;
			// fillAfter keeps it at the end angle.
			RotateAnimation animation = new RotateAnimation(0, degree, RotateAnimation.RELATIVE_TO_SELF,
					0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(1000);
			animation.setFillAfter(true);
			_viewPointer.startAnimation(animation);

			String summary = getString(R.string.page_dashboard_activity_description);
			// The resource writes tags with square brackets; they become angle brackets first, so
			// [VALIDCOLOR] turns into <VALIDCOLOR>, which the next replacements then match before
			// Html.fromHtml parses the markup.
			summary = summary.replace("[", "<").replace("]", ">");
			summary = summary.replace("<INVALIDCOLOR>", AppUIUtils
					.getHtmlFormattedString(Constants.InvalidGaugeColor));
			summary = summary.replace("<VALIDCOLOR>", AppUIUtils
					.getHtmlFormattedString(Constants.ValidGaugeColor));

			_tvDescription.setText(Html.fromHtml(summary));

		} catch (Exception e) {

			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	private void switchOrientation() {
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// A display narrower than it is tall counts as portrait; a square or wider display uses
		// the landscape view.
		if (display.getWidth() < display.getHeight()) {
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);
			_tvActionBar.setText(getString(R.string.page_dashboard_engine_action_bar));
		} else {
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);
			_tvActionBar.setText(getString(R.string.page_dashboard_engine_action_bar));
		}

		// Closes any open popup so it does not stay attached to a bar from the layout just
		// switched.
		if (_cqaDashboardEngine != null) {
			_cqaDashboardEngine.dismiss();
			_cqaDashboardEngine = null;

		}
	}

	/**
	 * Handles both tapping a bar and swiping between pages; returning true consumes each event,
	 * which keeps ACTION_UP coming after ACTION_DOWN.
	 */
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			try {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					// Finds the touched view's index; rlBars must hold at least as many views as
					// tvLabels, since both are read with the same index.
					for (int i = 0; i < tvLabels.size(); i++) {
						TextView tvLabel = tvLabels.get(i);
						RelativeLayout rlBar = rlBars.get(i);
						if (v.equals(tvLabel) || v.equals(rlBar)) {

							// Indexes beyond the list open no popup.
							if (_dashboardEngineOnOff.EngineOnOffList.size() > i) {

								_focusedEngineOnOff = _dashboardEngineOnOff.EngineOnOffList
										.get(i);
								_cqaDashboardEngine = new CQADashboardEngine(rlBar);
								_cqaDashboardEngine.showGrowUp(0,20);
								// This break only leaves the loop, so the start Y is still
								// recorded below.
								break;
							}
						}
					}

					_startY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					float cY = event.getY();
					// Y grows downward, so a finger moving up by more than 40 px shows the next
					// page, and down by more than 40 px shows the previous one.
					if (_startY > cY + 40) {
						if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1) {

							_vfCenter.setInAnimation(AnimationUtils
									.loadAnimation(AtvDashboardEngine.this,
											R.anim.page_dashboard_push_top_in));
							_vfCenter.setOutAnimation(AnimationUtils
									.loadAnimation(AtvDashboardEngine.this,
											R.anim.page_dashboard_push_top_out));

							_vfCenter.showNext();
							switchArrows();
						}
					}
					if (_startY < cY - 40) {
						if (_vfCenter.getDisplayedChild() != 0) {

							_vfCenter.setInAnimation(AnimationUtils
									.loadAnimation(AtvDashboardEngine.this,
											R.anim.page_dashboard_push_bottom_in));
							_vfCenter.setOutAnimation(AnimationUtils
									.loadAnimation(AtvDashboardEngine.this,
											R.anim.page_dashboard_push_bottom_out));

							_vfCenter.showPrevious();
							switchArrows();
						}
					}
					break;
				}
			} catch (Resources.NotFoundException e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			return true;
		}
	};

	/**
	 * Page 0 shows only the down arrow and page 1 only the up arrow; any other index is treated
	 * like page 0.
	 */
	private void switchArrows() {
		switch (_vfCenter.getDisplayedChild()) {
			case 0 :
				_ivArrowUp.setVisibility(View.INVISIBLE);
				_ivArrowDown.setVisibility(View.VISIBLE);
				break;
			case 1 :
				_ivArrowUp.setVisibility(View.VISIBLE);
				_ivArrowDown.setVisibility(View.INVISIBLE);
				break;
			default :
				_ivArrowUp.setVisibility(View.INVISIBLE);
				_ivArrowDown.setVisibility(View.VISIBLE);
				break;
		}
	}

	private View.OnClickListener arrowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The up arrow moves back with the same animations as a downward swipe, and the down
			// arrow moves forward like an upward swipe; at either end nothing changes.
			if (v.equals(_ivArrowUp)) {

				if (_vfCenter.getDisplayedChild() != 0) {

					_vfCenter.setInAnimation(AnimationUtils
							.loadAnimation(AtvDashboardEngine.this,
									R.anim.page_dashboard_push_bottom_in));
					_vfCenter.setOutAnimation(AnimationUtils
							.loadAnimation(AtvDashboardEngine.this,
									R.anim.page_dashboard_push_bottom_out));

					_vfCenter.showPrevious();
					switchArrows();
				}

			} else if (v.equals(_ivArrowDown)) {
				if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1) {

					_vfCenter.setInAnimation(AnimationUtils.loadAnimation(
							AtvDashboardEngine.this,
							R.anim.page_dashboard_push_top_in));
					_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(
							AtvDashboardEngine.this,
							R.anim.page_dashboard_push_top_out));

					_vfCenter.showNext();
					switchArrows();
				}
			}
		}
	};
}
