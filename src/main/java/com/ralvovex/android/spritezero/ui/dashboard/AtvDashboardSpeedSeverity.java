/*
 * Shows a fleet speed-severity dashboard with a half-ring gauge of the three speed bands and a
 * two-page list of per-vehicle stacked bars. onCreate wires the views and either draws cached data
 * at once or starts SvcUpdateDashboardSpeedSeverity and waits for its broadcast. The receiver
 * passes the result to a Handler, which reloads the data from CDataManager and calls populate.
 * populate fills the gauge and the bar rows from the same IDashboardSpeedSeverity. Touching a bar
 * row opens a quick-action popup for that vehicle, and vertical swipes or the arrow buttons flip
 * between the bar pages.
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

import com.ralvovex.android.common.extensions.GraphicsExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CReportItemSpeedSeverity;
import com.ralvovex.android.spritezero.model.IDashboardSpeedSeverity;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedSeverity;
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

/**
 * Activity state is shared across callbacks: _dashboardSpeedSeverity is replaced whenever the
 * handler runs, and the touch listener reads it by index together with the parallel tvLabels and
 * rlBars lists.
 */
public class AtvDashboardSpeedSeverity extends FmAbstractActivity {

	private CDataManager dataManager = null;

	/**
	 * Snapshot of the dashboard data taken from CDataManager; it is set in onCreate and set again
	 * in the handler after each service result.
	 */
	private IDashboardSpeedSeverity _dashboardSpeedSeverity;
	/**
	 * The action string is the service's class name, so this filter only matches the broadcast
	 * sent for this dashboard's refresh.
	 */
	private IntentFilter dashboardSpeedSeverityFilter = new IntentFilter(
			"com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedSeverity");

	private View _viewLandscape;
	private View _viewPortrait;
	private TextView _tvActionBar;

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
	private TextView _tvDescription;
	private TextView _tvCountAndPeriod;

	private RelativeLayout _rlPageCenter;
	private ViewFlipper _vfCenter;

	private TextView _tvVehicleCount;

	/**
	 * Labels and bar rows from both flipper pages, with page 1 first and page 2 after it, so index
	 * i in both lists means the same row and the same report item.
	 */
	private List<TextView> tvLabels;
	private List<RelativeLayout> rlBars;

	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;

	private View _viewActionBarProgress;

	private View _viewLogoHomeButton;

	/**
	 * Message codes sent from the broadcast receiver to the handler; only their equality with
	 * msg.what matters.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;

	/**
	 * Y position of the last ACTION_DOWN, relative to the touched view; ACTION_UP compares its own
	 * Y against this to detect a swipe.
	 */
	private float _startY;
	/**
	 * Report item of the most recently touched bar row; CQADashboardSpeedSeverity.onCreate reads
	 * it to fill the popup.
	 */
	private CReportItemSpeedSeverity _focusedSpeedSeverity;
	private CQADashboardSpeedSeverity _cqaDashboardSpeedSeverity;
	/**
	 * Gauge pie currently attached to _llPieView, kept so that the next populate can remove it
	 * before adding a new one instead of stacking pies.
	 */
	private CtrlPie _outerPie;

