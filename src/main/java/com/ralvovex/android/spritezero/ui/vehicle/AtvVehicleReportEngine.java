/*
 * Shows one selected vehicle's engine-on and engine-off time as a two-slice pie sized by fractions
 * of a day, plus an HTML summary. onCreate checks the shared application state, redirecting to
 * login when data is not loaded and finishing when the report or a selected vehicle is missing. It
 * then reads the report and the company parameters. The company's engine-on setting decides
 * whether the summary covers both periods and their total or only the engine-on time, and
 * exceptions are logged and broadcast.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvVehicleReportEngine extends FmAbstractActivity {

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

			// set view
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_engine);
			
			// load instance
			this.dataManager = CDataManager.getInstance(getApplicationContext());
			
			// validate
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				// Unloaded data sends the user to login, and finish followed by return stops this
				// screen.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			// Leaves when there is no report or no selected vehicle; only the first selected
			// vehicle is shown.
			if(((AppUIShareData)getApplication()).getVehicleReport() == null || (((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0)){
				finish();
				return;
			}
			
			// get data
			CVehicle vehicle = ((AppUIShareData)getApplication()).getSelectedVehicles().get(0);
			CVehicleReport report = ((AppUIShareData)getApplication()).getVehicleReport();
			
			// render pie
			LinearLayout bar = (LinearLayout) findViewById(R.id.page_vehicle_report_engine_image);
			List<CtrlPieItem> items = new ArrayList<CtrlPieItem>();
			
			CtrlPieItem item1 = new CtrlPieItem();
			// The colours are fixed: the first slice is engine-on time and the second is
			// engine-off time.
			item1.Color =        Color.rgb(18, 68, 93);
			items.add(item1);
			CtrlPieItem item2 = new CtrlPieItem();
			item2.Color =        Color.rgb(68, 32, 0);
			items.add(item2);
			
			// Periods are in minutes, and dividing by 24*60 gives the share of a day, so 360
			// minutes on gives 0.25.
			item1.Percent = report.EngineOnOff.EngineOnPeriod*1.0f/24/60;
			item2.Percent = report.EngineOnOff.EngineOffPeriod*1.0f/24/60;
			
			CtrlPie pie = new CtrlPie(this, items, false);
			bar.addView(pie);
			
			// display text
			String summary = ""; 
			if(dataManager.getCompanyParameters().isEngineOnEnabled()){
				// Square brackets in the resource become angle brackets so the placeholders can be
				// replaced and the rest rendered by Html.fromHtml.
				summary = getString(R.string.page_vehicle_report_engine_summary_on).replace('[', '<').replace(']', '>');
				summary = summary.replace("<VEHICLE>", vehicle.getLabel());
				summary = summary.replace("<ENGINEON>", DateUtils.absoluteMinutesToFormattedString(report.EngineOnOff.EngineOnPeriod));
				summary = summary.replace("<ENGINEOFF>", DateUtils.absoluteMinutesToFormattedString(report.EngineOnOff.EngineOffPeriod));
				// Total worked is the sum of the on and off periods, in minutes like each of them.
				summary = summary.replace("<TOTALWORKED>", DateUtils.absoluteMinutesToFormattedString(report.EngineOnOff.EngineOnPeriod+report.EngineOnOff.EngineOffPeriod));
				summary = summary.replace("<COMPANYNAME>", dataManager.getUser().getName());
			} else {
				// Without the engine-on setting, only the vehicle label and the engine-on time are
				// filled in.
				summary = getString(R.string.page_vehicle_report_engine_summary_off).replace('[', '<').replace(']', '>');
				summary = summary.replace("<VEHICLE>", vehicle.getLabel());
				summary = summary.replace("<ENGINEON>", DateUtils.absoluteMinutesToFormattedString(report.EngineOnOff.EngineOnPeriod));
			}
			
			TextView t = (TextView) findViewById(R.id.page_vehicle_report_engine_text);

			t.setText(Html.fromHtml(summary));
		} catch(Exception err){
			// Errors are logged and broadcast with this class name rather than crashing the
			// activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", err);
        	AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
}
