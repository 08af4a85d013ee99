/*
 * Shows the first selected alert as a marker on a map and, once the user zooms in far enough, can
 * overlay points of interest for the visible area. onCreate checks the shared application data,
 * builds the map view and the alert overlay, centres the map on the alert and wires up the map
 * mode, label and POI buttons. The custom map view watches touches and zoom changes during drawing
 * and posts SHOW_POI, HIDE_POI or REFRESH_POI messages to a Handler, which adds, rebuilds or
 * removes the POI overlay on the UI thread. The POI flag and the overlay fields are shared by the
 * listeners, the map view and the handler.
 */
package com.ralvovex.android.spritezero.ui.alert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlAlertItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlAlertOverlayItem;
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

public class AtvAlertMap extends FmMapAbstractActivity {

	private final String API_KEY = ConfigManager.getInstance(this).getString("map_api_key");
	/**
	 * Message codes that the map view and the POI button post with sendEmptyMessage; the handler
	 * compares msg.what against each of them, so they must stay distinct.
	 */
	private final int REFRESH_POI = 102;
	private final int HIDE_POI = 103;
	private final int SHOW_POI = 104;

	private View _viewActionBarMapMode;
	private ImageView _ivActionBarMapMode;
	private CITRMapView _mvMap;
	/**
	 * Overlay holding the single alert marker; the back key and an up touch event ask it to hide
	 * its balloon.
	 */
	private CtrlAlertItemizedOverlay _overlayVehicle;
	/**
	 * POI overlay, null whenever POIs are hidden; each REFRESH_POI replaces it with a new overlay
	 * built from a fresh query.
	 */
	private CtrlPOIItemizedOverlay _overlayPOI;
	/**
	 * Mirrors the label button state and is pushed to the alert overlay on every toggle.
	 */
	private boolean _isLabelShowed;
	/**
	 * The user's POI choice; zooming out hides the button but leaves this flag set, so zooming
	 * back in reloads POIs without another tap.
	 */
	private boolean _isPOIShowed;
	private View _viewShowlabel;
	private View _viewShowPOI;
	private View _viewLogoHomeButton ;

