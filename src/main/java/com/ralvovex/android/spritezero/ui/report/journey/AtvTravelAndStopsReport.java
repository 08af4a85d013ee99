/*
 * Shows one vehicle's travel-and-stops report: a header with the vehicle and period, a totals
 * summary and a list of trip rows. onCreate takes the vehicle, period and report from the shared
 * AppUIShareData application object, and sends the user to login if app data isn't loaded. The
 * refine button opens AtvReportPeriod. When the user comes back, onResume compares the shown
 * period with the app's report period and, if they differ, RequestJourneyReportTask fetches a new
 * report in the background and redraws the header and list. Rows whose start or end address is
 * empty start background tasks that resolve it and then redraw the list.
 */
package com.ralvovex.android.spritezero.ui.report.journey;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReport;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReportDetail;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.report.AtvReportPeriod;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;
import java.util.Date;

public class AtvTravelAndStopsReport extends FmAbstractActivity {
	
	/**
	 * Set in onCreate and then used by the adapter and all three background tasks to fetch the
	 * report and resolve addresses.
	 */
	private CDataManager dataManager = null;
	
	/**
	 * Period code of the report on screen. onResume compares it with the app's report period to
	 * decide whether to fetch again.
	 */
	private int _journeyPeriod;
	private CVehicle _journeyVehicle;
	/**
	 * The adapter reads JourneyReportDetails from this field on every call, so assigning a new
	 * report and calling notifyDataSetChanged replaces every row.
	 */
	private CTravelAndStopsReport _journeyReport;
	
	private View _ivActionBarRefine;
	private View _viewLogo;
	private ListView _listView;
	private AdpJourneyReport _adpJourneyReport;
	
	/**
	 * Created in RequestJourneyReportTask.onPreExecute and dismissed in onPostExecute, or in
	 * onDestroy if the activity goes away first.
	 */
	private ProgressDialog _progressDialog;
	
