/*
 * Offers three report periods and, when one is tapped, stores its code in AppUIShareData through
 * setReportPeroid and closes the screen. The codes 1, 2 and 3 are fixed in onCreate. The adapter
 * maps them to the labels Last 24 Hours, Last Week and Last 5 Working Days, and the click listener
 * maps them to the stored value. Both read _reportPeriods by position, and missing shared data
 * sends the user to AtvLogin instead.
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
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Report Period Screen
 *
 *
 */
public class AtvReportPeriod extends FmAbstractActivity {

	private ListView _listView;
	private AdpReportPeriod _adpReportPeriod;
	private List<Integer> _reportPeriods;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.page_report_period);

			// The login redirect finishes this screen and returns before the list is built.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				this.startActivity(intent);
				finish();
				return;
			}


			// Codes are added in ascending order, so row p holds code p + 1, and tapping row 1
			// stores period 2.
			_reportPeriods = new ArrayList<Integer>();

			_reportPeriods.add(1);
			_reportPeriods.add(2);
			_reportPeriods.add(3);

			_listView = (ListView) this.findViewById(R.id.page_report_period_center);
			_adpReportPeriod = new AdpReportPeriod();
			_listView.setAdapter(_adpReportPeriod);

			_listView.setOnItemClickListener(reportPeriodOnClickListener);
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	/**
	 * onResume and onPause add nothing beyond the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	AdapterView.OnItemClickListener reportPeriodOnClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			try {
				Integer reportPeriod = _reportPeriods.get(position);
				// Each branch stores the very code it matched and then finishes, while a code
				// outside 1 to 3 would store nothing and leave the screen open.
				if ( reportPeriod == 1 ) {
					((AppUIShareData) getApplication()).setReportPeroid(1);
					AtvReportPeriod.this.finish();
				} else if ( reportPeriod == 2 ) {
					((AppUIShareData) getApplication()).setReportPeroid(2);
					AtvReportPeriod.this.finish();
				} else if ( reportPeriod == 3 ) {
					((AppUIShareData) getApplication()).setReportPeroid(3);
					AtvReportPeriod.this.finish();
				}

			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};
/**********************************************************************************************************************************************/

/// Inner Class

/**
* 	List adapter
* 	for the report periods
*
*/

	private class AdpReportPeriod extends BaseAdapter {

		public AdpReportPeriod() {}

		public int getCount() {
			return _reportPeriods.size();
		}

		public Object getItem(int position) {
			return _reportPeriods.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					// A new page_report_period_item row is inflated only when the ListView has no
					// recycled one to pass in.
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout) layoutInflater.inflate(
							R.layout.page_report_period_item, null);
				}
				Integer reportPeriod = _reportPeriods.get(position);
				// Labels are literal strings rather than string resources, and a code outside 1 to
				// 3 leaves the label as it was.
				if (reportPeriod == 1) {
					((TextView) convertView.findViewById(R.id.page_report_period_item_label)).setText("Last 24 Hours");
				} else if (reportPeriod == 2) {
					((TextView) convertView.findViewById(R.id.page_report_period_item_label)).setText("Last Week");
				} else if (reportPeriod == 3) {
					((TextView) convertView.findViewById(R.id.page_report_period_item_label)).setText("Last 5 Working Days");
				}

			} catch (Exception e) {
				// Errors while building a row are logged and broadcast with the adapter's class
				// name, and the row view is still returned.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}

			return convertView;
		}
	}
}
