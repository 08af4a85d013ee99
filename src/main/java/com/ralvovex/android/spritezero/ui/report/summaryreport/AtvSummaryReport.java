/*
 * Shows a summary report for one vehicle group: totals at the top and a list with one row per
 * vehicle. onCreate takes the group, the period and an already fetched report from the shared
 * AppUIShareData application object. onCreate sends the user to AtvLogin when data is not loaded,
 * and closes when no group or report is shared. onResume compares the shared report period with
 * the one on screen; if they differ and no request is pending or running, RequestSummaryReportTask
 * fetches a new report through CDataManager off the UI thread. onPostExecute then rebinds the
 * header and tells the adapter, which reads _summaryReport directly, to redraw.
 */
package com.ralvovex.android.spritezero.ui.report.summaryreport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CSummaryReport;
import com.ralvovex.android.spritezero.model.CSummaryReportVehicle;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.report.AtvReportPeriod;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;

public class AtvSummaryReport extends FmAbstractActivity { 
	
	/**
	 * Singleton from onCreate; used by the background fetch and for driver labels in each row.
	 */
	private CDataManager dataManager = null;
	
	/**
	 * Set from the starting intent's extra and defaults to false; it selects which branch
	 * onKeyDown takes.
	 */
	private boolean invokedBySqVehicleGroup = false;
	
	private ListView _listView;
	
	private View _viewLogo;

	private AdpSummaryReport _adpSummaryReport;
	
	/**
	 * Group whose report is shown; its group id is what the background fetch requests.
	 */
	private CVehicleGroup _summaryReportUser;
	/**
	 * Period the shown report covers; onResume compares it with the shared period, and it changes
	 * only after a successful fetch.
	 */
	private int _summaryReportPeriod;
	/**
	 * Single source for both the totals header and the adapter, so replacing it and notifying the
	 * adapter refreshes the whole page.
	 */
	private CSummaryReport _summaryReport;
	
	private View _ivActionBarRefine;
	
	/**
	 * Shown for the length of a fetch and dismissed in onPostExecute or onDestroy.
	 */
	private ProgressDialog _progressDialog;
	
