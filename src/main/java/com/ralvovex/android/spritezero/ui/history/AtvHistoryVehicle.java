/*
 * Shows a list of vehicles that the user can search, optionally limited to one vehicle group, and
 * loads the journeys of a tapped vehicle for a configurable number of recent days before opening
 * the history page. Screen state lives in the application-wide AppUIShareData, not in saved
 * instance state. onResume rebuilds the list from the group, keyword and scroll position stored
 * there. storeVehicleListState writes them back before the screen is left for the group picker,
 * the speech recognizer or the history page. The keyword TextWatcher does the filtering, and
 * onResume triggers it by setting the stored keyword.
 */
package com.ralvovex.android.spritezero.ui.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.vehicle.AtvSqVehicleGroup;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity whose list, keyword, group and scroll offset survive leaving and returning, because
 * each is read from and written to AppUIShareData around navigation.
 */
public class AtvHistoryVehicle
    extends FmAbstractActivity

{
    // Activity code
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;
    // Data
    private CDataManager dataManager = null;
    /**
     * Set from the launching intent's sqvehiclegroup invokedby extra. It makes Back clear the
     * shared group and use default handling instead of simply finishing.
     */
    private boolean      invokedBySqVehicleGroup = false;

    // Controls
    private View     _viewLogoHomeButton;
    
    private View     _viewActionBarGroup;

    private View     _viewSearchBarVoice;
    private EditText _etSearchKeyword;

    private ListView           _listView;
    private AdpHistoryVehicle  _adpVehicle;
    /**
     * Backing list for the adapter. It is created once in onCreate and rebuilt in place by
     * onResume, updateGroup and the keyword watcher, so the adapter sees new contents after
     * notifyDataSetChanged.
     */
    private List<CVehicle>     _vehicles;
    /**
     * Shown in RequestHistoryTask.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog     _progressDialog;
    /**
     * Last tapped vehicle; RequestHistoryTask reads it on its background thread to build the
     * journey request.
     */
    private CVehicle           _focusedVehicle;
    /**
     * Group restricting the list, or null for all vehicles. It is loaded from shared data in
     * onResume, set to null by the close button and saved back by storeVehicleListState.
     */
    private CVehicleGroup      _vehicleGroup;
    private RelativeLayout     _rlGroup;
    private TextView           _tvGroupText;
    private ImageView          _ivGroupClose;

    // ////////////////////////////////////////////////////////////////////////
    // Activity life cycle methods
    // ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Any exception during setup is logged and broadcast through AppUIUtils instead of
        // propagating, so fields assigned after the failing step stay null.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.page_history_vehicle);

            dataManager = CDataManager.getInstance(getApplicationContext());
            
            // False when the launching intent carries no such extra.
            invokedBySqVehicleGroup = getIntent().getBooleanExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", false);
               
            // Login is started when shared data is not loaded, and this activity closes.
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                // Without loaded shared data the user is sent to login and this activity finishes.
                // The return skips all view wiring below, leaving every control field unset.
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }

            // Initialize action bar
            TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_history_vehicle_action_bar));

            // Initialize action bar voice button
            _viewSearchBarVoice = (View) findViewById(R.id.page_history_vehicle_search_voice_button);
            _viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);
            
            // The voice button is shown only if at least one installed activity answers
            // ACTION_RECOGNIZE_SPEECH, so its click always has a handler to launch.
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0){
                _viewSearchBarVoice.setVisibility(View.VISIBLE);
            }
            else{
                _viewSearchBarVoice.setVisibility(View.GONE);
            }

            // Initial Search keyword EditText
            _etSearchKeyword = (EditText) findViewById(R.id.page_history_vehicle_search_keyword);
            // Every change to the keyword, including setText from onResume and from the voice
            // button, runs the filter in searchKeywordTextWatcher.
            _etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);
            
            // Initialize action bar group button
            _viewActionBarGroup = (View)findViewById(R.id.control_action_bar_button1);
            _viewActionBarGroup.setVisibility(View.VISIBLE);
            _viewActionBarGroup.setOnClickListener(actionBarButtonOnClickListener);
            
            ImageView iv = (ImageView) findViewById(R.id.control_action_bar_button1_image);
            iv.setImageResource(R.drawable.ico_control_action_bar_groups);

            
            // Initialize selected group
            _rlGroup = (RelativeLayout) findViewById(R.id.page_history_vehicle_group);
            _tvGroupText = (TextView) findViewById(R.id.page_history_vehicle_group_text);
            _ivGroupClose = (ImageView) findViewById(R.id.page_history_vehicle_group_close);
            _ivGroupClose.setOnClickListener(groupClickListener);
            
            // Initial listview
            _vehicles = new ArrayList<CVehicle>();

            _listView = (ListView) findViewById(R.id.page_history_vehicle_center);
            _adpVehicle = new AdpHistoryVehicle();
            // The adapter reads _vehicles directly, which is why that list is created just above,
            // before setAdapter.
            _listView.setAdapter(_adpVehicle);
            _listView.setOnItemClickListener(vehicleOnClickListener);
            _listView.setFocusable(true);
            // Touching the list hides the soft keyboard on ACTION_DOWN. Returning false leaves the
            // event unconsumed, so scrolling and item clicks still work.
            _listView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_etSearchKeyword.getWindowToken(), 0);
                    }
                    return false;
                }
            });

            // Initialize action bar buttons
            _viewLogoHomeButton = (View) findViewById(R.id.control_action_bar_pebble);
            // The logo opens the home screen without calling finish on this activity.
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(AtvHistoryVehicle.this, AtvHome.class);
                    startActivity(intent);
                }
            });

        }
        catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
        }
    }

    /**
     * Runs each time the activity comes to the front, so changes made by the group picker or by
     * onActivityResult show up here. Order: group or all vehicles, then the keyword, then sorting,
     * refresh and restoring the scroll position.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Get selected group
            _vehicleGroup = ((AppUIShareData) getApplication()).getHistoryVehicleGroup();

            // Initial selected group
            if (_vehicleGroup != null) {
                _rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.getColorId()));
                _tvGroupText.setTextColor(AppUIUtils.getVehicleGroupTextColor(_vehicleGroup.getColorId()));
                _tvGroupText.setText(_vehicleGroup.getGroupName());
                _ivGroupClose.setImageResource(AppUIUtils.getVehicleGroupCloseButton(_vehicleGroup.getColorId()));
                _rlGroup.setVisibility(View.VISIBLE);

                // Membership is tested against the group's vehicle-id collection, so only vehicles
                // the data manager currently returns can appear. Group ids with no matching
                // vehicle are skipped.
                _vehicles.clear();
                for (CVehicle vehicle: dataManager.getVehicles()) {
                    if (_vehicleGroup.getVehicleIds().contains(vehicle.getId())) {
                        _vehicles.add(vehicle);
                    }
                }
            }
            else {
                _rlGroup.setVisibility(View.GONE);

                // Initial listview
                _vehicles.clear();
                for (CVehicle vehicle: dataManager.getVehicles()) {
                    _vehicles.add(vehicle);
                }
            }

            // Get search keyword
            _etSearchKeyword.setText(((AppUIShareData)getApplication()).getHistoryVehicleSearchKeyword());
            // Setting the stored keyword just above fires searchKeywordTextWatcher, which
            // refilters the list built above by that keyword. The cursor is then put at the end of
            // the text, for example position 3 after "van".
            Editable etext = _etSearchKeyword.getText();
            int position = etext.length();
            _etSearchKeyword.setSelection(position);

            // Sorting and refreshing here keep the adapter in order with the list whatever the
            // watcher produced.
            sortVehicles();

            _adpVehicle.notifyDataSetChanged();

            // A negative stored position means there is nothing to restore. Otherwise the first
            // visible row and its pixel offset saved by storeVehicleListState are reapplied. The
            // inner try keeps a failed restore from aborting the rest of onResume.
            int firstPosition = ((AppUIShareData) getApplication()).getHistoryVehicleFirstPosition();              
            if (firstPosition >= 0) {
                try {
                    int firstTop = ((AppUIShareData) getApplication()).getHistoryVehicleFirstTop();
                    _listView.setSelectionFromTop(firstPosition, firstTop);
                }
                catch (Exception e) {
                    CLogger.getInstance(this).logError("AtvHistoryVehicle.onResume restore listview position fail.");
                }
            }

            _listView.requestFocus();
        }
        catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Voice methods
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Handle the results from the recognition activity.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Only recognizer results with RESULT_OK are handled, so a cancelled recognition leaves
        // the stored keyword unchanged. onResume, which runs after this callback, then puts the
        // stored keyword into the field.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
                && resultCode == RESULT_OK) {
            // Append the best recognized phrase to the stored search keyword
            ArrayList<String> matches = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // The first entry is the recognizer's top match. Because the voice button cleared the
            // field and stored the empty keyword before launching, the append usually yields just
            // the phrase, for example "" plus "blue van" gives "blue van".
            if (matches.size() > 0) {
                ((AppUIShareData) getApplication()).setHistoryVehicleSearchKeyword(
                        ((AppUIShareData) getApplication()).getHistoryVehicleSearchKeyword()
                        + matches.get(0));
            }
        }
       super.onActivityResult(requestCode, resultCode, data);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Helper methods
    // ////////////////////////////////////////////////////////////////////////

    private void updateGroup() {
        // Applies the same group handling as onResume but without the keyword step or an adapter
        // refresh. Callers must reapply the filter and call notifyDataSetChanged, as
        // groupClickListener does.
        try {
            // Update selected group
            if (_vehicleGroup != null) {
                _rlGroup.setBackgroundResource(
                        AppUIUtils.getVehicleGroupBG(_vehicleGroup.getColorId()));
                _tvGroupText.setTextColor(
                        AppUIUtils.getVehicleGroupTextColor(_vehicleGroup.getColorId()));
                _tvGroupText.setText(_vehicleGroup.getGroupName());
                _ivGroupClose.setImageResource(
                        AppUIUtils.getVehicleGroupCloseButton(_vehicleGroup.getColorId()));
                _rlGroup.setVisibility(View.VISIBLE);

                // Update vehicles
                _vehicles.clear();
                for (CVehicle vehicle: dataManager.getVehicles()) {
                    if (_vehicleGroup.getVehicleIds().contains(vehicle.getId())) {
                        _vehicles.add(vehicle);
                    }
                }
            }
            else {
                _rlGroup.setVisibility(View.GONE);
                
                _vehicles.clear();
                for (CVehicle vehicle: dataManager.getVehicles()) {
                   _vehicles.add(vehicle);
                }
            }

            sortVehicles();
        }
        catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
        }
    }

  

    
    /**
     * Override onKeyDown method in Activity to capture back button.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Stays false unless set below, so an exception, or any non-Back key when not opened from
        // a group, reports the key as not consumed.
        boolean result = false;
        try {
            // In this mode, Back clears the shared group before normal handling.
            if (invokedBySqVehicleGroup) {
                // Opened from a vehicle group: clear the group and let the default handling go back
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ((AppUIShareData)getApplication()).setHistoryVehicleGroup(null);
                }
                // Group mode passes every key to the default handling. For Back it first clears
                // the shared group, so the next visit to this screen starts with all vehicles.
                result = super.onKeyDown(keyCode, event);
            }
            else{
                // Only the first Back event finishes the activity; repeats from holding the key
                // (repeat count above zero) are ignored. Other keys never reach the superclass on
                // this path.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    this.finish();
                    result = true;
                }
            }
        }
        catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
        }

        return result;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Helper methods
    // ////////////////////////////////////////////////////////////////////////

    private void storeVehicleListState() {
        // Saves what onResume needs to rebuild the screen: first visible row, its top offset, the
        // keyword and the group. Callers run it before leaving for the group picker, the
        // recognizer or the history page.
        try {
            // Retrieve location and scrolled state
            int firstPosition = _listView.getFirstVisiblePosition();

            // Child 0 is the first visible row. Its top is negative when the row is partly
            // scrolled off, for example -40 when 40 pixels are hidden. With no visible rows it is
            // null and the offset stays 0.
            View childAtZero = _listView.getChildAt(0);
            int firstChildTop = 0;
            if (childAtZero != null) {
                firstChildTop = childAtZero.getTop();
            }

            // Store in share data
            ((AppUIShareData)getApplication()).setHistoryVehicleFirstPosition(firstPosition);
            ((AppUIShareData)getApplication()).setHistoryVehicleFirstTop(firstChildTop);  
            ((AppUIShareData)getApplication()).setHistoryVehicleSearchKeyword(_etSearchKeyword.getText().toString());
            ((AppUIShareData)getApplication()).setHistoryVehicleGroup(_vehicleGroup);
        }
        catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
        }
    }
    
    /**
     * Sorts _vehicles in place by label, ignoring case, so "bus 2" comes before "Van". Callers
     * still have to notify the adapter.
     */
    private void sortVehicles() {
        Collections.sort(_vehicles, new Comparator<CVehicle>() {
            public int compare(CVehicle object1, CVehicle object2) {
                return object1.getLabel().compareToIgnoreCase(object2.getLabel());
             }
           });        
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // Inner classes
    // ////////////////////////////////////////////////////////////////////////

    // ======================================================================
    // Listeners
    // ======================================================================

    // Action bar button listener
    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {

        // The group button needs the root of the sqvehiclegroup tree. If the data manager returns
        // null, an error dialog is shown and no state is stored.
        @Override
        public void onClick(View v) {
            if (v.equals(_viewActionBarGroup)) {
                
                CSqVehicleGroup root = dataManager.getSqVehicleGroups(AtvHistoryVehicle.this.getApplicationContext());
                if (root != null) {
                    // State is saved first, so returning from the picker restores the keyword and
                    // scroll position. The root is also made the data manager's current group
                    // before the picker starts.
                    storeVehicleListState();
                    
                    Intent intent = new Intent();
                    intent.setClass(AtvHistoryVehicle.this, AtvSqVehicleGroup.class);
                    intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.root", true);
                    intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 2);

                    dataManager.setCurrentSqVehicleGroup(root);
                    startActivity(intent);
                }
                else {
                    // Popup error message when no sqvehiclegroups
                    AppUIUtils.showErrorDialog(AtvHistoryVehicle.this, getString(R.string.page_vehicle_no_group));
                }
            }
            else if (v.equals(_viewSearchBarVoice)) {
                // Clearing the field fires the watcher to show the unfiltered list.
                // storeVehicleListState then saves the empty keyword, which onActivityResult later
                // appends the spoken phrase to.
                _etSearchKeyword.setText("");
                storeVehicleListState();

                // Start the voice recognition activity
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                // The request code routes the recognizer's result to onActivityResult, which
                // ignores other codes.
                startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
            }
        }
    };

    // Keyword edit text listener
    private TextWatcher searchKeywordTextWatcher = new TextWatcher() {

        // Reads the EditText itself and ignores its arguments, which is why groupClickListener can
        // call it with null. The keyword is lower-cased before isMatch, and each pass rebuilds
        // _vehicles from the data manager, then sorts and refreshes.
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            try {
                // Get search string
                if (_etSearchKeyword.getText() != null) {
                    String strKeyword = _etSearchKeyword.getText().toString().toLowerCase();

                    // With a group set, a vehicle must be a group member and also match the
                    // keyword; without one only the keyword test applies.
                    if (_vehicleGroup != null) {
                        // Search in selecte group
                        _vehicles.clear();

                        for (CVehicle vehicle : dataManager.getVehicles()) {
                            if (_vehicleGroup.getVehicleIds().contains(vehicle.getId())) {
                                if (vehicle.isMatch(strKeyword)) {
                                    _vehicles.add(vehicle);
                                }
                            }
                        }
                    }
                    else {

                        // Search in all vehicles
                        _vehicles.clear();

                        for (CVehicle vehicle : dataManager.getVehicles()) {
                            if (vehicle.isMatch(strKeyword)) {
                                _vehicles.add(vehicle);
                            }
                        }
                    }

                    sortVehicles();

                    _adpVehicle.notifyDataSetChanged();
                }
            }
            catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void afterTextChanged(Editable s) {
        }

    };

 // Group close button listener
    private View.OnClickListener groupClickListener = new View.OnClickListener() {
        // Closing the group chip clears the group, rebuilds the full list, then reapplies the
        // current keyword through the watcher, since updateGroup alone does not filter.
        @Override
        public void onClick(View v) {
            _vehicleGroup = null;
            updateGroup();
            searchKeywordTextWatcher.onTextChanged(null, 0, 0, 0);
            _adpVehicle.notifyDataSetChanged();
        }
    };
    
    // Vehicle listener
    private AdapterView.OnItemClickListener vehicleOnClickListener = new AdapterView.OnItemClickListener() {

        // The adapter position indexes _vehicles directly; the adapter maps positions one to one
        // onto that list, and getItemId returns the position.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            _focusedVehicle = _vehicles.get(position);
            // Each tap starts a new task. The progress dialog it shows is not cancelable by the
            // user, and it stays until onPostExecute dismisses it.
            new RequestHistoryTask().execute();
        }
    };

    // ======================================================================
    // Adapters
    // ======================================================================

    // List view adapter class
    private class AdpHistoryVehicle extends BaseAdapter {

        /**
         * Holds no data of its own. Count, items and rows come from the activity's _vehicles list.
         */
        public AdpHistoryVehicle() {
            // Nothing to do
        }

        public int getCount() {
            return _vehicles.size();
        }

        public Object getItem(int position) {
            return _vehicles.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list supplies one, and otherwise inflates a new item row.
         * The size check skips filling when the position is past the current list end; the row is
         * then returned unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = null;
            try {
                // Create row view if not provided by system
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = (LinearLayout) inflater.inflate(R.layout.page_history_vehicle_item, null);
                }
                else {
                    row = convertView;
                }

                // Set values
                if (_vehicles.size() > position) {
                    CVehicle vehicle = _vehicles.get(position);

                    // Vehicle name
                    TextView tvVehicleName = (TextView) row.findViewById(R.id.page_history_vehicle_name_label);
                    tvVehicleName.setText(vehicle.getLabel());

                    // The driver line is hidden when AppUIUtils returns null or empty text, so
                    // such rows show only the vehicle name.
                    String driverLabel = AppUIUtils.getDriverLabel(dataManager, vehicle);
                    TextView tvDriverName = (TextView) row.findViewById(R.id.page_history_driver_name_label);
                    if (driverLabel != null && driverLabel.length()>0) {
                        tvDriverName.setVisibility(View.VISIBLE);
                        tvDriverName.setText(driverLabel);
                    }
                    else {
                        tvDriverName.setVisibility(View.GONE);
                    }

                }
            }
            catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
            }

            // Done
            return row;
        }
    }

    // ======================================================================
    // Background task classes
    // ======================================================================

    private class RequestHistoryTask extends AsyncTask<Void, Void, List<CJourney>> {

        /**
         * Shows the dialog with an empty title, an indeterminate spinner and user cancel turned
         * off.
         */
        @Override
        protected void onPreExecute() {
            // Show progress dialog
            AtvHistoryVehicle.this._progressDialog = ProgressDialog.show(AtvHistoryVehicle.this,
                    "", AtvHistoryVehicle.this.getString(R.string.alert_dialog_progressing), true, false);
        }

        /**
         * The window ends today and starts (period minus one) days earlier. For example, a period
         * of 7 on the 10th covers the 4th to the 10th, from start of day to end of day. The tapped
         * vehicle is stored as a one-element selection. The dates are saved only when journeys
         * come back non-null.
         */
        @Override
        protected List<CJourney> doInBackground(final Void... params) {
            List<CJourney> journeys = null;

            try {
                Calendar startDate = DateUtils.getLocalCalendar(AtvHistoryVehicle.this.getApplicationContext());
                Calendar endDate = DateUtils.getLocalCalendar(AtvHistoryVehicle.this.getApplicationContext());
                startDate.add(Calendar.DATE, -(PreferenceConfig.getInstance(AtvHistoryVehicle.this).
                        getHistoryDefaultPeriod() - 1));

                // Store the selected vehicle
                List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
                selectedVehicles.add(_focusedVehicle);
                ((AppUIShareData) getApplication()).setSelectedVehicles(selectedVehicles);

                // Data request
                String strStartDate = DateUtils.getStartOfDayTimeStampFromCalendar(startDate);
                String strEndDate = DateUtils.getEndOfDayTimeStampFromCalendar(endDate);

                // Request data
                journeys = dataManager.getJourneys(AtvHistoryVehicle.this, 
                        _focusedVehicle, strStartDate, strEndDate);
                if (journeys != null) {
                    ((AppUIShareData) getApplication()).setStartDate(startDate);
                    ((AppUIShareData) getApplication()).setEndDate(endDate);
                }
            }
            catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
                // An exception after getJourneys returned still yields null, so onPostExecute
                // shows the error dialog instead of navigating.
                journeys = null;
            }

            return journeys;
        }

        /**
         * Runs on the UI thread after the request. The dialog is dismissed first. A non-null list,
         * even an empty one, is stored together with the list state before AtvHistory opens. A
         * null list shows an error dialog and the user stays here.
         */
        @Override
        protected void onPostExecute(final List<CJourney> result) {
            try {
                // Dismiss dialog
                if (AtvHistoryVehicle.this._progressDialog != null) {
                    AtvHistoryVehicle.this._progressDialog.dismiss();
                }

                if (result != null) {
                    // Store journeys
                    ((AppUIShareData) getApplication()).setJourneys(result);
                    storeVehicleListState();

                    // Move to next page
                    Intent intent = new Intent();
                    intent.setClass(AtvHistoryVehicle.this, AtvHistory.class);
                    startActivity(intent);
                }
                else {
                    String errorText = getString(R.string.page_vehicle_request_history_error);

                    AppUIUtils.showErrorDialog(AtvHistoryVehicle.this, errorText);
                }
            }
            catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,this.getClass().getName());
            }
        }
    }
    
}