	/**
	 * When the system delivers a configuration change to this activity without recreating it, only
	 * the portrait or landscape root is swapped; all views and data stay as they are.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switchOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.page_dashboard_speedseverity);

			// dataManager must be set before the login check, because both the early returns and
			// the rest of onCreate rely on it.
			dataManager = CDataManager.getInstance(getApplicationContext());

			// Redirect to login if the app data hasn't been loaded
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// Without company parameters the screen closes with no redirect; everything below
			// assumes they exist.
			if (dataManager.getCompanyParameters() == null) {
				this.finish();
				return;
			}

			_dashboardSpeedSeverity = dataManager.getDashboardSpeedSeverity();

			_tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			_viewPortrait = findViewById(R.id.page_dashboard_speedseverity_portrait);
			_viewLandscape = findViewById(R.id.page_dashboard_speedseverity_landscape);
			// Runs right after the two orientation roots are found and before the other lookups,
			// so the correct root is visible from the first frame.
			switchOrientation();

			// GAUGE: information

			_tvSpeed1Value = (TextView) findViewById(R.id.page_dashboard_yellow_value);
			_tvSpeed1Label = (TextView) findViewById(R.id.page_dashboard_yellow_label);

			_tvSpeed2Value = (TextView) findViewById(R.id.page_dashboard_orange_value);
			_tvSpeed2Label = (TextView) findViewById(R.id.page_dashboard_orange_label);

			_tvSpeed3Value = (TextView) findViewById(R.id.page_dashboard_red_value);
			_tvSpeed3Label = (TextView) findViewById(R.id.page_dashboard_red_label);

			_llPieView = (LinearLayout) findViewById(R.id.page_dashboard_pie);

			_llPieInnerView = (LinearLayout) findViewById(R.id.page_dashboard_pie_inner);

			_tvMinLabel = (TextView) findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView) findViewById(R.id.page_dashboard_max_label);

			_tvValueLabel = (TextView) findViewById(R.id.page_dashboard_average_value_label);
			_tvValue = (TextView) findViewById(R.id.page_dashboard_average_value);
			_tvDescription = (TextView) findViewById(R.id.page_dashboard_description);
			_tvCountAndPeriod = (TextView) findViewById(R.id.page_dashboard_count_and_period);

			// The inner pie is a single white item at 100 percent, which is drawn inside the
			// coloured outer gauge pie.
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.rgb(255, 255, 255);
			whitePieItem.Percent = 1.0f;
			innerPieItems.add(whitePieItem);
			CtrlPie whitePie = new CtrlPie(this, innerPieItems, true);
			_llPieInnerView.addView(whitePie);

			// BAR GRAPH: information

			_rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_speedseverity_center);
			// The same listener is attached to the centre area, the flipper, every label and every
			// bar row, so a swipe that starts on any of them flips pages.
			_rlPageCenter.setOnTouchListener(viewTouchListener);

			_vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_speedseverity_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);

			_tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_speedseverity_vehicle_count);

			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();

			TextView tvLabel;
			LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_label_area);

			RelativeLayout rlBar;
			LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);

			// Label children are gathered page by page in layout order; the bar loops below use
			// the same order so that the two lists stay index-aligned.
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

			_viewActionBarProgress = (View) findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			// The progress indicator is pinned to the right of the action bar; it starts hidden
			// and only appears while the service is loading.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) _viewActionBarProgress
					.getLayoutParams();
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// The receiver is registered before the service starts, so a quick reply cannot arrive
			// before anything is listening for it.
			registerReceiver(refreshDashboardSpeedSeverity,
					dashboardSpeedSeverityFilter);
			// Stale or missing data hides the bar pages and shows progress until the handler gets
			// the result; fresh data is drawn immediately without starting the service.
			if (dataManager.isSpeedSeverityDataNotLoadedOrExpired()) {
				startService(new Intent(getApplicationContext(),
						SvcUpdateDashboardSpeedSeverity.class));

				_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);
			} else {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardSpeedSeverity);
			}

			_ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_speedseverity_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);

			_ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_speedseverity_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);

			// Arrow visibility must match the flipper's starting page, so this call comes after
			// both arrows have been found.
			switchArrows();

			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Opens the home screen on top of this one; this activity is not finished.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(AtvDashboardSpeedSeverity.this, AtvHome.class);
					startActivity(i);
				}
			});

		} catch (Exception e) {
			// Any failure during setup is logged and reported through an exception broadcast
			// rather than crashing the activity.
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this, true,
					this.getClass().getName());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// The receiver exists from onCreate until onDestroy, so a result broadcast while
			// paused is still received. unregisterReceiver throws if nothing is registered, which is
			// why it is wrapped.
			unregisterReceiver(refreshDashboardSpeedSeverity);
		} catch (Exception ex) {
		}
	}

	/**
	 * Receives the service's completion broadcast and converts its success flag into a handler
	 * message, so the UI work happens in handleMessage.
	 */
	private final BroadcastReceiver refreshDashboardSpeedSeverity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The context compared here is the one the receiver was registered with, so only a
			// delivery made through this activity instance goes on to the handler.
			if (context != AtvDashboardSpeedSeverity.this) {
				// Not for this activity
				return;
			}

