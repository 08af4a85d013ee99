/*
 * Shows vehicle groups one tree level at a time and lets the user either drill into a subgroup or
 * pick a group for another screen. onCreate fills listGroups, and initialGroups keeps a copy so
 * the rows can be restored after a search. Tapping the expand icon stores the tapped group as
 * current in CDataManager and opens a new instance of this screen, passing invokingIntent along.
 * Tapping a row turns the group into a CVehicleGroup of vehicle ids and stores it in the shared
 * application state. Depending on invokingIntent, it then opens a target screen or requests a
 * summary report. Text in the search box replaces the rows with matches from the whole tree.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CSqVehicle;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CSummaryReport;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractListActivity;
import com.ralvovex.android.spritezero.ui.garmin.AtvChooseVehicle;
import com.ralvovex.android.spritezero.ui.history.AtvHistoryVehicle;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.report.journey.AtvTravelAndStopsVehicle;
import com.ralvovex.android.spritezero.ui.report.summaryreport.AtvSummaryReport;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;
import com.ralvovex.android.spritezero.utility.sq.SqVehicleGroupUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Spritezero version of Group Screen
 */
public class AtvSqVehicleGroup extends FmAbstractListActivity {

	/**
	 * The adapter reads listGroups directly, so listGroups is changed in place (clear and addAll)
	 * and never reassigned after onCreate.
	 */
	private AdpSqVehicleGroup adp = null;
	private List<CSqVehicleGroup> listGroups = null;
	private List<CSqVehicleGroup> initialGroups = null;
	private EditText editTextSearch;
	private CDataManager dataManager = null;
	/**
	 * Selects what a row tap does in onListItemClick: 1 to 5 each pick a target, and any other
	 * value (0 by default) only updates the shared state.
	 */
	private int invokingIntent = 0;
	private ProgressDialog _progressDialog;

	private View viewLogoHomeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = CDataManager.getInstance(getApplicationContext());

