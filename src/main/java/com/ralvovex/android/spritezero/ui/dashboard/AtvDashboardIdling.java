/*
 * Shows a vehicle idling dashboard with two parts: a half-circle gauge of average idling minutes
 * per vehicle against the company benchmark, and a set of bars, one per vehicle, that splits each
 * vehicle's idling into allowed and excess segments. The bars sit on two pages of a flipper, which
 * the user moves between by swiping vertically or tapping the arrows. When the cached data is
 * missing or expired, the update service is started. Its broadcast reaches the receiver, which
 * passes a message to the UI-thread handler, and the handler re-reads the data manager and draws
 * both parts. Touching a label or bar opens a quick-action popup for that vehicle. Pause and
 * resume remember whether a load was in progress, so a result that arrived while unregistered is
 * not lost.
 */
package com.ralvovex.android.spritezero.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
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
import com.ralvovex.android.spritezero.model.CReportItemVehicleIdling;
import com.ralvovex.android.spritezero.model.IDashboardVehicleIdling;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlPie;
import com.ralvovex.android.spritezero.ui.control.CtrlPieItem;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.constants.Constants;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Its fields hold views looked up once in onCreate, the dashboard data last read from the data
 * manager, and the popup state. The listeners, receiver and handler all read these fields, so they
 * depend on onCreate having run to completion first.
 */
public class AtvDashboardIdling extends FmAbstractActivity
{
    /**
     * Singleton fetched with the application context at the start of onCreate; the handler and the
     * popup later go back to it for fresh dashboard data and company parameters.
     */
    private CDataManager                             dataManager                  = null;

    /**
     * Its action string is the update service's class name; onResume registers the receiver with
     * this filter, so only that broadcast wakes it.
     */
    private IntentFilter                             dashboardIdlingFilter        = new IntentFilter( "com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling" );

    /**
     * Used as Message.what values for the handler; any value other than REPORT_SUCCESS is treated
     * as a failed load.
     */
    private int                                      REPORT_SUCCESS               = 0;
    private int                                      REPORT_FAIL                  = 1;

    private TextView                                 _tvActionBar                 = null;
    private ImageView                                _ivArrowUp;
    private ImageView                                _ivArrowDown;
    /**
     * Replaced from the data manager each time the handler runs; the touch listener indexes its
     * items by bar position.
     */
    private IDashboardVehicleIdling                  _dashboardVehicleIdling;
    /**
     * Set on ACTION_DOWN just before the popup is built, and read by the popup's onCreate to fill
     * in its details; it is not cleared afterwards.
     */
    private CReportItemVehicleIdling                 _focusedVehicleIdling;

    private View                                     _viewActionBarProgress       = null;
    /**
     * Set in onPause from whether the progress view is showing; onResume uses it to redraw or
     * restart the load, because a broadcast sent while unregistered never arrives.
     */
    private boolean                                  _loadingWhenPaused           = false;
    private View                                     _viewLogoHomeButton          = null;

    private View                                     _viewPortrait;
    private View                                     _viewLandscape;

    /**
     * populateGaugeView adds a new outer pie here on each call, while the inner container gets one
     * white pie in onCreate.
     */
    private LinearLayout                             _llPieView;
    private LinearLayout                             _llPieInnerView;
    private TextView                                 _tvAcceptValue;
    private TextView                                 _tvAcceptLabel;
    private View                                     _viewPointer;
    private TextView                                 _tvMinLabel;
    private TextView                                 _tvMaxLabel;
    private TextView                                 _tvValueLabel;
    private TextView                                 _tvValue;
    private TextView                                 _tvDescription;
    private TextView                                 _tvCountAndPeriod;

    // The quick action related
    private RelativeLayout                           _rlPageCenter                = null;
    private ViewFlipper                              _vfCenter                    = null;

    private TextView                                 _tvVehicleCount              = null;
    /**
     * Filled with page one's children first and page two's after, so index i names the same
     * vehicle slot in both lists and in the item list.
     */
    private List<TextView>                           tvLabels                     = null;
    private List<RelativeLayout>                     rlBars                       = null;

    /**
     * Y position from ACTION_DOWN, compared with the ACTION_UP position to detect a vertical
     * swipe.
     */
    private float                                    _startY;

    // Quick action window
    private CQADashboardIdling                       _cqaDashboardIdling;

