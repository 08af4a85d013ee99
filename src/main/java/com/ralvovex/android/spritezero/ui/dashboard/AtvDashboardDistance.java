/*
 * Shows a fleet distance dashboard: a half-circle gauge of average distance per vehicle against
 * the company's excessive daily mileage benchmark, and paged per-vehicle bars split into allowed
 * and excess parts. onCreate draws data from CDataManager at once or, when that data is missing or
 * expired, starts SvcUpdateDashboardDistance and shows a progress view. The service's broadcast
 * goes through refreshDashboardDistance to handler, which rereads the data manager and calls
 * populate. Touching a bar or label stores its item in _focusedDistanceTravelled for a
 * quick-action popup, while vertical swipes and the arrow images page the ViewFlipper.
 */
package com.ralvovex.android.spritezero.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvovex.android.common.extensions.GraphicsExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardDistanceTravelled;
import com.ralvovex.android.spritezero.model.CReportItemDistanceTravelled;
import com.ralvovex.android.spritezero.model.IDashboardDistanceTravelled;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlPie;
import com.ralvovex.android.spritezero.ui.control.CtrlPieItem;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.constants.Constants;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvDashboardDistance extends FmAbstractActivity {

    /**
     * Y of the last ACTION_DOWN, in the touched view's coordinates; the matching ACTION_UP
     * compares against it to detect a vertical swipe.
     */
    private float _startY;

    private LinearLayout _llPieView;
    private LinearLayout _llPieInnerView;
    private ViewFlipper _vfCenter;

    private RelativeLayout _rlPageCenter;

    private ImageView _ivArrowUp;
    private ImageView _ivArrowDown;

    private View _viewPointer;

    private TextView _tvDescription;
    private TextView _tvCountAndPeriod;
    private TextView _tvMinLabel;
    private TextView _tvMaxLabel;
    private TextView _tvValueLabel;
    private TextView _tvValue;
    private TextView _tvAcceptValue;
    private TextView _tvAcceptLabel;

    /**
     * Filled with page 1's children before page 2's in onCreate, so index i in tvLabels and rlBars
     * refers to the label and bar for report item i.
     */
    private List<TextView> tvLabels;
    private List<RelativeLayout> rlBars;

    private TextView _tvVehicleCount;

    private View _viewActionBarProgress;
    /**
     * Set in onPause when the progress view is still visible, meaning a refresh was pending; read
     * and cleared in onResume.
     */
    private boolean _loadingWhenPaused = false;

    private View _viewLogoHomeButton;

    private CDataManager dataManager = null;

    /**
     * Latest dashboard taken from the data manager; handler rereads it before each redraw and the
     * touch listener indexes its items.
     */
    private CDashboardDistanceTravelled   _dashboardDistanceTravelled;
    /**
     * Report item of the most recently touched bar or label; set before the popup is built,
     * because CQADashboardDistance.onCreate reads it to fill its texts.
     */
    private CReportItemDistanceTravelled  _focusedDistanceTravelled;

    /**
     * Only broadcasts whose action is exactly this string reach refreshDashboardDistance.
     */
    private IntentFilter dashboardDistanceFilter = new IntentFilter("com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance");

    /**
     * Message codes for handler: refreshDashboardDistance maps the service's IsSuccess extra onto
     * them, and onResume sends REPORT_SUCCESS directly.
     */
    private int REPORT_SUCCESS = 0;
    private int REPORT_FAIL = 1;

    /**
     * Alternative layout trees; switchOrientation shows one and hides the other.
     */
    private View   _viewPortrait;
    private View   _viewLandscape;

    private TextView _tvActionBar;

    /**
     * Runs only when the activity handles this change itself, so the views are not recreated and
     * switchOrientation has to swap the portrait and landscape trees.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        switchOrientation();
    }

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so handleMessage runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Rereads the data manager instead of using any message payload, so whatever the
            // service stored is what gets drawn.
            _dashboardDistanceTravelled = dataManager.getDashboardDistanceTravelled();

            // A success message with no dashboard stored is treated as a failure and shows the
            // error dialog.
            if (msg.what == REPORT_SUCCESS && _dashboardDistanceTravelled != null)
            {
                _vfCenter.setVisibility(View.VISIBLE);
                populate (_dashboardDistanceTravelled);
            }
            else
            {
                AppUIUtils.showErrorDialog (AtvDashboardDistance.this, getString
                    (R.string.report_data_load_error));
            }

            // Hidden on both paths, so the spinner does not outlive the reply; onPause uses this
            // visibility to tell whether a refresh is still pending.
            _viewActionBarProgress.setVisibility (View.INVISIBLE);
        }
    };

    /**
     * Shared by the center layout, the flipper and every label and bar, so the view argument tells
     * which one was touched.
     */
    private View.OnTouchListener viewTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            try
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Finds the index of the touched label or bar; a touch on the center area
                        // or flipper matches nothing and only records the start Y.
                        for (int i = 0; i < tvLabels.size(); ++i)
                        {
                            TextView tvLabel = tvLabels.get (i);
                            RelativeLayout rlBar = rlBars.get (i);

                            if (view.equals (tvLabel) || view.equals (rlBar))
                            {
                                // Slots beyond the item count are skipped, so tapping an empty bar
                                // or label opens no popup.
                                if (_dashboardDistanceTravelled.getItems().size() > i)
                                {
                                    _focusedDistanceTravelled = _dashboardDistanceTravelled.getItems().get (i);
                                    // Replaces the previous popup reference; the popup is anchored
                                    // on the bar even when the label was the view touched.
                                    _cqaDashboardDistance = new CQADashboardDistance (rlBar);
                                    _cqaDashboardDistance.showGrowUp (0, 20);
                                    // Leaves only the search loop; the switch still records
                                    // _startY below.
                                    break;
                                }
                            }
                        }
                        // Recorded on every down, matched or not, so the following up can measure
                        // the swipe.
                        _startY = event.getY();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                        float endY = event.getY();

                        // A finger moving up by more than 40 pixels shows the next page; for
                        // example down at 300 and up at 250 gives 300 > 290, so the flipper
                        // advances unless it already shows its last child.
                        if (_startY > endY + 40)
                        {
                            if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1)
                            {
                                _vfCenter.setInAnimation(AnimationUtils.loadAnimation
                                    (AtvDashboardDistance.this, R.anim.page_dashboard_push_top_in));
                                _vfCenter.setOutAnimation(AnimationUtils.loadAnimation
                                    (AtvDashboardDistance.this, R.anim.page_dashboard_push_top_out));

                                _vfCenter.showNext();
                                switchArrows();
                            }
                        }

                        // A move down by more than 40 pixels goes back unless the first page is
                        // showing; with down at 300 and up at 280 neither test holds and nothing
                        // flips.
                        if (_startY < endY - 40)
                        {
                            if (_vfCenter.getDisplayedChild() != 0)
                            {
                                _vfCenter.setInAnimation(AnimationUtils.loadAnimation
                                    (AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_in));
                                _vfCenter.setOutAnimation(AnimationUtils.loadAnimation
                                    (AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_out));
                                _vfCenter.showPrevious();
                                switchArrows();
                            }
                        }

                        break;
                    }
                }
            }
            catch (Resources.NotFoundException e)
            {
                // Only a missing animation resource is caught here; it is logged and reported
                // through the exception broadcast.
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(AtvDashboardDistance.this.getApplicationContext(), true, this.getClass().getName());
            }
            // Returning true consumes the down event, which is what makes Android deliver the
            // matching ACTION_UP to this listener.
            return (true);
        }
    };

    /**
     * Mirrors the swipe handling: the up arrow steps back with the downward-swipe animations and
     * the down arrow steps forward with the upward-swipe ones.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {

            if (view.equals(_ivArrowUp))
            {
                if (_vfCenter.getDisplayedChild() != 0)
                {
                    _vfCenter.setInAnimation(AnimationUtils.loadAnimation
                        (AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_in));
                    _vfCenter.setOutAnimation(AnimationUtils.loadAnimation
                        (AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_out));
                    _vfCenter.showPrevious();
                    switchArrows();
                }
            }
            else if (view.equals(_ivArrowDown))
            {
                if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1)
                {
                    _vfCenter.setInAnimation(AnimationUtils.loadAnimation
                        (AtvDashboardDistance.this, R.anim.page_dashboard_push_top_in));
                    _vfCenter.setOutAnimation(AnimationUtils.loadAnimation
                        (AtvDashboardDistance.this, R.anim.page_dashboard_push_top_out));

                    _vfCenter.showNext();
                    switchArrows();
                }
            }
        }
    };

    /**
     * Popup currently anchored to a bar; switchOrientation dismisses it and clears the reference.
     */
    private CQADashboardDistance _cqaDashboardDistance;

    /**
     * Quick-action popup anchored to the touched bar that lists the focused vehicle's label, its
     * allowed distance, its excess and its total.
     */
    private class CQADashboardDistance extends CtrlQuickAction
    {
        public CQADashboardDistance(View v)
        {
            super(v, AtvDashboardDistance.this.getApplicationContext());
        }

        @Override
        protected void onCreate() {

            try
            {
                LayoutInflater _inflater = (LayoutInflater)AtvDashboardDistance.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) _inflater.inflate(R.layout.page_dashboard_distance_action, null);

                if (_focusedDistanceTravelled != null)
                {
                    // When the distance feature is off the allowance is Integer.MAX_VALUE, which
                    // makes the excess 0 for any vehicle.
                    float allowedDistance;

                    if (dataManager.getCompanyParameters().isDistanceTravelledEnabled())
                    {
                        allowedDistance = dataManager.getCompanyParameters().ExcessiveDailyMileage;
                    }
                    else
                    {
                        allowedDistance = Integer.MAX_VALUE;
                    }

                    // Distance over the allowance, clamped at zero; the item value is truncated to
                    // an int first, so 310.7 against an allowance of 250 gives 60.
                    float excess = (float) Math.max (0, _focusedDistanceTravelled.getItemValue().intValue() - allowedDistance);

                    ((TextView) view.findViewById(R.id.page_dashboard_distance_action_vehicle)).setText(_focusedDistanceTravelled.getVehicleLabel());
                    ((TextView) view.findViewById(R.id.page_dashboard_distance_action_allowed)).setText(AppUIUtils.distanceToString(AtvDashboardDistance.this, allowedDistance));
                    ((TextView) view.findViewById(R.id.page_dashboard_distance_action_excess)).setText(AppUIUtils.distanceToString(AtvDashboardDistance.this, excess));
                    ((TextView) view.findViewById(R.id.page_dashboard_distance_action_total)).setText(AppUIUtils.distanceToString(AtvDashboardDistance.this, _focusedDistanceTravelled.getItemValue().intValue()));
                }
                // Set even when no item is focused, which leaves the inflated layout with its
                // default texts.
                this.setContentView(view);
            }

            catch (Exception e)
            {
                // Any failure while building the popup is logged and reported instead of
                // propagating to the caller.
                CLogger.getInstance(AtvDashboardDistance.this.getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(AtvDashboardDistance.this.getApplicationContext(), true, this.getClass().getName());
            }
        }
    }

    /**
     * Sets up views, wires listeners and either draws stored data or starts a refresh; the order
     * matters because switchOrientation and populate use fields looked up earlier in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.page_dashboard_distance);

            // Data
            dataManager = CDataManager.getInstance(getApplicationContext());
            // Both branches close this screen and return before company parameters and views
            // are read below.
            if (!((AppUIShareData) getApplication()).isDataLoaded())
            {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }
            if (dataManager.getCompanyParameters() == null)
            {
                this.finish();
                return;
            }

            _dashboardDistanceTravelled = dataManager.getDashboardDistanceTravelled();

            // These three views must be found before switchOrientation, which writes to all of
            // them.
            _tvActionBar = (TextView) findViewById (R.id.control_action_bar_label);

            _viewPortrait = findViewById (R.id.page_dashboard_distance_portrait);
            _viewLandscape = findViewById (R.id.page_dashboard_distance_landscape);

            switchOrientation();

            _tvAcceptValue = (TextView)findViewById(R.id.page_dashboard_green_value);
            _tvAcceptLabel = (TextView)findViewById(R.id.page_dashboard_green_label);
            _llPieView = (LinearLayout) findViewById(R.id.page_dashboard_pie);
            _llPieInnerView = (LinearLayout) findViewById(R.id.page_dashboard_pie_inner);
            _viewPointer = findViewById(R.id.page_dashboard_pointer);
            _tvMinLabel = (TextView) findViewById(R.id.page_dashboard_min_label);
            _tvMaxLabel = (TextView) findViewById(R.id.page_dashboard_max_label);
            _tvValueLabel = (TextView) findViewById(R.id.page_dashboard_average_value_label);
            _tvValue = (TextView) findViewById(R.id.page_dashboard_average_value);
            _tvDescription = (TextView) findViewById(R.id.page_dashboard_description);
            _tvCountAndPeriod = (TextView) findViewById(R.id.page_dashboard_count_and_period);

            // Inner disk: a single white slice at Percent 1.00, added once here; populateGaugeView
            // adds the coloured outer pie.
            List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();

            CtrlPieItem whitePieItem = new CtrlPieItem();
            whitePieItem.Color = android.graphics.Color.WHITE;
            whitePieItem.Percent = 1.00f;
            innerPieItems.add(whitePieItem);

            CtrlPie whitePie = new CtrlPie(AtvDashboardDistance.this, innerPieItems, false);
            _llPieInnerView.addView(whitePie);

            _rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_distance_center);
            // The center area and the flipper get the same touch listener, so a swipe anywhere in
            // the middle pages the flipper.
            _rlPageCenter.setOnTouchListener(viewTouchListener);

            _vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_distance_center_pages);
            _vfCenter.setOnTouchListener(viewTouchListener);

            _tvVehicleCount = (TextView) findViewById (R.id.page_dashboard_distance_vehicle_count);

            tvLabels = new ArrayList<TextView>();
            rlBars = new ArrayList<RelativeLayout>();

            LinearLayout llLabelArea1 = (LinearLayout) findViewById (R.id.page_dashboard_distance_center_page1_label_area);
            LinearLayout llLabelArea2 = (LinearLayout) findViewById (R.id.page_dashboard_distance_center_page2_label_area);

            LinearLayout llBarArea1 = (LinearLayout) findViewById (R.id.page_dashboard_center_page1_bar_area);
            LinearLayout llBarArea2 = (LinearLayout) findViewById (R.id.page_dashboard_center_page2_bar_area);

            int i;

            // Children are cast to TextView here and to RelativeLayout below, so label areas may
            // hold only TextViews and bar areas only RelativeLayouts; a wrong child throws into
            // the catch at the end.
            for (i = 0; i < llLabelArea1.getChildCount(); ++i)
            {
                TextView tvLabel = (TextView) llLabelArea1.getChildAt(i);

                tvLabel.setOnTouchListener (viewTouchListener);
                tvLabels.add (tvLabel);
            }

            for (i = 0; i < llLabelArea2.getChildCount(); ++i)
            {
                TextView tvLabel = (TextView) llLabelArea2.getChildAt(i);

                tvLabel.setOnTouchListener (viewTouchListener);
                tvLabels.add (tvLabel);
            }

            for (i = 0; i < llBarArea1.getChildCount(); ++i)
            {
                RelativeLayout rlBar = (RelativeLayout) llBarArea1.getChildAt(i);

                rlBar.setOnTouchListener(viewTouchListener);
                rlBars.add (rlBar);
            }

            for (i = 0; i < llBarArea2.getChildCount(); ++i)
            {
                RelativeLayout rlBar = (RelativeLayout) llBarArea2.getChildAt(i);

                rlBar.setOnTouchListener(viewTouchListener);
                rlBars.add (rlBar);
            }

            _viewActionBarProgress = findViewById (R.id.control_action_bar_progress);
            _viewActionBarProgress.setVisibility (View.INVISIBLE);

            ((RelativeLayout.LayoutParams) _viewActionBarProgress.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Stale or absent data starts the update service; the flipper stays hidden and the
            // progress view visible until handler gets the reply.
            if (dataManager.isDistanceTravelledDataNotLoadedOrExpired())
            {
                // refresh the data
                startService(new Intent(getApplicationContext(), SvcUpdateDashboardDistance.class));

                _vfCenter.setVisibility (View.INVISIBLE);
                _viewActionBarProgress.setVisibility (View.VISIBLE);
            }
            else
            {
                // Fresh data is drawn immediately and no broadcast is awaited.
                _vfCenter.setVisibility(View.VISIBLE);
                populate(_dashboardDistanceTravelled);
            }

            _ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_distance_arrowup);
            _ivArrowUp.setOnClickListener(arrowClickListener);

            _ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_distance_arrowdown);
            _ivArrowDown.setOnClickListener(arrowClickListener);

            // Sets the arrows for the page the flipper shows at start.
            switchArrows();

            _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
            // The logo opens the home screen without finishing this activity.
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(AtvDashboardDistance.this, AtvHome.class);
                    startActivity(intent);
                }
            });
        }

        catch (Exception e)
        {
            // Any setup failure, including a failed cast of a layout child, is logged and reported
            // instead of crashing the activity.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    /**
     * Forwards the service result to handler instead of drawing inside onReceive.
     */
    private final BroadcastReceiver refreshDashboardDistance = new BroadcastReceiver ()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Acts only when the context passed in is this activity, the one that registered the
            // receiver.
            if (context == AtvDashboardDistance.this)
            {
                // A missing extra reads as false, so it counts as a failed load.
                boolean isSuccess = intent.getBooleanExtra ("com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance.IsSuccess", false);
                handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();

        // The receiver is live only between onResume and onPause. A refresh that was loading when
        // the screen paused is drawn below if it finished meanwhile, and started again if not.
        registerReceiver (refreshDashboardDistance, dashboardDistanceFilter);

        if (_loadingWhenPaused)
        {
            // Cleared first so a later resume does not repeat this check.
            _loadingWhenPaused = false;
            if (!dataManager.isDistanceTravelledDataNotLoadedOrExpired())
                handler.sendEmptyMessage(REPORT_SUCCESS);
            else
                startService(new Intent(getApplicationContext(), SvcUpdateDashboardDistance.class));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Null-checked because onCreate can fail or return before the progress view is looked up;
        // in that case no refresh counts as pending.
        _loadingWhenPaused = _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE;
        try
        {
            // Errors from unregistering are swallowed, so a receiver that is not registered does
            // not crash the pause.
            unregisterReceiver(refreshDashboardDistance);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fills one bar: the green part shows min(value, allowance) and the red part the distance over
     * the allowance, both scaled to the bar's layout width.
     */
    private void populate (CReportItemDistanceTravelled reportItem, RelativeLayout bar, TextView label,
                           float allowed, int max, Context context)
    {
        // Full bar width from the layout params; distances are mapped into it in proportion to
        // range.
        int scale = bar.getLayoutParams().width;

        int targetValue = reportItem.getItemValue().intValue();
        int valid = Math.min ((int) allowed, targetValue);
        int excess = Math.max (0, targetValue - (int) allowed);

        // The caller starts max at 1, so range is at least 1 and the width divisions never divide
        // by zero. When the allowance is Integer.MAX_VALUE, range is the fleet maximum.
        int range = (allowed == Integer.MAX_VALUE) ? max : Math.max ((int) allowed, max);

        // With allowance 200, fleet maximum 400, value 300 and scale 100: valid 200, excess 100,
        // range 400, so the widths are 50 and 25. With no allowance the excess is 0 and a value of
        // 300 against maximum 400 gets 75.
        int valueWidth = (int) (valid * 1.0f / range * scale);
        int excessWidth = (int) (excess * 1.0f / range * scale);

        label.setText(reportItem.getVehicleLabel());

        String validText = AppUIUtils.distanceToString (this, valid);

        TextView validTextView = (TextView) bar.findViewById (R.id.control_dashboard_distance_bar_distance_text);

        // The distance text is shown only when it is strictly narrower than its segment, and
        // hidden otherwise so it does not overflow the bar.
        if (GraphicsExt.getTextWidth(context, validTextView, validText) < valueWidth)
        {
            validTextView.setVisibility (View.VISIBLE);
            validTextView.setText (validText);
        }
        else
        {
            validTextView.setVisibility (View.INVISIBLE);
        }

        String excessText = AppUIUtils.distanceToString (this, excess);

        TextView excessTextView = (TextView) bar.findViewById (R.id.control_dashboard_distance_bar_excess_text);

        if (GraphicsExt.getTextWidth(context, excessTextView, excessText) < excessWidth)
        {
            excessTextView.setVisibility(View.VISIBLE);
            excessTextView.setText (excessText);
        }
        else
        {
            excessTextView.setVisibility(View.INVISIBLE);
        }

        // Undoes the hiding done in populateBarView, for bars that have an item.
        bar.setVisibility (View.VISIBLE);

        RelativeLayout.LayoutParams valueLayoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) bar.findViewById (R.id.control_dashboard_distance_bar_allowed)).getLayoutParams();
        valueLayoutParams.width = valueWidth;

        RelativeLayout.LayoutParams excessLayoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) bar.findViewById (R.id.control_dashboard_distance_bar_excess)).getLayoutParams();
        excessLayoutParams.width = excessWidth;
    }

    /**
     * Draws both views from the same dashboard, bars first and then the gauge; each catches its
     * own errors, so a failure in one does not stop the other.
     */
    private void populate(IDashboardDistanceTravelled dashboard)
    {
        populateBarView(dashboard);
        populateGaugeView(dashboard);
    }

    private void populateBarView (IDashboardDistanceTravelled dashboard)
    {
        Context context = getApplicationContext();

        try
        {
            // A null dashboard or item list throws here and lands in the catch below.
            List<CReportItemDistanceTravelled> reportItemDistanceTravelleds = dashboard.getItems();

            float allowDistance;

            // Same allowance rule as the popup: ExcessiveDailyMileage when the feature is enabled,
            // otherwise Integer.MAX_VALUE.
            if (dataManager.getCompanyParameters().isDistanceTravelledEnabled())
            {
                allowDistance = dataManager.getCompanyParameters().ExcessiveDailyMileage;
            }
            else
            {
                allowDistance = Integer.MAX_VALUE;
            }

            // Largest item value, kept at least 1 even for an empty list or all-zero distances.
            int maxDistance = 1;

            for (CReportItemDistanceTravelled reportItemDistanceTravelled : reportItemDistanceTravelleds)
            {
                maxDistance = Math.max (maxDistance, reportItemDistanceTravelled.getItemValue().intValue());
            }

            int listSize = reportItemDistanceTravelleds.size();

            if (listSize > 0)
            {
                // Caps the shown count at 10: 14 items give "Bottom 10", 3 give "Bottom 3".
                _tvVehicleCount.setText ("Bottom " + Math.min (10, listSize));
            }
            else
            {
                _tvVehicleCount.setText (R.string.dashboard_not_available);
            }

            // hide everything
            for (RelativeLayout layout : rlBars)
            {
                layout.setVisibility(View.INVISIBLE);
            }

            // Item i fills the bar and label at index i. Bars beyond the item count stay hidden from
            // the loop above, and items beyond the last bar or label are not shown.
            for (int i = 0; i < reportItemDistanceTravelleds.size() && i < rlBars.size() && i < tvLabels.size(); ++i)
            {
                populate (reportItemDistanceTravelleds.get(i), rlBars.get(i), tvLabels.get(i), allowDistance, maxDistance, context);
            }
        }

        catch (Exception e)
        {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    private boolean isDataAvailable (IDashboardDistanceTravelled dashboard)
    {
        // Short-circuits so a null item list is never sized; an empty list also counts as no data.
        return dashboard != null && dashboard.getItems() != null && dashboard.getItems().size() > 0;
    }

    /**
     * Draws the gauge (pointer angle, green and red outer pie, min, max and value labels, and the
     * description), or switches to the no-data view.
     */
    private void populateGaugeView(IDashboardDistanceTravelled dashboard)
    {
        try
        {
            float total;
            float count;

            if (isDataAvailable(dashboard))
            {
                findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.GONE);
                findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.VISIBLE);

                // Both values are truncated to ints before the division, so the average keeps a
                // fraction but its inputs do not.
                total = dashboard.getTotal().intValue();
                count = dashboard.getVehicleCount().intValue();

                // average distance per vehicle
                total = (total * 1.0f) / (count * 1.0f);

                float valueColorItem1 = 0;
                float valueColorItem2 = 0f;
                float angle = 0;
                float maxAngle = total;

                if (dashboard.getVehicleCount().intValue() > 0)
                {
                    float value = dataManager.getCompanyParameters().ExcessiveDailyMileage;

                    // Below one and a half times the benchmark the scale runs from 0 to 1.5 ×
                    // benchmark: with benchmark 200 and average 150 it tops at 300, the pointer
                    // turns 180 × 150/300 = 90 degrees, and the green slice (0.33 of the 0.5
                    // total) ends at the benchmark, two thirds along.
                    if (total < value * 1.5f)
                    {
                        valueColorItem1 = 0.33f;
                        valueColorItem2 = 0.17f;
                        angle = 180 * (total / (value * 1.5f));
                        maxAngle = 1.5f * value;
                    }
                    else
                    {
                        // At or above 1.5 × benchmark the scale stretches to the average and the
                        // pointer stops just short of 180; with benchmark 200 and average 400,
                        // green is 0.5 × 200/400 = 0.25 and red 0.25, so green still ends where
                        // the benchmark falls.
                        valueColorItem1 = 0.5f * value / total;
                        valueColorItem2 = 0.5f - valueColorItem1;
                        angle = 179.9f;
                        maxAngle = total;
                    }

                    // The value text turns red as soon as the average exceeds the benchmark
                    // itself.
                    _tvValue.setTextColor ((total > value) ? Constants.InvalidGaugeColor.getColor() : Constants
                        .ValidGaugeColor.getColor());

                    _tvAcceptValue.setVisibility (View.VISIBLE);
                    _tvAcceptValue.setText(AppUIUtils.distanceToString (AtvDashboardDistance.this, value));
                    _tvAcceptLabel.setVisibility (View.VISIBLE);
                    String countAndPeriod = getString(R.string.page_dashboard_xxx_active_vehicles);
                    // Fills the [NUMBER] placeholder with the vehicle count.
                    countAndPeriod = countAndPeriod.replace("[NUMBER]", String.valueOf(dashboard.getVehicleCount()));
                    _tvCountAndPeriod.setText(countAndPeriod);
                    _tvAcceptLabel.setText(getString(R.string.page_dashboard_benchmark));
                }
                else
                {
                    // With no vehicles the benchmark label is hidden, and the angle and both
                    // slices stay 0.
                    _tvAcceptLabel.setVisibility (View.INVISIBLE);
                }

                List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();

                CtrlPieItem innerPieItem = new CtrlPieItem();
                innerPieItem.Color = Constants.ValidGaugeColor.getColor();
                innerPieItem.Percent = valueColorItem1;
                outerPieItems.add(innerPieItem);

                CtrlPieItem outerPieItem = new CtrlPieItem();
                outerPieItem.Color = Constants.InvalidGaugeColor.getColor();
                outerPieItem.Percent = valueColorItem2;
                outerPieItems.add(outerPieItem);

                // Outer pie with the two coloured slices; in both branches above they sum to 0.5.
                CtrlPie outerPie = new CtrlPie(AtvDashboardDistance.this, outerPieItems, true);

                _llPieView.addView(outerPie);

                _tvMinLabel.setText(AppUIUtils.distanceToString (AtvDashboardDistance.this, 0.0f));
                // The max label shows the top of the gauge scale, which is either 1.5 × benchmark
                // or the average itself.
                _tvMaxLabel.setText(AppUIUtils.distanceToString (AtvDashboardDistance.this, maxAngle));
                _tvValue.setText(AppUIUtils.distanceToString (AtvDashboardDistance.this, total));

                _tvValueLabel.setText(getString(R.string.page_dashboard_distance_average));
                _viewPointer.setVisibility(View.VISIBLE);

                // Rotates about the pointer's own centre from 0 to the computed angle over one
                // second.
                RotateAnimation ra = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ra.setDuration(1000);
                // keep the pointer at its final rotation
                ra.setFillAfter(true);
                _viewPointer.startAnimation(ra);

                String summary = getString(R.string.page_dashboard_distance_description);
                // Square brackets in the resource become angle brackets, so [VALIDCOLOR] and
                // [INVALIDCOLOR] turn into the tags replaced below and the rest is parsed as HTML.
                summary = summary.replace("[", "<").replace("]", ">");
                summary = summary.replace("<INVALIDCOLOR>", AppUIUtils.getHtmlFormattedString(Constants.InvalidGaugeColor));
                summary = summary.replace("<VALIDCOLOR>", AppUIUtils.getHtmlFormattedString(Constants.ValidGaugeColor));
                _tvDescription.setText(Html.fromHtml(summary));
            }
            else
            {
                findViewById(R.id.page_dashboard_portrait_no_data_available).setVisibility(View.VISIBLE);
                findViewById(R.id.page_dashboard_portrait_data_available).setVisibility(View.GONE);
            }
        }

        catch (Exception e)
        {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    /**
     * Treats the screen as portrait when the display is narrower than it is tall; a square display
     * counts as landscape. Both branches set the same action bar title.
     */
    private void switchOrientation()
    {
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        if (d.getWidth() < d.getHeight())
        {
            _viewLandscape.setVisibility(View.GONE);
            _viewPortrait.setVisibility(View.VISIBLE);
            _tvActionBar.setText(getString(R.string.page_dashboard_distance_action_bar));
        }
        else
        {
            _viewLandscape.setVisibility(View.VISIBLE);
            _viewPortrait.setVisibility(View.GONE);
            _tvActionBar.setText(getString(R.string.page_dashboard_distance_action_bar));
        }

        // Closes any open quick-action popup and drops the reference, so an orientation switch
        // does not leave one showing.
        if (_cqaDashboardDistance != null)
        {
            _cqaDashboardDistance.dismiss();
            _cqaDashboardDistance = null;
        }
    }

    /**
     * Shows only the down arrow on the first page and only the up arrow on the second; any other
     * page index gets the first-page arrangement.
     */
    private void switchArrows()
    {
        switch(_vfCenter.getDisplayedChild())
        {
            case 0:
                _ivArrowUp.setVisibility(View.INVISIBLE);
                _ivArrowDown.setVisibility(View.VISIBLE);
                break;
            case 1:
                _ivArrowUp.setVisibility(View.VISIBLE);
                _ivArrowDown.setVisibility(View.INVISIBLE);
                break;
            default:
                _ivArrowUp.setVisibility(View.INVISIBLE);
                _ivArrowDown.setVisibility(View.VISIBLE);
        }
    }

}
