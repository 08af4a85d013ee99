/*
 * Shows one vehicle's idling time, split into allowed and excess minutes, as a two-slice pie chart
 * and two duration labels. When idling checks are enabled in the company parameters, it also shows
 * an HTML summary. The guards match the other report pages: without loaded data the user goes to
 * login, and a missing report, selection or company parameters just closes the page. Both slices
 * are scaled by the report's idling percent, so together they cover that fraction of the circle
 * rather than all of it. Exceptions are logged and broadcast.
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
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.constants.Constants;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the idling report of the selected vehicle.
 */
public class AtvVehicleReportIdling extends FmAbstractActivity
{
	/**
	 * Set after the layout and before the guard, which needs its company parameters.
	 */
	private CDataManager dataManager = null;
	
	/**
	 * This method is called when the Activity is created.
	 * It inflates the layout and fills in the pie chart, idling times and summary text.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
	        super.onCreate(savedInstanceState);
	        
	        //Hide title bar
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // requestWindowFeature must come before this call, since Android rejects feature
	        // requests after content is set.
	        this.setContentView(R.layout.page_vehicle_report_idling);
	        
	        dataManager = CDataManager.getInstance(this.getApplicationContext());
	        
	        // Without loaded data the login screen is started and this page closes.
	        if (!((AppUIShareData)this.getApplication()).isDataLoaded())
	        {
	        	// Finishing after starting login keeps this page off the back stack; the return
	        	// skips all report work.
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
	        	 // The size check also protects get(0) below; nothing is shown or logged.
	        	 this.finish();
	        	 return;
	        }
	        
	        //Get input
	        CVehicle vehicle = (CVehicle)((AppUIShareData)this.getApplication()).getSelectedVehicles().get(0);
	        CVehicleReport report = ((AppUIShareData)this.getApplication()).getVehicleReport();
	        
	        //Add pie chart
	        LinearLayout pieLayout = (LinearLayout)findViewById(R.id.page_vehicle_report_idling_image);
	        
	        //Make pie chart
	        List<CtrlPieItem> pieItems = new ArrayList<CtrlPieItem>();
	        // item1 holds allowed idling in the valid gauge colour and item2 holds excess idling
	        // in the invalid one. The summary injects the same colours, so the text matches the
	        // chart.
	        CtrlPieItem item1 = new CtrlPieItem();
	        item1.Color = Constants.ValidGaugeColor.getColor();
	        pieItems.add(item1);
	        CtrlPieItem item2 = new CtrlPieItem();
	        item2.Color = Constants.InvalidGaugeColor.getColor();
	        pieItems.add(item2);
	        
	        // This is the fraction of the circle the two slices share; each branch below divides
	        // it between allowed and excess.
	        float percent = 1 * report.VehicleIdling.getPercent();
	        
	        //Work out excess idling	        
	        int allowedIdling = Integer.MAX_VALUE;
	        
	        // The daily limit is divided by 60 with integer truncation, to the minute scale passed
	        // to absoluteMinutesToFormattedString; for example, 1799 gives 29. When checks are
	        // off, the allowance stays Integer.MAX_VALUE, so no idling counts as excess.
	        if (dataManager.getCompanyParameters().isIdlingEnabled())
	        {
	        	allowedIdling = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60;
	        }
	        
	        // This is negative when idling is within the allowance; for example, 40 against 60
	        // gives -20. With the MAX_VALUE allowance the third branch is never reached and the
	        // summary is skipped, so the value goes unused.
	        int excessIdling = report.VehicleIdling.getItemValue() - allowedIdling;
	        
	        //There is no idling at all
	        if (report.VehicleIdling.getItemValue() == 0)
	        {
	        	((TextView)this.findViewById(R.id.page_vehicle_report_idling_allow)).setText("0m");
	        	((TextView)this.findViewById(R.id.page_vehicle_report_idling_excess)).setText("0m");
	        	// With no idling, both slices get a zero share and both labels read 0m.
	        	item1.Percent = 0;
	        	item2.Percent = 0;
	        }
	        //There is no excess idling
	        else if (allowedIdling >= report.VehicleIdling.getItemValue())
	        {
	        	((TextView)this.findViewById(R.id.page_vehicle_report_idling_allow)).setText(DateUtils.absoluteMinutesToFormattedString(report.VehicleIdling.getItemValue()));
	        	((TextView)this.findViewById(R.id.page_vehicle_report_idling_excess)).setText("0m");
	        	// All idling is within the allowance, which always holds when checks are off, so
	        	// item1 takes the whole percent.
	        	item1.Percent = percent * 1.0f;
	        	item2.Percent = 0;
	        }
	        else
	        {
	        	((TextView)this.findViewById(R.id.page_vehicle_report_idling_allow)).setText(DateUtils.absoluteMinutesToFormattedString(allowedIdling));
	        	((TextView)this.findViewById(R.id.page_vehicle_report_idling_excess)).setText(DateUtils.absoluteMinutesToFormattedString(excessIdling));
	        	// The 1.0f factor makes the division float so it cannot truncate. Idling 90,
	        	// allowance 60 and percent 0.45 give item2 = 30 / 90 × 0.45 = 0.15.
	        	item2.Percent = 1.0f * excessIdling / report.VehicleIdling.getItemValue() * percent;
	        	// item1 takes what is left of percent, 0.30 in that example, so the two slices add
	        	// up to percent.
	        	item1.Percent = percent * 1.0f - item2.Percent;
	        }
	        
	        //Add pie chart to layout
	        CtrlPie pie = new CtrlPie(this, pieItems, false);
	        pieLayout.addView(pie);
	        
	        //Add text
	        String text = "";
	        // When idling checks are off the summary stays empty, and the text view is set to
	        // empty text.
	        if (dataManager.getCompanyParameters().isIdlingEnabled())
	        {
		        // Square brackets in the template become angle brackets, so placeholders are
		        // matched as <NAME> and other bracketed text is parsed as HTML.
		        text = this.getString(R.string.page_vehicle_report_idling_summary_on).replace('[', '<').replace(']', '>');
		        text = text.replace("<VEHICLE>", vehicle.getLabel());
		        text = text.replace("<IDLING>", DateUtils.absoluteMinutesToFormattedString(report.VehicleIdling.getItemValue()));
		        // Shown as 0m because excessIdling is zero or negative whenever idling is within
		        // the allowance.
		        text = text.replace("<IDLINGEXCESS>", excessIdling > 0 ? DateUtils.absoluteMinutesToFormattedString(excessIdling) : "0m");
		        text = text.replace("<IDLINGALLOW>", DateUtils.absoluteMinutesToFormattedString(allowedIdling));
		        // Uses the current user's name from dataManager; a null user throws into the
		        // catch.
		        text = text.replace("<COMPANYNAME>", this.dataManager.getUser().getName());
		        text = text.replace("<INVALIDCOLOR>", AppUIUtils.getHtmlFormattedString(Constants.InvalidGaugeColor));
		        text = text.replace("<VALIDCOLOR>", AppUIUtils.getHtmlFormattedString(Constants.ValidGaugeColor));
	        }
	        //Set text
	        ((TextView)this.findViewById(R.id.page_vehicle_report_idling_text)).setText(Html.fromHtml(text));
		}
		catch(Exception e)
		{
			// Failures are logged and then broadcast with this class's name instead of being
			// rethrown from onCreate.
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
	}
}