    /**
     * Runs when the configuration changes without the activity being recreated, so the views found
     * in onCreate stay valid and only the visible layout and the popup need updating.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        switchOrientation();
    }

    // Called when the activity is first created.
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Any exception during setup is logged and broadcast instead of crashing the activity; the
        // steps after the throw are skipped, so later fields may stay null.
        try
        {
            super.onCreate( savedInstanceState );
            // Must come before every findViewById call below, or those lookups find nothing.
            setContentView( R.layout.page_dashboard_idling );

            // We must check session store. If its gone then go to login page
            dataManager = CDataManager.getInstance( getApplicationContext() );
            // Without loaded application data there is nothing to show, so the activity sends the
            // user to login and finishes. The return keeps the view lookups below from running.
            if ( !(( AppUIShareData ) getApplication()).isDataLoaded() )
            {
                Intent intent = new Intent();
                intent.setClass( this , AtvLogin.class );
                startActivity( intent );
                finish();
                return;
            }

            // Don't let this get called if we something very bad happened.
            if ( dataManager.getCompanyParameters() == null )
            {
                // A null company parameter object would break the benchmark arithmetic, so the
                // activity just closes.
                finish();
                return;
            }

            // This cached value may be stale or null; it is drawn directly only when the data
            // manager reports it fresh, and otherwise the handler replaces it.
            _dashboardVehicleIdling = dataManager.getDashboardVehicleIdling();
            _tvActionBar = ( TextView ) findViewById( R.id.control_action_bar_label );

            _viewPortrait = findViewById( R.id.page_dashboard_idling_portrait );
            _viewLandscape = findViewById( R.id.page_dashboard_idling_landscape );

            // Needs _tvActionBar and both orientation views already found, so it has to stay after
            // those lookups; at this point no popup exists to dismiss.
            switchOrientation();

            this._tvAcceptValue = ( TextView ) findViewById( R.id.page_dashboard_green_value );
            this._tvAcceptLabel = ( TextView ) findViewById( R.id.page_dashboard_green_label );

            // This is the outer pie
            _llPieView = ( LinearLayout ) findViewById( R.id.page_dashboard_pie );
            _llPieInnerView = ( LinearLayout ) findViewById( R.id.page_dashboard_pie_inner );

            _viewPointer = findViewById( R.id.page_dashboard_pointer );
            _tvMinLabel = ( TextView ) findViewById( R.id.page_dashboard_min_label );
            _tvMaxLabel = ( TextView ) findViewById( R.id.page_dashboard_max_label );

            _tvValueLabel = ( TextView ) findViewById( R.id.page_dashboard_average_value_label );
            _tvValue = ( TextView ) findViewById( R.id.page_dashboard_average_value );

            _tvDescription = ( TextView ) findViewById( R.id.page_dashboard_description );

            _tvCountAndPeriod = ( TextView ) findViewById( R.id.page_dashboard_count_and_period );

            // Set up inner pie
            List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
            // A single item at Percent 1 fills the whole inner pie with white.
            CtrlPieItem whitePieItem = new CtrlPieItem();
            whitePieItem.Color = Color.WHITE;
            whitePieItem.Percent = 1;
            innerPieItems.add( whitePieItem );
            CtrlPie whitePie = new CtrlPie( this , innerPieItems , false );
            _llPieInnerView.addView( whitePie );

            _rlPageCenter = ( RelativeLayout ) findViewById( R.id.page_dashboard_idling_center );
            // Both the centre layout and the flipper share the touch listener, so a swipe that
            // starts anywhere in the centre area can flip pages.
            _rlPageCenter.setOnTouchListener( viewTouchListener );

            _vfCenter = ( ViewFlipper ) findViewById( R.id.page_dashboard_idling_center_pages );
            _vfCenter.setOnTouchListener( viewTouchListener );
            _tvVehicleCount = ( TextView ) findViewById( R.id.page_dashboard_idling_vehicle_count );
            tvLabels = new ArrayList<TextView>();
            rlBars = new ArrayList<RelativeLayout>();

            // The order of children in these areas sets each slot's index, and that index must
            // match the item order in the dashboard data.
            LinearLayout llLabelArea1 = ( LinearLayout ) findViewById( R.id.page_dashboard_idling_center_page1_label_area );
            LinearLayout llLabelArea2 = ( LinearLayout ) findViewById( R.id.page_dashboard_idling_center_page2_label_area );
            LinearLayout llBarArea1 = ( LinearLayout ) findViewById( R.id.page_dashboard_center_page1_bar_area );
            LinearLayout llBarArea2 = ( LinearLayout ) findViewById( R.id.page_dashboard_center_page2_bar_area );

            // Labels of the first page
            for ( int i = 0 ; i < llLabelArea1.getChildCount() ; i++ )
            {
                // Each child is cast to TextView; a child of another type throws
                // ClassCastException, which the outer catch handles.
                TextView tvLabel = ( TextView ) llLabelArea1.getChildAt( i );
                tvLabel.setOnTouchListener( viewTouchListener );
                tvLabels.add( tvLabel );
            }

            // Labels of the second page
            for ( int i = 0 ; i < llLabelArea2.getChildCount() ; i++ )
            {
                TextView tvLabel = ( TextView ) llLabelArea2.getChildAt( i );
                tvLabel.setOnTouchListener( viewTouchListener );
                tvLabels.add( tvLabel );
            }

            // Bars of the first page
            for ( int i = 0 ; i < llBarArea1.getChildCount() ; i++ )
            {
                // Each bar child is cast to RelativeLayout; populate later looks up its allowed
                // and excess segments and text views by id.
                RelativeLayout rlBar = ( RelativeLayout ) llBarArea1.getChildAt( i );
                rlBar.setOnTouchListener( viewTouchListener );
                rlBars.add( rlBar );
            }

            // Bars of the second page
            for ( int i = 0 ; i < llBarArea2.getChildCount() ; i++ )
            {
                RelativeLayout rlBar = ( RelativeLayout ) llBarArea2.getChildAt( i );
                rlBar.setOnTouchListener( viewTouchListener );
                rlBars.add( rlBar );
            }

            // Get access to the action bar progress view
            _viewActionBarProgress = findViewById( R.id.control_action_bar_progress );

            // It's originally invisible
            _viewActionBarProgress.setVisibility( View.INVISIBLE );

            // Set it to the far right of the screen
            RelativeLayout.LayoutParams lpProgress = ( RelativeLayout.LayoutParams ) _viewActionBarProgress.getLayoutParams();
            // Adds a rule to the existing layout params so the spinner sits at the right edge of
            // the action bar.
            lpProgress.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );

            // No data in the session, or it has expired
            if ( dataManager.isVehicleIdlingDataNotLoadedOrExpired() )
            {
                // Start the service. This will send a broadcast when done
                startService( new Intent( getApplicationContext() , SvcUpdateDashboardIdling.class ) );

                _vfCenter.setVisibility( View.INVISIBLE );
                _viewActionBarProgress.setVisibility( View.VISIBLE );
            }
            else
            {
                _vfCenter.setVisibility( View.VISIBLE );
                // Fresh cached data is drawn at once, with no service call.
                populate( _dashboardVehicleIdling );
            }

            // Set up the arrows
            _ivArrowUp = ( ImageView ) findViewById( R.id.page_dashboard_idling_arrowup );
            _ivArrowUp.setOnClickListener( arrowClickListener );

            _ivArrowDown = ( ImageView ) findViewById( R.id.page_dashboard_idling_arrowdown );
            _ivArrowDown.setOnClickListener( arrowClickListener );

            // The flipper starts on child 0, so this shows only the down arrow.
            switchArrows();

            // Get access to the logo home button
            _viewLogoHomeButton = findViewById( R.id.control_action_bar_pebble );
            // Opens the home activity on top of this one without finishing it.
            _viewLogoHomeButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    Intent intent = new Intent();
                    intent.setClass( AtvDashboardIdling.this , AtvHome.class );
                    startActivity( intent );
                }
            } );
        }
        catch ( Exception e )
        {
            // Same handling as every catch in this class: log the error, then broadcast it through
            // AppUIUtils with this class's name.
            CLogger.getInstance( getApplicationContext() ).logError( "Exception caught" , e );
            AppUIUtils.sendExceptionBroadcast( getApplicationContext() , true , getClass().getName() );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Listen for the update service's result; one that was loading when paused is drawn or started again
        registerReceiver( refreshDashboardIdling , dashboardIdlingFilter );
        // Example: the user leaves while the spinner is showing and the service finishes
        // meanwhile. On return, the data is no longer expired, so a success message draws it; if
        // it is still expired, the service is started again.
        if ( _loadingWhenPaused )
        {
            // Cleared first, so a second resume without a new pause does nothing.
            _loadingWhenPaused = false;
            if ( !dataManager.isVehicleIdlingDataNotLoadedOrExpired() )
                handler.sendEmptyMessage( REPORT_SUCCESS );
            else
                startService( new Intent( getApplicationContext() , SvcUpdateDashboardIdling.class ) );
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The null check covers an onCreate that returned before finding the progress view.
        _loadingWhenPaused = _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE;

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch absorbs that case.
        try
        {
            // Let's stop listening  
            unregisterReceiver( refreshDashboardIdling );
        }
        catch ( Exception e )
        {
            // Receiver was not registered, nothing to do
        }
    }

 

    /**
     * Fills one bar and its label. The bar's layout width is the full scale, so the bar must have
     * a fixed pixel width. Example: allowed 60, max 150, value 90, width 300 gives an allowed
     * segment of 60 minutes and an excess segment of 30. The scale is max(60,150)=150, so the
     * segments are 60/150*300=120 px and 30/150*300=60 px.
     */
    private static void populate( CReportItemVehicleIdling reportItem , RelativeLayout bar ,
            TextView label , int allowed , int max , Context context )
    {
        int scale = bar.getLayoutParams().width;

        // The value is split at the allowance: the first part is capped at allowed, and the rest,
        // never below zero, counts as excess.
        int target = reportItem.getItemValue();
        int actualAllowed = Math.min( allowed , target );
        int actualExcess = Math.max( 0 , target - allowed );
        
        // When idling is unlimited (Integer.MAX_VALUE), the largest value sets the scale.
        // Otherwise the allowance is included, so with allowed 60 and max 40 a 40-minute vehicle
        // fills 40/60 of the bar.
        int actualMax = ( allowed == Integer.MAX_VALUE ) ? max : Math.max( allowed , max );
        
        // The 1.0f factor forces float division; integer division would turn every fraction below
        // 1 into a zero-width segment.
        int actualAllowedWidth = ( int ) ( ( actualAllowed * 1.0f / actualMax ) * scale );
        int actualExcessWidth = ( int ) ( ( actualExcess * 1.0f / actualMax ) * scale );

        label.setText( reportItem.getVehicleLabel() );

        String allowedText = DateUtils.absoluteMinutesToFormattedString( actualAllowed );

        TextView tvAllowed = ( TextView ) bar.findViewById( R.id.control_dashboard_idling_bar_idling_text );

        int allowTextLength = GraphicsExt.getTextWidth( context , tvAllowed , allowedText );

        // The text is shown only if it fits strictly inside its segment. INVISIBLE rather than
        // GONE keeps the text view's place in the layout.
        if ( allowTextLength < actualAllowedWidth )
        {
            tvAllowed.setVisibility( View.VISIBLE );
            tvAllowed.setText( allowedText );
        }
        else
            tvAllowed.setVisibility( View.INVISIBLE );

        String excessText = DateUtils.absoluteMinutesToFormattedString( actualExcess );

        TextView tvExcess = ( TextView ) bar.findViewById( R.id.control_dashboard_idling_bar_excess_text );

        int excessTextLength = GraphicsExt.getTextWidth( context , tvExcess , excessText );
        if ( excessTextLength < actualExcessWidth )
        {
            tvExcess.setVisibility( View.VISIBLE );
            tvExcess.setText( excessText );
        }
        else
            tvExcess.setVisibility( View.INVISIBLE );

        // populateBarView hides every bar first, so only bars that received an item become visible
        // here.
        bar.setVisibility( View.VISIBLE );

        RelativeLayout rlAllowed = ( RelativeLayout ) bar.findViewById( R.id.control_dashboard_idling_bar_allowed );
        RelativeLayout.LayoutParams lpAllowed = ( RelativeLayout.LayoutParams ) rlAllowed.getLayoutParams();
        // The segment widths are set by changing the existing layout params in place.
        lpAllowed.width = actualAllowedWidth;

        RelativeLayout rlExcess = ( RelativeLayout ) bar.findViewById( R.id.control_dashboard_idling_bar_excess );
        RelativeLayout.LayoutParams lpExcess = ( RelativeLayout.LayoutParams ) rlExcess.getLayoutParams();
        lpExcess.width = actualExcessWidth;
    }

