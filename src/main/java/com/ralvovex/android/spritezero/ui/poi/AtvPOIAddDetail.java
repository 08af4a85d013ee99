/*
 * Collects the details of a new place at a map point chosen on an earlier screen and saves it.
 * onCreate needs the shared application state to have loaded data and a selected GeoPoint. It
 * fills a type spinner that starts with a "(none)" entry, caps the name and note lengths, and
 * shows an address, either from a stored Address or by reverse geocoding the point. Save checks
 * the name and note, then an AsyncTask builds a CPoi from the fields and passes it to
 * CDataManager.addPOI, with a progress dialog shown until the result arrives. Cancel opens
 * AtvPOIAdd, and the action bar logo opens AtvHome.
 */
package com.ralvovex.android.spritezero.ui.poi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPoiType;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.GeocodeUtility;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display add new POI details
 */
public class AtvPOIAddDetail extends FmAbstractActivity {
    /**
     * Starting the login screen ends this method; the rest of the setup below does not run.
     */
    private CDataManager dataManager = null;
    /**
     * Shown in AddPOIRequestTask.onPreExecute and dismissed in onPostExecute, so only one save is
     * meant to be in progress at a time.
     */
    private ProgressDialog _progressDialog;
    /**
     * Backs the type spinner: index 0 is always the "(none)" entry with id -1, and the types from
     * the data manager follow in the order they are returned.
     */
    private ArrayList<CPoiType> _poiTypes;
    private Spinner _spPOIType;
    private EditText _etPOIName;
    private EditText _etPOINote;
    private TextView _tvPOIAddress;
    /**
     * Point chosen before this screen opened; its E6 integer coordinates are divided by 1E6 to get
     * degrees, e.g. 37422000 becomes 37.422.
     */
    private GeoPoint _geoPoint;

