/*
 * Lists the reports that are switched on and opens the first screen of the one the user taps.
 * onCreate fills _reports with report codes, journey first and then summary, each added only when
 * the matching AppUIUtils check on CDataManager passes, so the list holds zero, one or two rows.
 * The adapter turns each code into a label and the click listener turns it into the next activity,
 * and both read _reports by position. If shared data is missing, the user is sent to AtvLogin
 * instead.
 */
package com.ralvovex.android.spritezero.ui.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.report.journey.AtvTravelAndStopsVehicle;
import com.ralvovex.android.spritezero.ui.vehicle.AtvSqVehicleGroup;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Report Base Screen
 * 
 * 
 */
public class AtvReport extends FmAbstractActivity {
	private ListView _listView;
	private AdpReport _adpReport;
	private List<Integer> _reports;
	/**
	 * Codes stored in _reports to tell rows apart; only their being distinct matters, since row
	 * order comes from insertion order in onCreate, not from these values.
	 */
	static private final int JOURNEY_REPORT = 101;
	static private final int SUMMARY_REPORT = 100;
	private CDataManager dataManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.page_report);
			dataManager = CDataManager.getInstance(getApplicationContext());

			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				this.startActivity(intent);
				finish();
				return;
			}
			
			// For example, if only the summary report is enabled, _reports is [100] and row 0
			// opens the summary flow.
			_reports = new ArrayList<Integer>();
			if ( AppUIUtils.isTravAndStopsReportEnabled(dataManager) ) {
				_reports.add(JOURNEY_REPORT);
			}
			if ( AppUIUtils.isMgmtSummaryReportEnabled(dataManager) ) {
				_reports.add(SUMMARY_REPORT);
			}
			
			_listView = (ListView) this.findViewById(R.id.page_report_center);
			_adpReport = new AdpReport();
			_listView.setAdapter(_adpReport);

			_listView.setOnItemClickListener(reportOnClickListener);
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	/**
	 * onResume and onPause only call through to the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	AdapterView.OnItemClickListener reportOnClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			try {
				// The Integer read here is compared below against int constants, which unboxes it,
				// so values are compared, not references.
				Integer report = _reports.get(position);
				// Before the journey screen starts, the stored journey vehicle search keyword,
				// first position and first top are reset to empty, -1 and 0, so values from an
				// earlier visit are not carried over.
				if ( report == JOURNEY_REPORT) {
					((AppUIShareData) getApplication()).setJourneyVehicleSearchKeyword("");
					((AppUIShareData) getApplication()).setJourneyVehicleFirstPosition(-1);
					((AppUIShareData) getApplication()).setJourneyVehicleFirstTop(0);
					Intent intent = new Intent();
					intent.setClass(AtvReport.this, AtvTravelAndStopsVehicle.class);
					AtvReport.this.startActivity(intent);
				} else if ( report == SUMMARY_REPORT) {
					// The summary flow needs a vehicle group: when getSqVehicleGroups returns
					// null, an error dialog with page_vehicle_no_group is shown and nothing
					// starts.
					CSqVehicleGroup sqvehGroup = null;
					if ( (sqvehGroup=dataManager.getSqVehicleGroups(getApplicationContext())) != null ) {
						Intent intent = new Intent();
						intent.setClass(AtvReport.this, AtvSqVehicleGroup.class);
						// The group is opened as the root, with invoking code 4, and is set as the
						// data manager's current group before startActivity.
						intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.root", true);
						intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 4);
						dataManager.setCurrentSqVehicleGroup(sqvehGroup);
						AtvReport.this.startActivity(intent);
					} else {
						AppUIUtils.showErrorDialog(AtvReport.this, AtvReport.this.getString(R.string.page_vehicle_no_group));
					}
				}

			} catch (Exception e) {
				// Inside the anonymous listener, this.getClass() names the listener class, so that
				// is the name the exception broadcast carries.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	/**********************************************************************************************************************************************/

	// / Inner Class

	/**
	 * List adapter for the available reports
	 * 
	 */

	private class AdpReport extends BaseAdapter {

		public AdpReport() {
		}

		public int getCount() {
			return _reports.size();
		}

		public Object getItem(int position) {
			return _reports.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout) layoutInflater.inflate(
							R.layout.page_report_item, null);
				}
				Integer report = _reports.get(position);
				// Codes other than the two known ones leave the label text untouched.
				if ( report == JOURNEY_REPORT ) {
					((TextView) convertView.findViewById(R.id.page_report_item_label)).setText(getString(R.string.page_report_journey_report));
				} else if ( report == SUMMARY_REPORT ) {
					((TextView) convertView.findViewById(R.id.page_report_item_label)).setText(getString(R.string.page_report_fleet_summary_report));

				}

			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}

			return convertView;
		}
	}
}