    /**
     * Both parts are redrawn from the same data object: bars first, then the gauge.
     */
    private void populate( IDashboardVehicleIdling dashboardVehicleIdling )
    {
        populateBarView( dashboardVehicleIdling );
        populateGaugeView( dashboardVehicleIdling );
    }

    private void populateBarView( IDashboardVehicleIdling dashboardVehicleIdling )
    {
        Context context = getApplicationContext();

        try
        {
            List<CReportItemVehicleIdling> reportItemVehicleIdlings = dashboardVehicleIdling.getItems();

            // Allowed idling minutes per vehicle, unlimited when idling is disabled
            int allowedMins = Integer.MAX_VALUE;

            if ( dataManager.getCompanyParameters().isIdlingEnabled() )
            {
                allowedMins = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60;
            }

            // Starting at 1 keeps the divisor in populate above zero even when the list is empty
            // or every value is 0.
            int maxMins = 1;

            for ( CReportItemVehicleIdling reportItemVehicleIdling : reportItemVehicleIdlings )
                maxMins = Math.max( maxMins , ( reportItemVehicleIdling.getItemValue() ) );

            // Handles the count first
            int size = reportItemVehicleIdlings.size();

            if ( size > 0 )
            {
                // The count shown is capped at 10, whatever number of bars the layout actually
                // has.
                int count = Math.min( 10 , size );
                _tvVehicleCount.setText( "Bottom " + count );
            }
            else
                _tvVehicleCount.setText( R.string.dashboard_not_available );

            // Turns all rl off
            for ( RelativeLayout rl : rlBars )
                rl.setVisibility( View.INVISIBLE );

            //populates graphs
            for ( int i = 0 ; i < reportItemVehicleIdlings.size() && i < rlBars.size() && i < tvLabels.size() ; i++ )
            {
                // Item i goes to bar i and label i, collected from both pages. Items beyond the
                // last bar or label are not shown.
                populate( reportItemVehicleIdlings.get( i ) , rlBars.get( i ) , tvLabels.get( i ) , allowedMins , maxMins , context );
            }
        }
        catch ( Exception e )
        {
            CLogger.getInstance( getApplicationContext() ).logError( "Exception caught" , e );
            AppUIUtils.sendExceptionBroadcast( getApplicationContext() , true , getClass().getName() );
        }
    }

