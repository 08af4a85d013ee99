/*
 * Shows the selected vehicles on a map and keeps their positions current. A one-second TimerTask
 * posts countdown ticks to a main-thread Handler. When the countdown reaches zero, a background
 * thread fetches positions through svcManager, stores them in dataManager and posts
 * REFRESH_VEHICLE. The Handler then rebuilds the vehicle overlay and carries over any open
 * balloon. Points of interest appear only when toggled on and zoomed to within five levels of the
 * maximum, and they are reloaded for the visible area. The touch, draw, click, back-key and
 * lifecycle methods share the overlay fields and the flags _isPoiShown, _isFollowme and
 * _isLabelShown.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlMapPOIBalloon;
import com.ralvovex.android.spritezero.ui.control.CtrlMapVehicleBalloon;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIOverlayItem;
import com.ralvovex.android.spritezero.ui.control.CtrlVehicleItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlVehicleOverlayItem;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AtvVehicleMap extends FmMapAbstractActivity {

	/**
	 * MapView subclass that watches touches and zoom changes to drive the POI overlay and the
	 * balloons; as an inner class it uses the activity's fields and handler directly.
	 */
	public class CITRMapView extends MapView {

		public CITRMapView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CITRMapView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CITRMapView(Context context, String apiKey) {
			super(context, apiKey);
		}

		/**
		 * Starts at -1 so the first dispatchDraw sees a changed zoom level and sets the POI button
		 * state for the initial zoom.
		 */
		private int oldZoomLevel = -1;
		/**
		 * Set by any MOVE and cleared on the next UP, so only the end of a drag, not a plain tap,
		 * reloads POIs for the newly visible area.
		 */
		private boolean _userIsPanning = false;

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean bResponse = false;
			try {
				if (event.getAction()==MotionEvent.ACTION_MOVE) {
					_userIsPanning = true;
				} else {
					if (event.getAction()==MotionEvent.ACTION_UP && _userIsPanning) {
						_userIsPanning = false;
						// Deep enough means above max minus five; with a maximum of 21, levels 17
						// to 21 qualify. The reload only happens while the POI toggle is on.
						if (getZoomLevel() > getMaxZoomLevel() - 5 && _isPoiShown)
							handler.sendEmptyMessage(REFRESH_POI);
					}
				}
				//Hide the vehicle balloon if it is displayed when the user touches the map
				if (event.getAction()==MotionEvent.ACTION_UP && _overlayVehicle != null && _overlayVehicle.IsBallonShowed()){
					_overlayVehicle.HideBallon();
					// Keeps the follow-me button visible if follow-me is on or only one vehicle is
					// selected.
					HideFollowMe();
				}
				//Hide the POI balloon if it is displayed when the user touches the map
				if (event.getAction()==MotionEvent.ACTION_UP && _overlayPOI != null && _overlayPOI.IsBallonShowed()){
					_overlayPOI.HideBallon();			
				}

				// The map's own handling runs after the balloon checks so panning and zooming
				// still work; if an earlier step throws, this is skipped and false is returned.
				bResponse = super.onTouchEvent(event);
				
			} catch (Exception e) {
			    CLogger.getInstance(AtvVehicleMap.this.getApplicationContext()).logError("Exception caught", e);
			    AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			return bResponse;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			// dispatchDraw runs on every redraw, so comparing with oldZoomLevel limits the POI
			// work to real zoom changes, whether from pinch or the built-in controls.
			if (getZoomLevel() != oldZoomLevel) {
				if (getZoomLevel() > getMaxZoomLevel() - 5) {
					if (AppUIUtils.isPlacesEnabled(getApplicationContext())) {
						// SHOW_POI only reveals the toggle button; POIs load only if the toggle is
						// already on. If places are disabled, the button keeps its current
						// visibility.
						handler.sendEmptyMessage(SHOW_POI);
						if(_isPoiShown)
							handler.sendEmptyMessage(REFRESH_POI);
					}
				} 
				else {
					// The overlay is dropped but _isPoiShown is left unchanged, so zooming back in
					// reloads the POIs without another tap.
					handler.sendEmptyMessage(HIDE_POI);
					_viewShowPOI.setVisibility(View.INVISIBLE);
					if(_overlayPOI != null && _overlayPOI.IsBallonShowed())		//Hide Balloon
					{
						_overlayPOI.HideBallon();
					}
				}
				// Recorded after handling so this zoom level triggers no further work until it
				// changes.
				oldZoomLevel = getZoomLevel();
			}
		}

		/**
		 * Records the vehicle that follow-me will center on and reveals the button; it does not
		 * switch follow-me on.
		 */
		public void ShowFollowMe(CVehicle theVehicle){
			_focusedVehicle = theVehicle;
			_viewFollowme.setVisibility(View.VISIBLE);
		}

		/**
		 * Hides the button only when follow-me is off and more than one vehicle is selected. With
		 * a single vehicle, the button stays visible.
		 */
		public void HideFollowMe(){
			if(_isFollowme==false && ((AppUIShareData) AtvVehicleMap.this.getApplication()).getSelectedVehicles().size()>1){
				_viewFollowme.setVisibility(View.GONE);
			}
		}
	}

	private final String API_KEY = ConfigManager.getInstance(this).getString("map_api_key");	//Google map API KEY

	private CITRMapView _mvMap;
	/**
	 * Seconds left before the next position fetch, decremented on each REFRESH_TIME tick.
	 */
	private int _secondes = PreferenceConfig.getInstance(this).getMapRefreshInterval();
	private CtrlVehicleItemizedOverlay _overlayVehicle;
	private CtrlPOIItemizedOverlay _overlayPOI;
	private TextView _tvNextUpdate;
	private View _viewShowlabel;
	private View _viewShowPOI;
	private View _viewFollowme;
	private boolean _isLabelShown;
	private boolean _isPoiShown;
	private boolean _isFollowme;
	private CVehicle _focusedVehicle;
	/**
	 * Checked at the start of each fetch; false from onResume and true from onPause.
	 */
	private Boolean _stopThread;

	/**
	 * Message codes for handler; every overlay and view change goes through these messages so it
	 * runs on the main thread.
	 */
	private final int REFRESH_TIME = 100;
	private final int RESUME_VEHICLE = 101;
	private final int REFRESH_VEHICLE = 102;
	private final int REFRESH_POI = 103;
	private final int HIDE_POI = 104;
	private final int SHOW_POI = 105;

	private View _viewActionBarMapMode;
	private ImageView _ivActionBarMapMode;
	private View _viewLogoHomeButton;

	/**
	 * Set while a fetch is in progress so a fetch started meanwhile returns without calling the
	 * service.
	 */
	private Boolean _isUpdatingPositions = false;
	
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;

	/**
	 * Messages come from the timer thread, the worker thread and the UI, and they are handled one
	 * at a time in the order posted.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == REFRESH_TIME) {

					// Shows the value, then decrements it. With an interval of 30, the text reads
					// 30 down to 1; after showing 1 the value hits 0, resets to 30 and starts a
					// fetch, so one fetch runs about every 30 seconds.
					_tvNextUpdate.setText((getString(R.string.page_vehicle_map_next_update)+ " "+String.valueOf(_secondes) + "\""));
					_secondes--;

					if (_secondes <= 0) {
						_secondes = PreferenceConfig.getInstance(AtvVehicleMap.this).getMapRefreshInterval();
						
						// Each cycle starts a new thread and replaces the stored reference;
						// overlapping fetches are stopped by _isUpdatingPositions.
						_updatePositionsThread = new Thread(new updatePositionsTask());
						_updatePositionsThread.start();
					}

				} 
				else
					if (msg.what == RESUME_VEHICLE) {

						// RESUME_VEHICLE redraws from positions already stored on the vehicles and
						// skips any vehicle without a position.
						List<CtrlVehicleOverlayItem> overlayItems = new ArrayList<CtrlVehicleOverlayItem>();
						List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

						for (CVehicle vc : ((AppUIShareData) AtvVehicleMap.this.getApplication())
								.getSelectedVehicles()) {
							//Add vehiciles position to list
							if (vc.getPosition() != null) {
								// Degrees become integer microdegrees: 45.123456 becomes 45123456,
								// with the cast truncating toward zero.
								GeoPoint geoPoint = new GeoPoint((int) (vc
										.getPosition().getLatitude() * 1e6),
										(int) (vc.getPosition()
												.getLongitude() * 1e6));
								geoPoints.add(geoPoint);
								CtrlVehicleOverlayItem vehicleOverlay = new CtrlVehicleOverlayItem(
										geoPoint, vc);
								Drawable icoMakerDrawable = getResources()
										.getDrawable(
												R.drawable.ico_map_position_n);
								vehicleOverlay.setMarker(icoMakerDrawable);
								overlayItems.add(vehicleOverlay);
							}

						}

						// The open balloon is kept so that rebuilding the overlay does not close
						// what the user is reading.
						CtrlMapVehicleBalloon oldBalloon = null;
						if (_overlayVehicle != null) {
							if (_overlayVehicle.getCurrentBalloon() != null) {
								oldBalloon = _overlayVehicle.getCurrentBalloon();
							}
							// The old overlay is removed before the new one is added, so the map
							// holds one vehicle overlay.
							_mvMap.getOverlays().remove(_overlayVehicle);
						}

						_overlayVehicle = new CtrlVehicleItemizedOverlay(
								_mvMap,
								overlayItems,
								_isLabelShown,
								_isFollowme,
								_focusedVehicle,
								AtvVehicleMap.this);

						if (oldBalloon != null) {
							//Redirect the old baloon to new Overlay
							_overlayVehicle.redirectBalloon(oldBalloon);
						}

						_mvMap.getOverlays().add(_overlayVehicle);

						// Only the resume path fits the zoom to all vehicles; periodic refreshes
						// keep the user's current view.
						adjustZoomLevel(geoPoints);
					} 
					else
						if (msg.what == REFRESH_VEHICLE) {
							// Same rebuild as RESUME_VEHICLE, run after each successful fetch, but
							// without changing the zoom.
							List<CtrlVehicleOverlayItem> overlayItems = new ArrayList<CtrlVehicleOverlayItem>();
							List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

							for (CVehicle vc : ((AppUIShareData) AtvVehicleMap.this.getApplication()).getSelectedVehicles()) {
								//Vehiciles position added to list
								if (vc.getPosition() != null) {
									GeoPoint geoPoint = new GeoPoint(
											(int) (vc.getPosition().getLatitude() * 1e6),
											(int) (vc.getPosition().getLongitude() * 1e6)
											);

									geoPoints.add(geoPoint);
									CtrlVehicleOverlayItem vehicleOverlay = new CtrlVehicleOverlayItem(
											geoPoint,
											vc);
									Drawable icoMakerDrawable = getResources().getDrawable(R.drawable.ico_map_position_n);
									vehicleOverlay.setMarker(icoMakerDrawable);
									overlayItems.add(vehicleOverlay);
								}

							}

							CtrlMapVehicleBalloon oldBalloon = null;
							if (_overlayVehicle != null) {
								if (_overlayVehicle.getCurrentBalloon() != null) {
									oldBalloon = _overlayVehicle.getCurrentBalloon();
								}
								_mvMap.getOverlays().remove(_overlayVehicle);
							}

							_overlayVehicle = new CtrlVehicleItemizedOverlay(
									_mvMap, 
									overlayItems, 
									_isLabelShown, 
									_isFollowme, 
									_focusedVehicle, 
									getApplicationContext());

							if (oldBalloon!=null) 
							{
								//Redirect the old baloon
								_overlayVehicle.redirectBalloon(oldBalloon);
							}

							_mvMap.getOverlays().add(_overlayVehicle);

							//Follow me
							if(_isFollowme && _focusedVehicle!=null && _focusedVehicle.getPosition()!=null)
							{
								// With follow-me on, each refresh pans to the focused vehicle's
								// new position at the current zoom.
								GeoPoint mapCenter = new GeoPoint(
										(int) (_focusedVehicle.getPosition().getLatitude() * 1e6),
										(int) (_focusedVehicle.getPosition().getLongitude() * 1e6)
									);
								_mvMap.getController().animateTo(mapCenter);
							}

						}
						else
							if(msg.what == SHOW_POI)
							{
								// Only reveals the toggle; loading is left to REFRESH_POI.
								_viewShowPOI.setVisibility(View.VISIBLE);
							}
							else if (msg.what == REFRESH_POI) 
							{

								// The visible box is center plus or minus half the span, in E6
								// units. With center latitude 45000000 and span 20000, maxLat is
								// 45.01 and minLat is 44.99.
								GeoPoint mapCenter = _mvMap.getMapCenter();
								float minLng = (float) ((mapCenter.getLongitudeE6() - (_mvMap.getLongitudeSpan() / 2.0f)) / 1E6);
								float maxLat = (float) ((mapCenter.getLatitudeE6() + (_mvMap.getLatitudeSpan() / 2.0f)) / 1E6);
								float maxLng = (float) ((mapCenter.getLongitudeE6() + (_mvMap.getLongitudeSpan() / 2.0f)) / 1E6);
								float minLat = (float) ((mapCenter.getLatitudeE6() - (_mvMap.getLatitudeSpan() / 2.0f)) / 1E6);

								List<CtrlPOIOverlayItem> overlayItems = new ArrayList<CtrlPOIOverlayItem>();

								//get the POI's in the range and add to list
								if (dataManager.doesPoiDbExist(getApplicationContext()))
								{
									// Arguments go in the order minLng, maxLat, maxLng, minLat. If
									// the POI database is missing, the list stays empty and an
									// empty overlay still replaces the old one.
									List<CPoi> pois = dataManager.getPOIsByArea(
											AtvVehicleMap.this, 
											minLng, 
											maxLat, 
											maxLng,
											minLat
											);

									for (CPoi poi : pois) {
										GeoPoint geoPoint = new GeoPoint(
												(int)(poi.getLatitude() * 1E6),
												(int)(poi.getLongitude() * 1E6)
												);
										CtrlPOIOverlayItem poiOverlay = new CtrlPOIOverlayItem(geoPoint, poi);

										Drawable icoMakerDrawable = getResources().getDrawable(R.drawable.ico_map_poi_pin);
										poiOverlay.setMarker(icoMakerDrawable);
										overlayItems.add(poiOverlay);
									}
								}
							
							CtrlMapPOIBalloon oldBalloon = null;
							if (_overlayPOI != null) {
								if (_overlayPOI.getCurrentBalloon() != null) {
									oldBalloon = _overlayPOI.getCurrentBalloon() ;
								}
								_mvMap.getOverlays().remove(_overlayPOI);					
							}

							_overlayPOI = new CtrlPOIItemizedOverlay(
									_mvMap, 
									overlayItems, 
									true,
									getApplicationContext()
									);

							if (oldBalloon != null) 
							{
								//Redirect the old baloon
								_overlayPOI.redirectBalloon(oldBalloon);
							}
							// Redraw at once, since this runs outside the draw pass.
							_mvMap.getOverlays().add(_overlayPOI);
							_mvMap.invalidate();

						} else if (msg.what == HIDE_POI) {
							// Does nothing when no POI overlay exists, so repeated HIDE_POI
							// messages are harmless.
							if(_overlayPOI!=null)
							{
								_mvMap.getOverlays().remove(_overlayPOI);
								_overlayPOI = null;
								_mvMap.invalidate();
							}
						}
			}catch (Resources.NotFoundException e) {
			    // Only missing resources are caught here; any other exception leaves
			    // handleMessage.
			    CLogger.getInstance(AtvVehicleMap.this.getApplicationContext()).logError("Exception caught", e);
			    AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_vehicle_map);

			dataManager = CDataManager.getInstance(getApplicationContext());
			svcManager = SvcManager.getInstance(getApplicationContext());

			// Without loaded data, the activity sends the user to login and finishes before any
			// views or the timer are set up, so _timer stays null, which onDestroy allows for.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent atvLogin = new Intent();
				atvLogin.setClass(this, AtvLogin.class);
				startActivity(atvLogin);
				finish();
				return;
			}

			// With no vehicle selected there is nothing to show, so the activity closes.
			if(((AppUIShareData) getApplication()).getSelectedVehicles().size()==0){
				//Bad luck. The user did not select any vehicle
				finish();
				return;
			}

			//Action bar title
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			String title = getString(R.string.page_vehicle_map_action_bar);
			tvActionBar.setText(title);

			this._viewActionBarMapMode = findViewById(R.id.control_action_bar_button1);
			this._viewActionBarMapMode.setVisibility(View.VISIBLE);
			this._viewActionBarMapMode.setOnClickListener(actionBarButtonOnClickListener);
			this._ivActionBarMapMode = (ImageView) findViewById(R.id.control_action_bar_button1_image);
			this._ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);

			//Add the map control at the center of the page
			LinearLayout llCenter = (LinearLayout) findViewById(R.id.page_vehicle_map_center);
			// The map is built in code with the configured key and added into the center layout.
			_mvMap = new CITRMapView(this, API_KEY);
			_mvMap.setEnabled(true);
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			_mvMap.setSatellite(false);

			llCenter.addView(_mvMap);

			//Text view for next update
			_tvNextUpdate = (TextView) findViewById(R.id.page_vehicle_map_nextupdate);

			//Show label button
			_viewShowlabel = findViewById(R.id.page_vehicle_map_showlabel);
			_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);
			_viewShowlabel.setOnClickListener(viewOnClickListener);
			_isLabelShown = false;

			//Show POI button
			_viewShowPOI = findViewById(R.id.page_vehicle_map_showpoi);
			_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
			_viewShowPOI.setOnClickListener(viewOnClickListener);
			// The POI button stays hidden until dispatchDraw finds a deep enough zoom.
			_viewShowPOI.setVisibility(View.INVISIBLE);
			_isPoiShown = false;

			//Follow me button
			_viewFollowme = findViewById(R.id.page_vehicle_map_followme);
			_viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);
			_viewFollowme.setVisibility(View.GONE);
			_viewFollowme.setOnClickListener(viewOnClickListener);
			//Default on follow me is the selected vehicle is only one
			if(((AppUIShareData) getApplication()).getSelectedVehicles().size()==1)
			{
				// With exactly one vehicle, follow-me starts on and centers on that vehicle.
				_focusedVehicle = ((AppUIShareData) getApplication()).getSelectedVehicles().get(0);
				_viewFollowme.setBackgroundResource(R.drawable.btn_map_followon);
				_viewFollowme.setVisibility(View.VISIBLE);
				_isFollowme = true;
			}
			else
				_isFollowme = false;

			//Starting auto refresh activity
			_timer = new Timer();
			// Ticks start at once and repeat every 1000 ms. The task runs on the timer's own
			// thread, so it only posts a message.
			_timer.schedule(timeRefresh, 0, 1000);

			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {				
					Intent atvHome = new Intent();
					atvHome.setClass(AtvVehicleMap.this, AtvHome.class);
					startActivity(atvHome);
				}
			});
		} catch (Exception e) {
		    CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
		    AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}

	}
	private View.OnClickListener viewOnClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			try {
				// Relies on _overlayVehicle having been built by the RESUME_VEHICLE message posted
				// in onResume.
				if (view.equals(_viewShowlabel)) {
					_isLabelShown = !_isLabelShown;
					_overlayVehicle.SetShowLabel(_isLabelShown);
					_mvMap.invalidate();
					if (_isLabelShown)
						_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labelon);
					else
						_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);

				} else if (view.equals(_viewShowPOI)) {

					// Turning POIs on while zoomed out loads nothing now; dispatchDraw loads them
					// once the zoom is deep enough.
					_isPoiShown = !_isPoiShown;
					if(_isPoiShown)
					{
						//Refresh POI if the zoom level is enough
						if (_mvMap.getZoomLevel() > _mvMap.getMaxZoomLevel() - 5)
							handler.sendEmptyMessage(REFRESH_POI);

						//Change the Button image
						_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poion);
					} 
					else 
					{
						handler.sendEmptyMessage(HIDE_POI);

						//Hide POI button if zoom out
						if(_mvMap.getZoomLevel() <= _mvMap.getMaxZoomLevel() - 5)
							_viewShowPOI.setVisibility(View.INVISIBLE);

						//Change the Button image
						_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
						
						//Hide Balloon
						if(_overlayPOI !=null && _overlayPOI.IsBallonShowed())
						{
							_overlayPOI.HideBallon();
						}
					}

				} else if (view.equals(_viewFollowme)) {
					// Recentering is not done here; it happens on the next REFRESH_VEHICLE.
					_isFollowme = !_isFollowme;

					_overlayVehicle.SetFollowMe(_isFollowme);

					if(_isFollowme)
					{
						_viewFollowme.setBackgroundResource(R.drawable.btn_map_followon);	

					}else
					{
						_viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);
						//prevent set it gone when the vehicle mini-ballon is openning:
						if(_overlayVehicle!=null && _overlayVehicle.IsBallonShowed()){
							// The button stays while the vehicle balloon is open, so follow-me can
							// be turned back on for that vehicle.
							_viewFollowme.setVisibility(View.VISIBLE);
						}else {
							//Hide this button when more than one vehicle was selected
							if(((AppUIShareData) AtvVehicleMap.this.getApplication()).getSelectedVehicles().size()>1){
								_viewFollowme.setVisibility(View.GONE);
							}
						}
					}
					// postInvalidate queues a redraw so the overlay's new follow-me setting is
					// drawn.
					_mvMap.postInvalidate();
				}
			} catch (Exception e) {
			    CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
		            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	private TimerTask timeRefresh = new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(REFRESH_TIME);
		}
	};

	/**
	 * Switches between street and satellite views, with the icon and the countdown text colour
	 * (blue for street, white for satellite) changed to match.
	 */
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener(){

		public void onClick(View view) {
			if(view.equals(_viewActionBarMapMode)){								
				if(_mvMap.isSatellite()){
					_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
					((TextView)AtvVehicleMap.this.findViewById(R.id.page_vehicle_map_nextupdate)).setTextColor(Color.rgb(0, 102, 153));
					_mvMap.setSatellite(false);
				}else{
					_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_map);
					((TextView)AtvVehicleMap.this.findViewById(R.id.page_vehicle_map_nextupdate)).setTextColor(Color.WHITE);
					_mvMap.setSatellite(true);
				}
			}
		}

	};

	/**
	 * The most recently started fetch thread, kept so onPause can interrupt it.
	 */
	Thread _updatePositionsThread;
	private Timer _timer;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Lets fetches run again; the resume messages then redraw at once instead of waiting for
		// the countdown.
		_stopThread = false;
		
		//Refresh the map right away when resumes
		handler.sendEmptyMessage(RESUME_VEHICLE);
		if (_isPoiShown)
			handler.sendEmptyMessage(REFRESH_POI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer keeps ticking while paused and still starts threads, but each returns at its
		// _stopThread check. A fetch already past that check carries on.
		_stopThread = true;
		
        if (_updatePositionsThread != null) {
        	// The field is cleared before interrupting, so a later onPause does not interrupt the
        	// same thread again.
        	Thread moribund = _updatePositionsThread;
        	_updatePositionsThread = null;
        	moribund.interrupt();
        }
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the ticks; _timer is null when onCreate returned early.
		if (_timer != null)
			_timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Only the first press is handled, not auto-repeats. It closes the POI balloon first,
			// then the vehicle balloon, and finishes the activity only when neither is open.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {

				if(_overlayPOI!=null && _overlayPOI.IsBallonShowed())
				{
					//Hide POI Balloon when user pressed back
					_overlayPOI.HideBallon();
					return true;
				}

				if(_overlayVehicle!=null && _overlayVehicle.IsBallonShowed())
				{
					//Hide Vehicle Balloon when user pressed back
					_overlayVehicle.HideBallon();

					// Matches HideFollowMe: the button goes away only when follow-me is off and
					// several vehicles are selected.
					if(_isFollowme==false && ((AppUIShareData) getApplication()).getSelectedVehicles().size()>1){
						_viewFollowme.setVisibility(View.GONE);
						return true;
					}

					return true;
				}
				else
				{
					//Quit the map page
					finish();
					return true;
				}
			}
		} catch (Exception e) {
		    CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
		    AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		    return false;
		}	
		return false;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * This method help to set the zoom level automatically 
	 */
	private void adjustZoomLevel(List<GeoPoint> geoPoints){
		try {
			// Computes the bounding box of all points in microdegrees, zooms to fit it, then
			// centers on its midpoint.
			if(geoPoints.size()!=0){
				int maxLatitude = Integer.MIN_VALUE;
				int minLatitude = Integer.MAX_VALUE;
				int maxLongitude = Integer.MIN_VALUE;
				int minLongitude = Integer.MAX_VALUE;
				for (GeoPoint geoPoint : geoPoints) {
					minLatitude = Math.min(geoPoint.getLatitudeE6(), minLatitude);
					minLongitude = Math.min(geoPoint.getLongitudeE6(), minLongitude);
					maxLatitude = Math.max(geoPoint.getLatitudeE6(), maxLatitude);
					maxLongitude = Math.max(geoPoint.getLongitudeE6(), maxLongitude);
				}

				// If the span of both latitude and longitude is too small, we widen the span to avoid over zoom.
				if (Math.abs(minLatitude - maxLatitude) < 20000	&& Math.abs(minLongitude - maxLongitude) < 20000) {
					// If both spans are under 20000 microdegrees (0.02 degrees), each is widened
					// by 20000. A single vehicle gives spans of 0, so zoomToSpan(20000, 20000) is
					// called instead of zooming all the way in.
					_mvMap.getController().zoomToSpan(Math.abs(minLatitude - maxLatitude) + 20000, Math.abs(minLongitude - maxLongitude) + 20000);
				} else {
					_mvMap.getController().zoomToSpan(Math.abs(minLatitude - maxLatitude), Math.abs(minLongitude - maxLongitude));
				}      
				// The midpoint is min plus half the difference; for 45000000 and 45010000 it is
				// 45005000.
				int centerLat = minLatitude + ((maxLatitude- minLatitude)/ 2);
				int centerLon = minLongitude + ((maxLongitude - minLongitude)/ 2);
				GeoPoint mapCenter = new GeoPoint(centerLat, centerLon);
				_mvMap.getController().animateTo(mapCenter);
			}
			else
			{
				// No vehicle has a position, so the map zooms fully out.
				_mvMap.getController().setZoom(0);
			}
		} catch (Exception e) {
		    CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
		    AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	/*
	 * Retrieves the selected vehicle's latest position and fires a message to trigger the screen refresh.
	 */	
    private class updatePositionsTask implements Runnable {

        @Override
        public void run() {
        	// Runs on the worker thread; it fetches and stores positions but leaves all map
        	// changes to the handler.
        	List<CPosition> positions = null;
        	// Only the task that set the running flag may clear it
        	boolean isOwner = false;
        	try {
    			if (!_stopThread)
    			{
    				// Another fetch is still running, so this one does nothing and leaves the flag
    				// alone.
    				if(_isUpdatingPositions) {
    					CLogger.getInstance(AtvVehicleMap.this).logDebug("AtvVehicleMap.updatePositionsTask Already running..");
    				} else {
			            _isUpdatingPositions = true;
			            // Marks that this run set the flag, so only it clears the flag in finally.
			            isOwner = true;
			            
				        // A fetch needs a logged-in user and a selected-vehicle list.
				        if (dataManager.getUser() != null && ((AppUIShareData) AtvVehicleMap.this.getApplication()).getSelectedVehicles() != null)
				        {
				        	positions = svcManager.getPositions(((AppUIShareData) AtvVehicleMap.this.getApplication()).getSelectedVehicles());
				        	// A null result leaves the stored positions and the markers unchanged.
				        	if (positions != null)
				        	{
					        	dataManager.updatePositions(AtvVehicleMap.this, positions);
					        	// Map changes must run on the main thread, so redrawing is handed
					        	// to the handler.
					        	handler.sendEmptyMessage(REFRESH_VEHICLE);
				        	}
				        }
    				}
    			}
    		} catch (Exception e) {
    		    CLogger.getInstance(AtvVehicleMap.this.getApplicationContext()).logError("Exception caught", e);
    		    AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
    		} finally {
    			// Clears the flag even if the fetch threw, so later cycles can fetch again.
    			if (isOwner)
    				_isUpdatingPositions = false;
    		}
        } // End run()
    } // End class updatePositionsTask

}
