/*
 * Shows a scorecard list for the first selected vehicle, with one row for each report type that
 * the company parameters enable. onCreate checks the shared application data, fills
 * _vehcleReportTypes in a fixed order and attaches AdpVehicleReport. That one list drives the row
 * count, each row's content and the click handling. When a row's report section in _vehicleReport
 * is still null, getView shows a progress view and starts that type's AsyncTask at most once,
 * guarded by its _updating flag. The task calls the matching CDataManager update off the UI
 * thread, then notifyDataSetChanged makes getView draw the row again as bars or a not-available
 * row.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleReport;
import com.ralvovex.android.spritezero.model.IReport;
import com.ralvovex.android.spritezero.model.IReportItem;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs AppUIShareData to already hold a loaded vehicle report, a non-empty vehicle selection and
 * CDataManager company parameters; otherwise onCreate finishes the activity before building any
 * rows.
 */
public class AtvVehicleScoreCard extends FmAbstractActivity {
    private ListView _listView;
    private View _viewLogoHomeButton;

    /**
     * Row model for the list, filled once in onCreate. Index i is both the adapter position and
     * the position the click listener receives, so the adapter and the listener must read this
     * same list.
     */
    private List<VehicleReportType> _vehcleReportTypes;

    /**
     * Shared report taken from the application object. getView treats a null section field
     * (EngineOnOff, DistanceTraveled and so on) as not loaded yet, and a true Update...Fail flag
     * as a failed load.
     */
    private CVehicleReport _vehicleReport;
    private AdpVehicleReport _adpVehicleReport;

    /**
     * One guard flag per report type. Each is set to true just before its task starts and is never
     * cleared in this class, so each type starts at most one load per activity instance, however
     * often getView runs for that row.
     */
    private boolean _updatingScoreCardEngineOn = false;
    private boolean _updatingScoreCardDistance = false;
    private boolean _updatingScoreCardIdling = false;
    private boolean _updatingScoreCardSpeedViolation = false;
    private boolean _updatingScoreCardDriverSafety = false;
    private boolean _updatingScoreCardSpeedSeverity = false;
    private boolean _updatingScoreCardHarshDriving = false;
    private boolean _updatingScoreCardHighSpeed = false;

    /**
     * Set in onCreate before the guards that call getCompanyParameters() and are used by getView
     * for thresholds. The update tasks also call it from their background threads.
     */
    private CDataManager dataManager = null;