    /**
     * Returns true only for a non-null object whose item list is non-null and non-empty.
     */
    private boolean isDataAvailable( IDashboardVehicleIdling dashboardVehicleIdling )
    {
        if ( dashboardVehicleIdling == null  )
            return false;

        if ( dashboardVehicleIdling.getItems() == null )
            return false;

        if ( dashboardVehicleIdling.getItems().size() > 0 )
            return true;

        return false;
    }

    /**
     * Draws the gauge only when isDataAvailable passes; otherwise it swaps to the no-data view.
     * Any exception is logged and broadcast.
     */
    private void populateGaugeView( IDashboardVehicleIdling dashboardVehicleIdling )
    {
        try
        {
            // Depending on if data is available or not, show the name no results label
            if ( isDataAvailable( dashboardVehicleIdling ) )
            {
                this.findViewById( R.id.page_dashboard_portrait_no_data_available ).setVisibility( View.GONE );
                this.findViewById( R.id.page_dashboard_portrait_data_available ).setVisibility( View.VISIBLE );

                // Works out the details for this dashboard
                int totalMins = dashboardVehicleIdling.getTotal();
                int vehicleCount = dashboardVehicleIdling.getVehicleCount();

                // Find the average mins per vehicle
                float avgMins = totalMins * 1.f / vehicleCount * 1.f;

                // Works out percentages and rotation degree
                float validPct = 0;
                float invalidPct = 0;
                float rotationDegree = 0;
                float maxGaugeMins = avgMins;

                // The green and red shares always add up to 0.5, half a circle. Example with a
                // 30-minute benchmark: an average of 30 is below 45, so green is 0.33 and red is
                // 0.17, the pointer turns 30/45*180=120 degrees, and the max label reads 45.
                if ( dashboardVehicleIdling.getVehicleCount() > 0 )
                {
                    // Figure out if this entry is within acceptable benchmark for the company
                    // Benchmark is defined as company minutes per vehicle
                    int companyMinPerVehicle = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60;
                    int acceptableBenchMarkMinPerVehicle = companyMinPerVehicle;

                    // Below 1.5 times the benchmark
                    if ( avgMins < acceptableBenchMarkMinPerVehicle * 1.5f )
                    {
                        validPct = 0.33f;
                        invalidPct = 0.17f;

                        // In this branch the green share is two thirds of the half circle, and the
                        // benchmark sits at two thirds of the 1.5× range. So the pointer crosses
                        // from green into red exactly at the benchmark.
                        rotationDegree = ( avgMins / ( 1.5f * acceptableBenchMarkMinPerVehicle ) ) * 180f;
                        maxGaugeMins = acceptableBenchMarkMinPerVehicle * 1.5f;
                    }
                    else // Out of bounds, let's show acceptable vs valid
                    {
                        // Example with a 30-minute benchmark and an average of 90: green is
                        // 0.5*30/90≈0.167 and red is ≈0.333. Green keeps the benchmark's share of
                        // a range that now ends at the average itself.
                        validPct = ( float ) ( 0.5f * acceptableBenchMarkMinPerVehicle ) / avgMins;
                        invalidPct = 0.5f - validPct;

                        // Pin the pointer just below 180 degrees
                        rotationDegree = 179.9f;
                        maxGaugeMins = ( float ) avgMins;
                    }

                    // The comparison is strict: an average equal to the benchmark stays green, and
                    // anything between the benchmark and 1.5× is red even though the first branch
                    // drew it.
                    int valueTextColor = ( avgMins > acceptableBenchMarkMinPerVehicle ) ? Constants.InvalidGaugeColor.getColor() : Constants.ValidGaugeColor.getColor();
                    this._tvValue.setTextColor( valueTextColor );

                    // Set the green benchmark value
                    this._tvAcceptValue.setVisibility( View.VISIBLE );
                    // The benchmark text uses the truncated whole-minute value, not the 1.5×
                    // scale.
                    this._tvAcceptValue.setText( DateUtils.absoluteMinutesToFormattedString( companyMinPerVehicle ) );
                    this._tvAcceptLabel.setVisibility( View.VISIBLE );

                    String strCountAndPeriod;

                    String strActiveVehicles = getString( R.string.page_dashboard_xxx_active_vehicles );
                    // The resource text carries a literal [NUMBER] placeholder, which is replaced
                    // with the vehicle count.
                    strActiveVehicles = strActiveVehicles.replace( "[NUMBER]" , String.valueOf( dashboardVehicleIdling.getVehicleCount() ) );

                    strCountAndPeriod = strActiveVehicles;
                    this._tvCountAndPeriod.setText( strCountAndPeriod );

                    this._tvAcceptLabel.setText( getString( R.string.page_dashboard_benchmark ) );
                }
                else
                {
                    // With no vehicles the gauge is empty and the pointer stays at zero. Only the
                    // benchmark label is hidden; the benchmark value keeps whatever visibility it
                    // already had.
                    invalidPct = 0;
                    validPct = 0;
                    rotationDegree = 0;
                    maxGaugeMins = avgMins;

                    // Hide the green group since we have no data
                    this._tvAcceptLabel.setVisibility( View.INVISIBLE );
                }

                // Outer pie 
                List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();

                // Green pie
                CtrlPieItem greenPieItem = new CtrlPieItem();
                greenPieItem.Color = Constants.ValidGaugeColor.getColor();
                greenPieItem.Percent = validPct;
                outerPieItems.add( greenPieItem );

                // Red pie
                CtrlPieItem redPieItem = new CtrlPieItem();
                redPieItem.Color = Constants.InvalidGaugeColor.getColor();
                redPieItem.Percent = invalidPct;
                outerPieItems.add( redPieItem );

                // A new pie view is added on every call.
                CtrlPie outerPie = new CtrlPie( this , outerPieItems , true );
                _llPieView.addView( outerPie );

                // Figure out the min, max values
                int minMins = 0;
                // Math.round turns the float maximum into whole minutes for the end label; the
                // minimum label is always 0.
                int maxMins = Math.round( maxGaugeMins );

                _tvMinLabel.setText( DateUtils.absoluteMinutesToFormattedString( minMins ) );
                _tvMaxLabel.setText( DateUtils.absoluteMinutesToFormattedString( maxMins ) );
                _tvValue.setText( DateUtils.absoluteMinutesToFormattedString( Math.round( avgMins ) ) );
                _tvValueLabel.setText( getString( R.string.page_dashboard_idling_average ) );

                _viewPointer.setVisibility( View.VISIBLE );

                // Turns the pointer about its own centre from 0 to the computed angle.
                // setFillAfter keeps it at that angle once the one-second animation ends.
                RotateAnimation rotRotation = new RotateAnimation( 0 , rotationDegree , Animation.RELATIVE_TO_SELF ,
                        0.5f , Animation.RELATIVE_TO_SELF , 0.5f );
                rotRotation.setDuration( 1000 );
                rotRotation.setFillAfter( true );
                _viewPointer.startAnimation( rotRotation );

                String strDescription = getString( R.string.page_dashboard_idling_description );

                // The resource writes tags with square brackets. They are turned into angle
                // brackets for Html.fromHtml, and this must happen before the two replacements
                // below, which look for the angle-bracket forms.
                strDescription = strDescription.replace( "[" , "<" );
                strDescription = strDescription.replace( "]" , ">" );

                strDescription = strDescription.replace( "<INVALIDCOLOR>" , AppUIUtils.getHtmlFormattedString( Constants.InvalidGaugeColor ) );
                strDescription = strDescription.replace( "<VALIDCOLOR>" , AppUIUtils.getHtmlFormattedString( Constants.ValidGaugeColor ) );

                _tvDescription.setText( Html.fromHtml( strDescription ) );
            }
            else
            {
                // The no-data view replaces the whole data view, so none of the gauge fields are
                // touched.
                this.findViewById( R.id.page_dashboard_portrait_no_data_available ).setVisibility( View.VISIBLE );
                this.findViewById( R.id.page_dashboard_portrait_data_available ).setVisibility( View.GONE );
            }
        }
        catch ( Exception e )
        {
            CLogger.getInstance( getApplicationContext() ).logError( "Exception caught" , e );
            AppUIUtils.sendExceptionBroadcast( getApplicationContext() , true , getClass().getName() );
        }
    }

