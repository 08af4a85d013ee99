/*
 * Shows one selected vehicle's driver-safety score as a single-slice pie, coloured by whether the
 * score beats the company benchmark, and shows the benchmark and the score as labels. onCreate
 * takes the report from the shared application object and the benchmark from the company
 * parameters in CDataManager, finishing early when either is missing. Exceptions during setup are
 * logged and broadcast.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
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

public class AtvVehicleReportDriverSafety extends FmAbstractActivity {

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
			setContentView(R.layout.page_vehicle_report_driver_safety);
			
			// load instance
			this.dataManager = CDataManager.getInstance(getApplicationContext());
			
			// validate
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				// Unloaded data redirects to login and finishes; the return skips the rendering.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			// Exits when there is no report, no selected vehicle or no company parameters, since
			// the benchmark is read from the company parameters.
			if(((AppUIShareData)getApplication()).getVehicleReport() == null || (((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0) || dataManager.getCompanyParameters() == null) {
				finish();
				return;
			}
			
			// get data
			CVehicleReport report = ((AppUIShareData)getApplication()).getVehicleReport();

			// render pie
			LinearLayout bar = (LinearLayout) findViewById(R.id.page_vehicle_report_driver_safety_image);
			List<CtrlPieItem> items = new ArrayList<CtrlPieItem>();
			
			CtrlPieItem item1 = new CtrlPieItem();
			int threshold = dataManager.getCompanyParameters().DriverSafetyBenchmark;
			int value = report.DriverSafety.getItemValue();
			// Only a score strictly above the benchmark counts as passing: a benchmark of 80 and a
			// score of 80 give the red colour and background, while a score of 81 gives green.
			if(value > threshold){
				item1.Color = Constants.ValidGaugeColor.getColor();
				// The actual-score label's background follows the same pass or fail result as the
				// slice.
				TextView t = (TextView) findViewById(R.id.page_vehicle_report_driver_safety_actual);
				t.setBackgroundResource(R.drawable.control_bar_inner_green1);
			} else {
				item1.Color = Constants.InvalidGaugeColor.getColor();
				TextView t = (TextView) findViewById(R.id.page_vehicle_report_driver_safety_actual);
				t.setBackgroundResource(R.drawable.control_bar_inner_red1);
			}
			items.add(item1);
			TextView t1 = (TextView) findViewById(R.id.page_vehicle_report_driver_safety_allow);
			t1.setText(String.valueOf(threshold));
			TextView t2 = (TextView) findViewById(R.id.page_vehicle_report_driver_safety_actual);
			t2.setText(String.valueOf(value));
			// The slice size comes from the report's own percent; the benchmark comparison only
			// picks the colours.
			item1.Percent = report.DriverSafety.getPercent();
			CtrlPie pie = new CtrlPie(this, items, false);
			bar.addView(pie);
			
		} catch(Exception err){
			// Failures are logged and broadcast with this class name instead of crashing the
			// activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", err);
        	AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}

	}
}
