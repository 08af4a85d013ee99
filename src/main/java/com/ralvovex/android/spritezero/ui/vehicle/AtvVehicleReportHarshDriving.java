/*
 * Shows one selected vehicle's three harsh-driving counts as a three-slice pie, three count labels
 * and an HTML summary. onCreate reads the report from the shared application object. It redirects
 * to login when data is not loaded and finishes when the report, a selected vehicle or the company
 * parameters are missing. The counts come from the report's Tuple3, whose Item1, Item2 and Item3
 * fill the hard-brake, harsh-corner and quick-start placeholders, and exceptions are logged and
 * broadcast.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleReport;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlPie;
import com.ralvovex.android.spritezero.ui.control.CtrlPieItem;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvVehicleReportHarshDriving extends FmAbstractActivity {

	// private field
	private CDataManager dataManager = null;
	
	// override
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			this.dataManager = CDataManager.getInstance(getApplicationContext());
			
			// requestWindowFeature still comes before setContentView, which Android requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_harsh_driving);
			
			// validate
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				// Unloaded data goes to login, and the return skips all rendering.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			if(((AppUIShareData)getApplication()).getVehicleReport() == null || (((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0) || dataManager.getCompanyParameters() == null) {
				finish();
				return;
			}
			
			// get data
			CVehicle vehicle = ((AppUIShareData)getApplication()).getSelectedVehicles().get(0);
			CVehicleReport report = ((AppUIShareData)getApplication()).getVehicleReport();

			// render pie	
			LinearLayout bar = (LinearLayout) findViewById(R.id.page_vehicle_report_harsh_driving_image);
			List<CtrlPieItem> items = new ArrayList<CtrlPieItem>();
			
			CtrlPieItem item1 = new CtrlPieItem();
			// Each count has its own shade, and the slices follow the order Item1, Item2, Item3.
			item1.Color =        Color.rgb(89, 18, 18);
			items.add(item1);
			CtrlPieItem item2 = new CtrlPieItem();
			item2.Color =        Color.rgb(123, 34, 34);
			items.add(item2);
			CtrlPieItem item3 = new CtrlPieItem();
			item3.Color =        Color.rgb(132, 87, 93);
			items.add(item3);
			
			// The sum of the three incident counts, used both for the slice shares and for the
			// total-incidents placeholder.
			int total = report.HarshDriving.getItemValue().Item1+report.HarshDriving.getItemValue().Item2+report.HarshDriving.getItemValue().Item3;
			// With no incidents, one full white slice is drawn, so nothing is divided by zero.
			if(total==0){
				item1.Percent = 0;
				item2.Percent = 0;
				item3.Percent = 1;
				item3.Color = Color.WHITE;
			} else {
				item1.Percent = report.HarshDriving.getItemValue().Item1*1.0f/total;
				item2.Percent = report.HarshDriving.getItemValue().Item2*1.0f/total;
				// The last slice takes the remainder, so the three shares add up to 1: counts of
				// 2, 1 and 1 give 0.5, 0.25 and 0.25.
				item3.Percent = 1.0f - item1.Percent - item2.Percent;
			}
			
			// pie 
			CtrlPie pie = new CtrlPie(this, items, false);
			bar.addView(pie);

			// The labels show the raw counts, not the percentages.
			TextView t1 = (TextView) findViewById(R.id.page_vehicle_report_harsh_driving1);
			t1.setText(String.valueOf(report.HarshDriving.getItemValue().Item1));

			TextView t2 = (TextView) findViewById(R.id.page_vehicle_report_harsh_driving2);
			t2.setText(String.valueOf(report.HarshDriving.getItemValue().Item2));			

			TextView t3 = (TextView) findViewById(R.id.page_vehicle_report_harsh_driving3);
			t3.setText(String.valueOf(report.HarshDriving.getItemValue().Item3));			

			// Bracketed markup in the resource is turned into angle brackets so the placeholders
			// can be replaced and Html.fromHtml can render the tags.
			String summary = getString(R.string.page_vehicle_report_speed_severity_summary).replace('[', '<').replace(']', '>');
			summary = summary.replace("<VEHICLE>", vehicle.getLabel());
			summary = summary.replace("<TOTALINCIDENTS>", String.valueOf(total));
			summary = summary.replace("<HARDBRAKECOUNT>", String.valueOf(report.HarshDriving.getItemValue().Item1));
			summary = summary.replace("<HARSHCORNERCOUNT>", String.valueOf(report.HarshDriving.getItemValue().Item2));
			summary = summary.replace("<QUICKSTARTCOUNT>", String.valueOf(report.HarshDriving.getItemValue().Item3));
			
			TextView t = (TextView) findViewById(R.id.page_vehicle_report_harsh_driving_text);

			t.setText(Html.fromHtml(summary));

			
		} catch(Exception err){
			// Failures are logged and broadcast with this class name instead of ending the
			// activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", err);
        	AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}

	}
}