    /**
     * Opens the detail screen for the tapped row, but only when that report section is present and
     * not marked as unavailable. Rows that are still loading or have failed ignore taps.
     */
    private AdapterView.OnItemClickListener vehicleReportOnClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {
                    try
                    {
                        // The position maps into _vehcleReportTypes, which has the same order the
                        // adapter used to draw the rows.
                        VehicleReportType vehicleReportType = _vehcleReportTypes.get(position);

                        // The Engine test reads the EngineOnOff.DataNotAvailable field directly
                        // instead of calling isDataAvailable, but it applies the same two
                        // conditions: the section is not null and not flagged.
                        if ( vehicleReportType.equals(VehicleReportType.Engine) )
                        {
                            if ( _vehicleReport.EngineOnOff != null &&
                                    !_vehicleReport.EngineOnOff.DataNotAvailable )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportEngine.class);
                                startActivity(intent);
                            }
                        }
                        else if ( vehicleReportType.equals(VehicleReportType.Distance) )
                        {
                            // isDataAvailable returns false for a null section, so tapping a row
                            // whose task has not finished does nothing.
                            if ( isDataAvailable(_vehicleReport.DistanceTraveled) )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportDistance.class);
                                startActivity(intent);
                            }
                        }
                        else if ( vehicleReportType.equals(VehicleReportType.Idling) )
                        {
                            if ( isDataAvailable(_vehicleReport.VehicleIdling) )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportIdling.class);
                                startActivity(intent);
                            }
                        }
                        else if ( vehicleReportType.equals(VehicleReportType.SpeedViolation) )
                        {
                            if ( isDataAvailable(_vehicleReport.SpeedViolation) )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportSpeedViolations.class);
                                startActivity(intent);
                            }
                        }
                        else if ( vehicleReportType.equals(VehicleReportType.DriverSafety) )
                        {
                            if ( isDataAvailable(_vehicleReport.DriverSafety) )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportDriverSafety.class);
                                startActivity(intent);
                            }
                        }
                        else if ( vehicleReportType.equals(VehicleReportType.SpeedSeverity) )
                        {
                            if ( isDataAvailable(_vehicleReport.SpeedSeverity) )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportSpeedSeverity.class);
                                startActivity(intent);
                            }
                        }
                        else if ( vehicleReportType.equals(VehicleReportType.HarshDriving) )
                        {
                            if ( isDataAvailable(_vehicleReport.HarshDriving) )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportHarshDriving.class);
                                startActivity(intent);
                            }
                        }
                        else if ( vehicleReportType.equals(VehicleReportType.HighSpeed) )
                        {
                            if ( isDataAvailable(_vehicleReport.HighSpeed) )
                            {
                                Intent intent = new Intent();
                                intent.setClass(AtvVehicleScoreCard.this,
                                        AtvVehicleReportHighSpeed.class);
                                startActivity(intent);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while opening a detail screen is logged here and then
                        // reported by broadcast instead of being thrown out of the click callback.
                        CLogger.getInstance(getApplicationContext()).logError("Exception caught",e);

                        AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
                                getClass().getName());
                    }
                }
            };

    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // The framework requires super.onCreate to run before anything else. It sits inside
            // the try, so a failure here is also logged and broadcast.
            super.onCreate(savedInstanceState);

            // Setting the layout must come before any findViewById below; without it those lookups
            // have no views to return.
            setContentView(R.layout.page_vehicle_report);

            dataManager = CDataManager.getInstance(getApplicationContext());

            // Without loaded application data there is nothing to show, so the user is sent to the
            // login screen and this activity closes.
            if (!((AppUIShareData)getApplication()).isDataLoaded())
            {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                // Calling finish() inside onCreate makes the system skip straight to onDestroy, so
                // onResume, which uses _listView, is not reached on this early-exit path.
                finish();
                return;
            }

            // Each condition checks a value that later code dereferences: the report for every
            // row, get(0) on the selection, and getCompanyParameters() for the type flags and
            // thresholds. If any is missing, the activity closes without redirecting anywhere.
            if ( ((AppUIShareData)getApplication()).getVehicleReport() == null ||
                    ((AppUIShareData)getApplication()).getSelectedVehicles() == null ||
                    ((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0 ||
                    dataManager.getCompanyParameters() == null )
            {
                this.finish();
                return;
            }

            // Holds a reference to the application's report object. The update tasks write into
            // this same object, and getView reads from it.
            _vehicleReport = ((AppUIShareData)getApplication()).getVehicleReport();

            TextView tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_vehicle_report_action_bar));

            // Only the first selected vehicle is labelled on this screen, even when the selection
            // holds more than one.
            CVehicle selectedVehicle =
                    ((AppUIShareData)getApplication()).getSelectedVehicles().get(0);

            TextView tvVhcLabel = (TextView)findViewById(R.id.page_vhicle_report2_summary_vehicle);
            tvVhcLabel.setText(selectedVehicle.getLabel());

            // The driver row stays hidden when AppUIUtils returns null, empty or whitespace-only
            // text, so no empty line takes up space in the header.
            String drvLabel = AppUIUtils.getDriverLabel(dataManager, selectedVehicle);
            TextView tvDrvLabel = (TextView)findViewById(R.id.page_vhicle_report2_summary_driver);
            if (!StringExt.IsNullOrWhiteSpace(drvLabel)) {
                tvDrvLabel.setText(drvLabel);
                tvDrvLabel.setVisibility(View.VISIBLE);
            } else {
                tvDrvLabel.setVisibility(View.GONE);
            }

            // The order of the checks below sets the row order, which is not the enum's
            // declaration order. For example, with only idling and distance enabled, position 0 is
            // Idling and position 1 is Distance. With nothing enabled the list is empty and shows
            // no rows.
            _vehcleReportTypes = new ArrayList<VehicleReportType>();

            if ( dataManager.getCompanyParameters().isIdlingEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.Idling);
            }
            if ( dataManager.getCompanyParameters().isEngineOnEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.Engine);
            }
            if ( dataManager.getCompanyParameters().isDistanceTravelledEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.Distance);
            }
            if ( dataManager.getCompanyParameters().isSpeedingEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.SpeedViolation);
            }
            if ( dataManager.getCompanyParameters().isSafetyScoreEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.DriverSafety);
            }
            if ( dataManager.getCompanyParameters().isSpeedingSeverityEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.SpeedSeverity);
            }
            if ( dataManager.getCompanyParameters().isHarshDrivingEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.HarshDriving);
            }
            if ( dataManager.getCompanyParameters().isHighSpeedEnabled() )
            {
                _vehcleReportTypes.add(VehicleReportType.HighSpeed);
            }

            // The adapter is attached only after the type list is complete, because getCount reads
            // its size as soon as the list starts laying out rows.
            _listView = (ListView)findViewById(R.id.page_vhicle_report2_center);

            _adpVehicleReport = new AdpVehicleReport();

            _listView.setAdapter(_adpVehicleReport);

            // Must use the same _vehcleReportTypes instance the adapter reads, so that a tap at
            // position p acts on the row drawn at p.
            _listView.setOnItemClickListener(vehicleReportOnClickListener);

            // The logo in the action bar acts as a home button and starts AtvHome without
            // finishing this activity.
            _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AtvVehicleScoreCard.this, AtvHome.class);
                    startActivity(intent);
                }
            });
        }
        catch (Exception e)
        {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught",e);

            // discard the exception...we won't be able to display any data in graceful manner.
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
                    getClass().getName());
        }
    }

    /**
     * Gives focus back to the list each time the activity comes to the front. This relies on
     * onCreate having assigned _listView.
     */
    protected void onResume()
    {
        super.onResume();

        _listView.requestFocus();
    }

    /**
     * Null-safe availability test used by the click listener. It returns true only for a section
     * that exists and whose getDataNotAvailable() is false.
     */
    private boolean isDataAvailable(IReport report)
    {
        return report != null && !report.getDataNotAvailable();
    }

    /**
     * Adapter whose rows come from _vehcleReportTypes and whose contents come from _vehicleReport.
     * A row can be loading, failed, or drawn as bars, and getView chooses among these on each
     * call.
     */
    private class AdpVehicleReport extends BaseAdapter {

        public AdpVehicleReport()
        {
        }

        @Override
        public int getCount() {
            // One row per enabled report type, so an empty list gives an empty scorecard.
            return _vehcleReportTypes.size();
        }

        @Override
        public Object getItem(int position) {
            // The item is the VehicleReportType enum value, and the ID is just the position.
            return (Object) _vehcleReportTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Turns a recycled or new row into the failed state: no bar, no progress view and no rank.
         * The count text shows the scorecard_not_available string in parentheses next to the
         * report label.
         */
        protected void doReportItemFail(View convertView, int reportLabelId)
        {
            // The outer bar container is hidden here, so success paths that follow on a recycled
            // row must make it visible again.
            convertView.findViewById(R.id.page_vehicle_report_item_bar).setVisibility(
                    View.GONE);
            convertView.findViewById(R.id.page_vehicle_scorecard_item_progress).setVisibility(
                    View.GONE);
            convertView.findViewById(R.id.page_vehicle_scorecard_item_report).setVisibility(
                    View.VISIBLE);

            convertView.findViewById(R.id.page_vehicle_report_item_rank).setVisibility(
                    View.GONE);

            TextView tvCount = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_count);
            tvCount.setText("(" + getString(R.string.scorecard_not_available) + ")");
            TextView tvReport = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_report);
            tvReport.setText(getString(reportLabelId));
        }

        /**
         * Draws a two-part bar for a report measured against a threshold. Bar 1 (green) covers the
         * value up to the threshold, and bar 2 (red) covers any excess at the same pixels-per-unit
         * as bar 1. percent is treated as a fraction of containerWidth.
         */
        protected <T extends Number> void doReportItem(T threshold, IReportItem<T> item,
            View convertView, String displayValue, int reportLabelId, int containerWidth) {

            float percent = item.getPercent();
            float value = item.getItemValue().floatValue();
            float set = threshold.floatValue();
            // Bar 1 stands for min(value, threshold). Dividing by this amount later gives the
            // scale for the excess part.
            float greenBarWidthPercent = Math.min(value, set);

            RelativeLayout rlBar1 = (RelativeLayout) convertView.findViewById(R.id.page_vehicle_report_item_bar1);
            RelativeLayout rlBar2 = (RelativeLayout) convertView.findViewById(R.id.page_vehicle_report_item_bar2);

            rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(
                    R.drawable.control_bar_inner_green1);
            rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(
                    R.drawable.control_bar_inner_red1);

            // Hides the progress view and shows the bar, report and rank views, which undoes what
            // doReportItemFail or a loading state may have left on a recycled row.
            convertView.findViewById(R.id.page_vehicle_scorecard_item_progress).setVisibility(
                    View.GONE);
            convertView.findViewById(R.id.page_vehicle_report_item_bar).setVisibility(
                    View.VISIBLE);
            convertView.findViewById(R.id.page_vehicle_scorecard_item_report).setVisibility(
                    View.VISIBLE);
            convertView.findViewById(R.id.page_vehicle_report_item_rank).setVisibility(
                    View.VISIBLE);

            // scale the part above the threshold with the same ratio as the part below it
            float ratio = (greenBarWidthPercent > 0)
                    ? 100 * percent / greenBarWidthPercent
                    : 0;
            // Worked example: value 150, threshold 100, percent 0.4 gives green 100, ratio 0.4 and
            // bar2 0.2. At or below the threshold (value 80, threshold 100), max(0, value - set)
            // is 0, so bar 2 has zero width. When value or threshold is 0, ratio is 0 and bar 2 is
            // also zero width.
            float bar2WidthPercent = ratio * Math.max(0, value - set) / 100;

            RelativeLayout.LayoutParams lpBar1 = (RelativeLayout.LayoutParams) rlBar1.getLayoutParams();
            RelativeLayout.LayoutParams lpBar2 = (RelativeLayout.LayoutParams) rlBar2.getLayoutParams();
            // Widths are whole pixels. With containerWidth 600, the example above gives 240 px
            // green and 120 px red.
            lpBar1.width = Math.round(containerWidth * percent);
            lpBar2.width = Math.round(containerWidth * bar2WidthPercent);

            TextView tvRank = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_rank);
            // The rank text comes from AppUIUtils using the item's rank, and the count shows the
            // caller's preformatted value in parentheses.
            tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(item.getRank()));

            TextView tvCount = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_count);
            tvCount.setText("(" + displayValue + ")");

            TextView tvReport = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_report);
            tvReport.setText(getString(reportLabelId));
            rlBar1.setVisibility(View.VISIBLE);
            rlBar2.setVisibility(View.VISIBLE);
        }

        /**
         * Single-bar variant for a score compared against a benchmark. The bar's length is percent
         * of the container width, and its colour shows whether the value passes the benchmark.
         */
        protected <T extends Number> void doThresholdReportItem(T threshold, IReportItem<T> item,
            View convertView, String displayValue, int reportLabelId, int containerWidth) {

            float percent = item.getPercent();
            float value = item.getItemValue().floatValue();
            float set = threshold.floatValue();

            RelativeLayout rlBar1 = (RelativeLayout) convertView.findViewById(
                R.id.page_vehicle_report_item_bar1);

            // Strictly greater is green. For example, with benchmark 80, a value of 85 is green
            // and a value of exactly 80 is red.
            if (value > set) {
                rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(
                    R.drawable.control_bar_inner_green1);
            } else {
                rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(
                    R.drawable.control_bar_inner_red1);
            }

            convertView.findViewById(R.id.page_vehicle_scorecard_item_progress).setVisibility(
                View.GONE);
            convertView.findViewById(R.id.page_vehicle_report_item_bar).setVisibility(
                View.VISIBLE);
            convertView.findViewById(R.id.page_vehicle_scorecard_item_report).setVisibility(
                View.VISIBLE);
            convertView.findViewById(R.id.page_vehicle_report_item_rank).setVisibility(
                View.VISIBLE);

            RelativeLayout.LayoutParams lpBar1 = (RelativeLayout.LayoutParams) rlBar1.getLayoutParams();
            // With containerWidth 600 and percent 0.85, the bar is 510 px wide. Bar 2 is not
            // touched here; getView has already hidden it for this row.
            lpBar1.width = Math.round(containerWidth * percent);

            TextView tvRank = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_rank);
            tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(item.getRank()));

            TextView tvCount = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_count);
            tvCount.setText("(" + displayValue + ")");

            TextView tvReport = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_report);
            tvReport.setText(getString(reportLabelId));
            rlBar1.setVisibility(View.VISIBLE);
        }

        /**
         * Builds or refreshes one row. It reuses convertView when given one, resets all three bars
         * to hidden, then draws the row's type in one of three states. The first state is loading,
         * which shows progress and starts the task once. The second is failed, which uses
         * doReportItemFail. The third is loaded, which draws the bars.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try
            {
                // A recycled row arrives with whatever another report type left on it. That is why
                // each branch below sets visibility explicitly rather than relying on layout
                // defaults.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    convertView = (LinearLayout)inflater.inflate
                            (R.layout.page_vehicle_scorecard_item, null);
                }

                // Same list and index as getCount and the click listener, so position and report
                // type always match.
                VehicleReportType vehicleReportType = _vehcleReportTypes.get(position);

                RelativeLayout rlBar = (RelativeLayout)convertView.findViewById
                    (R.id.page_vehicle_report_item_bar);

                Display display = ((WindowManager) getSystemService(
                    AtvVehicleScoreCard.this.WINDOW_SERVICE)).getDefaultDisplay();

                // get the screen's density scale to calculate the bar width.
                final float scale = getResources().getDisplayMetrics().density;
                // Full bar width is the screen width minus 20 dp converted to pixels. For example,
                // a 720 px wide screen at density 2.0 gives 720 - 40 = 680 px.
                int scorecard_bar_width = display.getWidth() - (int)(20 * scale);

                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rlBar.getLayoutParams();
                // The Engine branch later reads rlBar's width back from these layout params, so
                // this assignment must come before the branches.
                lp.width = scorecard_bar_width;

                View viewProgress = convertView.findViewById(R.id.page_vehicle_scorecard_item_progress);
                View viewReport = convertView.findViewById(R.id.page_vehicle_scorecard_item_report);

                TextView tvReport = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_report);
                TextView tvCount = (TextView) convertView.findViewById(R.id.page_vehicle_report_item_count);
                TextView tvRank = (TextView)convertView.findViewById(R.id.page_vehicle_report_item_rank);
                RelativeLayout rlBar1 = (RelativeLayout) convertView.findViewById(R.id.page_vehicle_report_item_bar1);
                RelativeLayout rlBar2 = (RelativeLayout) convertView.findViewById(R.id.page_vehicle_report_item_bar2);
                RelativeLayout rlBar3 = (RelativeLayout) convertView.findViewById(R.id.page_vehicle_report_item_bar3);

                // Hidden first so a recycled row never keeps bars from a different report type.
                // Each loaded branch turns on only the bars it sizes.
                rlBar1.setVisibility(View.GONE);
                rlBar2.setVisibility(View.GONE);
                rlBar3.setVisibility(View.GONE);

                // Engine row: it loads lazily like the others, then draws an on bar and an off bar
                // at the same scale, taken from the on period.
                if ( vehicleReportType.equals(VehicleReportType.Engine) )
                {
                    if ( _vehicleReport.EngineOnOff == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        // The flag stops a second task for the same section while the row is
                        // redrawn during the load, for example while scrolling.
                        if ( !_updatingScoreCardEngineOn )
                        {
                            _updatingScoreCardEngineOn = true;

                            new UpdateScoreCardEngineOnTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateEngineOnOffFail )
                    {
                        // The Engine failed case is checked only after the null check, so a report
                        // that is loaded but marked failed shows the not-available row instead of
                        // bars.
                        doReportItemFail(convertView, R.string.page_vehicle_report_engine_on);
                    }
                    else
                    {
                        // The bar container is shown again, because doReportItemFail may have
                        // hidden it on a recycled row.
                        rlBar.setVisibility(View.VISIBLE);
                        viewProgress.setVisibility(View.GONE);
                        viewReport.setVisibility(View.VISIBLE);

                        tvReport.setText(getString(R.string.page_vehicle_report_engine_on));
                        tvCount.setText("(" + DateUtils.absoluteMinutesToFormattedString(_vehicleReport.EngineOnOff.EngineOnPeriod) + ")");
                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(_vehicleReport.EngineOnOff.EngineOnOffRank));
                        tvRank.setVisibility(View.VISIBLE);

                        // Engine uses a blue on bar and an orange off bar instead of the green and
                        // red pair used for threshold rows.
                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(
                                R.drawable.control_bar_inner_blue1);
                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(
                                R.drawable.control_bar_inner_orange1);

                        float engineOnPercent = _vehicleReport.EngineOnOff.EngineOnPercent;
                        float engineOnPeriod = _vehicleReport.EngineOnOff.EngineOnPeriod;

                        // Pixels-per-minute scale: the on bar has width EngineOnPercent, so the
                        // off bar gets the same scale applied to EngineOffPeriod. A zero on period
                        // gives a factor of 0 and a zero-width off bar, and it avoids dividing by
                        // zero.
                        float conversionFactor = engineOnPeriod > 0
                                ? engineOnPercent * 100 / engineOnPeriod
                                : 0;

                        // Example: on 120, off 60, EngineOnPercent 0.5 give factor 0.4167 and off
                        // percent 0.25. On a 680 px bar, the widths are 340 px on and 170 px off.
                        float engineOffPercent =
                                conversionFactor * _vehicleReport.EngineOnOff.EngineOffPeriod / 100;

                        // Reads back the width set on rlBar at the top of getView, which is the
                        // same as scorecard_bar_width.
                        int totalBarWidth = rlBar.getLayoutParams().width;

                        final RelativeLayout.LayoutParams lpEngineOn =
                                (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
                        final RelativeLayout.LayoutParams lpEngineOff =
                                (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();

                        lpEngineOn.width = Math.round(totalBarWidth * engineOnPercent);
                        lpEngineOff.width = Math.round(totalBarWidth * engineOffPercent);

                        rlBar1.setVisibility(View.VISIBLE);
                        rlBar2.setVisibility(View.VISIBLE);
                    }
                }
                else if ( vehicleReportType.equals(VehicleReportType.Distance) )
                {
                    // Distance row: loaded lazily, then drawn as a two-part threshold bar by
                    // doReportItem.
                    if ( _vehicleReport.DistanceTraveled == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        if ( !_updatingScoreCardDistance )
                        {
                            _updatingScoreCardDistance = true;

                            new UpdateScoreCardDistanceTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateDistanceTraverlledFail )
                    {
                        doReportItemFail(convertView, R.string.page_vehicle_report_distance_travelled);
                    }
                    else
                    {
                        // The company mileage limit is rounded to a whole number and becomes the
                        // threshold. The shown text is the distance value as an int, formatted by
                        // AppUIUtils.distanceToString for this context.
                        doReportItem(Math.round(dataManager.getCompanyParameters().ExcessiveDailyMileage),
                                _vehicleReport.DistanceTraveled, convertView,
                                AppUIUtils.distanceToString(AtvVehicleScoreCard.this,
                                    _vehicleReport.DistanceTraveled.getItemValue().intValue()),
                                R.string.page_vehicle_report_distance_travelled,
                                scorecard_bar_width);
                    }
                }
                else if ( vehicleReportType.equals(VehicleReportType.Idling) )
                {
                    // Idling row: the same loading, failed and loaded states as Distance, with
                    // threshold bars from doReportItem.
                    if ( _vehicleReport.VehicleIdling == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        if ( !_updatingScoreCardIdling )
                        {
                            _updatingScoreCardIdling = true;

                            new UpdateScoreCardIdlingTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateVehicleIdlingFail )
                    {
                        doReportItemFail(convertView, R.string.page_vehicle_report_vehicle_idling);
                    }
                    else
                    {
                        // The idling limit from company parameters is divided by 60 before being
                        // used as the threshold. The shown text is the idling value as an int,
                        // formatted by DateUtils.
                        doReportItem(dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60,
                                _vehicleReport.VehicleIdling, convertView,
                                DateUtils.absoluteMinutesToFormattedString(_vehicleReport.VehicleIdling.getItemValue().intValue()),
                                R.string.page_vehicle_report_vehicle_idling, scorecard_bar_width);
                    }
                }
                else if ( vehicleReportType.equals(VehicleReportType.SpeedViolation) )
                {
                    // Speed-violation row: the same three states, with the company's
                    // excessive-violations count as the threshold.
                    if ( _vehicleReport.SpeedViolation == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        if ( !_updatingScoreCardSpeedViolation )
                        {
                            _updatingScoreCardSpeedViolation = true;

                            new UpdateScoreCardSpeedViolationTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateSpeedViolationFail )
                    {
                        doReportItemFail(convertView, R.string.page_vehicle_report_vehicle_speedviolation);
                    }
                    else
                    {
                        // The threshold is passed as is, and the count text is the value's integer
                        // part.
                        doReportItem(dataManager.getCompanyParameters().ExcessiveSpeedViolations,
                                _vehicleReport.SpeedViolation, convertView,
                                Integer.toString(_vehicleReport.SpeedViolation.getItemValue().intValue()),
                                R.string.page_vehicle_report_vehicle_speedviolation, scorecard_bar_width);
                    }
                }
                else if ( vehicleReportType.equals(VehicleReportType.DriverSafety) )
                {
                    // Driver safety uses the benchmark variant, so there is one bar whose colour
                    // shows pass or fail instead of a split bar.
                    if ( _vehicleReport.DriverSafety == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        if ( !_updatingScoreCardDriverSafety )
                        {
                            _updatingScoreCardDriverSafety = true;

                            new UpdateScoreCardDriverSafetyTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateDriverSafetyFail )
                    {
                        doReportItemFail(convertView, R.string.page_vehicle_report_vehicle_driver_safety);
                    }
                    else
                    {
                        // The DriverSafetyBenchmark from company parameters decides the green or
                        // red colour in doThresholdReportItem.
                        doThresholdReportItem(dataManager.getCompanyParameters().DriverSafetyBenchmark,
                                _vehicleReport.DriverSafety, convertView,
                                Integer.toString(_vehicleReport.DriverSafety.getItemValue().intValue()),
                                R.string.page_vehicle_report_vehicle_driver_safety, scorecard_bar_width);
                    }
                }
                else if ( vehicleReportType.equals(VehicleReportType.SpeedSeverity) )
                {
                    // Speed severity row: three stacked bars (yellow, warning, critical) for
                    // Item1, Item2 and Item3, with the total of the three counts shown.
                    if ( _vehicleReport.SpeedSeverity == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        if ( !_updatingScoreCardSpeedSeverity )
                        {
                            _updatingScoreCardSpeedSeverity = true;

                            new UpdateScoreCardSpeedSeverityTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateSpeedSeverityFail )
                    {
                        // The failed state uses the same not-available row as the others.
                        doReportItemFail(convertView, R.string.page_vehicle_report_speed_severity);
                    }
                    else
                    {
                        // Progress, report and bar container are set here directly, because this
                        // branch does not go through doReportItem.
                        viewProgress.setVisibility(View.GONE);
                        viewReport.setVisibility(View.VISIBLE);
                        rlBar.setVisibility(View.VISIBLE);

                        tvReport.setText(getString(R.string.page_vehicle_report_speed_severity));
                        // The count shown is the sum of the three severity counts. For example, 4
                        // + 2 + 1 shows "(7)".
                        int count = _vehicleReport.SpeedSeverity.getItemValue().Item1 +
                                _vehicleReport.SpeedSeverity.getItemValue().Item2 +
                                _vehicleReport.SpeedSeverity.getItemValue().Item3;
                        tvCount.setText("(" + String.valueOf(count) + ")");
                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(_vehicleReport.SpeedSeverity.getRank()));
                        tvRank.setVisibility(View.VISIBLE);

                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(
                                R.drawable.control_bar_inner_yellow);
                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(
                                R.drawable.control_bar_inner_warning);
                        rlBar3.findViewById(R.id.page_vehicle_report_item_bar3_up).setBackgroundResource(
                                R.drawable.control_bar_inner_critical);

                        // Bar 1 is getPercent(), and bars 2 and 3 use the pixels-per-count of bar
                        // 1 over Item1. Example: Item1 4, Item2 2, Item3 1 and percent 0.4 give
                        // factor 10, percent2 0.2 and percent3 0.1. On 680 px, the widths are 272,
                        // 136 and 68 px.
                        float conversionFactor = 0, percent1 = 0, percent2 = 0, percent3 = 0;
                        // When Item1 is 0 the factor stays 0, so bars 2 and 3 get zero width while
                        // bar 1 still uses getPercent(). This guard also avoids dividing by zero.
                        if ( _vehicleReport.SpeedSeverity.getItemValue().Item1 > 0 )
                        {
                            conversionFactor = 100 * _vehicleReport.SpeedSeverity.getPercent() / ( _vehicleReport.SpeedSeverity.getItemValue().Item1 * 1.0f );
                            percent2 = _vehicleReport.SpeedSeverity.getItemValue().Item2 * conversionFactor / 100;
                            percent3 = _vehicleReport.SpeedSeverity.getItemValue().Item3 * conversionFactor / 100;
                        }

                        percent1 = _vehicleReport.SpeedSeverity.getPercent();

                        RelativeLayout.LayoutParams lpBar1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
                        RelativeLayout.LayoutParams lpBar2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
                        RelativeLayout.LayoutParams lpBar3 = (RelativeLayout.LayoutParams)rlBar3.getLayoutParams();
                        // Widths are rounded to whole pixels from the full bar width computed
                        // above.
                        lpBar1.width = Math.round(scorecard_bar_width * percent1);
                        lpBar2.width = Math.round(scorecard_bar_width * percent2);
                        lpBar3.width = Math.round(scorecard_bar_width * percent3);

                        rlBar1.setVisibility(View.VISIBLE);
                        rlBar2.setVisibility(View.VISIBLE);
                        rlBar3.setVisibility(View.VISIBLE);
                    }
                }
                else if ( vehicleReportType.equals(VehicleReportType.HarshDriving) )
                {
                    // Harsh driving row: three bars for brakes, cornering and starts, scaled from
                    // the first non-zero count.
                    if ( _vehicleReport.HarshDriving == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        if ( !_updatingScoreCardHarshDriving )
                        {
                            _updatingScoreCardHarshDriving = true;

                            new UpdateScoreCardHarshDrivingTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateHarshDrivingFail )
                    {
                        doReportItemFail(convertView, R.string.page_vehicle_report_harsh_driving);
                    }
                    else
                    {
                        viewProgress.setVisibility(View.GONE);
                        viewReport.setVisibility(View.VISIBLE);
                        rlBar.setVisibility(View.VISIBLE);

                        tvReport.setText(getString(R.string.page_vehicle_report_harsh_driving));
                        // The count shown is the total of the three harsh-driving counts.
                        int count = _vehicleReport.HarshDriving.getItemValue().Item1 +
                                _vehicleReport.HarshDriving.getItemValue().Item2 +
                                _vehicleReport.HarshDriving.getItemValue().Item3;
                        tvCount.setText("(" + String.valueOf(count) + ")");
                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(_vehicleReport.HarshDriving.getRank()));
                        tvRank.setVisibility(View.VISIBLE);

                        // Each harsh-driving bar has its own drawable instead of the severity
                        // colour set.
                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(
                                R.drawable.control_bar_harsh_driving_brakes);
                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(
                                R.drawable.control_bar_harsh_driving_cornering);
                        rlBar3.findViewById(R.id.page_vehicle_report_item_bar3_up).setBackgroundResource(
                                R.drawable.control_bar_harsh_driving_starts);

                        // The scale base is the first positive count among Item1, Item2 and Item3,
                        // in that order. Example: Item1 0, Item2 5, Item3 3 and percent 0.25 give
                        // itemCount 5, a factor of 5, percent1 = 0, percent2 = 0.25 and
                        // percent3 = 0.15. When all three counts are 0, every bar gets zero width.
                        float conversionFactor = 0, percent1 = 0, percent2 = 0, percent3 = 0;
                        int itemCount = 0;
                        if ( _vehicleReport.HarshDriving.getItemValue().Item1 > 0 )
                        {
                            itemCount = _vehicleReport.HarshDriving.getItemValue().Item1;
                        }
                        else if ( _vehicleReport.HarshDriving.getItemValue().Item2 > 0 )
                        {
                            itemCount = _vehicleReport.HarshDriving.getItemValue().Item2;
                        }
                        else if ( _vehicleReport.HarshDriving.getItemValue().Item3 > 0 )
                        {
                            itemCount = _vehicleReport.HarshDriving.getItemValue().Item3;
                        }

                        if ( itemCount > 0 )
                        {
                            conversionFactor = 100 * _vehicleReport.HarshDriving.getPercent() / ( itemCount * 1.0f );
                            percent2 = _vehicleReport.HarshDriving.getItemValue().Item2 * conversionFactor / 100;
                            percent3 = _vehicleReport.HarshDriving.getItemValue().Item3 * conversionFactor / 100;
                        }

                        // Bar 1 is scaled like the others, so it is getPercent() when Item1 is the
                        // scale base and 0 when there are no brake events.
                        percent1 = _vehicleReport.HarshDriving.getItemValue().Item1 * conversionFactor / 100;

                        RelativeLayout.LayoutParams lpBar1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
                        RelativeLayout.LayoutParams lpBar2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
                        RelativeLayout.LayoutParams lpBar3 = (RelativeLayout.LayoutParams)rlBar3.getLayoutParams();
                        lpBar1.width = Math.round(scorecard_bar_width * percent1);
                        lpBar2.width = Math.round(scorecard_bar_width * percent2);
                        lpBar3.width = Math.round(scorecard_bar_width * percent3);

                        rlBar1.setVisibility(View.VISIBLE);
                        rlBar2.setVisibility(View.VISIBLE);
                        rlBar3.setVisibility(View.VISIBLE);
                    }
                }
                else if ( vehicleReportType.equals(VehicleReportType.HighSpeed) )
                {
                    // High-speed row: the same three-bar layout, scaling and Item1 guard as speed
                    // severity. A recycled row therefore looks the same for both types apart from
                    // the label, count and rank.
                    if ( _vehicleReport.HighSpeed == null )
                    {
                        viewProgress.setVisibility(View.VISIBLE);
                        viewReport.setVisibility(View.GONE);

                        if ( !_updatingScoreCardHighSpeed )
                        {
                            _updatingScoreCardHighSpeed = true;

                            new UpdateScoreCardHighSpeedTask().execute(_vehicleReport);
                        }
                    }
                    else if ( _vehicleReport.UpdateHighSpeedFail )
                    {
                        doReportItemFail(convertView, R.string.page_vehicle_report_high_speed);
                    }
                    else
                    {
                        viewProgress.setVisibility(View.GONE);
                        viewReport.setVisibility(View.VISIBLE);

                        tvReport.setText(getString(R.string.page_vehicle_report_high_speed));
                        // The total of the three high-speed counts is shown in the count text.
                        int count = _vehicleReport.HighSpeed.getItemValue().Item1 +
                                _vehicleReport.HighSpeed.getItemValue().Item2 +
                                _vehicleReport.HighSpeed.getItemValue().Item3;
                        tvCount.setText("(" + String.valueOf(count) + ")");
                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(_vehicleReport.HighSpeed.getRank()));
                        tvRank.setVisibility(View.VISIBLE);
                        rlBar.setVisibility(View.VISIBLE);

                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(
                                R.drawable.control_bar_inner_yellow);
                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(
                                R.drawable.control_bar_inner_warning);
                        rlBar3.findViewById(R.id.page_vehicle_report_item_bar3_up).setBackgroundResource(
                                R.drawable.control_bar_inner_critical);

                        // Example: Item1 5, Item2 5, Item3 0 and percent 0.3 give factor 6 and
                        // percent2 0.3. With Item1 at 0, bars 2 and 3 stay at zero width while bar
                        // 1 still uses getPercent().
                        float conversionFactor = 0, percent1 = 0, percent2 = 0, percent3 = 0;
                        if ( _vehicleReport.HighSpeed.getItemValue().Item1 > 0 )
                        {
                            conversionFactor = 100 * _vehicleReport.HighSpeed.getPercent() / ( _vehicleReport.HighSpeed.getItemValue().Item1 * 1.0f );
                            percent2 = _vehicleReport.HighSpeed.getItemValue().Item2 * conversionFactor / 100;
                            percent3 = _vehicleReport.HighSpeed.getItemValue().Item3 * conversionFactor / 100;
                        }

                        // Bar 1 always takes getPercent() directly, whether or not Item1 is
                        // positive.
                        percent1 = _vehicleReport.HighSpeed.getPercent();

                        RelativeLayout.LayoutParams lpBar1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
                        RelativeLayout.LayoutParams lpBar2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
                        RelativeLayout.LayoutParams lpBar3 = (RelativeLayout.LayoutParams)rlBar3.getLayoutParams();
                        lpBar1.width = Math.round(scorecard_bar_width * percent1);
                        lpBar2.width = Math.round(scorecard_bar_width * percent2);
                        lpBar3.width = Math.round(scorecard_bar_width * percent3);

                        rlBar1.setVisibility(View.VISIBLE);
                        rlBar2.setVisibility(View.VISIBLE);
                        rlBar3.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception e)
            {
                // An error while drawing one row is logged and broadcast instead of being thrown
                // into the list's layout pass.
                CLogger.getInstance(getApplicationContext()).logError("Exception caught",e);

                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
                        getClass().getName());
            }

            // The row is returned even after an exception, so the list shows whatever state the
            // row reached before the failure.
            return convertView;
        }
    }

    /**
     * Row kinds for the scorecard. The declaration order here has no effect on the screen; the
     * order of the checks in onCreate sets the row order.
     */
    private enum VehicleReportType
    {
        Engine,
        Distance,
        Idling,
        SpeedViolation,
        SpeedSeverity,
        HighSpeed,
        HarshDriving,
        DriverSafety
    }

    /**
     * Loads the distance section. doInBackground runs off the UI thread for each report passed in,
     * which is one here, and onPostExecute runs back on the UI thread. On current Android
     * versions, execute() runs tasks one after another, so several loading rows fill in turn.
     */
    private class UpdateScoreCardDistanceTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        /**
         * Only the data manager call happens here. No views are touched off the UI thread.
         */
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardDistance(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            // The refresh makes getView run again, where DistanceTraveled and
            // UpdateDistanceTraverlledFail are read again to choose the row's state.
            _adpVehicleReport.notifyDataSetChanged();
        }
    }

    /**
     * Loads the driver safety section. After the refresh, getView checks DriverSafety and
     * UpdateDriverSafetyFail again.
     */
    private class UpdateScoreCardDriverSafetyTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardDriverSafety(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            _adpVehicleReport.notifyDataSetChanged();
        }
    }

    /**
     * Loads the engine on/off section. After the refresh, getView checks EngineOnOff and
     * UpdateEngineOnOffFail again.
     */
    private class UpdateScoreCardEngineOnTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardEngineOn(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            _adpVehicleReport.notifyDataSetChanged();
        }
    }

    /**
     * Loads the harsh driving section. After the refresh, getView checks HarshDriving and
     * UpdateHarshDrivingFail again.
     */
    private class UpdateScoreCardHarshDrivingTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardHarshDriving(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            _adpVehicleReport.notifyDataSetChanged();
        }
    }

    /**
     * Loads the high speed section. After the refresh, getView checks HighSpeed and
     * UpdateHighSpeedFail again.
     */
    private class UpdateScoreCardHighSpeedTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardHighSpeed(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            _adpVehicleReport.notifyDataSetChanged();
        }
    }

    /**
     * Loads the idling section. After the refresh, getView checks VehicleIdling and
     * UpdateVehicleIdlingFail again.
     */
    private class UpdateScoreCardIdlingTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardIdling(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            _adpVehicleReport.notifyDataSetChanged();
        }
    }

    /**
     * Loads the speed severity section. After the refresh, getView checks SpeedSeverity and
     * UpdateSpeedSeverityFail again.
     */
    private class UpdateScoreCardSpeedSeverityTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardSpeedSeverity(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            _adpVehicleReport.notifyDataSetChanged();
        }
    }

    /**
     * Loads the speed violation section. After the refresh, getView checks SpeedViolation and
     * UpdateSpeedViolationFail again.
     */
    private class UpdateScoreCardSpeedViolationTask extends AsyncTask<CVehicleReport, Void, Void>
    {
        protected Void doInBackground(CVehicleReport... data)
        {
            for ( CVehicleReport report : data )
            {
                dataManager.updateScoreCardSpeedViolation(report);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            _adpVehicleReport.notifyDataSetChanged();
        }
    }
}
