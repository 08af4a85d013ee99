/*
 * Shows one selected place: its type icon, type name, name and address above a map with a single
 * pin centered on it. onCreate needs loaded data and a selected POI in AppUIShareData. It builds
 * the map view in code with the key from ConfigManager, then calls updateBalloon to place the pin
 * overlay. The map's touch handler and the back key share the overlay's balloon state: while a
 * balloon is showing, a tap release or a back press only hides it. An action bar button switches
 * between satellite and street views and swaps its icon to show the other mode.
 */
package com.ralvovex.android.spritezero.ui.poi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlMapPOIBalloon;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIOverlayItem;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for POI details display
 */
public class AtvPOIDetail extends FmMapAbstractActivity {
    private View _viewLogoHomeButton;
    private View _viewActionBarMapMode;
    private ImageView _ivActionBarMapMode;
    private CITRMapView _mvMap;
    private CtrlPOIItemizedOverlay _overlayPOI;
    private CPoi _poi;
    /**
     * Read when the instance fields are set up, with the activity as context, before onCreate
     * runs.
     */
    private final String API_KEY = ConfigManager.getInstance(this).getString("map_api_key");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.page_poi_detail);

            // Without loaded data the login screen is started and this screen closes.
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                Intent intent = new Intent();
                intent.setClass(AtvPOIDetail.this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }

            // finish() only schedules closing, so the rest of onCreate is skipped here.
            if (((AppUIShareData) getApplication()).getSelectedPOI() == null) {
                finish();
                return;
            }
            // Kept for the life of the screen; updateBalloon and the summary views all read from
            // this instance.
            _poi = ((AppUIShareData) getApplication()).getSelectedPOI();

            TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_poi_detail_action_bar));

            // Setup Action Bar Buttons
            // Action Bar Button 1: Map Mode
            _viewActionBarMapMode = findViewById(R.id.control_action_bar_button1);
            _viewActionBarMapMode.setVisibility(View.VISIBLE);
            _viewActionBarMapMode.setOnClickListener(actionBarButtonOnClickListener);
            _ivActionBarMapMode = (ImageView) findViewById(R.id.control_action_bar_button1_image);
            // The icon shows the mode a tap will switch to; the map starts in street view, so the
            // satellite icon comes first.
            _ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);

            ImageView ivPOIType = (ImageView) findViewById(R.id.page_poi_detail_summary_type_image);
            ivPOIType.setImageResource(AppUIUtils.getPoiTypeIcoResID(_poi.getPoiType()));
            final TextView tvPOIType = (TextView) findViewById(R.id.page_poi_detail_summary_type);
            tvPOIType.setText(_poi.getPoiType().getName());
            final TextView tvPOIName = (TextView) findViewById(R.id.page_poi_detail_summary_name);
            tvPOIName.setText(_poi.getName());
            final TextView tvPOIAddress = (TextView) findViewById(R.id.page_poi_detail_summary_location);
            tvPOIAddress.setText(_poi.getAddress());

            final LinearLayout llCenter = (LinearLayout) findViewById(R.id.page_poi_detail_center);

            // Built in code with the API key through the two-argument constructor, then added to
            // the center layout.
            _mvMap = new CITRMapView(this, API_KEY);
            _mvMap.setEnabled(true);
            _mvMap.setClickable(true);
            _mvMap.setBuiltInZoomControls(true);
            _mvMap.setSatellite(false);

            llCenter.addView(_mvMap);

            updateBalloon();

            _viewLogoHomeButton = (View) findViewById(R.id.control_action_bar_pebble);
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AtvPOIDetail.this, AtvHome.class);
                    startActivity(intent);
                }
            });
        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
        }
    }

    /**
     * Builds an overlay holding one pin for _poi. If an overlay already exists, its open balloon
     * is moved to the new one through redirectBalloon and the old overlay is removed, so a
     * repeated call keeps the balloon open. Degrees become E6 by multiplying and truncating with
     * the cast, e.g. 37.4220005 becomes 37422000.
     */
    private void updateBalloon() {
        GeoPoint mapPoint = new GeoPoint((int) (_poi.getLatitude() * 1E6), (int) (_poi.getLongitude() * 1E6));

        List<CtrlPOIOverlayItem> listPOI = new ArrayList<CtrlPOIOverlayItem>();
        CtrlPOIOverlayItem overlayItem = new CtrlPOIOverlayItem(mapPoint, _poi);
        overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_poi_pin));
        listPOI.add(overlayItem);

        CtrlMapPOIBalloon tempBalloon = null;

        if (_overlayPOI != null) {
            if (_overlayPOI.getCurrentBalloon() != null) {
                tempBalloon = _overlayPOI.getCurrentBalloon();
            }
            _mvMap.getOverlays().remove(_overlayPOI);
        }

        _overlayPOI = new CtrlPOIItemizedOverlay(_mvMap, listPOI, true, this.getApplicationContext());

        if (tempBalloon != null) {
            _overlayPOI.redirectBalloon(tempBalloon);
        }

        if (_overlayPOI != null) {
            _mvMap.getOverlays().remove(_overlayPOI);
        }
        _mvMap.getOverlays().add(_overlayPOI);
        _mvMap.invalidate();

        // Center the Map onto the poi
        MapController mapController = _mvMap.getController();
        // Pans to the pin with an animation instead of jumping there; the zoom level is left as it
        // is.
        mapController.animateTo(mapPoint);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // This listener is attached only to the map mode button, but the check keeps other
            // views from toggling the map.
            if (v.equals(_viewActionBarMapMode)) {
                if (_mvMap.isSatellite()) {
                    _ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
                    _mvMap.setSatellite(false);
                } else {
                    _ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_map);
                    _mvMap.setSatellite(true);
                }
            }
        }
    };

    @SuppressWarnings("unused")
    private class CITRMapView extends MapView {
        public CITRMapView(Context context, String apiKey) {
            super(context, apiKey);
        }

        public CITRMapView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CITRMapView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean isProcessed = true;
            try {
                // Only ACTION_UP is intercepted. Down and move events always reach MapView, so
                // panning keeps working, and a release while a balloon is showing is used up to
                // hide it.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (_overlayPOI != null) {
                        if (_overlayPOI.IsBallonShowed()) {
                            _overlayPOI.HideBallon();
                        } else {
                            isProcessed = super.onTouchEvent(ev);
                        }
                    } else {
                        isProcessed = super.onTouchEvent(ev);
                    }
                } else {
                    isProcessed = super.onTouchEvent(ev);
                }
            } catch (Exception ex) {
                // A failed touch is reported as not handled after logging.
                isProcessed = false;
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, CITRMapView.this.getClass().getName());
            }
            return isProcessed;
        }
    }

    /**
     * The first back press (repeat count 0) hides an open balloon and otherwise closes the screen.
     * Held-key repeats and other keys return false without calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            if (_overlayPOI != null) {
                if (_overlayPOI.IsBallonShowed()) {
                    _overlayPOI.HideBallon();
                } else {
                    finish();
                }
            } else {
                finish();
            }
            return true;
        }
        return false;
    }
}