    /**
     * Shows the portrait view only when the display is narrower than it is tall; a square display
     * counts as landscape. Both branches set the same action bar text.
     */
    private void switchOrientation()
    {
        Display display = (( WindowManager ) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display.getWidth() < display.getHeight() )
        {
            _viewLandscape.setVisibility( View.GONE );
            _viewPortrait.setVisibility( View.VISIBLE );

            // Update the name
            _tvActionBar.setText( getString( R.string.page_dashboard_idling_action_bar ) );
        }
        else
        {
            _viewLandscape.setVisibility( View.VISIBLE );
            _viewPortrait.setVisibility( View.GONE );

            _tvActionBar.setText( getString( R.string.page_dashboard_idling_action_bar ) );
        }

        // On switch, we dismiss the quick action since we cannot anchor it anymore
        if ( _cqaDashboardIdling != null )
        {
            // The popup is anchored to a bar in the layout that was just hidden, so it is closed
            // and the reference cleared.
            _cqaDashboardIdling.dismiss();
            _cqaDashboardIdling = null;
        }
    }

    /**
     * Page 0 shows only the down arrow and page 1 only the up arrow; any other index is treated
     * like page 0.
     */
    private void switchArrows()
    {
        switch ( _vfCenter.getDisplayedChild() )
        {
            case 0:
                _ivArrowUp.setVisibility( View.INVISIBLE );
                _ivArrowDown.setVisibility( View.VISIBLE );
                break;
            case 1:
                _ivArrowUp.setVisibility( View.VISIBLE );
                _ivArrowDown.setVisibility( View.INVISIBLE );
                break;
            default:
                _ivArrowUp.setVisibility( View.INVISIBLE );
                _ivArrowDown.setVisibility( View.VISIBLE );
                break;
        }
    }

    
    /*
     * 
     *     Receives the result of the update service
     * 
     */
    private final BroadcastReceiver refreshDashboardIdling = new BroadcastReceiver()
    {
        public void onReceive( Context context , Intent intent )
        {
            if ( context == AtvDashboardIdling.this )
            {
                // A missing extra defaults to false and is reported as a failure.
                boolean isSuccess = intent.getBooleanExtra( "com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling.IsSuccess" , false/* default */);
                handler.sendEmptyMessage( isSuccess ? REPORT_SUCCESS : REPORT_FAIL );
            }
        }
    };

