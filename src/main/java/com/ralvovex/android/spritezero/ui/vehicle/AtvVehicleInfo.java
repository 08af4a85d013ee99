/*
 * Shows one tracked vehicle's latest position on an embedded map, with its update time, status,
 * speed and address, and a row of action buttons. onCreate picks the vehicle from the
 * application's shared selection, builds the map and starts a one-second Timer. Each tick posts
 * REFRESH_TIME to the main-thread handler, which counts _secondes down; at zero it starts a
 * background thread that fetches the vehicle's position, stores it through the data manager and
 * posts REFRESH_VEHICLE to redraw the marker, pan the map and refill the fields. onResume posts
 * RESUME_VEHICLE to redraw from stored data without panning, and onPause sets _stopThread so later
 * fetch rounds do nothing. Button taps fill shared application state and open other screens, or
 * run one of two AsyncTasks that fetch history or a travel-and-stops report behind a progress
 * dialog.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralvovex.android.common.extensions.AndroidExt;
import com.ralvovex.android.common.extensions.GSFExt;
import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReport;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleReport;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.alert.AtvAlert;
import com.ralvovex.android.spritezero.ui.control.CtrlSpeedLimit;
import com.ralvovex.android.spritezero.ui.control.CtrlVehicleItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlVehicleOverlayItem;
import com.ralvovex.android.spritezero.ui.history.AtvHistory;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.report.journey.AtvTravelAndStopsReport;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the focused vehicle and the view references that onCreate fills in; the handler, the fetch
 * thread and both tasks all read these fields, so they rely on onCreate having run to the end.
 */
public class AtvVehicleInfo extends FmMapAbstractActivity {

	/**
	 * A plain MapView subclass whose three constructors only pass their arguments on; onCreate
	 * uses just the API-key constructor and adds the view to the layout in code.
	 */
	public class CITRMapView extends MapView {

		public CITRMapView(Context context, AttributeSet attributeSet, int parameter) {
			super(context, attributeSet, parameter);

		}

		public CITRMapView(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);

		}