    private Button _btnSavePOI;
    private Button _btnCancelPOI;
    private View _viewLogoHomeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and broadcast, not rethrown, so the screen can stay
        // up with only part of its views wired.
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.page_poi_add_detail);

            dataManager = CDataManager.getInstance(this.getApplicationContext());

            // The screen cannot work without loaded data, so the login screen is opened and this
            // activity closes.
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                Intent intent = new Intent();
                intent.setClass(AtvPOIAddDetail.this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }

            // finish() only schedules closing, so onCreate returns right after it and the rest of
            // the setup does not run.
            if (((AppUIShareData) getApplication()).getSelectedGeoPoint() == null) {
                finish();
                return;
            }

            TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_poi_detail_action_bar));

            _spPOIType = (Spinner) findViewById(R.id.page_poi_add_detail_poitype);
            _poiTypes = new ArrayList<CPoiType>();

            Context context = this.getApplicationContext();
            dataManager = CDataManager.getInstance(context);

            // Placeholder that gives the spinner a default entry even when no types exist; if it
            // is still selected at save time, the saved place gets this id -1 type.
            CPoiType none = new CPoiType();
            none.setId(-1);
            none.setName("(none)");
            _poiTypes.add(none);

            for (CPoiType poiType : dataManager.getPOITypes(context)) {
                _poiTypes.add(poiType);
            }

            CPoiTypeAdapter adpPOIType = new CPoiTypeAdapter(context, android.R.layout.simple_spinner_item, _poiTypes);
            _spPOIType.setAdapter(adpPOIType);

            // Define PLace Name with a maxlength of 50
            InputFilter[] filterArray = new InputFilter[1];
            // LengthFilter drops any characters typed or pasted past the 50th, so the name can
            // never exceed 50.
            filterArray[0] = new InputFilter.LengthFilter(50);
            _etPOIName = (EditText) findViewById(R.id.page_poi_add_detail_poiname);
            _etPOIName.setFilters(filterArray);

            // Define PLace Note with a maxlength of 16
            InputFilter[] filtersNote = new InputFilter[1];
            filtersNote[0] = new InputFilter.LengthFilter(16);
            _etPOINote = (EditText) findViewById(R.id.page_poi_add_detail_poinote);
            _etPOINote.setFilters(filtersNote);

            _tvPOIAddress = (TextView) findViewById(R.id.page_poi_add_detail_address);
            _geoPoint = ((AppUIShareData) getApplication()).getSelectedGeoPoint();
            Address poiAddress = ((AppUIShareData) getApplication()).getPoiAddress();
            // A stored Address from an earlier step is formatted directly; otherwise the Geocoder
            // is queried from within onCreate using the point converted to degrees.
            if (poiAddress != null) {
                _tvPOIAddress.setText(getAddress(poiAddress));
            } else {
                _tvPOIAddress.setText(getAddress(this, _geoPoint.getLatitudeE6() / 1E6, _geoPoint.getLongitudeE6() / 1E6));
            }

            _btnSavePOI = (Button) findViewById(R.id.page_poi_add_detail_save);
            _btnSavePOI.setOnClickListener(buttonOnClickListenerSave);

            _btnCancelPOI = (Button) findViewById(R.id.page_poi_add_detail_cancel);
            _btnCancelPOI.setOnClickListener(buttonOnClickListenerCancel);

            _viewLogoHomeButton = (View) findViewById(R.id.control_action_bar_pebble);
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AtvPOIAddDetail.this, AtvHome.class);
                    startActivity(intent);
                }
            });

        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, getClass().getName());
        }
    }

    /**
     * Reverse geocodes a point, asking for at most one match. An IOException, a null list or an
     * empty list all lead to the "Unknow Address" text. Any other exception is logged and
     * broadcast, and the empty string is returned.
     */
    private String getAddress(Context context, double latitude, double longitude) {
        String strAddress = "";
        try {

            Address address = null;
            Geocoder geocoder = new Geocoder(context);
            try {
                List<Address> addresses;
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                }
            } catch (IOException ex) {
                CLogger.getInstance(context).logError("CDataManager.getAddress " + ex.getMessage());
            }

            if (address != null) {
                strAddress = getAddress(address);
            } else {
                strAddress = "Unknow Address";
            }

        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, getClass().getName());
        }

        return strAddress;
    }

    /**
     * Same formatting as the list of search results, so an address reads the same on both screens.
     */
    private String getAddress(Address addr) {
        return GeocodeUtility.addressToString(addr);
    }

    /**
     * The save task starts only after validation passes; each click that passes starts a new task.
     */
    private View.OnClickListener buttonOnClickListenerSave = new View.OnClickListener() {
        public void onClick(View v) {
            boolean validateCheck = false;
            validateCheck = validateUserInput(v.getContext());
            if (validateCheck)
                new AddPOIRequestTask().execute();
        }

        // Returns at the first failure, so at most one error dialog appears. The order is: empty
        // name, bad characters in the name, bad characters in the note. An empty note passes, and
        // an exception counts as invalid.
        private boolean validateUserInput(Context context) {
            boolean valid = true;

            try {
                // Check For Valid Place Name
                if (_etPOIName.getText().toString().length() == 0) {
                    AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_name_not_provided));
                    valid = false;
                }
                // Check If Special Text Added to Place Name
                if (valid && _etPOIName.getText().toString().length() > 0) {
                    if (!AppUIUtils.isStringValid(_etPOIName.getText().toString())) {
                        _etPOIName.requestFocus();
                        valid = false;
                        AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_invalid_characters_entered));
                    }
                }
                // Check If Special Text Added to Place Note
                if (valid && _etPOINote.getText().toString().length() > 0) {
                    if (!AppUIUtils.isStringValid(_etPOINote.getText().toString())) {
                        _etPOINote.requestFocus();
                        valid = false;
                        AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_invalid_characters_entered));
                    }
                }
            } catch (Exception ex) {
                valid = false;
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }

            return valid;
        }
    };

    /**
     * Opens AtvPOIAdd without finishing this activity, so this screen stays on the back stack.
     */
    private View.OnClickListener buttonOnClickListenerCancel = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(AtvPOIAddDetail.this, AtvPOIAdd.class);
            startActivity(intent);
        }
    };

    /**
     * Renders each CPoiType by name. Both the closed spinner and its dropdown inflate
     * page_poi_type_item; the resource id passed in is stored but never used for inflation.
     */
    private class CPoiTypeAdapter extends ArrayAdapter<CPoiType> {
        private int resource;
        private int mDropDownResource;
        private ArrayList<CPoiType> items;

        public CPoiTypeAdapter(Context ctx, int textViewResId, ArrayList<CPoiType> data) {
            super(ctx, textViewResId, data);
            items = data;
            mDropDownResource = textViewResId;
            resource = textViewResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, resource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, mDropDownResource);
        }

        private View getView(int position, View convertView, ViewGroup parent, int resourceId) {

            CPoiType poiType = items.get(position);

            LinearLayout view;
            // A recycled view is reused as is, so the root of page_poi_type_item must be a
            // LinearLayout for the cast to work.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) AtvPOIAddDetail.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (LinearLayout) vi.inflate(R.layout.page_poi_type_item, null);
            } else {
                view = (LinearLayout) convertView;
            }

            // A null entry still returns a view, which keeps whatever label it last showed.
            if (poiType != null) {
                TextView tt = (TextView) view.findViewById(R.id.page_poi_type_item_label);
                if (tt != null) {
                    tt.setText(poiType.getName());
                }
            }

            return view;
        }
    }

    /**
     * Runs addPOI off the UI thread; the Boolean result drives the message shown afterwards.
     */
    private class AddPOIRequestTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            _progressDialog = ProgressDialog.show(AtvPOIAddDetail.this, "", AtvPOIAddDetail.this.getString(R.string.alert_dialog_progressing), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            try {

                CPoi addedPOI = new CPoi();
                // The adapter holds only CPoiType items, so the selected item can be cast
                // directly; it is the "(none)" entry if the user chose nothing.
                addedPOI.setPoiType((CPoiType) _spPOIType.getSelectedItem());
                addedPOI.setName(_etPOIName.getText().toString());
                addedPOI.setNote(_etPOINote.getText().toString());
                addedPOI.setLatitude(_geoPoint.getLatitudeE6() / 1E6);
                addedPOI.setLongitude(_geoPoint.getLongitudeE6() / 1E6);
                // Stores the label text exactly as shown, which may be the "Unknow Address"
                // fallback or an empty string.
                addedPOI.setAddress(_tvPOIAddress.getText().toString());

                // If any step throws, isSuccess stays false and the user sees the failure message.
                isSuccess = dataManager.addPOI(addedPOI);

            } catch (Exception ex) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                // On success a dialog is shown and AtvPOI is opened; this activity is not
                // finished, so it stays on the back stack.
                if (result) {
                    AppUIUtils.showErrorDialog(AtvPOIAddDetail.this, "Place added successfully");
                    Intent intent = new Intent();
                    intent.setClass(AtvPOIAddDetail.this, AtvPOI.class);
                    startActivity(intent);
                } else {
                    AppUIUtils.showErrorDialog(AtvPOIAddDetail.this, "Failed to add the place at this time, please try again. If the problem persists, please contact your administrator.");
                }

            } catch (Exception ex) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }
    }
}