	private CDataManager dataManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_alert_map);

			this.dataManager = CDataManager.getInstance(this.getApplicationContext());

			// Without loaded data the login screen is started and this screen closes.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(AtvAlertMap.this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// finish() only asks for the activity to close. Returning keeps the code below from
			// running in this call.
			if (((AppUIShareData) getApplication()).getSelectedAlerts().size() == 0) {
				AtvAlertMap.this.finish();
				return;
			}

			TextView tvActionBarLabel = (TextView) this.findViewById(R.id.control_action_bar_label);
			tvActionBarLabel.setText(AtvAlertMap.this.getString(R.string.page_alert_map_action_bar));

			_viewActionBarMapMode = this.findViewById(R.id.control_action_bar_button1);
			_viewActionBarMapMode.setVisibility(View.VISIBLE);
			_viewActionBarMapMode.setOnClickListener(this.actionBarButtonOnClickListener);

			_ivActionBarMapMode = (ImageView) this.findViewById(R.id.control_action_bar_button1_image);
			_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);

			LinearLayout llCenter = (LinearLayout) this.findViewById(R.id.page_alert_map_center);

			// The map view is built in code with the key read from config, then added to the
			// centre container of the layout.
			_mvMap = new CITRMapView(this, API_KEY);

			_mvMap.setEnabled(true);
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			_mvMap.setSatellite(false);

			llCenter.addView(_mvMap);

			// Only the first selected alert is shown; the size check above guarantees that index 0
			// exists.
			CAlert alert = (CAlert) ((AppUIShareData) getApplication()).getSelectedAlerts().get(0);

			List<CtrlAlertOverlayItem> alertOverlayItems = new ArrayList<CtrlAlertOverlayItem>();
			List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

			if (alert != null) {
				// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated, e.g.
				// 51.5074 becomes 51507400.
				GeoPoint geoPoint = new GeoPoint((int) (alert.getLatitude() * 1E6), (int) (alert.getLongitude() * 1E6));
				geoPoints.add(geoPoint);
				CtrlAlertOverlayItem alertOverlayItem = new CtrlAlertOverlayItem(geoPoint, alert);
				alertOverlayItem.setMarker(this.getResources().getDrawable(R.drawable.ico_map_position_n));
				alertOverlayItems.add(alertOverlayItem);
			}

			// add subjects
			if (_overlayVehicle != null) {
				_mvMap.getOverlays().remove(_overlayVehicle);
			}
			_overlayVehicle = new CtrlAlertItemizedOverlay(_mvMap, alertOverlayItems, false, this.getApplicationContext());
			_mvMap.getOverlays().add(_overlayVehicle);

			// With a single point the span is just the 20000 microdegree margin, so the map zooms
			// to about 0.02 degrees around the alert and centres on it.
			this.adjustZoomLevel(geoPoints);

			// label toggle, initially off
			_viewShowlabel = this.findViewById(R.id.page_alert_map_showlabel);
			_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);
			_viewShowlabel.setOnClickListener(this.viewOnClickListener);
			_isLabelShowed = false;

			// The POI button starts hidden; dispatchDraw reveals it through SHOW_POI once the zoom
			// level passes the threshold.
			_viewShowPOI = this.findViewById(R.id.page_alert_map_showpoi);
			_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
			_viewShowPOI.setOnClickListener(this.viewOnClickListener);
			_viewShowPOI.setVisibility(View.INVISIBLE);
			_isPOIShowed = false;

			_viewLogoHomeButton   =  this.findViewById(R.id.control_action_bar_pebble);
			// Starts the home screen without finishing this activity.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvAlertMap.this, AtvHome.class);
					AtvAlertMap.this.startActivity(intent);
				}
			});

		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (event.getRepeatCount() == 0) {
					if (_overlayPOI != null && _overlayPOI.IsBallonShowed()) {
						_overlayPOI.HideBallon();
						return true;
					}

					if (_overlayVehicle != null && _overlayVehicle.IsBallonShowed()) {
						_overlayVehicle.HideBallon();
						return true;
					}

					AtvAlertMap.this.finish();
					return true;
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
		return false;
	}

	/**
	 * Implements event listener for user action button (Map mode)
	 */
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// The icon always shows the mode the next press switches to: the satellite icon
				// while the street map is showing, and the reverse.
				if (view.equals(_viewActionBarMapMode)) {
					if (_mvMap.isSatellite()) {
						_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
						_mvMap.setSatellite(false);
					} else {
						_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_map);
						_mvMap.setSatellite(true);
					}
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	/**
	 * Implements event listener for buttons
	 */
	private View.OnClickListener viewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				if (view.equals(_viewShowlabel)) {
					_isLabelShowed = !_isLabelShowed;
					// The overlay gets the new label flag, and invalidate redraws the map at once
					// so labels appear or vanish without waiting for map movement.
					_overlayVehicle.SetShowLabel(_isLabelShowed);
					_mvMap.invalidate();
					if (_isLabelShowed){
						_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labelon);
					}else{
						_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);
					}
				}else if (view.equals(_viewShowPOI)) {
					_isPOIShowed = !_isPOIShowed;
					if (_isPOIShowed) {
						// POIs load only when the zoom is above max minus 5; with a maximum of 21
						// that means level 17 or higher. Below that, the button only records the
						// choice.
						if (_mvMap.getZoomLevel() > (_mvMap.getMaxZoomLevel() - 5)) {
							handler.sendEmptyMessage(REFRESH_POI);
						}
						_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poion);
					}else{
						// Turning POIs off removes the overlay; at or below the zoom threshold the
						// button is hidden too, matching what dispatchDraw does on a zoom change.
						handler.sendEmptyMessage(HIDE_POI);
						if (_mvMap.getZoomLevel() <= (_mvMap.getMaxZoomLevel() - 5)) {
							_viewShowPOI.setVisibility(View.INVISIBLE);							
						}
						_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
						if ((_overlayPOI != null) && (_overlayPOI.IsBallonShowed())){
							_overlayPOI.HideBallon();
						}
					}
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	/**
	 * Map view that reloads POIs after a pan ends and reacts to zoom changes it notices while
	 * drawing.
	 */
	private class CITRMapView extends MapView {

		/**
		 * Starts at -1 so the first draw counts as a zoom change and sets the POI button
		 * visibility for the initial zoom.
		 */
		private int oldZoomLevel = -1;
		private boolean _userIsPanning = false;

		public CITRMapView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CITRMapView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CITRMapView(Context context, String apiKey) {
			super(context, apiKey);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean result = false;
			try {
				// A move marks the gesture as a pan; the next up event then reloads POIs for the
				// new visible area, if they are on and the zoom is above the threshold. A tap
				// without movement does not reload.
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					_userIsPanning = true;
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					if (_userIsPanning) {
						_userIsPanning = false;
						if (getZoomLevel() > (getMaxZoomLevel() - 5) && _isPOIShowed) {
							handler.sendEmptyMessage(REFRESH_POI);
						}
					}
				}

				// if onTap & balloon showed, close the balloon
				if (ev.getAction() == MotionEvent.ACTION_UP && _overlayVehicle != null && _overlayVehicle.IsBallonShowed()) {
					_overlayVehicle.HideBallon();
				}
				if (ev.getAction() == MotionEvent.ACTION_UP && _overlayPOI != null && _overlayPOI.IsBallonShowed()) {
					_overlayPOI.HideBallon();
				}

				// Balloons are hidden before the map handles the up event, but the map still gets
				// the event; if an exception occurs the method returns false.
				result = super.onTouchEvent(ev);
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}

			return result;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			try {
				super.dispatchDraw(canvas);
				// Compared with the level seen at the last draw, so the branch runs once per zoom
				// change rather than on every frame.
				if (this.getZoomLevel() != this.oldZoomLevel) {
					// if zoom level changed, refresh POI
					if (this.getZoomLevel() > (this.getMaxZoomLevel() - 5)) {
						// Crossing above the threshold shows the POI button; POIs themselves
						// reload only if the user has turned them on.
						handler.sendEmptyMessage(SHOW_POI);
						if (_isPOIShowed) {
							handler.sendEmptyMessage(REFRESH_POI);
						}
					} else {
						// hide POI overlay array
						handler.sendEmptyMessage(HIDE_POI);
						_viewShowPOI.setVisibility(View.INVISIBLE);
						if ((_overlayPOI != null) && (_overlayPOI.IsBallonShowed())){
							_overlayPOI.HideBallon();							
						}
					}
					// Recorded only after handling, so a change that throws is retried on the next
					// draw.
					this.oldZoomLevel = this.getZoomLevel();
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there
	 * and all overlay changes happen on the UI thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try {
				if (msg.what == SHOW_POI) {
					_viewShowPOI.setVisibility(View.VISIBLE);
				} else if (msg.what == REFRESH_POI) {
					GeoPoint centerGeoPoint = _mvMap.getMapCenter();

					// The visible box in degrees comes from the centre and spans in microdegrees;
					// e.g. a centre longitude of 2000000 with a span of 1000000 gives left 1.5 and
					// right 2.5. Top adds half the latitude span and bottom subtracts it.
					float left = (float) ((centerGeoPoint.getLongitudeE6() - _mvMap.getLongitudeSpan() / 2.0f) / 1e6);
					float top = (float) ((centerGeoPoint.getLatitudeE6() + _mvMap.getLatitudeSpan() / 2.0f) / 1e6);
					float right = (float) ((centerGeoPoint.getLongitudeE6() + _mvMap.getLongitudeSpan() / 2.0f) / 1e6);
					float bottom = (float) ((centerGeoPoint.getLatitudeE6() - _mvMap.getLatitudeSpan() / 2.0f) / 1e6);

					List<CtrlPOIOverlayItem> poiOverlayItems = new ArrayList<CtrlPOIOverlayItem>();
					// Without a POI database the list stays empty and the old overlay is still
					// replaced by an empty one.
					if (dataManager.doesPoiDbExist(getApplicationContext())) {
						for (CPoi poi : dataManager.getPOIsByArea(AtvAlertMap.this, left, top, right, bottom)) {
							CtrlPOIOverlayItem poiOverlayItem = new CtrlPOIOverlayItem(new GeoPoint((int) (poi.getLatitude() * 1e6), (int) (poi
									.getLongitude() * 1e6)), poi);
							poiOverlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_poi_pin));
							poiOverlayItems.add(poiOverlayItem);
						}
					}

					// A balloon open on the old overlay is kept and passed to the new overlay with
					// redirectBalloon.
					CtrlMapPOIBalloon oldBalloon = null;
					if (_overlayPOI != null) {
						if (_overlayPOI.getCurrentBalloon() != null) {
							oldBalloon = _overlayPOI.getCurrentBalloon();
						}
						_mvMap.getOverlays().remove(_overlayPOI);
					}

					_overlayPOI = new CtrlPOIItemizedOverlay(_mvMap, poiOverlayItems, true, AtvAlertMap.this.getApplicationContext());
					if (oldBalloon != null) {
						_overlayPOI.redirectBalloon(oldBalloon);
					}
					if (_overlayPOI != null) {
						_mvMap.getOverlays().remove(_overlayPOI);
					}
					_mvMap.getOverlays().add(_overlayPOI);

					_mvMap.invalidate();

				} else if (msg.what == HIDE_POI) {
					// Setting the field to null tells the back key, touch and button code that no
					// POI balloon can be open.
					if (_overlayPOI != null) {
						_mvMap.getOverlays().remove(_overlayPOI);
						_overlayPOI = null;
						_mvMap.invalidate();
					}
				}
			} catch (Resources.NotFoundException ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	/**
	 * Zooms to the box around all points plus a 20000 microdegree margin in each direction, then
	 * animates to the box centre; with no points it zooms fully out to level 0.
	 */
	private void adjustZoomLevel(List<GeoPoint> geoPoints) {
		try {
			if (geoPoints.size() == 0) {
				_mvMap.getController().setZoom(0);
			} else {
				int minlat = Integer.MAX_VALUE;
				int maxlat = Integer.MIN_VALUE;
				int minlong = Integer.MAX_VALUE;
				int maxlong = Integer.MIN_VALUE;

				for (GeoPoint geoPoint : geoPoints) {
					minlat = Math.min(geoPoint.getLatitudeE6(), minlat);
					minlong = Math.min(geoPoint.getLongitudeE6(), minlong);
					maxlat = Math.max(geoPoint.getLatitudeE6(), maxlat);
					maxlong = Math.max(geoPoint.getLongitudeE6(), maxlong);
				}

				_mvMap.getController().zoomToSpan(Math.abs(minlat - maxlat) + 20000, Math.abs(minlong - maxlong) + 20000);

				// The midpoint is min plus half the difference, stored back in minlat and minlong;
				// e.g. 10000000 and 10400000 give 10200000.
				minlat = minlat + (maxlat - minlat) / 2;
				minlong = minlong + (maxlong - minlong) / 2;

				GeoPoint moveTo = new GeoPoint(minlat, minlong);
				_mvMap.getController().animateTo(moveTo);
			}

		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

}