		invokingIntent = getIntent().getIntExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 0);
		// The current group is the one a previous instance stored through imageOnClickListener
		// before starting this screen.
		CSqVehicleGroup group = dataManager.getCurrentSqVehicleGroup();

		setContentView(R.layout.page_sq_vehicle_groups);

		TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
		listGroups = new ArrayList<CSqVehicleGroup>();
		
		editTextSearch = (EditText) findViewById(R.id.page_sq_vehicle_vehicle_search_keyword);
		editTextSearch.addTextChangedListener(searchTextWatcher);
		
		this.dataManager = CDataManager.getInstance(getApplicationContext());
		boolean isRoot = getIntent().getBooleanExtra(
				"com.ralvovex.android.spritezero.extra.sqvehiclegroup.root",
				false);
		// In root mode the current group itself is the only row, under the "Top" label.
		if (isRoot) {
			tvActionBar.setText("Top");
			listGroups.add(group);
		} else {
			tvActionBar.setText(group.getName());
			// A subgroup is listed only if it has subgroups or vehicles. For example, subgroups A
			// (two vehicles), B (nothing) and C (one subgroup) give rows A and C.
			if (group.getSubGroups() != null) {
				for (CSqVehicleGroup g : group.getSubGroups()) {
					if ((g.getSubGroups() != null && g.getSubGroups().size() > 0) 
						||
						(g.getVehicles() != null && g.getVehicles().size() > 0)) {
						listGroups.add(g);
					}
				}
			}

		}
		// The copy is taken after filtering and kept separate from listGroups, which search
		// clears, so an empty search box can bring back exactly these rows.
		initialGroups = new ArrayList<CSqVehicleGroup>(listGroups);
		adp = new AdpSqVehicleGroup();
		setListAdapter(adp);
		
		// launch home
		viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
		viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	((AppUIShareData)getApplication()).setIsHistoryFromRouteReplay(false);
	        	Intent i = new Intent();
	    		i.setClass(AtvSqVehicleGroup.this, AtvHome.class);
	    	    startActivity(i);  
	        }
	    });
	}//create

	private View.OnClickListener imageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The group comes from the tag getView set on this icon.
			CSqVehicleGroup group = (CSqVehicleGroup) v.getTag();
			Intent i = new Intent();
			i.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", invokingIntent);
			i.setClass(AtvSqVehicleGroup.this, AtvSqVehicleGroup.class);
			
			// Must be set before startActivity, because the new instance reads it in onCreate.
			dataManager.setCurrentSqVehicleGroup(group);
			startActivity(i);
		}
	};

	private class AdpSqVehicleGroup extends BaseAdapter {

		@Override
		public int getCount() {
			return listGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return listGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, since the list can be replaced by a search.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			try{
				// Recycled rows are reused, and a layout is inflated only when there is none.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = (RelativeLayout) inflater.inflate(R.layout.page_sq_vehicle_group_item, null);
				}
	
				CSqVehicleGroup group = listGroups.get(position);
				TextView tv = (TextView) view.findViewById(R.id.page_sq_group_name);
				tv.setText(group.getName());
	
				ImageView image = (ImageView) view.findViewById(R.id.page_sq_group_expand_icon);
				// Only groups with subgroups get a visible, clickable icon. The tag is set each
				// time because a recycled row may have shown another group.
				if (group.getSubGroups() == null || group.getSubGroups().size() == 0) {
					image.setVisibility(View.INVISIBLE);
				} else {
					image.setOnClickListener(imageOnClickListener);
					image.setTag(group);
					image.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e) {
				// On failure the error is logged and broadcast, and the view is still returned so
				// the list can draw.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}

			return view;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		CSqVehicleGroup sqGroup = listGroups.get(position);
		// Rows whose group has a null vehicle list do nothing when tapped.
		if(sqGroup.getVehicles() != null){
			
			CVehicleGroup fmGroup = new CVehicleGroup();
			// The TreeSet drops vehicles reached more than once through nested subgroups and
			// orders them by CSqVehicle's own ordering.
			Set<CSqVehicle> vehicles = new TreeSet<CSqVehicle>();
			SqVehicleGroupUtility.getAllSubVehiclesForGroup(sqGroup, vehicles);
			List<Integer> vids = new ArrayList<Integer>();
			for(CSqVehicle v1 : vehicles){
				vids.add(v1.getId());
			}
			fmGroup.setVehicleIds(vids);
			fmGroup.setGroupName(sqGroup.getName());
			fmGroup.setGroupId(sqGroup.getId());
			
			((AppUIShareData) getApplication()).setVehicleSearchKeyword("");
			((AppUIShareData) getApplication()).setVehicleGroup(fmGroup);
			((AppUIShareData) getApplication()).setVehicleFirstPosition(-1);
			((AppUIShareData) getApplication()).setVehicleFirstTop(0);
			
			// Each branch stores the group under the key its target screen reads, then opens that
			// screen with CLEAR_TOP so an existing instance is brought forward, and marks it as
			// invoked from here.
			if (invokingIntent == 1) {
				((AppUIShareData) getApplication()).setVehicleSearchKeyword("");
				((AppUIShareData) getApplication()).setVehicleGroup(fmGroup);
				((AppUIShareData) getApplication()).setVehicleFirstPosition(-1);
				((AppUIShareData) getApplication()).setVehicleFirstTop(0);
				
				Intent i = new Intent();
				i.setClass(AtvSqVehicleGroup.this, AtvVehicle.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", true);
				startActivity(i);
			} else if (invokingIntent == 2) {
				((AppUIShareData) getApplication()).setHistoryVehicleGroup(fmGroup);

				Intent i = new Intent();
				i.setClass(AtvSqVehicleGroup.this, AtvHistoryVehicle.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", true);
				startActivity(i);
			}
			else if (invokingIntent == 3) {
				((AppUIShareData) getApplication()).setJourneyVehicleGroup(fmGroup);

				Intent i = new Intent();
				i.setClass(AtvSqVehicleGroup.this, AtvTravelAndStopsVehicle.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", true);
				
				startActivity(i);
			}
			else if (invokingIntent == 4) {
				((AppUIShareData) getApplication()).setSummaryReportGroup(fmGroup);			
				// The report is requested only when AppUIUtils allows it. Otherwise the threshold
				// message is shown and no task starts.
				if(AppUIUtils.allowSummaryReport( getApplication(), getApplicationContext() )) 
				{
					new RequestSummaryReportTask().execute();      			    					
				}
				else 
				{
					final String thresholdExceedMsg = AppUIUtils.getThresholdExceededMessage(getApplicationContext());
					AppUIUtils.showErrorDialog(AtvSqVehicleGroup.this, thresholdExceedMsg );
				}			
			}
			else if (invokingIntent == 5) 
			{		
				Intent i = new Intent();
				i.setClass(AtvSqVehicleGroup.this, AtvChooseVehicle.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", true);
				startActivity(i);
			}
		}
	}

	
/////////////////////////////////////// search text /////////////////////////////////////////
	
	private TextWatcher searchTextWatcher = new TextWatcher() {
		
		// Empty text restores the rows this screen was opened with. Other text searches the
		// whole tree from the root.
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			
			// Empty text restores the rows this screen was opened with. Other text searches the
			// whole tree from the root, not only the current group.
			try{
				// don't go to search mode if there are no words
				if(editTextSearch.getText().length() <= 0){
					listGroups.clear();
					listGroups.addAll(initialGroups);

					adp.notifyDataSetChanged();
					return;
				}
				else {
					// The TreeSet keeps each matching group once, in the groups' natural order.
					Set<CSqVehicleGroup> foundVehicles = new TreeSet<CSqVehicleGroup>();
					SqVehicleGroupUtility.searchGroupTree(dataManager.getSqVehicleRootGroup(), foundVehicles, sequence.toString());
					listGroups.clear();
					listGroups.addAll(foundVehicles);	
					adp.notifyDataSetChanged();
				}
			}
			catch(Exception e){
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

		}
	};
	
///////////////////////////////// Async Task to request Summary Report /////////////////////////////

	/**
	 * An async task to request a summary report for the selected group covering the last day.
	 */
	private class RequestSummaryReportTask extends AsyncTask<Void, Void, CSummaryReport> {
		@Override
		protected void onPreExecute() {
			// An indeterminate, non-cancelable dialog blocks the screen until onPostExecute
			// dismisses it.
			_progressDialog = ProgressDialog.show(
					AtvSqVehicleGroup.this, "",
					getString(R.string.alert_dialog_progressing), true,
					false);
		}

		@Override
		protected CSummaryReport doInBackground(Void... params) {
			CSummaryReport report = null;
			
			try {
				// Two separate calendars are needed because add changes the calendar it is called
				// on.
				Calendar from = DateUtils.getLocalCalendar(getApplicationContext());
				Calendar to = DateUtils.getLocalCalendar(getApplicationContext());
				// The period is one day back from now. For example, a request at 10:00 covers from
				// 10:00 the day before until 10:00 today.
				int difference = 1;
				from.add(Calendar.DATE, -difference);

				// prepare both time stamps
				String fromDateTime = DateUtils.getTimeStampFromCalendar(from);
				String toDateTime = DateUtils.getTimeStampFromCalendar(to);
				// Period 1 matches the report period that onPostExecute stores with the result.
				String includeWeekend = AppUIUtils.getReportPeriodIncludeWeekend(1);
				
				// The group id comes from the shared state set in onListItemClick before the task
				// was started.
				report = dataManager.getSummaryReport(((AppUIShareData) getApplication()).getSummaryReportGroup().getGroupId(), fromDateTime, toDateTime, includeWeekend);				
			} catch (Exception e) {
				// Any failure leaves report null, and onPostExecute then shows the error dialog.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());				
			}
			
			return report;
		}

		@Override
		protected void onPostExecute(CSummaryReport summaryReport) {
			try {
				// The dialog was created in onPreExecute, and the null check keeps dismissal from
				// throwing if it was never created.
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
	
				// The report and its period are stored in the shared state before AtvSummaryReport
				// starts, so that screen can read them.
				if (summaryReport != null) {
					((AppUIShareData) getApplication()).setReportPeroid(1);
					((AppUIShareData) getApplication()).setSummaryReportUser(((AppUIShareData) getApplication()).getSummaryReportGroup());
					((AppUIShareData) getApplication()).setSummaryReportPeroid(1);
					((AppUIShareData) getApplication()).setSummaryReport(summaryReport);
					Intent i = new Intent();
					i.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", true);
					i.setClass(AtvSqVehicleGroup.this, AtvSummaryReport.class);
					startActivity(i);
	
				} else {
					AppUIUtils.showErrorDialog(AtvSqVehicleGroup.this, getString(R.string.page_summary_report_user_request_summary_resport_error));
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());				
			}
		}
	}	
}
