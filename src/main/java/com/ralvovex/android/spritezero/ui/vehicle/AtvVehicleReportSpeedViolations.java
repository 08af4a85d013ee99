/*
 * Shows a speed-violation report for the first selected vehicle, using data held in the shared
 * application object and the data manager. If data is not loaded it sends the user to login, and
 * if the report, the selection or the company parameters are missing it closes. Otherwise it
 * splits the reported violation count into an allowed part, capped at the company limit, and an
 * excess part. It shows both numbers, draws a two-slice pie of their shares and fills an HTML
 * summary template. Any exception is logged and broadcast instead of crashing the activity.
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

/**
 * Speed violations report for a selected vehicle
 */
public class AtvVehicleReportSpeedViolations extends FmAbstractActivity{

	private CDataManager dataManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try{
			super.onCreate(savedInstanceState);
			
			// requestWindowFeature has to come before setContentView, because Android throws if a
			// window feature is requested after content has been set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_speed_violation);

			// This is fetched before the guard checks because the company-parameters check below
			// reads it.
			dataManager = CDataManager.getInstance(getApplicationContext());

			//if user is not logged in (ie. if the data is not loaded) then go to the login page
			if (!((AppUIShareData)getApplication()).isDataLoaded())
			{
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				// Finishing after starting the login screen removes this activity from the back
				// stack, so Back does not return to an empty report.
				finish();
				return;
			}
	
			//check if selected vehicle list is empty
			//or if any of the following objects are null: report, company parameters
			if (((AppUIShareData)getApplication()).getVehicleReport() == null ||
				((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0 ||
				dataManager.getCompanyParameters() == null){
				// The activity closes without a message when there is nothing to report.
				finish();
				return;
			}
			
			// Get the data set up properly
			CVehicle vehicle = (CVehicle) ((AppUIShareData) getApplication()).getSelectedVehicles().get(0);
			// Only the first selected vehicle is used, and only for its label in the summary; the
			// numbers come from this report.
			CVehicleReport report = ((AppUIShareData)getApplication()).getVehicleReport();

			//add Pie chart to page
			LinearLayout image = (LinearLayout)findViewById(R.id.page_vehicle_report_speed_violation_image);
			// Slice order matters: index 0 is the valid colour and index 1 the invalid colour, and
			// the percentages are later set by these same indexes.
			List<CtrlPieItem> items = new ArrayList<CtrlPieItem>();
			CtrlPieItem item = new CtrlPieItem();
			item.Color = Constants.ValidGaugeColor.getColor();
			items.add(item);

			item = new CtrlPieItem();
			item.Color = Constants.InvalidGaugeColor.getColor();
			items.add(item);
			
			//# allowed & in excess text fields
			int allowed = dataManager.getCompanyParameters().ExcessiveSpeedViolations;
			int violations = report.SpeedViolation.getItemValue().intValue();
			// With allowed 3 and violations 5, valid is 3 and excess is 2, giving 0.6 and 0.4;
			// with allowed 5 and violations 2, valid is 2 and excess is 0, giving 1.0 and 0.0.
			int valid = Math.min(allowed, violations);
			int excess = Math.max(0,  violations - allowed);
			// A count of zero would divide by zero, so that case shows a full valid slice (1.0)
			// and an empty invalid one.
			float percentValid = violations > 0 ? valid*1.0F / (violations*1.0F) : 1.0F;
			float percentInvalid = violations > 0 ? excess*1.0F / (violations*1.0F) : 0.0F;
			
			((TextView) findViewById(R.id.page_vehicle_report_speed_violation_allow)).setText(String.valueOf(allowed));
			((TextView) findViewById(R.id.page_vehicle_report_speed_violation_excess)).setText(String.valueOf(excess));

			//set ratios of valid vs excess speed violations
			items.get(0).Percent = percentValid;
			items.get(1).Percent = percentInvalid;
			
			CtrlPie pie = new CtrlPie(this,items,false);
			image.addView(pie);

			//add summary text
			String summary = getString(R.string.page_vehicle_report_speed_violation_summary);
			
			// The excess sentence is appended only when the limit was exceeded, so its
			// placeholders appear only in that case.
			if (excess > 0) {
				summary += getString(R.string.page_vehicle_report_speed_violation_summary_excess);
			}
			
			// The string resources write tags and placeholders in square brackets. Converting them
			// to angle brackets first produces both the HTML for Html.fromHtml and the
			// <VEHICLE>-style tokens, which is why the token replacements must come after this
			// step.
			summary = summary.replace('[','<');
			summary = summary.replace(']','>');
			summary = summary.replace("<VEHICLE>", vehicle.getLabel());
			summary = summary.replace("<SPEEDVIOLATION>", Integer.toString(report.SpeedViolation.getItemValue().intValue()));
			summary = summary.replace("<EXCESS>", Integer.toString(excess));
			summary = summary.replace("<ALLOWED>", Integer.toString(allowed));
			// The <COMPANYNAME> token is filled with the name of the data manager's current user.
			summary = summary.replace("<COMPANYNAME>", dataManager.getUser().getName());
			TextView text = (TextView)findViewById(R.id.page_vehicle_report_speed_violation_text);
			text.setText(Html.fromHtml(summary));
		
		}
		
		catch (Exception ex){
			// Logger
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			// The activity is not finished here, so it stays open with whatever views were set up
			// before the failure.
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	
	}
	
}
