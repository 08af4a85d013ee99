/*
 * Shows the first selected vehicle's journeys grouped by day, with bars scaled to the longest
 * duration and distance. A slide-in refine panel lets the user pick a new date range, which is
 * checked and then fetched through CDataManager by a background task. Tapping a journey opens a
 * quick-action popup whose buttons fetch that journey's detail and open either the map or the info
 * screen. The application object, cast to AppUIShareData, is the shared store: this screen reads
 * journeys, vehicles and dates from it and writes back the new range, journeys and the selected
 * detail.
 */
package com.ralvovex.android.spritezero.ui.history;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AtvHistory extends FmAbstractActivity {
	/**
	 * Number of days added to the start date before comparing with the end date; with 2, a range
	 * of the 1st to the 3rd passes and the 1st to the 4th is rejected, so at most three calendar
	 * days are allowed.
	 */
	private static int MAX_TIMESPAN = 2;

	private CDataManager dataManager = null;
	private CVehicle _vehicle;
	/**
	 * Journey last tapped in the list; both detail tasks read it in the background, so it must be
	 * set before the popup's buttons start them.
	 */
	private CJourney _focusedJourney;
	private List<CJourney> _journeys;
	private ProgressDialog _progressDialog;
	private View _ivActionBarRefine;

	/**
	 * Refine range, first set in onCreate and then changed in place by the date pickers; it is
	 * used only when OK is pressed and is copied into the shared data after a successful fetch.
	 */
	private Calendar _startDate;
	private Calendar _endDate;

	private LinearLayout _llCenter;
	private RelativeLayout _rlHistoryRefine;
	private LinearLayout _llHistoryRefineStartDate;
	private LinearLayout _llHistoryRefineEndDate;
	private TextView _tvHistoryRefineStartDate;
	private TextView _tvHistoryRefineEndDate;
	private Button _btRefineOk;
	private Button _btRefineCancel;
	private View _viewLogoHomeButton;

	/**
	 * Tracks whether the refine panel is showing, so that the toggle, Cancel, Back and a finished
	 * fetch each hide it only once.
	 */
	private boolean _isRefineShowed;

	/**
	 * Checks run in a fixed order and only the first failing one is reported. An end date before
	 * the start date passes the span check, because start plus two days is then not before the
	 * end, so the last branch is what catches it.
	 */
	private View.OnClickListener refineOkButtonOnClickListner = new View.OnClickListener() {
		public void onClick(View v) {
			if (isMoreThanMaxDaySpan()) {
				AppUIUtils.showErrorDialog(AtvHistory.this,
						getString(R.string.page_history_excess_max_days));
			} else if (isEndDateInFuture()) {
				AppUIUtils.showErrorDialog(AtvHistory.this,
						getString(R.string.page_history_end_date_in_future));
			} else if (isStartDateInFuture()) {
				AppUIUtils.showErrorDialog(AtvHistory.this,
						getString(R.string.page_history_start_date_in_future));
			} else if (_endDate.before(_startDate)) {
				AppUIUtils
						.showErrorDialog(
								AtvHistory.this,
								getString(R.string.page_history_end_date_before_start_date));
			} else {
				new DownloadHistoryInBg().execute();
			}
		}
	};

	/**
	 * Cancel only hides the panel and keeps the picked dates, so reopening the panel shows the
	 * same values.
	 */
	private View.OnClickListener refineCancelButtonOnClickListner = new View.OnClickListener() {
		public void onClick(View v) {
			if (_isRefineShowed) {
				_isRefineShowed = false;

				_rlHistoryRefine.setVisibility(View.GONE);
				_rlHistoryRefine.startAnimation(AnimationUtils.loadAnimation(
						AtvHistory.this, R.anim.page_history_refine_out));
			}
		}
	};

	/**
	 * On click event handler for the action bar buttons.
	 */
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {

		// Only the refine button is handled; each tap flips _isRefineShowed and plays the matching
		// slide-in or slide-out animation.
		public void onClick(View view) {
			if (view.equals(_ivActionBarRefine)) {
				if (!_isRefineShowed) {
					_isRefineShowed = true;

					_rlHistoryRefine.setVisibility(View.VISIBLE);
					_rlHistoryRefine
							.startAnimation(AnimationUtils
									.loadAnimation(AtvHistory.this,
											R.anim.page_history_refine_in));
				} else {
					_isRefineShowed = false;

					_rlHistoryRefine.setVisibility(View.GONE);
					_rlHistoryRefine.startAnimation(AnimationUtils
							.loadAnimation(AtvHistory.this,
									R.anim.page_history_refine_out));
				}
			}
		}
	};

	private View.OnClickListener historyItemOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The tag is the CJourney stored on each row by BuildHistoryList; a view without a tag
			// leaves _focusedJourney null and no popup opens.
			_focusedJourney = (CJourney) view.getTag();
			if (_focusedJourney != null)
				new CQAHistory(view).showGrowUp(0, 10);

		}
	};

	private View.OnClickListener historyRefineOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (view.equals(_llHistoryRefineStartDate)) {
				showStartDate();
			} else if (view.equals(_llHistoryRefineEndDate)) {
				showEndDate();
			}
		}
	};

	/**
	 * Stops early in two cases: if the shared data is not loaded it opens the login screen and
	 * finishes, and if there are no journeys or no selected vehicle it just finishes. Any
	 * exception later in setup is logged and broadcast, and the screen may then be partly set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_history);
			this.dataManager = CDataManager.getInstance(getApplicationContext());
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			if (((AppUIShareData) getApplication()).getJourneys() == null
					|| ((AppUIShareData) getApplication()).getSelectedVehicles()
							.size() == 0) {
				finish();
				return;
			}
			// Only the first selected vehicle is used, for the summary, the refine fetch and the
			// detail requests.
			_vehicle = (CVehicle) ((AppUIShareData) getApplication())
					.getSelectedVehicles().get(0);
			_journeys = ((AppUIShareData) getApplication()).getJourneys();

			// Bring the top section to the front
			findViewById(R.id.page_history_top).bringToFront();

			// Initialise the action bar
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_history_action_bar));

			_ivActionBarRefine = findViewById(R.id.control_action_bar_button1);
			_ivActionBarRefine.setVisibility(View.VISIBLE);
			ImageView ivActionBarRefine = (ImageView) findViewById(R.id.control_action_bar_button1_image);
			ivActionBarRefine
					.setImageResource(R.drawable.ico_control_action_bar_refine);
			_ivActionBarRefine.setOnClickListener(actionBarButtonOnClickListener);

			_llCenter = (LinearLayout) findViewById(R.id.page_history_center);

			((TextView) findViewById(R.id.page_history_summary_vehicle))
					.setText(_vehicle.getLabel());

			// The summary dates below come from the shared data, not from the refine fields set up
			// afterwards, so they show the range the current list was loaded for.
			String driverLabel = AppUIUtils.getDriverLabel(dataManager,_vehicle);
			((TextView) findViewById(R.id.page_history_summary_driver))
					.setText(driverLabel);

			((TextView) findViewById(R.id.page_history_summary_startdate))
					.setText(DateUtils.calendarToLocallyFormattedDateString(
							this, ((AppUIShareData) getApplication())
									.getStartDate()));
			((TextView) findViewById(R.id.page_history_summary_enddate))
					.setText(DateUtils.calendarToLocallyFormattedDateString(
							this, ((AppUIShareData) getApplication())
									.getEndDate()));

			// Builds the list from the journeys already held in shared data; no fetch happens on
			// first display.
			BuildHistoryList(_journeys);

			// The default refine range ends today and starts (period - 1) days earlier, so a
			// default period of 3 gives today and the two days before it.
			Calendar now = DateUtils.getLocalCalendar(getApplicationContext());
			now.add(Calendar.DAY_OF_MONTH, -(PreferenceConfig.getInstance(this)
					.getHistoryDefaultPeriod() - 1));
			_startDate = now;
			_endDate = DateUtils.getLocalCalendar(getApplicationContext());

			_rlHistoryRefine = (RelativeLayout) findViewById(R.id.page_history_refine);

			_llHistoryRefineStartDate = (LinearLayout) findViewById(R.id.page_history_refine_startdate);
			_llHistoryRefineStartDate
					.setOnClickListener(historyRefineOnClickListener);

			_llHistoryRefineEndDate = (LinearLayout) findViewById(R.id.page_history_refine_enddate);
			_llHistoryRefineEndDate
					.setOnClickListener(historyRefineOnClickListener);

			_tvHistoryRefineStartDate = (TextView) findViewById(R.id.page_history_refine_startdate_value);
			_tvHistoryRefineStartDate
					.setText(DateUtils.calendarToLocallyFormattedDateString(
							this, _startDate));

			_tvHistoryRefineEndDate = (TextView) findViewById(R.id.page_history_refine_enddate_value);
			_tvHistoryRefineEndDate = (TextView) findViewById(R.id.page_history_refine_enddate_value);
			_tvHistoryRefineEndDate
					.setText(DateUtils.calendarToLocallyFormattedDateString(
							this, _endDate));

			_btRefineOk = (Button) findViewById(R.id.page_history_refine_ok);
			_btRefineOk.setOnClickListener(refineOkButtonOnClickListner);

			_btRefineCancel = (Button) findViewById(R.id.page_history_refine_cancel);
			_btRefineCancel.setOnClickListener(refineCancelButtonOnClickListner);

			_viewLogoHomeButton = (View) findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(AtvHistory.this, AtvHome.class);
							startActivity(intent);
						}
					});
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this
                    .getClass(). getName());
		}
	}

	/**
	 * Both dates are rebuilt on new calendars holding only year, month and day, so the time of day
	 * on the fields does not affect the result. Returns true when start plus MAX_TIMESPAN days is
	 * still before the end. If anything throws, the error is logged and broadcast and false is
	 * returned, which lets the range through.
	 */
	private boolean isMoreThanMaxDaySpan() {
		boolean result = false;
		try {

			Calendar startDate = Calendar.getInstance();
			startDate.clear();
			startDate.set(_startDate.get(Calendar.YEAR),
					_startDate.get(Calendar.MONTH),
					_startDate.get(Calendar.DAY_OF_MONTH), 0, 0);
			Calendar endDate = Calendar.getInstance();
			endDate.clear();
			endDate.set(_endDate.get(Calendar.YEAR),
					_endDate.get(Calendar.MONTH),
					_endDate.get(Calendar.DAY_OF_MONTH), 0, 0);
			// Example: start 10th plus 2 is the 12th; an end of the 12th compares equal (0),
			// giving false, while the 13th compares greater, giving true.
			startDate.add(Calendar.DAY_OF_MONTH, MAX_TIMESPAN);
			int i = startDate.compareTo(endDate);
			if (i < 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this
                    .getClass(). getName());
		}
		return result;
	}

	/**
	 * Builds the end date with its time fields zeroed and compares it with the current time after
	 * zeroing its HOUR, MINUTE, SECOND and MILLISECOND fields; true means the end date falls after
	 * that instant.
	 */
	private boolean isEndDateInFuture() {
		Calendar cal1 = Calendar.getInstance(); // Now
		cal1.set(Calendar.HOUR, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);

		Calendar cal2 = Calendar.getInstance();
		cal2.set(_endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH),
				_endDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal2.set(Calendar.MILLISECOND, 0);

		return cal2.after(cal1);
	}

	/**
	 * Same comparison as isEndDateInFuture, applied to the start date.
	 */
	private boolean isStartDateInFuture() {
		Calendar cal1 = Calendar.getInstance(); // Now
		cal1.set(Calendar.HOUR, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);

		Calendar cal2 = Calendar.getInstance();
		cal2.set(_startDate.get(Calendar.YEAR), _startDate.get(Calendar.MONTH),
				_startDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal2.set(Calendar.MILLISECOND, 0);

		return cal2.after(cal1);
	}

	/**
	 * Makes two passes. The first collects the distinct formatted day strings in the order they
	 * first appear and finds the largest duration and distance. The second, for each day, adds a
	 * header and then every journey whose formatted start date equals that string. The list is not
	 * cleared here, so a caller that reloads must empty _llCenter first. An empty list adds
	 * nothing.
	 */
	private void BuildHistoryList(List<CJourney> journies) {
		// Starting at 1 and 0.1 rather than 0 keeps the bar divisors below above zero even when
		// every journey has zero duration or distance.
		int largestDuration = 1; // min.
		float maxDistance = 0.1f;
		List<String> historyGroups = new ArrayList<String>();
		for (CJourney aJourney : journies) {
			String jDate = DateUtils.dateToFormattedDateString(this,
					aJourney.getStartTime());
			// Grouping compares formatted strings, so two journeys share a group exactly when the
			// formatter gives them the same text.
			if (historyGroups.contains(jDate) == false) {
				historyGroups.add(jDate);
			}
			largestDuration = Math.max(largestDuration, aJourney.getDuration());
			maxDistance = Math.max(maxDistance, aJourney.getDistance());

		}

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (String jDate : historyGroups) {
			LinearLayout theHistoryGroup = (LinearLayout) vi.inflate(
					R.layout.page_history_group, null);
			((TextView) theHistoryGroup
					.findViewById(R.id.page_history_group_date)).setText(jDate);
			_llCenter.addView(theHistoryGroup);

			for (CJourney ajourneyInGroup : journies) {
				String jDate2 = DateUtils.dateToFormattedDateString(this,
						ajourneyInGroup.getStartTime());
				if (jDate2.compareTo(jDate) == 0) {
					LinearLayout theHistoryItem = (LinearLayout) vi.inflate(
							R.layout.page_history_item, null);
					theHistoryItem.setClickable(true);
					// The tag carries the journey to historyItemOnClickListener.
					theHistoryItem.setTag(ajourneyInGroup);
					theHistoryItem
							.setOnClickListener(historyItemOnClickListener);

					((TextView) theHistoryItem
							.findViewById(R.id.page_history_item_time))
							.setText(DateUtils.dateToLocallyFormattedTimeString(
									this, ajourneyInGroup.getStartTime()));

					View duraionBar = theHistoryItem
							.findViewById(R.id.page_history_item_duration_bar);
					android.view.ViewGroup.LayoutParams duraionLayoutParem = duraionBar
							.getLayoutParams();
					// The bar's width from the layout is scaled by duration / largestDuration; for
					// a 200-pixel bar, a 15-minute trip and a 60-minute longest trip the width
					// becomes 50, and the longest trip keeps the full width.
					duraionLayoutParem.width = (int) (duraionBar
							.getLayoutParams().width * ((ajourneyInGroup
							.getDuration() * 1f) / largestDuration));
					((TextView) theHistoryItem
							.findViewById(R.id.page_history_item_duration))
							.setText(ajourneyInGroup.getDuration() + " min(s)");

					View distanceBar = theHistoryItem
							.findViewById(R.id.page_history_item_distance_bar);
					android.view.ViewGroup.LayoutParams distanceLayoutParem = distanceBar
							.getLayoutParams();
					// Same scaling by distance / maxDistance; a 2.5 distance against a maximum of
					// 10 on a 200-pixel bar gives 50.
					distanceLayoutParem.width = (int) (distanceBar
							.getLayoutParams().width * ((ajourneyInGroup
							.getDistance()) / maxDistance));
					((TextView) theHistoryItem
							.findViewById(R.id.page_history_item_distance))
							.setText(AppUIUtils.distanceToString(this,
									ajourneyInGroup.getDistance()));

					_llCenter.addView(theHistoryItem);

				} else {
					Log.i("test", jDate2);
				}
			}

		}
	}

	/**
	 * Handles only the first Back press, not auto-repeats: an open refine panel is hidden without
	 * animation, otherwise the activity finishes. Every other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (_isRefineShowed) {
				_isRefineShowed = false;
				_rlHistoryRefine.setVisibility(View.GONE);
			} else {
				finish();
			}
			isHandled = true;
		}

		return isHandled;
	}

	/**
	 * The picker starts at the current _startDate. Choosing a date overwrites only year, month and
	 * day, both using zero-based months, and leaves the time fields alone. Nothing is checked
	 * until OK is pressed.
	 */
	private void showStartDate() {

		DatePickerDialog dlgDatePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						_startDate.set(Calendar.YEAR, year);
						_startDate.set(Calendar.MONTH, monthOfYear);
						_startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						_tvHistoryRefineStartDate
								.setText(DateUtils
										.calendarToLocallyFormattedDateString(
												AtvHistory.this, _startDate));
					}
				}, _startDate.get(Calendar.YEAR), _startDate
						.get(Calendar.MONTH), _startDate
						.get(Calendar.DAY_OF_MONTH));
		dlgDatePicker.show();
	}

	/**
	 * Same as showStartDate, for _endDate and its label.
	 */
	private void showEndDate() {
		DatePickerDialog dlgDatePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						_endDate.set(Calendar.YEAR, year);
						_endDate.set(Calendar.MONTH, monthOfYear);
						_endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						_tvHistoryRefineEndDate
								.setText(DateUtils
										.calendarToLocallyFormattedDateString(
												AtvHistory.this, _endDate));
					}
				}, _endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH),
				_endDate.get(Calendar.DAY_OF_MONTH));
		dlgDatePicker.show();
	}

	/**
	 * Reloads journeys for the refine range; it is started only after the OK checks pass.
	 */
	private class DownloadHistoryInBg extends
			AsyncTask<Void, Void, List<CJourney>> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits for the fetch; the dialog goes
			// into the shared _progressDialog field that all three tasks use.
			_progressDialog = ProgressDialog.show(AtvHistory.this, "",
					getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected List<CJourney> doInBackground(Void... params) {
			// The start is widened to the start of its day and the end to the end of its day, so
			// both chosen days are fully included.
			String strStartDate = DateUtils
					.getStartOfDayTimeStampFromCalendar(_startDate);
			String strEndDate = DateUtils
					.getEndOfDayTimeStampFromCalendar(_endDate);

			List<CJourney> histories = dataManager
					.getJourneys(AtvHistory.this, _vehicle, strStartDate,
							strEndDate);
			return histories;
		}

		/**
		 * Runs on the UI thread. A null result means the fetch failed: an error is shown and the
		 * old list and shared data stay. Otherwise the new range and journeys are written to
		 * shared data before the list is rebuilt, so the other screens see the same data.
		 */
		protected void onPostExecute(List<CJourney> result) {

			try {
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
				if (result != null) {
					((AppUIShareData) getApplication()).setStartDate(_startDate);
					((AppUIShareData) getApplication()).setEndDate(_endDate);
					((AppUIShareData) getApplication()).setJourneys(result);

					// Must come before BuildHistoryList, which only appends rows.
					_llCenter.removeAllViews();

					((TextView) findViewById(R.id.page_history_summary_vehicle))
							.setText(_vehicle.getLabel());
					((TextView) findViewById(R.id.page_history_summary_startdate))
							.setText(DateUtils
									.calendarToLocallyFormattedDateString(
											AtvHistory.this, _startDate));
					((TextView) findViewById(R.id.page_history_summary_enddate))
							.setText(DateUtils
									.calendarToLocallyFormattedDateString(
											AtvHistory.this, _endDate));
					BuildHistoryList(result);

					// The panel is closed only after a successful fetch; after an error it stays
					// open so the dates can be changed.
					if (_isRefineShowed) {
						_isRefineShowed = false;
						_rlHistoryRefine.setVisibility(View.GONE);
						_rlHistoryRefine.startAnimation(AnimationUtils
								.loadAnimation(AtvHistory.this,
										R.anim.page_history_refine_out));
					}
				} else {
					AppUIUtils
							.showErrorDialog(
									AtvHistory.this,
									getString(R.string.page_vehicle_request_history_error));
				}
			} catch (Resources.NotFoundException e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this
                        .getClass(). getName());
			}
		}

	}

	/**
	 * Fetches the focused journey's detail for map replay; this uses the same dataManager call as
	 * HistoryInfoRequestTask.
	 */
	private class HistoryMapRequestTask extends
			AsyncTask<Void, Void, CJourney> {

		@Override
		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(AtvHistory.this, "",
					getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected CJourney doInBackground(Void... params) {
			CJourney history = dataManager.getJourneyDetail(
					AtvHistory.this, _vehicle, _focusedJourney);
			return history;
		}

		protected void onPostExecute(CJourney result) {

			try {
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
				// Replay needs at least two positions; a null result, null positions or fewer than
				// two all show the map error instead of opening the map.
				if (result != null && result.getPositions() != null
						&& result.getPositions().size() >= 2) {
					((AppUIShareData) getApplication()).setHistory(result);
					Intent intent = new Intent();
					intent.setClass(AtvHistory.this, AtvHistoryMap.class);
					startActivity(intent);
				} else {
					AppUIUtils
							.showErrorDialog(
									AtvHistory.this,
									getString(R.string.page_history_request_map_error));
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this
                        .getClass(). getName());
			}
		}

	}

	/**
	 * Fetches the same detail as HistoryMapRequestTask, but opens the info screen instead.
	 */
	private class HistoryInfoRequestTask extends
			AsyncTask<Void, Void, CJourney> {

		@Override
		protected void onPreExecute() {

			_progressDialog = ProgressDialog.show(AtvHistory.this, "",
					getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected CJourney doInBackground(Void... params) {

			CJourney history = dataManager.getJourneyDetail(
					AtvHistory.this, _vehicle, _focusedJourney);

			return history;
		}

		protected void onPostExecute(CJourney result) {

			try {
				if (_progressDialog != null)
					_progressDialog.dismiss();
				// Check to see if the result is valid
				if ((result != null && result.getPositions() != null)
						&& (result.getPositions().size() > 0)) {
					((AppUIShareData) getApplication()).setHistory(result);
					Intent intent = new Intent();
					// Sets the "FromHistory" extra to true for AtvHistoryInfo.
					intent.putExtra("FromHistory", true);
					intent.setClass(AtvHistory.this, AtvHistoryInfo.class);
					startActivity(intent);

				} else {
					AppUIUtils
							.showErrorDialog(
									AtvHistory.this,
									getString(R.string.page_history_request_map_error));
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this
                        .getClass(). getName());
			}
		}
	}

	/**
	 * Quick-action popup anchored to the tapped row; it acts as the click listener for its own two
	 * buttons and reads the activity's _focusedJourney.
	 */
	private class CQAHistory extends CtrlQuickAction implements
			View.OnClickListener {
		private View _btnMap;
		private View _btnDetail;

		/**
		 * Constructor for opening quick action window relative to the button.
		 * 
		 * @param anchor
		 *            View origin anchor
		 */
		public CQAHistory(View anchor) {
			// The popup gets the application context, not the activity.
			super(anchor, getApplicationContext());
		}

		@Override
		protected void onCreate() {
			// Both buttons come from one inflated layout and reuse the same label and image ids,
			// so each lookup is scoped to its own button view.
			try {
				LinearLayout view = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.page_history_item_action, null);

				_btnMap = view.findViewById(R.id.page_history_item_action_map);
				((TextView) _btnMap
						.findViewById(R.id.control_action_button_label))
						.setText(getString(R.string.page_history_item_action_replay));
				((ImageView) _btnMap
						.findViewById(R.id.control_action_button_image))
						.setImageResource(R.drawable.ico_action_map);
				_btnMap.setOnClickListener(this);

				_btnDetail = view
						.findViewById(R.id.page_history_item_action_detail);
				((TextView) _btnDetail
						.findViewById(R.id.control_action_button_label))
						.setText(getString(R.string.page_history_item_action_detail));
				((ImageView) _btnDetail
						.findViewById(R.id.control_action_button_image))
						.setImageResource(R.drawable.ico_action_details);
				_btnDetail.setOnClickListener(this);

				setContentView(view);
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this
                        .getClass(). getName());
			}
		}

		/**
		 * Starts the task for the tapped button only when a journey is focused. The popup is
		 * dismissed in every case, including taps on other views.
		 */
		public void onClick(View view) {

			if (view.equals(_btnMap)) {
				if (_focusedJourney != null) {
					new HistoryMapRequestTask().execute();
				}
			} else if (view.equals(_btnDetail)) {
				if (_focusedJourney != null) {
					new HistoryInfoRequestTask().execute();
				}
			}
			dismiss();
		}
	}

}
