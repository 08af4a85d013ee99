/*
 * Shows one vehicle's speed severity counts for three bands as a three-slice pie chart, three
 * counters, three threshold labels and an HTML summary. The report and the first selected vehicle
 * come from the AppUIShareData application object; the company parameters and user come from the
 * CDataManager singleton. Unloaded data sends the user to the login screen, and a missing report,
 * selection or company parameters closes the page. Setup runs inside one try, so any exception is
 * logged and broadcast instead of leaving onCreate.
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
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the speed severity report of the selected vehicle.
 */
public class AtvVehicleReportSpeedSeverity extends FmAbstractActivity
{
	/**
	 * Assigned first thing in onCreate; the guard reads its company parameters and the summary
	 * reads its user name.
	 */
	private CDataManager dataManager = null;
	
	/**
	 * This method is called when the Activity is created.
	 * It inflates the layout and fills in the pie chart, counters, thresholds and summary text.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		// Everything, including super.onCreate, sits in this try, so any step that throws leaves
		// the page partly built.
		try
		{
	        super.onCreate(savedInstanceState);
	        dataManager = CDataManager.getInstance(this.getApplicationContext());
	        
	        //Hide title bar
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // The feature request above must precede this call, as Android refuses it after
	        // content is set; later findViewById calls depend on this layout.
	        this.setContentView(R.layout.page_vehicle_report_speedseverity);
	        
	        // Without loaded data the login screen is started and this page closes.
	        if (!((AppUIShareData)this.getApplication()).isDataLoaded())
	        {
	        	// Login is opened and this page finished, so back navigation does not return to an
	        	// empty report.
	        	Intent myIntent = new Intent();
	            myIntent.setClass(this, AtvLogin.class);
	            startActivity(myIntent); 
	            finish();
	            return;
	        }
	        
	        //Check objects were shared and database has tables
	        if ((((AppUIShareData)this.getApplication()).getVehicleReport() == null) || (((AppUIShareData)this.getApplication()).getSelectedVehicles().size() == 0) ||
	        	(dataManager.getCompanyParameters() == null))
	        {
	        	 // The size check also protects get(0) below; the page closes silently.
	        	 this.finish();
	        	 return;
	        }
	        
	        //Get input
	        CVehicle vehicle = (CVehicle)((AppUIShareData)this.getApplication()).getSelectedVehicles().get(0);
	        CVehicleReport report = ((AppUIShareData)this.getApplication()).getVehicleReport();
	        
	        //Add pie chart
	        LinearLayout pieLayout = (LinearLayout)findViewById(R.id.page_vehicle_report_speedseverity_image);
	        
	        //Make pie chart
	        List<CtrlPieItem> pieItems = new ArrayList<CtrlPieItem>();
	        // The three slices line up with the counters Item1, Item2 and Item3, each with a
	        // distinct colour.
	        CtrlPieItem item1 = new CtrlPieItem();
	        item1.Color = Color.rgb(0xFF, 0xCC, 0x00);
	        pieItems.add(item1);
	        CtrlPieItem item2 = new CtrlPieItem();
	        item2.Color = Color.rgb(0xFF, 0x99, 0x00);
	        pieItems.add(item2);
	        CtrlPieItem item3 = new CtrlPieItem();
	        item3.Color = Color.rgb(0xFF, 0, 0x00);
	        pieItems.add(item3);
	        
	        int totalCount = report.SpeedSeverity.getItemValue().Item1 + report.SpeedSeverity.getItemValue().Item2 + report.SpeedSeverity.getItemValue().Item3;
	        // A zero total would make every share 0/0, which is NaN in float arithmetic, so item3
	        // fills the whole circle and is turned white.
	        if (totalCount == 0)
	        {
	        	item1.Percent = 0;
	        	item2.Percent = 0;
	        	item3.Percent = 1;
	        	item3.Color = Color.WHITE;
	        }
	        else
	        {
	        	// The shares are divided as floats to avoid integer truncation; counts 1, 1 and 2
	        	// give 0.25 and 0.25.
	        	item1.Percent = (float)report.SpeedSeverity.getItemValue().Item1 * 1.0f / (float)totalCount;
	        	item2.Percent = (float)report.SpeedSeverity.getItemValue().Item2 * 1.0f / (float)totalCount;
	        	// item3 is the remainder, 0.5 here, so rounding in the first two shares is
	        	// absorbed rather than leaving part of the circle unassigned.
	        	item3.Percent = 1.0f - item1.Percent - item2.Percent;
	        }
	        
	        //Add pie chart to layout
	        CtrlPie pie = new CtrlPie(this, pieItems, false);
	        pieLayout.addView(pie);
	        
	        //Populate counters
	        ((TextView)this.findViewById(R.id.page_vehicle_report_speedseverity1)).setText(String.valueOf(report.SpeedSeverity.getItemValue().Item1));
	        ((TextView)this.findViewById(R.id.page_vehicle_report_speedseverity2)).setText(String.valueOf(report.SpeedSeverity.getItemValue().Item2));
	        ((TextView)this.findViewById(R.id.page_vehicle_report_speedseverity3)).setText(String.valueOf(report.SpeedSeverity.getItemValue().Item3));
	        
	        //Populate thresholds
	        ((TextView)this.findViewById(R.id.page_vehicle_report_speedseverity_threshold1)).setText(AppUIUtils.getSpeedSeverityThreshold1(this.getApplicationContext()));
	        ((TextView)this.findViewById(R.id.page_vehicle_report_speedseverity_threshold2)).setText(AppUIUtils.getSpeedSeverityThreshold2(this.getApplicationContext()));
	        ((TextView)this.findViewById(R.id.page_vehicle_report_speedseverity_threshold3)).setText(AppUIUtils.getSpeedSeverityThreshold3(this.getApplicationContext()));
	        
	        //Add text
	        String text = this.getString(R.string.page_vehicle_report_speed_severity_summary).replace('[', '<').replace(']', '>');
	        // The template's square brackets were turned into angle brackets just above, so
	        // placeholders are matched as <NAME>, and any other bracketed text becomes HTML for
	        // Html.fromHtml.
	        text = text.replace("<VEHICLE>", vehicle.getLabel());
	        // The same three-band sum that set the slice shares.
	        text = text.replace("<TOTALSPEEDCOUNT>", String.valueOf(totalCount));
	        text = text.replace("<SPEEDCOUNT1>", String.valueOf(report.SpeedSeverity.getItemValue().Item1));
	        text = text.replace("<SPEEDTHRESHOLD1>", AppUIUtils.getSpeedSeverityThreshold1(this.getApplicationContext()));
	        text = text.replace("<SPEEDCOUNT2>", String.valueOf(report.SpeedSeverity.getItemValue().Item2));
	        text = text.replace("<SPEEDTHRESHOLD2>", AppUIUtils.getSpeedSeverityThreshold2(this.getApplicationContext()));
	        text = text.replace("<SPEEDCOUNT3>", String.valueOf(report.SpeedSeverity.getItemValue().Item3));
	        text = text.replace("<SPEEDTHRESHOLD3>", AppUIUtils.getSpeedSeverityThreshold3(this.getApplicationContext()));
	        // Takes the name of dataManager's current user; if that user is null the call throws
	        // and the catch handles it.
	        text = text.replace("<COMPANYNAME>", this.dataManager.getUser().getName());
	        //Set text
	        ((TextView)this.findViewById(R.id.page_vehicle_report_speedseverity_text)).setText(Html.fromHtml(text));
		}
		catch(Exception e)
		{
			// Failures are logged with their exception and broadcast through AppUIUtils with this
			// class's name, rather than rethrown.
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
	}
}
