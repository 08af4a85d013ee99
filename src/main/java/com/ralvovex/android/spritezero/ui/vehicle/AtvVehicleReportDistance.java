/*
 * Shows one selected vehicle's distance travelled as a two-slice pie of allowed versus excess
 * distance, with matching labels and an HTML summary. onCreate reads the loaded flag, the report
 * and the selected vehicles from the shared application object, and company parameters from the
 * CDataManager singleton. It leaves early when any of these is missing. A distance limit applies
 * only when the parameters enable distance tracking, and any exception during setup is logged and
 * broadcast.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.content.Intent;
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
import com.ralvovex.android.spritezero.utility.constants.Constants;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvVehicleReportDistance extends FmAbstractActivity {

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
			// Window features have to be requested before this call, because Android throws if
			// requestWindowFeature follows setContentView.
			setContentView(R.layout.page_vehicle_report_distance);
			
			// load instance
			this.dataManager = CDataManager.getInstance(getApplicationContext());
			
			// validate
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				// Without loaded data the user is sent to the login screen and this activity
				// finishes; the return skips all rendering below.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			// Finishes without a redirect when there is no report, no selected vehicle or no
			// company parameters, all of which the code below dereferences; only the first
			// selected vehicle is used.
			if(((AppUIShareData)getApplication()).getVehicleReport() == null || (((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0) || dataManager.getCompanyParameters() == null) {
				finish();
				return;
			}
			
			// get data
			CVehicle vehicle = ((AppUIShareData)getApplication()).getSelectedVehicles().get(0);
			CVehicleReport report = ((AppUIShareData)getApplication()).getVehicleReport();
			
			// render pie
			LinearLayout bar = (LinearLayout) findViewById(R.id.page_vehicle_report_distance_image);
			List<CtrlPieItem> items = new ArrayList<CtrlPieItem>();
			
			CtrlPieItem item1 = new CtrlPieItem();
			item1.Color = Constants.ValidGaugeColor.getColor();
			items.add(item1);
			CtrlPieItem item2 = new CtrlPieItem();
			item2.Color = Constants.InvalidGaugeColor.getColor();
			items.add(item2);
			
			// validPercent is the report's overall fill for the pie; the allowed and excess slices
			// split this amount between them.
			float validPercent = 1.0f*report.DistanceTraveled.getPercent();
			// With tracking disabled, Integer.MAX_VALUE as a float acts as no limit, so any
			// ordinary distance takes the within-limit branch below.
			float thresholdValue = Integer.MAX_VALUE;
			if(dataManager.getCompanyParameters().isDistanceTravelledEnabled())
				thresholdValue = dataManager.getCompanyParameters().ExcessiveDailyMileage;
			
			// This is negative when the distance is within the limit; it is shown only in the
			// over-limit branch or after clamping to zero in the summary.
			float excessValue = report.DistanceTraveled.getItemValue()-thresholdValue;
			
			if(report.DistanceTraveled.getItemValue() == 0){
				TextView t1 = (TextView) findViewById(R.id.page_vehicle_report_distance_allow);
				t1.setText(AppUIUtils.distanceToString(this, 0.0f));
				TextView t2 = (TextView) findViewById(R.id.page_vehicle_report_distance_excess);
				t2.setText(AppUIUtils.distanceToString(this, 0.0f));
				
				item1.Percent = 0;
				item2.Percent = 0;
			} else {
				// Within the limit, equality included, the whole distance counts as allowed and
				// gets all of validPercent.
				if(thresholdValue >= report.DistanceTraveled.getItemValue()){
					TextView t1 = (TextView) findViewById(R.id.page_vehicle_report_distance_allow);
					t1.setText(AppUIUtils.distanceToString(this, report.DistanceTraveled.getItemValue()));
					TextView t2 = (TextView) findViewById(R.id.page_vehicle_report_distance_excess);
					t2.setText(AppUIUtils.distanceToString(this, 0.0f));
					
					item1.Percent = validPercent;
					item2.Percent = 0;
				} else {
					TextView t1 = (TextView) findViewById(R.id.page_vehicle_report_distance_allow);
					t1.setText(AppUIUtils.distanceToString(this, thresholdValue));
					TextView t2 = (TextView) findViewById(R.id.page_vehicle_report_distance_excess);
					t2.setText(AppUIUtils.distanceToString(this, excessValue));
					
					// Over the limit, the excess share of the distance scales validPercent:
					// distance 150, limit 100 and validPercent 0.75 give excess 50, item2 =
					// 50/150*0.75 = 0.25 and item1 = 0.5.
					item2.Percent = 1.0f*excessValue/report.DistanceTraveled.getItemValue()*validPercent;
					item1.Percent = validPercent - item2.Percent;
				}
			}
			CtrlPie pie = new CtrlPie(this, items, false);
			bar.addView(pie);
			
			// display text
			String summary = ""; 
			if(dataManager.getCompanyParameters().isDistanceTravelledEnabled()){
				// The resource writes markup and placeholders with square brackets, and turning
				// them into angle brackets lets the placeholders be replaced and Html.fromHtml
				// render the remaining tags.
				summary = getString(R.string.page_vehicle_report_distance_summary_on).replace('[', '<').replace(']', '>');
				summary = summary.replace("<VEHICLE>", vehicle.getLabel());
				summary = summary.replace("<DISTANCETRAVELLED>", AppUIUtils.distanceToString(this, report.DistanceTraveled.getItemValue()));
				summary = summary.replace("<DISTANCEEXCESS>", AppUIUtils.distanceToString(this, (excessValue > 0)? excessValue : 0));
				summary = summary.replace("<DISTANCEALLOW>", AppUIUtils.distanceToString(this, thresholdValue));
				summary = summary.replace("<COMPANYNAME>", dataManager.getUser().getName());
			} else {
				// With tracking disabled, only the vehicle and the distance travelled are
				// substituted, since no limit applies.
				summary = getString(R.string.page_vehicle_report_distance_summary_off).replace('[', '<').replace(']', '>');
				summary = summary.replace("<VEHICLE>", vehicle.getLabel());
				summary = summary.replace("<DISTANCETRAVELLED>", AppUIUtils.distanceToString(this, report.DistanceTraveled.getItemValue()));
			}
			
			TextView t = (TextView) findViewById(R.id.page_vehicle_report_distance_text);

			t.setText(Html.fromHtml(summary));
				
		} catch(Exception err){
			// Errors are logged and announced through a broadcast that carries this activity's
			// class name, so they do not crash the activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", err);
        	AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
}