	/**
	 * Latest fetch, kept so onResume can tell whether one is still pending or running and avoid
	 * starting a second.
	 */
	private RequestSummaryReportTask _requestSummaryReportTask;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
    	// Any exception during setup is logged and broadcast instead of ending the activity with a
    	// crash.
    	try{

    		super.onCreate(savedInstanceState);
    		
    		setContentView(R.layout.page_summary_report);

    		dataManager = CDataManager.getInstance(getApplicationContext());
    		
            Intent startingIntent = getIntent();
    		
            invokedBySqVehicleGroup = startingIntent.getBooleanExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", false);
        	
        	// The login screen is started on top, and this activity closes.
        	if(!((AppUIShareData)getApplication()).isDataLoaded()){
        		
        		Intent intent = new Intent();
        		intent.setClass(AtvSummaryReport.this, AtvLogin.class);
        		startActivity(intent);
        		finish();
        		return;
        	
        	}
    		
    		// Without a shared group or report there is nothing to show, so the activity closes
    		// before any view is bound.
    		if(((AppUIShareData)getApplication()).getSummaryReportGroup() == null || ((AppUIShareData)getApplication()).getSummaryReport() == null){
    			
    			finish();
    			return;
    		}    		
    		
    		// Action Bar
        	TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
        	tvActionBar.setText(getString(R.string.page_summary_report_action_bar));
        	
        	_ivActionBarRefine = findViewById(R.id.control_action_bar_button1);
        	_ivActionBarRefine.setVisibility(View.VISIBLE);
        	
        	ImageView ivActionBarRefine = (ImageView) findViewById(R.id.control_action_bar_button1_image);
        	ivActionBarRefine.setImageResource(R.drawable.ico_control_action_bar_refine);
        	_ivActionBarRefine.setOnClickListener(actionBarButtonOnClickListener);
        	
    		// User
        	_summaryReportUser = ((AppUIShareData)getApplication()).getSummaryReportUser();
        	// Seeds the shown period so the first onResume only refetches when the shared period
        	// has already moved on.
        	_summaryReportPeriod = ((AppUIShareData)getApplication()).getSummaryReportPeroid();
        	_summaryReport = ((AppUIShareData)getApplication()).getSummaryReport();
        	
        	TextView tvUserName = (TextView) findViewById(R.id.page_summary_report_user);
        	tvUserName.setText(_summaryReportUser.getGroupName());
        	
        	// Date
        	TextView tvDate = (TextView) findViewById(R.id.page_summary_report_date);
        	tvDate.setText(AppUIUtils.getReportPeriodDisplay(_summaryReportPeriod));
        	
        	// Summary
        	if(_summaryReport.SummaryReportVehicles.size() > 0){

        		findViewById(R.id.page_summary_report_summary).setVisibility(View.VISIBLE);
            	findViewById(R.id.page_summary_report_no_data_available).setVisibility(View.GONE);
            	
        		// Idling
        		TextView tvIdling = (TextView) findViewById(R.id.page_summary_report_summary_idling);
            	// Totals arrive as "H:M" strings, so "01:30" displays as "1h 30m" and "00:45" as
            	// "45m".
            	tvIdling.setText(getCorrectTimeString(_summaryReport.TotalIdling));
            	
            	// Driving
        		TextView tvDriving = (TextView) findViewById(R.id.page_summary_report_summary_driving);
        		tvDriving.setText(getCorrectTimeString(_summaryReport.TotalDriving));
            	
            	// Stops
        		TextView tvStops = (TextView) findViewById(R.id.page_summary_report_summary_stops);
        		tvStops.setText(_summaryReport.TotalStops);
            	
            	// Standing
        		TextView tvStanding = (TextView) findViewById(R.id.page_summary_report_summary_standing);
        		tvStanding.setText(getCorrectTimeString(_summaryReport.TotalStanding));
            	
            	// Distance
            	if(_summaryReport.TotalDistance.equals("")){

            		TextView tvDistance = (TextView) findViewById(R.id.page_summary_report_summary_distance);
        			tvDistance.setText(_summaryReport.TotalDistance);
            	
            	}else{
            		
            		TextView tvDistance = (TextView) findViewById(R.id.page_summary_report_summary_distance);
        			tvDistance.setText(AppUIUtils.distanceToString(this, Float.valueOf(_summaryReport.TotalDistance).floatValue()));
                	
            	}
            	
        	}else{

        		findViewById(R.id.page_summary_report_summary).setVisibility(View.GONE);
            	findViewById(R.id.page_summary_report_no_data_available).setVisibility(View.VISIBLE);
        	}
        		
        	// Center
    		_listView = (ListView)findViewById(R.id.page_summary_report_center);
    		    		
    		// The adapter copies nothing and reads _summaryReport on every call.
    		_adpSummaryReport = new AdpSummaryReport();
    		
        	_listView.setAdapter(_adpSummaryReport);
        	
        	// Pebble
    		_viewLogo =  findViewById(R.id.control_action_bar_pebble);
    		// Opens AtvHome on top without finishing this activity.
    		_viewLogo.setOnClickListener(new View.OnClickListener() {
	
    			@Override
    			public void onClick(View arg0) {

    				Intent intent = new Intent();
    		    	intent.setClass(AtvSummaryReport.this, AtvHome.class);
    		    	startActivity(intent);		    	
    			}
    		});
    	
        }catch(Exception e){

    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
    		AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
    	}
    }
	
	@Override
	protected void onDestroy() {
		// Dismisses a dialog left showing by a fetch still running when the activity is destroyed,
		// and drops the reference.
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
		_progressDialog = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
				
		super.onResume();
        
    	int reportPeroid = ((AppUIShareData)getApplication()).getReportPeroid();

		// Refetches only when the shared period differs from the shown one and no task is pending
		// or running. For example, with 1 shown and 2 shared, a task starts; a resume while it
		// runs starts nothing. A failed fetch leaves the period unchanged, so the next resume
		// tries again.
		if(_summaryReportPeriod != reportPeroid && (_requestSummaryReportTask == null || _requestSummaryReportTask.getStatus() == AsyncTask.Status.FINISHED)){

			// Report thresholds
			if (AppUIUtils.allowSummaryReport(getApplication(), getApplicationContext(), reportPeroid)) {
				
				_requestSummaryReportTask = new RequestSummaryReportTask();
				_requestSummaryReportTask.execute();
			
			}else{
				
				AppUIUtils.showErrorDialog(this, AppUIUtils.getThresholdExceededMessage(getApplicationContext()));
			}
		}
	}
	
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// The listener is used only for the refine button, and any other view is ignored.
			if(v.equals(_ivActionBarRefine)){
					
				Intent intent = new Intent();
				intent.setClass(AtvSummaryReport.this, AtvReportPeriod.class);
				startActivity(intent);				
			}
		}
	};
		
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When opened from the vehicle group flow, Back clears the shared vehicle group, and every
        // key then gets the default handling.
        if (invokedBySqVehicleGroup) {
        	
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	((AppUIShareData)getApplication()).setVehicleGroup(null);
            }
            
            return super.onKeyDown(keyCode, event);
            
        } else {
        	
            // Only the first Back event finishes the activity; repeats of a held Back, and every
            // other key, return false without reaching super.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            	finish();
                return true;
            }

            return false;
        }
    }
    
    /**
     * Turns "H:M" into "Hh Mm", or just "Mm" when hours are zero, and drops leading zeros: "02:07"
     * becomes "2h 7m" and "00:05" becomes "5m". A failure is logged and the input comes back
     * unchanged, because time is reassigned only after both parts parse.
     */
    private String getCorrectTimeString (String time) {

    	try{
    	
    		String[] timePieces = time.split(":");
    	
    		// Strings without exactly one colon, such as "1:2:3" or "90", are returned untouched.
    		if (timePieces.length == 2) {
    		    int hours = Integer.valueOf(timePieces[0]);
    		    int mins = Integer.valueOf(timePieces[1]);
    		    
    		    if (hours == 0) {
    		    	
    		    	time = String.valueOf(mins) + "m";
    		    	
    		    } else {
    		    	
    		    	time = String.valueOf(hours) + "h " + String.valueOf(mins) + "m";
    		    }
    		}
    		
    	}catch(Exception e){

    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
    		AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());

    	}
    	
    	return time;
    }
   
    /**
     * Presents SummaryReportVehicles in order, with the position doubling as the item id.
     */
    private class AdpSummaryReport extends BaseAdapter{
    	
    	public AdpSummaryReport(){

    		super();
    	}
    	
		@Override
		public int getCount() {

			return _summaryReport.SummaryReportVehicles.size();
		}

		@Override
		public Object getItem(int position) {
			
			return _summaryReport.SummaryReportVehicles.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					
			try{

				// Recycled rows are rebound in place, so every field below must be set in both
				// branches to clear values from a previous vehicle.
				if (convertView == null) {
	            		            	
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (RelativeLayout)inflater.inflate(R.layout.page_summary_report_item, null);
	            }

				CSummaryReportVehicle summaryReportVehicle = _summaryReport.SummaryReportVehicles.get(position);

				TextView tvVehicleName = (TextView)convertView.findViewById(R.id.page_summary_report_item_bar_vehicle);
				tvVehicleName.setText(summaryReportVehicle.getLabel());
				
				TextView tvDriverName = (TextView)convertView.findViewById(R.id.page_summary_report_item_bar_driver);
				String driverLabel = AppUIUtils.getDriverLabel(dataManager, summaryReportVehicle);
				// The bar height is set on both paths, 60 with a driver line and 30 without,
				// because a recycled row keeps whatever height it last had.
				RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) ((RelativeLayout) convertView.findViewById(R.id.page_summary_report_item_bar)).getLayoutParams();
				if(driverLabel != null && driverLabel.length() > 0){
					
					params.height = 60;
					tvDriverName.setVisibility(View.VISIBLE);
					tvDriverName.setText(driverLabel);
					
				}else{
					
					params.height = 30;
					tvDriverName.setVisibility(View.GONE);
				}
				
				//Idling
				TextView tvIdling = (TextView)convertView.findViewById(R.id.page_summary_report_item_idling);
				tvIdling.setText(getCorrectTimeString(summaryReportVehicle.getIdling()));
				
				//Driving
				TextView tvDriving = (TextView)convertView.findViewById(R.id.page_summary_report_item_driving);
				tvDriving.setText(getCorrectTimeString(summaryReportVehicle.getDriving()));
				
				//Stops
				TextView tvStops = (TextView)convertView.findViewById(R.id.page_summary_report_item_stops);
				tvStops.setText(summaryReportVehicle.getStops());
				
				//Standing
				TextView tvStanding = (TextView)convertView.findViewById(R.id.page_summary_report_item_standing);
				tvStanding.setText(getCorrectTimeString(summaryReportVehicle.getStanding()));
				
				//Distance
				if(summaryReportVehicle.getDistance().equals("")){
					
					TextView tvDistance = (TextView)convertView.findViewById(R.id.page_summary_report_item_distance);
					tvDistance.setText(summaryReportVehicle.getDistance());
					
				}else{

					TextView tvDistance = (TextView)convertView.findViewById(R.id.page_summary_report_item_distance);
					tvDistance.setText(AppUIUtils.distanceToString(AtvSummaryReport.this, Float.valueOf(summaryReportVehicle.getDistance()).floatValue()));
				}
				
				//MaxSpeed
				if(summaryReportVehicle.getMaxSpeed().equals("")){
					
					TextView tvMaxSpeed = (TextView)convertView.findViewById(R.id.page_summary_report_item_max_speed);
					tvMaxSpeed.setText(summaryReportVehicle.getMaxSpeed());
					
				}else{

					TextView tvMaxSpeed = (TextView)convertView.findViewById(R.id.page_summary_report_item_max_speed);
					tvMaxSpeed.setText(AppUIUtils.speedToString(AtvSummaryReport.this, Float.valueOf(summaryReportVehicle.getMaxSpeed()).floatValue()));
				}
							
			}catch(Exception e){

	    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
	    		AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
	    	}

			return convertView;
		}
   }
    
   private class RequestSummaryReportTask extends AsyncTask<Void, Void, CSummaryReport>{
		
		@Override
		protected void onPreExecute() {

			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			_progressDialog = ProgressDialog.show(	AtvSummaryReport.this, 
													"",
													AtvSummaryReport.this.getString(R.string.alert_dialog_progressing), 
													true, 
													false);			
		}

		@Override
		protected CSummaryReport doInBackground(Void... params) {

			// End is the current local time and start is that time moved back by
			// getReportPeriodDiff days; a diff of 7 gives a range from seven days ago to now.
			Calendar startDateCal = DateUtils.getLocalCalendar(getApplicationContext());
			Calendar endDateCal = DateUtils.getLocalCalendar(getApplicationContext());

			// The period is read from the shared state at fetch time, not from
			// _summaryReportPeriod.
			int reportPeriod = ((AppUIShareData)getApplication()).getReportPeroid();
			
    		startDateCal.add(Calendar.DATE, -AppUIUtils.getReportPeriodDiff(reportPeriod));

			String startDate = DateUtils.getTimeStampFromCalendar(startDateCal);
        	String endDate = DateUtils.getTimeStampFromCalendar(endDateCal);
        	String includeWeekend = AppUIUtils.getReportPeriodIncludeWeekend(reportPeriod);

			// Runs on the background thread; a null result is treated as failure in onPostExecute.
			CSummaryReport summaryReport = dataManager.getSummaryReport(_summaryReportUser.getGroupId(), startDate, endDate, includeWeekend);

			return summaryReport;
		}
    
		@Override
	    protected void onPostExecute(CSummaryReport result) {

			try{
				
	    		if(_progressDialog != null){
				
	    			_progressDialog.dismiss();
	    		}
	    		
	        	if(result != null){
	
	        		// Recording the period only here, on success, is what stops onResume from
	        		// fetching again.
	        		_summaryReportPeriod = ((AppUIShareData)getApplication()).getReportPeroid();
	        		_summaryReport = result;
	        		
	        		// User
	            	TextView tvUserName = (TextView) findViewById(R.id.page_summary_report_user);
	            	tvUserName.setText(_summaryReportUser.getGroupName());
	            	
	            	// Date
	            	TextView tvDate = (TextView) findViewById(R.id.page_summary_report_date);
	            	tvDate.setText(AppUIUtils.getReportPeriodDisplay(_summaryReportPeriod));
	            	
	            	// Summary
	            	if(_summaryReport.SummaryReportVehicles.size() > 0){

	            		findViewById(R.id.page_summary_report_summary).setVisibility(View.VISIBLE);
	                	findViewById(R.id.page_summary_report_no_data_available).setVisibility(View.GONE);

	            		// Idling
	            		TextView tvIdling = (TextView) findViewById(R.id.page_summary_report_summary_idling);
	                	tvIdling.setText(getCorrectTimeString(_summaryReport.TotalIdling));
	                	
	                	// Driving
	            		TextView tvDriving = (TextView) findViewById(R.id.page_summary_report_summary_driving);
	            		tvDriving.setText(getCorrectTimeString(_summaryReport.TotalDriving));
	                	
	                	// Stops
	            		TextView tvStops = (TextView) findViewById(R.id.page_summary_report_summary_stops);
	            		tvStops.setText(_summaryReport.TotalStops);
	                	
	                	// Standing
	            		TextView tvStanding = (TextView) findViewById(R.id.page_summary_report_summary_standing);
	            		tvStanding.setText(getCorrectTimeString(_summaryReport.TotalStanding));
	                	
	                	// Distance
	                	if(_summaryReport.TotalDistance.equals("")){

	                		TextView tvDistance = (TextView) findViewById(R.id.page_summary_report_summary_distance);
	            			tvDistance.setText(_summaryReport.TotalDistance);
	                	
	                	}else{
	                		
	                		TextView tvDistance = (TextView) findViewById(R.id.page_summary_report_summary_distance);
	            			tvDistance.setText(AppUIUtils.distanceToString(AtvSummaryReport.this, Float.valueOf(_summaryReport.TotalDistance).floatValue()));
	                	}

	            	}else{

	            		findViewById(R.id.page_summary_report_summary).setVisibility(View.GONE);
	                	findViewById(R.id.page_summary_report_no_data_available).setVisibility(View.VISIBLE);
	            	}
	            	
	            	// Needed because the adapter reads the replaced _summaryReport and does not
	            	// otherwise know its size changed.
	            	_adpSummaryReport.notifyDataSetChanged();
	
	        	}else{
	        		
	        		//Inform user
	        		AppUIUtils.showErrorDialog(AtvSummaryReport.this, getString(R.string.page_summary_report_user_request_summary_resport_error));
	        	}

	        }catch(Exception e){

	    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
	    		AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
	    	}
		}
   }
}