	/**
	 * Kept so that onResume does not start a second fetch while one is still pending.
	 */
	private RequestJourneyReportTask _requestJourneyReportTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);			
			setContentView(R.layout.page_journey_report);
			
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// check if app data was initialized
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				// Without loaded app data the shared vehicle and report can't be read, so this
				// screen closes in favour of login, and return skips all view setup.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			
			// check if journey vehicle & report available
			if (((AppUIShareData) getApplication()).getJourneyVehicle() == null
					|| ((AppUIShareData) getApplication()).getJourneyReport() == null) {
				// Everything below dereferences the vehicle and the report, so the screen closes
				// when either one is missing.
				this.finish();
				return;
			}
			
			// actionBar
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_journey_report_action_bar));
			
			_ivActionBarRefine = (View) findViewById(R.id.control_action_bar_button1);
			_ivActionBarRefine.setVisibility(View.VISIBLE);
			
			ImageView ivActionBarImage = (ImageView) findViewById(R.id.control_action_bar_button1_image);
			ivActionBarImage.setImageResource(R.drawable.ico_control_action_bar_refine);
			_ivActionBarRefine.setOnClickListener(actionBarButtonOnClickListener);
			
			// detailInfo
			_journeyVehicle = ((AppUIShareData) getApplication())
					.getJourneyVehicle();
			// Comes from getJourneyPeroid, while onResume compares against getReportPeroid. A
			// difference between the two is what starts a refetch.
			_journeyPeriod = ((AppUIShareData) getApplication()).getJourneyPeroid();
			_journeyReport = ((AppUIShareData) getApplication())
					.getJourneyReport();

			String vehicleLabel;
			// The driver label is appended after a space when it is non-empty. For example,
			// vehicle "Van 3" with driver "J. Doe" shows "Van 3 J. Doe". A null or empty driver
			// label shows only "Van 3".
			String driverLabel = AppUIUtils.getDriverLabel(dataManager, _journeyVehicle);
			if (driverLabel!=null && driverLabel.length()>0)
				vehicleLabel = _journeyVehicle.getLabel() + " " + driverLabel;
			else
				vehicleLabel = _journeyVehicle.getLabel();
			((TextView) findViewById(R.id.page_journey_report_vehicle)).setText(vehicleLabel);
			((TextView) findViewById(R.id.page_journey_report_date)).setText(AppUIUtils.getReportPeriodDisplay(_journeyPeriod));
			
			// Both branches set both views, so the outcome does not depend on their visibility in
			// the layout. An empty detail list hides the totals and shows the no-data message
			// instead.
			if (_journeyReport.JourneyReportDetails.size() > 0) {
				findViewById(R.id.page_journey_report_summary).setVisibility(View.VISIBLE);
				findViewById(R.id.page_journey_report_no_data_available).setVisibility(View.GONE);				
				((TextView) findViewById(R.id.page_journey_report_summary_idling)).setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalIdling));
				((TextView) findViewById(R.id.page_journey_report_summary_driving)).setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalDriving));
				((TextView) findViewById(R.id.page_journey_report_summary_standing)).setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalStanding));
				((TextView) findViewById(R.id.page_journey_report_summary_distance)).setText(AppUIUtils.distanceToString(this, _journeyReport.TotalDistance));
			}
			else {
				findViewById(R.id.page_journey_report_summary).setVisibility(View.GONE);
				findViewById(R.id.page_journey_report_no_data_available).setVisibility(View.VISIBLE);
			}
			
			_listView = (ListView) findViewById(R.id.page_journey_report_center);
			// The adapter holds no data of its own. It reads the activity's _journeyReport each
			// time it is asked.
			_adpJourneyReport = new AdpJourneyReport();
			_listView.setAdapter(_adpJourneyReport);
			
			_viewLogo = (View) findViewById(R.id.control_action_bar_pebble);
			// Opens the home screen on top without finishing this activity.
			_viewLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvTravelAndStopsReport.this, AtvHome.class);
					startActivity(intent);
				}
			});
			
		}
		catch (Exception ex){
			// A setup failure is logged and broadcast, and the activity stays open with whatever
			// views were set before the exception.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName()); 
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The refetch runs only when the period differs and no earlier task is still pending or
		// running. For example, if the report was shown for one period and the user picked another
		// in AtvReportPeriod, returning here triggers a fetch.
		int period =  ((AppUIShareData) getApplication()).getReportPeroid();
		if (_journeyPeriod!=period && (_requestJourneyReportTask == null || _requestJourneyReportTask.getStatus() == AsyncTask.Status.FINISHED)){
			// allowJourneyReport can refuse the request. In that case the threshold-exceeded
			// message is shown and no fetch starts.
			if (AppUIUtils.allowJourneyReport(getApplication(), this.getApplicationContext(), period)) {
				_requestJourneyReportTask = new RequestJourneyReportTask();
				_requestJourneyReportTask.execute();
			} else
				AppUIUtils.showErrorDialog(this, AppUIUtils.getThresholdExceededMessage(this.getApplicationContext()));
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away, and the field is cleared so a late
		// onPostExecute skips its dismiss.
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
		_progressDialog = null;
		super.onDestroy();
	}

	/******************/
	/**button clicks***/
	/******************/
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The listener is attached only to the refine button, and it still checks the view
			// before opening the period picker.
			if (view.equals(_ivActionBarRefine)) {
				Intent intent = new Intent();
				intent.setClass(AtvTravelAndStopsReport.this, AtvReportPeriod.class);
				startActivity(intent);
			}
		}
	};
	
	/******************/
	/*****adapter******/
	/******************/
	private class AdpJourneyReport extends BaseAdapter {

		public AdpJourneyReport() {
		}

		public int getCount() {
			// The count follows whichever report is current, so it changes after
			// RequestJourneyReportTask swaps the report in.
			return _journeyReport.JourneyReportDetails.size();
		}

		public Object getItem(int position) {
			return _journeyReport.JourneyReportDetails.get(position);
		}

		public long getItemId(int position) {
			// The row id is just the position, so ids are not stable across a report swap.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try
			{
				// A recycled row is refilled in place. A new one is inflated only when the list
				// has none to reuse.
				if (convertView == null) {
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout) li.inflate(
							R.layout.page_journey_report_item, null);
				}
				
				CTravelAndStopsReportDetail journeyReportDetail = (CTravelAndStopsReportDetail) _journeyReport.JourneyReportDetails
						.get(position);
				
				((TextView) convertView.findViewById(R.id.page_journey_report_item_start_time)).setText(DateUtils.dateToFormattedDateString(AtvTravelAndStopsReport.this, journeyReportDetail.StartTime) + " " +
																										DateUtils.dateToLocallyFormattedTimeString(AtvTravelAndStopsReport.this, journeyReportDetail.StartTime));
				
				TextView startPOI = (TextView) convertView.findViewById(R.id.page_journey_report_item_start_poi);
				// A POI that is blank after trimming hides its view. Otherwise the POI is shown in
				// brackets, e.g. "Depot" becomes "[Depot]". Visibility is set in both branches
				// because recycled rows keep their previous state.
				if (journeyReportDetail.StartPOI.trim().equals(""))
					startPOI.setVisibility(View.GONE);
				else {
					startPOI.setVisibility(View.VISIBLE);
					startPOI.setText("[" + journeyReportDetail.StartPOI + "]");
				}
				
				// A null or empty address shows the resolving text and starts a background task
				// for this detail. When the task finishes, the list is redrawn and this row is
				// rebuilt from the detail.
				if (journeyReportDetail.StartAddress != null
						&& !journeyReportDetail.StartAddress.equals(""))
					((TextView) convertView.findViewById(R.id.page_journey_report_item_start_address)).setText(journeyReportDetail.StartAddress);
				else {
					((TextView) convertView.findViewById(R.id.page_journey_report_item_start_address)).setText(getString(R.string.address_resolving));
					new ResolveJourneyReportDetailStartAddressTask().execute(journeyReportDetail);
				}
				
				// End times earlier than this fixed cutoff timestamp are shown as "--" instead of
				// a date and time.
				Date dtNull=DateUtils.utcTimeStampToDate("20000101000000");			
				if (dtNull.after(journeyReportDetail.EndTime)) 
					((TextView) convertView.findViewById(R.id.page_journey_report_item_end_time)).setText("--");
				else
					((TextView) convertView.findViewById(R.id.page_journey_report_item_end_time)).setText(DateUtils.dateToFormattedDateString(AtvTravelAndStopsReport.this, journeyReportDetail.EndTime) + " " +
							  												DateUtils.dateToLocallyFormattedTimeString(AtvTravelAndStopsReport.this, journeyReportDetail.EndTime));

				TextView endPOI = (TextView) convertView.findViewById(R.id.page_journey_report_item_end_poi);
				// Follows the same blank-means-hidden rule as the start POI.
				if (journeyReportDetail.EndPOI.trim().equals(""))
					endPOI.setVisibility(View.GONE);
				else {
					endPOI.setVisibility(View.VISIBLE);
					endPOI.setText("[" + journeyReportDetail.EndPOI + "]");
				}
				
				// Mirrors the start address path, but through the end-address task.
				if (journeyReportDetail.EndAddress != null
						&& !journeyReportDetail.EndAddress.equals(""))
					((TextView) convertView.findViewById(R.id.page_journey_report_item_end_address)).setText(journeyReportDetail.EndAddress);
				else {
					((TextView) convertView.findViewById(R.id.page_journey_report_item_end_address)).setText(getString(R.string.address_resolving));
					new ResolveJourneyReportDetailEndAddressTask().execute(journeyReportDetail);
				}
				
				((TextView) convertView.findViewById(R.id.page_journey_report_item_distance)).setText(AppUIUtils.distanceToString(AtvTravelAndStopsReport.this, journeyReportDetail.Distance));
				((TextView) convertView.findViewById(R.id.page_journey_report_item_duration)).setText(DateUtils.absoluteMinutesToFormattedString(journeyReportDetail.Duration));
				
				// The view id is offset from the position, e.g. position 3 gets id 10003.
				convertView.setId(position + 10000);
				
			}
			catch (Exception ex){
				// A failing row is logged and broadcast, and the view is still returned, possibly
				// only partly filled.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName()); 
			}
			return convertView;
		}

	}

	/******************/
	/***async tasks***/
	/******************/
	private class RequestJourneyReportTask extends AsyncTask<Void, Void, CTravelAndStopsReport> {

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate (true) and not cancelable (false), so it stays up until
			// onPostExecute or onDestroy dismisses it.
			_progressDialog = ProgressDialog.show(AtvTravelAndStopsReport.this, "", getString(R.string.alert_dialog_progressing),
					true, false);
		}

		@Override
		protected CTravelAndStopsReport doInBackground(Void... params) {
			
			CTravelAndStopsReport journeyReport = null;
			try {
				// Both calendars start at the current local time, and only the start is moved
				// back. For example, a diff of 7 makes the range run from 7 days ago up to now.
				Calendar startCal = DateUtils.getLocalCalendar(getApplicationContext());
				Calendar endCal = DateUtils.getLocalCalendar(getApplicationContext());
				// The period is read again here, so the request uses the app's report period at
				// the moment the task runs.
				int period = ((AppUIShareData) getApplication()).getReportPeroid();
				int diff = AppUIUtils.getReportPeriodDiff(period);
				startCal.add(Calendar.DATE, -diff);
	
				String startTime = DateUtils.getTimeStampFromCalendar(startCal);
				String endTime = DateUtils.getTimeStampFromCalendar(endCal);
				
				// The weekend flag string comes from the same period code and goes to the data
				// manager as it is.
				String weekend = AppUIUtils.getReportPeriodIncludeWeekend(period);
				
				journeyReport = dataManager.getTravelAndStopsReport(_journeyVehicle.getId(), startTime,
						endTime, weekend);
			}
			catch (Exception ex){
				// On an exception journeyReport stays null, which onPostExecute reports with an
				// error dialog.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName()); 
			}
			return journeyReport;
		}

		@Override
		protected void onPostExecute(CTravelAndStopsReport journeyReport) {
			try
			{
				// Null when onDestroy has already dismissed and cleared the dialog.
				if (_progressDialog != null)
					_progressDialog.dismiss();
				
				if (journeyReport != null) {
					
					// _journeyPeriod changes only on success. After a failed fetch it still
					// differs from the report period, so the next onResume tries again.
					_journeyPeriod = ((AppUIShareData) getApplication()).getReportPeroid();
					_journeyReport = journeyReport;
					
					String vehicleLabel;
					String driverLabel = AppUIUtils.getDriverLabel(dataManager, _journeyVehicle);
					if (driverLabel!=null && driverLabel.length()>0)
						vehicleLabel = _journeyVehicle.getLabel() + " " + driverLabel;
					else
						vehicleLabel = _journeyVehicle.getLabel();
					((TextView) findViewById(R.id.page_journey_report_vehicle)).setText(vehicleLabel);
					((TextView) findViewById(R.id.page_journey_report_date)).setText(AppUIUtils.getReportPeriodDisplay(_journeyPeriod));
					
					// This repeats the onCreate summary logic for the new report, including the
					// no-data case.
					if (_journeyReport.JourneyReportDetails.size() > 0) {
						findViewById(R.id.page_journey_report_summary).setVisibility(View.VISIBLE);
						findViewById(R.id.page_journey_report_no_data_available).setVisibility(View.GONE);
						((TextView) findViewById(R.id.page_journey_report_summary_idling)).setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalIdling));
						((TextView) findViewById(R.id.page_journey_report_summary_driving)).setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalDriving));
						((TextView) findViewById(R.id.page_journey_report_summary_standing)).setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalStanding));
						((TextView) findViewById(R.id.page_journey_report_summary_distance)).setText(AppUIUtils.distanceToString(AtvTravelAndStopsReport.this, _journeyReport.TotalDistance));
					}
					else {
						findViewById(R.id.page_journey_report_summary).setVisibility(View.GONE);
						findViewById(R.id.page_journey_report_no_data_available).setVisibility(View.VISIBLE);
					}
					
					// Makes the adapter rebuild its rows from the new _journeyReport.
					_adpJourneyReport.notifyDataSetChanged();									
				}
				else
					AppUIUtils.showErrorDialog(AtvTravelAndStopsReport.this, getString(R.string.page_journey_vehicle_request_journey_report_error));
			}
			catch (Exception ex){
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName()); 
			}
		}

	}
	
	private class ResolveJourneyReportDetailStartAddressTask extends
			AsyncTask<CTravelAndStopsReportDetail, Void, Void> {

		@Override
		protected Void doInBackground(CTravelAndStopsReportDetail... journeyReportDetails) {
			// getView passes one detail per task, but the loop resolves however many are given.
			for (CTravelAndStopsReportDetail journeyReportDetail : journeyReportDetails)
				dataManager.resolveJourneyReportDetailStartAddress(
						AtvTravelAndStopsReport.this, journeyReportDetail);

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The redraw rebuilds each visible row from its detail, so a resolved start address
			// replaces the resolving text.
			_adpJourneyReport.notifyDataSetChanged();
		}
	}

	private class ResolveJourneyReportDetailEndAddressTask extends
			AsyncTask<CTravelAndStopsReportDetail, Void, Void> {

		@Override
		protected Void doInBackground(CTravelAndStopsReportDetail... journeyReportDetails) {
			for (CTravelAndStopsReportDetail journeyReportDetail : journeyReportDetails)
				dataManager.resolveJourneyReportDetailEndAddress(
						AtvTravelAndStopsReport.this, journeyReportDetail);

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Redraws after end-address resolution in the same way as the start-address task.
			_adpJourneyReport.notifyDataSetChanged();
		}
	}
}