			// A missing IsSuccess extra defaults to false and is treated as a failure.
			boolean success = intent
					.getBooleanExtra(
							"com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedSeverity.IsSuccess",
							false);
			handler.sendEmptyMessage(success ? REPORT_SUCCESS : REPORT_FAIL);
		}
	};

	/**
	 * Runs on the thread whose looper the Handler was created on, so the views are updated from
	 * the UI thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The service is expected to have stored the new data in CDataManager; the handler
			// reads it back from there rather than from the intent.
			_dashboardSpeedSeverity = dataManager.getDashboardSpeedSeverity();

			// Success needs both the success code and non-null data; in any other case an error
			// dialog is shown and the bar pages stay as they were.
			if (msg.what == REPORT_SUCCESS
					&& _dashboardSpeedSeverity != null) {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardSpeedSeverity);
			} else {
				AppUIUtils.showErrorDialog(
						AtvDashboardSpeedSeverity.this,
						getString(R.string.report_data_load_error));
			}

			// Hide progress indicator
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Returns true for every event, so the touched view consumes the whole gesture and ACTION_UP
	 * is delivered to the same view that got ACTION_DOWN.
	 */
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			try {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					TextView tvLabel;
					RelativeLayout rlBar;
					// Walks the parallel lists to find the row index of the touched label or bar;
					// this needs rlBars to be at least as long as tvLabels.
					for (int i = 0; i < tvLabels.size(); i++) {
						tvLabel = tvLabels.get(i);
						rlBar = rlBars.get(i);

						if (v.equals(tvLabel) || v.equals(rlBar)) {

							// Rows without a matching report item are shown with no popup, since
							// items can be fewer than the rows that exist.
							if (_dashboardSpeedSeverity.getItems().size() > i) {
								_focusedSpeedSeverity = _dashboardSpeedSeverity
										.getItems().get(i);

								_cqaDashboardSpeedSeverity = new CQADashboardSpeedSeverity(
										rlBar);
								// A new quick action is built on every touch of a row and anchored
								// to that row's bar; the last one is kept so that
								// switchOrientation can dismiss it.
								_cqaDashboardSpeedSeverity.showGrowUp(0, 20);
							}

							break;
						}
					}
					_startY = event.getY();
					break;
				}

				case MotionEvent.ACTION_UP:
					float y1 = event.getY();
					// Moving up more than 40 px goes to the next page unless the last page is
					// already shown. For example, with a start of 200 and an end of 150, 200 >
					// 190, so showNext runs.
					if (_startY > y1 + 40
							&& _vfCenter.getDisplayedChild() != _vfCenter
									.getChildCount() - 1) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(
								AtvDashboardSpeedSeverity.this,
								R.anim.page_dashboard_push_top_in));
						_vfCenter
								.setOutAnimation(AnimationUtils.loadAnimation(
										AtvDashboardSpeedSeverity.this,
										R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						switchArrows();
					}

					// Moving down more than 40 px goes to the previous page unless the first page
					// is shown; moves of 40 px or less flip nothing.
					if (_startY < y1 - 40
							&& _vfCenter.getDisplayedChild() != 0) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(
								AtvDashboardSpeedSeverity.this,
								R.anim.page_dashboard_push_bottom_in));
						_vfCenter.setOutAnimation(AnimationUtils
								.loadAnimation(AtvDashboardSpeedSeverity.this,
										R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
					break;
				}

			} catch (Resources.NotFoundException e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
			}

			return true;
		}
	};

	/**
	 * The up arrow has the same effect as a downward swipe (previous page, bottom animations), and
	 * the down arrow the same as an upward swipe (next page, top animations).
	 */
	private View.OnClickListener arrowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				if (v.equals(_ivArrowUp)) {
					if (_vfCenter.getDisplayedChild() != 0) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(
								AtvDashboardSpeedSeverity.this,
								R.anim.page_dashboard_push_bottom_in));
						_vfCenter.setOutAnimation(AnimationUtils
								.loadAnimation(AtvDashboardSpeedSeverity.this,
										R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
				} else if (v.equals(_ivArrowDown)
						&& _vfCenter.getDisplayedChild() != _vfCenter
								.getChildCount() - 1) {
					_vfCenter.setInAnimation(AnimationUtils.loadAnimation(
							AtvDashboardSpeedSeverity.this,
							R.anim.page_dashboard_push_top_in));
					_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(
							AtvDashboardSpeedSeverity.this,
							R.anim.page_dashboard_push_top_out));
					_vfCenter.showNext();
					switchArrows();
				}

			} catch (Resources.NotFoundException e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
			}
		}
	};

	/**
	 * Shows the number only when its rendered width is narrower than its bar segment. INVISIBLE
	 * keeps the label's layout space: a 36 px wide "120" on a 30 px segment is hidden.
	 */
	private void setBarText(Context context, TextView tvSpeed, String speed,
			int barWidth) {
		if (GraphicsExt.getTextWidth(context, tvSpeed, speed) < barWidth) {
			tvSpeed.setVisibility(View.VISIBLE);
			tvSpeed.setText(speed);
		} else {
			tvSpeed.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fills one bar row: each of the three segments gets a width that is its value's share of
	 * MAXSPEED, times the row width.
	 */
	private void populate(CReportItemSpeedSeverity from,
			RelativeLayout rlBar, TextView tvVehicleName,
			final int MAXSPEED, Context context) {

		rlBar.setVisibility(View.VISIBLE);

		tvVehicleName.setText(from.getVehicleLabel());

		// Set speed bar 1.
		int w1 = rlBar.getLayoutParams().width;
		int bar01 = (int) (((from.getItemValue().Item1) * 1.0f / MAXSPEED) * w1);

		// Set speed bar 2.
		int w2 = rlBar.getLayoutParams().width;
		int bar02 = (int) (((from.getItemValue().Item2) * 1.0f / MAXSPEED) * w2);

		// Set speed bar 3.
		int w3 = rlBar.getLayoutParams().width;
		int bar03 = (int) (((from.getItemValue().Item3) * 1.0f / MAXSPEED) * w3);

		// Set values.

		TextView tvSpeed1 = (TextView) rlBar
				.findViewById(R.id.control_dashboard_speedseverity_bar1_speed);
		// Each value label is checked against its own segment width, so the number fits inside its
		// coloured segment or is hidden.
		setBarText(context, tvSpeed1,
				String.valueOf(from.getItemValue().Item1), bar01);

		TextView tvSpeed2 = (TextView) rlBar
				.findViewById(R.id.control_dashboard_speedseverity_bar2_speed);
		setBarText(context, tvSpeed2,
				String.valueOf(from.getItemValue().Item2), bar02);

		TextView tvSpeed3 = (TextView) rlBar
				.findViewById(R.id.control_dashboard_speedseverity_bar3_speed);
		setBarText(context, tvSpeed3,
				String.valueOf(from.getItemValue().Item3), bar03);

		// Set bars.

		RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) ((RelativeLayout) rlBar
				.findViewById(R.id.control_dashboard_speedseverity_bar_speed1))
				.getLayoutParams();
		layoutParams1.width = bar01;

		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) ((RelativeLayout) rlBar
				.findViewById(R.id.control_dashboard_speedseverity_bar_speed2))
				.getLayoutParams();
		layoutParams2.width = bar02;

		RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) ((RelativeLayout) rlBar
				.findViewById(R.id.control_dashboard_speedseverity_bar_speed3))
				.getLayoutParams();
		layoutParams3.width = bar03;
	}

	/**
	 * Draws the gauge first and the bar list second from the same data; each catches and reports
	 * its own exceptions, so one failing does not stop the other.
	 */
	private void populate(IDashboardSpeedSeverity from) {
		populateGaugeView(from);
		populateBarView(from);
	}

	private void populateBarView(IDashboardSpeedSeverity from) {

		Context context = getApplicationContext();

		try {

			List<CReportItemSpeedSeverity> items = from.getItems();
			// Starting at 1 keeps MAXSPEED above zero when every item sums to 0, which avoids
			// dividing by zero in the row populate. The largest item total becomes the full row
			// width.
			int maxGranularSpeedSeverity = 1;
			for (CReportItemSpeedSeverity item : items) {
				int one2Three = item.getItemValue().Item1
						+ item.getItemValue().Item2;
				maxGranularSpeedSeverity = Math.max(maxGranularSpeedSeverity,
						one2Three + item.getItemValue().Item3);
			}

			// Every row is hidden before filling, so rows left over from an earlier, longer list
			// do not remain visible.
			for (RelativeLayout rlBar : rlBars) {
				rlBar.setVisibility(View.INVISIBLE);
			}

			int count = items.size();
			if (count > 0) {
				// The heading counts the shown vehicles and is capped at 10, whatever the number
				// of bar rows.
				_tvVehicleCount.setText("Bottom "+Math.min(10, count));
			} else {
				_tvVehicleCount.setText(R.string.dashboard_not_available);
			}
			// The legend under the bars uses the same three threshold strings as the gauge labels
			// and the popup.
			String spd1src = AppUIUtils.getSpeedSeverityThreshold1(getApplicationContext());
			String spd2 = AppUIUtils.getSpeedSeverityThreshold2(getApplicationContext());
			String spd3 = AppUIUtils.getSpeedSeverityThreshold3(getApplicationContext());
			TextView tv1 = (TextView) findViewById(R.id.control_dashboard_speedseverity_bar1_key_text);
			tv1.setText(spd1src);
			TextView tv2 = (TextView) findViewById(R.id.control_dashboard_speedseverity_bar2_key_text);
			tv2.setText(spd2);
			TextView tv3 = (TextView) findViewById(R.id.control_dashboard_speedseverity_bar3_key_text);
			tv3.setText(spd3);
			// Each item is paired with the bar and label at the same index; items beyond the last
			// bar row are not shown. Bar rows with no item stay hidden from the loop above.
			for (int i = 0; i < items.size() && i < rlBars.size() && i < tvLabels.size(); i++) {
				populate(items.get(i), rlBars.get(i), tvLabels.get(i), maxGranularSpeedSeverity,context);
			}
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this, true,
					this.getClass().getName());
		}
	}

	/**
	 * True only for non-null data with a non-null, non-empty item list; the gauge uses this to
	 * choose between the data and the no-data layouts.
	 */
	private boolean isDataAvailable(IDashboardSpeedSeverity from) {

		if (from != null && from.getItems() != null
				&& from.getItems().size() > 0) {
			return true;
		}
		return false;
	}

	private void populateGaugeView(IDashboardSpeedSeverity from) {
		try {

			if (isDataAvailable(from)) {
				findViewById(R.id.page_dashboard_portrait_no_data_available)
						.setVisibility(View.GONE);
				findViewById(R.id.page_dashboard_portrait_data_available)
						.setVisibility(View.VISIBLE);

				float fYellow = 0;
				float fOrange = 0;
				float fRed = 0;

				// total is the sum of the three band totals; posted is the integer average per
				// vehicle, shown as both the max label and the centre value.
				int total = ((from.getTotal().Item1).intValue() + (from
						.getTotal().Item2).intValue() + (from.getTotal().Item3)
						.intValue());
				int posted = total / from.getVehicleCount().intValue();

				// Each band's share is halved, so the three slices together add up to 0.5. For
				// totals 30, 10 and 10, total is 50 and the slices are 0.3, 0.1 and 0.1. With
				// total 0 all slices stay 0.
				if (total != 0) {
					fYellow = (((Integer) from.getTotal().Item1).intValue() * 1.0f)
							/ (total * 1.0f) * 0.5f;
					fOrange = (((Integer) from.getTotal().Item2).intValue() * 1.0f)
							/ (total * 1.0f) * 0.5f;
					fRed = (((Integer) from.getTotal().Item3).intValue() * 1.0f)
							/ (total * 1.0f) * 0.5f;
				}

				List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();

				CtrlPieItem yellowPieItem = new CtrlPieItem();
				yellowPieItem.Color = Color.rgb(255, 234, 0);
				yellowPieItem.Percent = fYellow;
				outerPieItems.add(yellowPieItem);

				CtrlPieItem orangePieItem = new CtrlPieItem();
				orangePieItem.Color = Color.rgb(255, 153, 0);
				orangePieItem.Percent = fOrange;
				outerPieItems.add(orangePieItem);

				CtrlPieItem redPieItem = new CtrlPieItem();
				redPieItem.Color = Color.rgb(255, 0, 0);
				redPieItem.Percent = fRed;
				outerPieItems.add(redPieItem);

				// A new outer pie is built on every populate, and the previous one is removed
				// first so the gauge is drawn only once.
				CtrlPie outerPie = new CtrlPie(this, outerPieItems, true);
				if (_outerPie != null) {
					_llPieView.removeView(_outerPie);
				}
				_outerPie = outerPie;
				_llPieView.addView(outerPie);

				String spd1src = AppUIUtils
						.getSpeedSeverityThreshold1(getApplicationContext());
				String spd2src = AppUIUtils
						.getSpeedSeverityThreshold2(getApplicationContext());
				String spd3src = AppUIUtils
						.getSpeedSeverityThreshold3(getApplicationContext());

				_tvValueLabel
						.setText(getString(R.string.page_dashboard_speed_severity_average));

				// The band values and labels are made visible here, so whatever visibility they
				// had in the layout is overridden once data exists.
				_tvSpeed1Value.setVisibility(View.VISIBLE);
				_tvSpeed2Value.setVisibility(View.VISIBLE);
				_tvSpeed3Value.setVisibility(View.VISIBLE);
				_tvSpeed1Label.setVisibility(View.VISIBLE);
				_tvSpeed2Label.setVisibility(View.VISIBLE);
				_tvSpeed3Label.setVisibility(View.VISIBLE);

				// Per-vehicle average for band 1, rounded to the nearest whole number. For
				// example, 30 events over 4 vehicles gives 7.5, shown as 8.
				_tvSpeed1Value
						.setText(String
								.valueOf(Math
										.round((from.getTotal().Item1.intValue() / (from
												.getVehicleCount().intValue() * 1.0f)))));
				_tvSpeed2Value
						.setText(String
								.valueOf(Math
										.round((from.getTotal().Item2.intValue() / (from
												.getVehicleCount().intValue() * 1.0f)))));
				_tvSpeed3Value
						.setText(String
								.valueOf(Math
										.round((from.getTotal().Item3.intValue() / (from
												.getVehicleCount().intValue() * 1.0f)))));

				_tvSpeed1Label.setText(spd1src);
				_tvSpeed2Label.setText(spd2src);
				_tvSpeed3Label.setText(spd3src);

				// The gauge scale runs from 0 to the per-vehicle average posted.
				_tvMinLabel.setText(String.valueOf(0));
				_tvMaxLabel.setText(Integer.toString(posted));

				// The resource uses square brackets in place of angle brackets; turning them into
				// < and > produces HTML tags and the <POSTEDSPEEDn>/<COMPANYNAME> placeholders,
				// and these placeholders are then replaced before Html.fromHtml.
				String description = getString(R.string.page_dashboard_speed_severity_description);
				description = description.replace("[", "<");
				description = description.replace("]", ">");
				description = description.replace("<POSTEDSPEED1>", spd1src);
				description = description.replace("<POSTEDSPEED2>", spd2src);
				description = description.replace("<POSTEDSPEED3>", spd3src);
				// The company placeholder is filled with the name of the current user from
				// CDataManager.
				description = description.replace("<COMPANYNAME>", dataManager
						.getUser().getName());

				_tvDescription.setText(Html.fromHtml(description));
				_tvValue.setText(Integer.toString(posted));
				_tvValue.setTextColor(Color.BLACK);

				String countAndPeriod = getString(R.string.page_dashboard_xxx_active_vehicles);
				// The [NUMBER] placeholder keeps its square brackets because it is not part of the
				// HTML conversion above.
				countAndPeriod = countAndPeriod.replace("[NUMBER]",
						String.valueOf(from.getVehicleCount()));

				_tvCountAndPeriod.setText(countAndPeriod);
			} else {
				findViewById(R.id.page_dashboard_portrait_no_data_available)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.page_dashboard_portrait_data_available)
						.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					this.getClass().getName());
		}

	}

	/**
	 * Quick-action popup anchored to a bar row; it shows the focused vehicle's three band values,
	 * the threshold names and their sum.
	 */
	private class CQADashboardSpeedSeverity extends CtrlQuickAction {
		public CQADashboardSpeedSeverity(View anchor) {
			super(anchor, getApplicationContext());
		}

		@Override
		protected void onCreate() {

			try {

				LayoutInflater inflater = (LayoutInflater) AtvDashboardSpeedSeverity.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				LinearLayout vActions = (LinearLayout) inflater.inflate(
						R.layout.page_dashboard_speedseverity_action, null);

				// _focusedSpeedSeverity is set by the touch listener before this popup is built;
				// if it is null, the inflated layout is shown with its default texts.
				if (_focusedSpeedSeverity != null) {

					TextView tvVehicle = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_vehicle);
					tvVehicle.setText(_focusedSpeedSeverity.getVehicleLabel());

					final String spd1src = AppUIUtils
							.getSpeedSeverityThreshold1(getApplicationContext());
					final String spd2src = AppUIUtils
							.getSpeedSeverityThreshold2(getApplicationContext());
					final String spd3src = AppUIUtils
							.getSpeedSeverityThreshold3(getApplicationContext());

					TextView tvSpeed1 = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_speed1_text);
					tvSpeed1.setText(spd1src);

					TextView tvSpeed2 = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_speed2_text);
					tvSpeed2.setText(spd2src);

					TextView tvSpeed3 = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_speed3_text);
					tvSpeed3.setText(spd3src);

					tvSpeed1 = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_speed1);
					tvSpeed1.setText(String.valueOf(_focusedSpeedSeverity
							.getItemValue().Item1));

					tvSpeed2 = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_speed2);
					tvSpeed2.setText(String.valueOf(_focusedSpeedSeverity
							.getItemValue().Item2));

					tvSpeed3 = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_speed3);
					tvSpeed3.setText(String.valueOf(_focusedSpeedSeverity
							.getItemValue().Item3));

					TextView tvTotal = (TextView) vActions
							.findViewById(R.id.page_dashboard_speedseverity_action_total);
					// The popup total is the sum of the item's three band values, the same sum
					// populateBarView compares when it finds the widest row.
					tvTotal.setText(String.valueOf(_focusedSpeedSeverity
							.getItemValue().Item1
							+ _focusedSpeedSeverity.getItemValue().Item2
							+ _focusedSpeedSeverity.getItemValue().Item3));
				}

				setContentView(vActions);

			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, this.getClass().getName());
			}
		}
	}

	/**
	 * Orientation is decided by comparing the display's width and height, not by the
	 * configuration; when the two are equal, landscape is chosen. The landscape title adds the
	 * "yesterday" suffix.
	 */
	private void switchOrientation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display.getWidth() < display.getHeight()) {
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);

			_tvActionBar
					.setText(getString(R.string.page_dashboard_speed_severity_action_bar));

		} else {
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);

			_tvActionBar
					.setText(getString(R.string.page_dashboard_speed_severity_action_bar)
							+ " "
							+ getString(R.string.page_dashboard_action_bar_yesterday));
		}

		// Any open quick action is dismissed and its reference cleared, so a popup anchored to a
		// bar does not stay on screen after the layout switch.
		if (_cqaDashboardSpeedSeverity != null) {
			_cqaDashboardSpeedSeverity.dismiss();
			_cqaDashboardSpeedSeverity = null;
		}
	}

	/**
	 * Page 0 shows only the down arrow and page 1 shows only the up arrow; any other index gets
	 * the same arrows as page 0.
	 */
	private void switchArrows() {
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
			break;
		}
	}

}