    /*
     * 
     *     Handles the message processing that will take place on the ui thread
     *     Should be used to process the events that happen when a service completes
     * 
     * 
     */

    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            // Populate the page with the returned data
            _dashboardVehicleIdling = dataManager.getDashboardVehicleIdling();
            if ( msg.what == REPORT_SUCCESS && _dashboardVehicleIdling != null )
            {
                _vfCenter.setVisibility( View.VISIBLE );
                populate( _dashboardVehicleIdling );
            }
            else
            {
                AppUIUtils.showErrorDialog( AtvDashboardIdling.this , getString( R.string.report_data_load_error ) );
            }

            // Turn off spinning circle
            _viewActionBarProgress.setVisibility( View.INVISIBLE );
        }
    };

    /**
     * ACTION_DOWN finds which slot was touched and opens that vehicle's popup, then records the
     * start Y. ACTION_UP compares Y values and flips a page when the finger moved more than 40
     * pixels.
     */
    private View.OnTouchListener viewTouchListener           = new View.OnTouchListener()
                                                        {
        @Override
        public boolean onTouch( View view , MotionEvent motionEvent )
        {
            try
            {

                // getAction is not masked, so multi-touch pointer actions fall into the default
                // case.
                int action = motionEvent.getAction();
                switch ( action )
                {
                    case MotionEvent.ACTION_DOWN:

                        // Figure out which one is being pressed based on the touched view
                        for ( int i = 0 ; i < tvLabels.size() ; i++ )
                        {
                            TextView label = tvLabels.get( i );
                            RelativeLayout bar = rlBars.get( i );

                            // A touch on the centre layout or the flipper matches no slot, so only
                            // the start Y is recorded.
                            boolean isLabelOrBarClicked = view.equals( label ) || view.equals( bar );
                            if ( isLabelOrBarClicked && _dashboardVehicleIdling.getItems().size() > i )
                            {
                                // The index is checked against the item count first, so a slot
                                // with no vehicle opens no popup.
                                _focusedVehicleIdling = _dashboardVehicleIdling.getItems().get( i );

                                // The popup is anchored to the touched bar, even when the touch
                                // landed on the label.
                                _cqaDashboardIdling = new CQADashboardIdling( bar );
                                _cqaDashboardIdling.showGrowUp( 0 , 20 );
                                break;
                            }
                        }

                        _startY = motionEvent.getY();

                        break;

                    case MotionEvent.ACTION_UP:

                        float endY = motionEvent.getY();

                        // Example: a start Y of 200 and an end Y of 150 means 200 > 190, an upward
                        // swipe, so the next page is shown unless this is the last child. The two
                        // checks cannot both be true.
                        if ( _startY > endY + 40 )
                        {
                            if ( _vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1 )
                            {
                                _vfCenter.setInAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_top_in ) );
                                _vfCenter.setOutAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_top_out ) );
                                _vfCenter.showNext();

                                switchArrows();
                            }
                        }

                        // This mirrors the upward case: a downward move of more than 40 pixels
                        // shows the previous page unless the flipper is on child 0.
                        if ( _startY < endY - 40 )
                        {
                            if ( _vfCenter.getDisplayedChild() != 0 )
                            {
                                _vfCenter.setInAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_bottom_in ) );
                                _vfCenter.setOutAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_bottom_out ) );
                                _vfCenter.showPrevious();

                                switchArrows();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
            catch ( Resources.NotFoundException nfe )
            {
                // Only Resources.NotFoundException, for example from loading an animation, is
                // caught here.
                CLogger.getInstance( getApplicationContext() ).logError( "Exception caught" , nfe );
                AppUIUtils.sendExceptionBroadcast( getApplicationContext() , true , getClass().getName() );
            }

            // Always consume the event
            return true;
        }
                                                        };
    /**
     * The up arrow works like a downward swipe and the down arrow like an upward swipe, with the
     * same animations and bounds checks.
     */
    private View.OnClickListener                        arrowClickListener      = new View.OnClickListener()
                                                        {
        @Override
        public void onClick( View v )
        {
            if ( v.equals( _ivArrowUp ) )
            {
                if ( _vfCenter.getDisplayedChild() != 0 )
                {
                    _vfCenter.setInAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_bottom_in ) );
                    _vfCenter.setOutAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_bottom_out ) );
                    _vfCenter.showPrevious();

                    switchArrows();
                }
            }
            else if ( v.equals( _ivArrowDown ) )
            {
                // Check its not last one
                if ( _vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1 )
                {
                    _vfCenter.setInAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_top_in ) );
                    _vfCenter.setOutAnimation( AnimationUtils.loadAnimation( AtvDashboardIdling.this , R.anim.page_dashboard_push_top_out ) );
                    _vfCenter.showNext();

                    switchArrows();
                }
            }
        }
                                                        };

    /**
     * A popup anchored to the touched bar that shows one vehicle's name and allowed, excess and
     * total idling. Its content comes from _focusedVehicleIdling, which the touch listener sets
     * before building the popup.
     */
    private class CQADashboardIdling extends CtrlQuickAction
    {
        public CQADashboardIdling( View anchor )
        {
            super( anchor, AtvDashboardIdling.this.getApplicationContext());
        }

        @Override
        protected void onCreate()
        {
            try
            {
                LayoutInflater inflater = ( LayoutInflater ) AtvDashboardIdling.this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                LinearLayout layout = ( LinearLayout ) inflater.inflate( R.layout.page_dashboard_idling_action , null );

                // Fill in the focused vehicle's idling details
                if ( _focusedVehicleIdling != null )
                {
                    // The allowance is worked out the same way as in populateBarView. Example: a
                    // value of 75 with an allowance of 30 gives 45 excess and 75 total. With
                    // idling disabled, excess is 0 and Integer.MAX_VALUE is formatted as is.
                    int allowedMins = Integer.MAX_VALUE;
                    if ( dataManager.getCompanyParameters().isIdlingEnabled() )
                        allowedMins = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60;

                    int excessMins = Math.max( 0 , _focusedVehicleIdling.getItemValue() - allowedMins );

                    TextView tvVehicle = ( TextView ) layout.findViewById( R.id.page_dashboard_idling_action_vehicle );
                    tvVehicle.setText( _focusedVehicleIdling.getVehicleLabel() );

                    TextView tvAllowed = ( TextView ) layout.findViewById( R.id.page_dashboard_idling_action_allowed );
                    tvAllowed.setText( DateUtils.absoluteMinutesToFormattedString( allowedMins ) );

                    TextView tvExcess = ( TextView ) layout.findViewById( R.id.page_dashboard_idling_action_excess );
                    tvExcess.setText( DateUtils.absoluteMinutesToFormattedString( excessMins ) );

                    TextView tvTotal = ( TextView ) layout.findViewById( R.id.page_dashboard_idling_action_total );
                    tvTotal.setText( DateUtils.absoluteMinutesToFormattedString( _focusedVehicleIdling.getItemValue() ) );
                }

                // The inflated layout is set even when no vehicle is focused; its detail fields
                // then keep the layout's own text.
                setContentView( layout );
            }
            catch ( Exception e )
            {
                CLogger.getInstance( AtvDashboardIdling.this.getApplicationContext() ).logError( "Exception caught" , e );
                AppUIUtils.sendExceptionBroadcast( AtvDashboardIdling.this.getApplicationContext() , true , getClass().getName() );
            }
        }
    }
} // end of class