		public CITRMapView(Context context, String apiKey) {
			super(context, apiKey);

		}

	}

	/**
	 * Fetches the focused vehicle's journeys over the default history period ending today, stores
	 * them in shared state and opens the history screen; a null result means failure and shows an
	 * error dialog instead.
	 */
	private class RequestHistoryTask extends AsyncTask<Void, Void, List<CJourney>> {

		@Override
		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(AtvVehicleInfo.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected List<CJourney> doInBackground(Void... params) {
			List<CJourney> histories = null;
			try {
				Calendar startDate = DateUtils.getLocalCalendar(getApplicationContext());
				Calendar endDate = DateUtils.getLocalCalendar(getApplicationContext());

				// One is subtracted because today counts as a day. With a period of 7, days is 6,
				// so the start is six days back and the range covers seven calendar days from the
				// start of the first to the end of today. A period of 1 gives 0, which is today
				// only.
				int days = PreferenceConfig.getInstance(AtvVehicleInfo.this).getHistoryDefaultPeriod() - 1;
				startDate.add(Calendar.DATE, -days);

				// Replaces the shared selection with a one-entry list holding only the focused
				// vehicle. This happens on the background thread before the fetch, so it stays in
				// place even when the fetch fails.
				List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
				selectedVehicles.add(_focusedVehicle);
				((AppUIShareData) getApplication()).setSelectedVehicles(selectedVehicles);

				String strStartDate = DateUtils.getStartOfDayTimeStampFromCalendar(startDate);
				String strEndDate = DateUtils.getEndOfDayTimeStampFromCalendar(endDate);
				histories = dataManager.getJourneys(AtvVehicleInfo.this, _focusedVehicle, strStartDate, strEndDate);
				// The shared start and end dates are updated only when journeys came back; a null
				// fetch leaves the earlier dates in place.
				if (histories != null) {
					((AppUIShareData) getApplication()).setStartDate(startDate);
					((AppUIShareData) getApplication()).setEndDate(endDate);
				}
			} catch (Exception e) {
				// After an exception histories stays null, so onPostExecute takes the error-dialog
				// branch.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			return histories;
		}

		@Override
		protected void onPostExecute(List<CJourney> result) {
			try {
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}

				// A null result covers both a fetch that returned null and an exception in
				// doInBackground.
				if (result != null) {
					((AppUIShareData) getApplication()).setJourneys(result);
					((AppUIShareData) getApplication()).setIsHistoryFromRouteReplay(false);
					Intent intent = new Intent();
					intent.setClass(AtvVehicleInfo.this, AtvHistory.class);
					startActivity(intent);
				} else {
					AppUIUtils.showErrorDialog(AtvVehicleInfo.this, AtvVehicleInfo.this.getString(R.string.page_vehicle_request_history_error));
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}

	/**
	 * Fetches a one-day travel-and-stops report for the focused vehicle, stores it with its period
	 * and vehicle in shared state, and opens the report screen; a null result shows an error
	 * dialog.
	 */
	private class RequestJourneyReportTask extends AsyncTask<Void, Void, CTravelAndStopsReport> {

		@Override
		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(AtvVehicleInfo.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected CTravelAndStopsReport doInBackground(Void... params) {
			CTravelAndStopsReport travelAndStopsReport = null;
			try {
				Calendar startDate = DateUtils.getLocalCalendar(getApplicationContext());
				Calendar endDate = DateUtils.getLocalCalendar(getApplicationContext());
				// The start is one day before the end. Unlike the history task, both dates go
				// through getTimeStampFromCalendar rather than start-of-day and end-of-day stamps.
				startDate.add(Calendar.DATE, -1);
				String strStartDate = DateUtils.getTimeStampFromCalendar(startDate);
				String strEndDate = DateUtils.getTimeStampFromCalendar(endDate);
				// The period of 1 passed here matches the report and journey periods of 1 that
				// onPostExecute stores.
				String includeWeekend = AppUIUtils.getReportPeriodIncludeWeekend(1);
				travelAndStopsReport = dataManager.getTravelAndStopsReport(_focusedVehicle.getId(), strStartDate, strEndDate, includeWeekend);
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			return travelAndStopsReport;
		}

		@Override
		protected void onPostExecute(CTravelAndStopsReport result) {
			try {
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}

				// Shared state is written only for a non-null report, so a failed fetch leaves the
				// previous report data untouched.
				if (result != null) {
					((AppUIShareData) getApplication()).setReportPeroid(1);
					((AppUIShareData) getApplication()).setJourneyVehicle(_focusedVehicle);
					((AppUIShareData) getApplication()).setJourneyPeroid(1);
					((AppUIShareData) getApplication()).setJourneyReport(result);
					Intent intent = new Intent();
					intent.setClass(AtvVehicleInfo.this, AtvTravelAndStopsReport.class);
					startActivity(intent);
				} else {
					AppUIUtils.showErrorDialog(AtvVehicleInfo.this, AtvVehicleInfo.this.getString(R.string.page_journey_vehicle_request_journey_report_error));
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}

	/**
	 * One round of position refresh, run on a new thread each time the countdown expires; it does
	 * network and storage work off the main thread and hands all drawing back to the handler.
	 */
	private class updatePositionsTask implements Runnable {

		@Override
		public void run() {
			boolean started = false;
			try {
				// _stopThread is set by onPause, so a round started after the screen left the
				// foreground does nothing.
				if (!_stopThread) {
					// A round still in flight makes this one return early; started stays false, so
					// the finally block does not clear the flag that the other round owns.
					if (_isUpdatingPositions) {
						CLogger.getInstance(AtvVehicleInfo.this).logDebug("AtvVehicleMap.updatePositionsTask Already running..");
						return;
					}

					List<CVehicle> items = new ArrayList<CVehicle>();
					items.add(_focusedVehicle);
					_isUpdatingPositions = true;
					started = true;
					List<CPosition> positions = svcManager.getPositions(items);
					// Only a result of exactly one position is stored. Null, empty or longer lists
					// leave both the stored data and the screen unchanged.
					if (positions != null && positions.size() == 1) {
						dataManager.updatePositions(AtvVehicleInfo.this, positions);
						// Redrawing is posted to the handler because this code runs on a
						// background thread, and views may only be touched on the main thread.
						handler.sendEmptyMessage(REFRESH_VEHICLE);
					}
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			} finally {
				// Cleared on every exit of the round that set it, including after an exception, so
				// one failed fetch does not stop later ones.
				if (started) {
					_isUpdatingPositions = false;
				}
			}
		}
	}

	/**
	 * Read from config while the activity is being constructed; the key is used only when the map
	 * view is built in onCreate.
	 */
	private final String API_KEY = ConfigManager.getInstance(this).getString("map_api_key");
	private CITRMapView _mvMap;
	/**
	 * Kept so that onPause can interrupt the latest fetch thread. Each round overwrites it, so
	 * only the most recent thread is reachable.
	 */
	Thread _updatePositionsThread;
	/**
	 * Message codes for the handler, assigned in the constructor; their values are distinct so
	 * handleMessage can tell the three kinds apart.
	 */
	private final int REFRESH_TIME;
	private final int RESUME_VEHICLE;
	private final int REFRESH_VEHICLE;
	/**
	 * Seconds left until the next fetch, starting at the preference interval; the handler
	 * decrements it once per timer tick and resets it when it reaches zero.
	 */
	private int _secondes = PreferenceConfig.getInstance(this).getMapRefreshInterval();

	/**
	 * Set false in onResume and true in onPause; the fetch thread checks it before doing any work.
	 */
	private Boolean _stopThread;

	/**
	 * True while a fetch round is running; it is written on fetch threads and guards against
	 * overlapping rounds.
	 */
	private Boolean _isUpdatingPositions = false;

	private TextView _tvVehicleLabel;

	private TextView _tvDriverLabel;

	private TextView _tvUpdateTime;

	private TextView _tvSpeed;

	private TextView _tvStatus;

	private TextView _tvAddress;

	/**
	 * Action buttons. Each one that configureButtons enables gets viewTouchListener, and
	 * onButtonClickListener tells them apart by identity.
	 */
	private FrameLayout _llReplay;
	private FrameLayout _llScorecard;
	private FrameLayout _llReport;
	private FrameLayout _llAlerts;
	private FrameLayout _llNavigate;
	private FrameLayout _llMap;
	private FrameLayout _llCall;
	private FrameLayout _llSMS;
	private FrameLayout _llEmail;

	private CtrlVehicleItemizedOverlay _overlayVehicle;

	private CVehicle _focusedVehicle;

	/**
	 * Taken from the company parameter UseRoadSpeed; it is passed to the speed-limit control and
	 * to the speeding check.
	 */
	private boolean _allowRoadSpeed = false;

	private CtrlSpeedLimit _speedLimitCtrl;

	/**
	 * Shared by both AsyncTasks: each replaces it in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	private ProgressDialog _progressDialog;

	/**
	 * Fires every second from onCreate and is cancelled in onDestroy.
	 */
	private Timer _timer;

	private View _viewActionBarMapMode;
	private ImageView _ivActionBarMapMode;

	private CDataManager dataManager = null;
	private SvcManager svcManager = null;

	public AtvVehicleInfo() {
		REFRESH_TIME = 1001;
		RESUME_VEHICLE = 1011;
		REFRESH_VEHICLE = 1021;
	}

	/**
	 * Handles each tap on release only. Returning true for every event, including ACTION_DOWN, is
	 * what makes the view receive the later ACTION_UP.
	 */
	private OnTouchListener viewTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				onButtonClickListener(v);
			}
			return true;

		};

	};

	/**
	 * Created during construction on the main thread, so handleMessage runs there. All map overlay
	 * and field updates go through it, whether they come from the timer, a fetch thread or
	 * onResume.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == REFRESH_TIME) {

					// With an interval of 30, the thirtieth tick brings the count to 0, starts a
					// fetch and resets it to 30. An interval of 0 or less makes every tick start a
					// fetch, because the reset value is already at or below zero.
					_secondes--;

					if (_secondes <= 0) {

						_secondes = PreferenceConfig.getInstance(AtvVehicleInfo.this).getMapRefreshInterval();

						// A new thread is started for each round; the busy flag in
						// updatePositionsTask keeps overlapping rounds from fetching at the same
						// time.
						_updatePositionsThread = new Thread(new updatePositionsTask());
						_updatePositionsThread.start();
					}

				} else if (msg.what == RESUME_VEHICLE) {

					// RESUME_VEHICLE redraws from the stored position without moving the map. If
					// nothing is stored, the screen keeps whatever onCreate filled in.
					CPosition position = dataManager.getPosition(_focusedVehicle.getId());
					if (position != null) {
						List<CtrlVehicleOverlayItem> vehicleOverlayItems = new ArrayList<CtrlVehicleOverlayItem>();
						// Degrees become integer microdegrees as GeoPoint needs; for example, 51.5
						// becomes 51500000. The cast truncates toward zero.
						GeoPoint geoPoint = new GeoPoint((int) (position.getLatitude() * 1E6), (int) (position.getLongitude() * 1E6));
						CtrlVehicleOverlayItem vehicleOverlayItem = new CtrlVehicleOverlayItem(geoPoint, _focusedVehicle);

						Drawable marker = getResources().getDrawable(R.drawable.ico_map_position_n);
						vehicleOverlayItem.setMarker(marker);
						vehicleOverlayItems.add(vehicleOverlayItem);

						// The old overlay is removed before the new one is added, so the map
						// carries exactly one marker overlay for this screen.
						if (_overlayVehicle != null) {
							_mvMap.getOverlays().remove(_overlayVehicle);
						}

						_overlayVehicle = new CtrlVehicleItemizedOverlay(_mvMap, vehicleOverlayItems, false, true, _focusedVehicle, getApplicationContext());
						_mvMap.getOverlays().add(_overlayVehicle);

						populateFields(position);

					}

				} else if (msg.what == REFRESH_VEHICLE) {
					// Same redraw as RESUME_VEHICLE, plus an animated pan to the new position.
					List<CtrlVehicleOverlayItem> vehicleOverlayItems = new ArrayList<CtrlVehicleOverlayItem>();
					CPosition position = dataManager.getPosition(_focusedVehicle.getId());
					if (position != null) {
						GeoPoint geoPoint = new GeoPoint((int) (position.getLatitude() * 1E6), (int) (position.getLongitude() * 1E6));
						CtrlVehicleOverlayItem vehicleOverlayItem = new CtrlVehicleOverlayItem(geoPoint, _focusedVehicle);

						Drawable marker = getResources().getDrawable(R.drawable.ico_map_position_n);
						vehicleOverlayItem.setMarker(marker);
						vehicleOverlayItems.add(vehicleOverlayItem);

						if (_overlayVehicle != null) {
							_mvMap.getOverlays().remove(_overlayVehicle);
						}

						_overlayVehicle = new CtrlVehicleItemizedOverlay(_mvMap, vehicleOverlayItems, false, true, _focusedVehicle, getApplicationContext());
						_mvMap.getOverlays().add(_overlayVehicle);

						GeoPoint moveTo = new GeoPoint((int) (position.getLatitude() * 1E6), (int) (position.getLongitude() * 1E6));

						_mvMap.getController().animateTo(moveTo);

						populateFields(position);
					}
				}

			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}

		}
	};
	/**
	 * Runs on the Timer's own thread and only posts a message; the countdown itself lives on the
	 * main thread, where _secondes is read and written.
	 */
	private TimerTask timeRefresh = new TimerTask() {

		@Override
		public void run() {
			handler.sendEmptyMessage(REFRESH_TIME);
		}

	};

	/**
	 * The action-bar button is the only view wired to this listener, and it closes the screen.
	 */
	private OnClickListener actionBarButtonOnClickListener = new OnClickListener() {

		public void onClick(View v) {

			if (v.equals(_viewActionBarMapMode)) {
				finish();
			}

		}
	};

	/**
	 * A null position changes nothing, so the fields keep their earlier values.
	 */
	private void populateFields(CPosition position) {
		Context context = getApplicationContext();
		if (position != null) {
			_tvUpdateTime.setText(DateUtils.dateToLocallyFormattedDateString(context, position.getTime()) + " " + DateUtils.dateToLocallyFormattedTimeString(context, position.getTime()));
			_tvStatus.setText(AppUIUtils.getVehiclePositionStatusDisplayByStatusID(context, position.getEvent()));
			_tvStatus.setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(position.getEvent()));
			// Speed colour is reset to gray on every call, so a red colour from an earlier
			// speeding position does not carry over.
			_tvSpeed.setTextColor(Color.GRAY);
			_tvSpeed.setText(AppUIUtils.speedToString(context, position.getSpeed()));
			_tvAddress.setText(position.getAddress());

			// The limit control is hidden first and shown again only when showSpeedLimit allows it
			// for this position; the red speed colour is applied only in that case.
			_speedLimitCtrl.setVisibility(View.GONE);
			if (AppUIUtils.showSpeedLimit(getApplicationContext(), position)) {
				_speedLimitCtrl.Initialize(position, _allowRoadSpeed);
				_speedLimitCtrl.setVisibility(View.VISIBLE);

				if (position.isSpeeding(position.getSpeed(), _allowRoadSpeed)) {
					_tvSpeed.setTextColor(Color.RED);
				}
			}
		}
	}

	/**
	 * canEmail, canSMS and canCall return false for a null vehicle or a blank contact field; only
	 * canCall also requires the device to have a phone.
	 */
	private boolean canEmail() {
		return (_focusedVehicle != null && !StringExt.IsNullOrWhiteSpace(_focusedVehicle.getDriverEmail()));
	}

	private boolean canSMS() {
		return (_focusedVehicle != null && !StringExt.IsNullOrWhiteSpace(_focusedVehicle.getDriverContactNumber()));
	}

	private boolean canCall() {
		return (_focusedVehicle != null && !StringExt.IsNullOrWhiteSpace(_focusedVehicle.getDriverContactNumber()) && GSFExt.hasPhone(this));
	}

	/**
	 * True only when the vehicle object carries a position. It is checked once, when
	 * configureButtons runs, so positions fetched later do not enable the button.
	 */
	private boolean canNavigate() {
		if (_focusedVehicle != null) {
			CPosition position = _focusedVehicle.getPosition();
			if (position != null) {
				return true;
			}

		}
		return false;
	}

	/**
	 * For each button, sets its icon (and its label where it has one), then either attaches
	 * viewTouchListener or dims the icon. Dimmed buttons get no listener, so tapping them does
	 * nothing. Call, email and SMS get no label text here.
	 */
	private void configureButtons() {

		TextView tvReplay = (TextView) _llReplay.findViewById(R.id.control_home_button_label);
		tvReplay.setText(getString(R.string.page_home_button_replay));
		ImageView ivReplay = (ImageView) _llReplay.findViewById(R.id.control_home_button_image);
		ivReplay.setImageResource(R.drawable.ico_action_history);

		if (AppUIUtils.isVehicleHistoryEnabled(getApplicationContext())) {
			tvReplay.setEnabled(true);
			_llReplay.setOnTouchListener(viewTouchListener);
		} else {
			// setAlpha takes 0 to 255, so 70 draws the icon at roughly 27 percent opacity; the
			// same value marks every disabled button.
			ivReplay.setAlpha(70);
			tvReplay.setEnabled(false);
		}

		TextView tvScorecard = (TextView) _llScorecard.findViewById(R.id.control_home_button_label);
		tvScorecard.setText(getString(R.string.page_vehicle_item_action_summary));
		ImageView ivScorecard = (ImageView) _llScorecard.findViewById(R.id.control_home_button_image);
		ivScorecard.setImageResource(R.drawable.ico_action_summary);

		if (AppUIUtils.isControlCenterEnabled(getApplicationContext())) {
			tvScorecard.setEnabled(true);
			_llScorecard.setOnTouchListener(viewTouchListener);
		} else {
			ivScorecard.setAlpha(70);
			tvScorecard.setEnabled(false);
		}

		TextView tvRpt = (TextView) _llReport.findViewById(R.id.control_home_button_label);
		tvRpt.setText(getString(R.string.page_report_journey_report_short));

		ImageView ivRpt = (ImageView) _llReport.findViewById(R.id.control_home_button_image);
		ivRpt.setImageResource(R.drawable.ico_action_details);

		if (AppUIUtils.isTravAndStopsReportEnabled(dataManager)) {
			tvRpt.setEnabled(true);
			_llReport.setOnTouchListener(viewTouchListener);

		} else {
			tvRpt.setEnabled(false);
			ivRpt.setAlpha(70);
		}

		ImageView call = (ImageView) _llCall.findViewById(R.id.control_home_button_image);
		call.setImageResource(android.R.drawable.ic_menu_call);

		if (canCall()) {
			_llCall.setOnTouchListener(viewTouchListener);
		} else {
			call.setAlpha(70);
		}

		TextView tvMap = (TextView) _llMap.findViewById(R.id.control_home_button_label);
		tvMap.setText(getString(R.string.page_vehicle_item_action_map));

		ImageView ivMap = (ImageView) _llMap.findViewById(R.id.control_home_button_image);
		ivMap.setImageResource(R.drawable.ico_action_map);

		if (AppUIUtils.isMapEnabled(getApplicationContext())) {
			tvMap.setEnabled(true);
			_llMap.setOnTouchListener(viewTouchListener);
		} else {
			ivMap.setAlpha(70);
			tvMap.setEnabled(false);
		}

		TextView tvNavigate = (TextView) _llNavigate.findViewById(R.id.control_home_button_label);
		tvNavigate.setText(getString(R.string.page_near_vehicle_info_navigation));

		ImageView ivNavigate = (ImageView) _llNavigate.findViewById(R.id.control_home_button_image);
		ivNavigate.setImageResource(R.drawable.ico_action_details);

		if (canNavigate()) {
			tvNavigate.setEnabled(true);
			_llNavigate.setOnTouchListener(viewTouchListener);
		} else {
			tvNavigate.setEnabled(false);
			ivNavigate.setAlpha(70);
		}

		ImageView ivEmail = (ImageView) _llEmail.findViewById(R.id.control_home_button_image);
		ivEmail.setImageResource(android.R.drawable.ic_dialog_email);

		if (canEmail()) {
			_llEmail.setOnTouchListener(viewTouchListener);
		} else {
			ivEmail.setAlpha(70);
		}

		ImageView ivSMS = (ImageView) _llSMS.findViewById(R.id.control_home_button_image);
		ivSMS.setImageResource(R.drawable.sym_action_chat);

		if (canSMS()) {
			_llSMS.setOnTouchListener(viewTouchListener);
		} else {
			ivSMS.setAlpha(70);
		}

		TextView tvAlerts = (TextView) _llAlerts.findViewById(R.id.control_home_button_label);
		tvAlerts.setText(getString(R.string.page_home_button_alerts));
		ImageView ivAlert = (ImageView) _llAlerts.findViewById(R.id.control_home_button_image);
		ivAlert.setImageResource(R.drawable.ico_action_alert);

		if (getAlertStatus()) {
			tvAlerts.setEnabled(true);
			_llAlerts.setOnTouchListener(viewTouchListener);
		} else {
			tvAlerts.setEnabled(false);
			ivAlert.setAlpha(70);
		}
	}

	/**
	 * True only when the alerts feature is enabled and the focused vehicle has at least one alert;
	 * a null or empty alert list gives false.
	 */
	private Boolean getAlertStatus() {

		if (AppUIUtils.isAlertsEnabled(getApplicationContext())) {
			if (_focusedVehicle != null) {
				List<CAlert> alerts = _focusedVehicle.getAlerts();
				if (alerts != null && alerts.size() > 0) {
					return true;
				}
			}
		}

		return false;

	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Compares the tapped view against each button field and acts on the first match; exceptions
	 * are logged and broadcast rather than passed to the caller.
	 */
	private void onButtonClickListener(View v) {
		try {
			if (v.equals(_llScorecard)) {
				List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
				selectedVehicles.add(_focusedVehicle);
				((AppUIShareData) getApplication()).setSelectedVehicles(selectedVehicles);

				CVehicleReport vehicleReport = new CVehicleReport();
				vehicleReport.VehicleID = _focusedVehicle.getId();
				((AppUIShareData) getApplication()).setVehicleReport(vehicleReport);
				Intent intent = new Intent();
				intent.setClass(AtvVehicleInfo.this, AtvVehicleScoreCard.class);
				this.startActivity(intent);
			} else if (v.equals(_llAlerts)) {
				// Alert status is checked again at tap time, not only when the buttons were
				// configured.
				if (getAlertStatus()) {

					// Narrows the shared selection to this vehicle and resets the shared alert
					// keyword, type, first position, first top and from-home flag before opening
					// the alert screen.
					List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
					selectedVehicles.add(_focusedVehicle);
					((AppUIShareData) getApplication()).setSelectedVehicles(selectedVehicles);
					((AppUIShareData) getApplication()).setAlertSearchKeyword("");
					((AppUIShareData) getApplication()).setAlertType(-1);
					((AppUIShareData) getApplication()).setAlertFirstPosition(-1);
					((AppUIShareData) getApplication()).setAlertFirstTop(0);
					((AppUIShareData) getApplication()).setIsAlertFromHome(false);

					Intent intent = new Intent();
					intent.setClass(AtvVehicleInfo.this, AtvAlert.class);
					this.startActivity(intent);
				}
			} else if (v.equals(_llReport)) {
				// When journey reports are not allowed, the threshold-exceeded message is shown
				// and no task runs.
				if (AppUIUtils.allowJourneyReport(getApplication(), getApplicationContext())) {
					new RequestJourneyReportTask().execute();
				} else {
					String text = AppUIUtils.getThresholdExceededMessage(getApplicationContext());
					AppUIUtils.showErrorDialog(AtvVehicleInfo.this, text);
				}

			} else if (v.equals(_llReplay)) {

				// Both AsyncTasks dereference _focusedVehicle, so a task is started only when it
				// is set.
				if (_focusedVehicle != null) {

					new RequestHistoryTask().execute();
				}
			} else if (v.equals(_llNavigate)) {

				if (_focusedVehicle != null) {

					CPosition position = _focusedVehicle.getPosition();
					if (position != null) {
						AndroidExt.NavigateToPoint(AtvVehicleInfo.this, position.getLatitude(), position.getLongitude());
					}
				}
			} else if (v.equals(_llCall)) {

				if (_focusedVehicle != null) {
					AndroidExt.Call(this, _focusedVehicle.getDriverContactNumber());
				}

			} else if (v.equals(_llSMS)) {

				if (_focusedVehicle != null) {
					AndroidExt.SendInstantMessage(this, _focusedVehicle.getDriverContactNumber());
				}
			} else if (v.equals(_llEmail)) {

				if (_focusedVehicle != null) {
					AndroidExt.SendEmail(this, _focusedVehicle.getDriverEmail());
				}

			} else if (v.equals(_llMap)) {

				Intent intent = new Intent();
				intent.setClass(AtvVehicleInfo.this, AtvVehicleMap.class);
				this.startActivity(intent);

			}

		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_vehicle_info);

			// The managers are fetched before the login check, so they are set even on the
			// redirect path.
			dataManager = CDataManager.getInstance(this.getApplicationContext());
			svcManager = SvcManager.getInstance(this.getApplicationContext());

			// Starts login when shared data is not loaded, and this screen closes.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			_allowRoadSpeed = dataManager.getCompanyParameters().UseRoadSpeed;
			// Takes the selected vehicle whose id a map balloon handed on, else the first; the shared
			// selection must hold at least one entry.
			_focusedVehicle = ((AppUIShareData) getApplication()).getSelectedVehicles().get(0);
			// Defaults to -1 when no id was handed on; the first selected vehicle is kept unless
			// some vehicle's id matches.
			int handedOnId = getIntent().getIntExtra("com.ralvovex.android.spritezero.extra.vehicle.id", -1);
			// The loop does not break, so if several entries share the id, the last one wins.
			for (CVehicle vehicle : ((AppUIShareData) getApplication()).getSelectedVehicles()) {
				if (vehicle.getId() == handedOnId) {
					_focusedVehicle = vehicle;
				}
			}

			// Reached with null only when the first shared entry is null and no id matched.
			if (_focusedVehicle == null) {
				finish();
				return;
			}

			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_vehicle_info_action_bar));

			_viewActionBarMapMode = (View) findViewById(R.id.control_action_bar_button1);
			_viewActionBarMapMode.setVisibility(View.VISIBLE);

			_viewActionBarMapMode.setOnClickListener(actionBarButtonOnClickListener);

			_ivActionBarMapMode = (ImageView) findViewById(R.id.control_action_bar_button1_image);

			_ivActionBarMapMode.setImageResource(R.drawable.ico_action_back_inverse);

			_tvVehicleLabel = (TextView) findViewById(R.id.page_vehicle_info_vehicle_name);
			_tvDriverLabel = (TextView) findViewById(R.id.page_vehicle_info_driver_name);
			_tvUpdateTime = (TextView) findViewById(R.id.page_vehicle_info_last_update_time_value);
			_tvStatus = (TextView) findViewById(R.id.page_vehicle_info_last_update_status_value);
			_tvSpeed = (TextView) findViewById(R.id.page_vehicle_info_last_update_speed_value);
			_tvAddress = (TextView) findViewById(R.id.page_vehicle_info_address_value);

			_llReplay = (FrameLayout) findViewById(R.id.page_vehicle_info_replay);
			_llScorecard = (FrameLayout) findViewById(R.id.page_vehicle_info_scorecard);
			_llReport = (FrameLayout) findViewById(R.id.page_vehicle_info_travstop_report);
			_llAlerts = (FrameLayout) findViewById(R.id.page_vehicle_info_alerts);
			_llNavigate = (FrameLayout) findViewById(R.id.page_vehicle_info_navigate_to);
			_llMap = (FrameLayout) findViewById(R.id.page_vehicle_info_map);
			_llCall = (FrameLayout) findViewById(R.id.page_vehicle_info_contact_driver);
			_llEmail = (FrameLayout) findViewById(R.id.page_vehicle_info_email_driver);
			_llSMS = (FrameLayout) findViewById(R.id.page_vehicle_info_sms_driver);

			_tvVehicleLabel.setText(_focusedVehicle.getLabel());
			_tvDriverLabel.setText(AppUIUtils.getDriverLabel(dataManager, _focusedVehicle));

			_speedLimitCtrl = (CtrlSpeedLimit) findViewById(R.id.page_vehicle_info_speed_limit_ctrl);

			LinearLayout llCenter = (LinearLayout) findViewById(R.id.page_vehicle_info_center);

			// The map view is built in code with the configured key and added to the centre
			// layout, rather than declared in the layout file.
			_mvMap = new CITRMapView(this, API_KEY);
			_mvMap.setEnabled(true);

			_mvMap.setSatellite(false);

			llCenter.addView(_mvMap);

			// The first tick fires immediately and then one follows every 1000 ms; each tick only
			// decrements the countdown.
			_timer = new Timer();
			_timer.schedule(timeRefresh, 0, 1000);

			// The initial fields come from the vehicle object's own position; later redraws read
			// the position stored by the data manager.
			CPosition position = _focusedVehicle.getPosition();
			populateFields(position);
			configureButtons();

		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	@Override
	protected void onDestroy() {

		// _timer is still null when onCreate returned early for login or a missing vehicle.
		if (_timer != null) {
			_timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Set before the interrupt so any round that starts afterwards returns at once. A round
		// already past that check is not stopped by the flag, so the interrupt is its only signal.
		_stopThread = true;
		if (_updatePositionsThread != null) {
			// The field is cleared before the interrupt, so the interrupted thread is no longer
			// reachable from the activity.
			Thread moribund = _updatePositionsThread;
			_updatePositionsThread = null;
			moribund.interrupt();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Clears the stop flag so timer-driven rounds can fetch again, then redraws at once from
		// stored data without waiting for the countdown.
		_stopThread = false;

		handler.sendEmptyMessage(RESUME_VEHICLE);
	}

}
