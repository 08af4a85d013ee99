/*
 * Lets the user pick a stop on a map and then opens AtvChooseVehicle with the vehicles found near
 * that stop. The point can come from the last GPS fix, a long press on the map, or an address
 * chosen on AtvPOISearchResult after a typed or spoken keyword. The selected point is kept in
 * _geoPoint, its resolved address in _stopAddress, and its marker and balloon in _overlayAddress.
 * ResolvePositionAddressTask fills in the address later, and RequestNearVehiclesTask loads the
 * vehicles. Data passes to and from other screens through the AppUIShareData application object.
 * GPS updates are registered in onResume and removed in onPause.
 */
package com.ralvovex.android.spritezero.ui.garmin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralvovex.android.common.extensions.AddressExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CNearVehicle;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlAddressItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlMapAddressBalloon;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.poi.AtvPOISearchResult;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.GeocodeUtility;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvFindStop extends FmMapAbstractActivity
{
	// Access your own API Key for Map.
	private final String		API_KEY						= ConfigManager.getInstance(this).getString("map_api_key");

	private EditText			_etKeyword;
	private CITRMapView			_mvMap;
	private View				_btnSearch;
	private View				_btnVoice;
	private View				_btnGo;
	private RelativeLayout		_rlGoContainer;
	private View				_viewLogoHomeButton;
	private ProgressDialog		_progressDialog;

	private CtrlAddressItemizedOverlay	_overlayAddress;

	/**
	 * Both request codes let onActivityResult tell a speech result apart from an address picked on
	 * the search result screen.
	 */
	private static final int	VOICE_RECOGNITION_REQUEST_CODE	= 100;
	private static final int	SEARCH_RESULT_REQUEST_CODE		= 101;
	
	/**
	 * Address of the selected point, handed to AppUIShareData when Go succeeds. It is set to null
	 * when a point is chosen by long press or "find me", and stays null until reverse geocoding
	 * delivers a result.
	 */
	private Address				_stopAddress;
	
	private LocationManager		_locationManager;
	private LocationProvider	_locationProvider;

	/**
	 * Currently selected stop point. The Go button does nothing while it is null, and
	 * ResolvePositionAddressTask compares its own point against this field by reference to drop
	 * stale results.
	 */
	private GeoPoint _geoPoint;

	// /////////////////////////////////////////////
	// Activity
	// /////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.page_find_stop);
			// Assigned before the data-loaded check, so the field is set even when the screen
			// redirects to login.
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// Starts login when shared data is not loaded, and this screen closes.
			if (!((AppUIShareData) getApplication()).isDataLoaded())
			{
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_find_stop_action_bar));

			_btnGo = (View) findViewById(R.id.page_find_stop_go);
			_btnGo.setOnClickListener(stopNextOnClickListener);
			_rlGoContainer = (RelativeLayout) findViewById(R.id.page_find_stop_go_container);

			RelativeLayout llCenter = (RelativeLayout) findViewById(R.id.page_find_stop_center);
			_mvMap = new CITRMapView(this, API_KEY);
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			_mvMap.setSatellite(false);
			llCenter.addView(_mvMap);

			_btnVoice = (View) findViewById(R.id.page_find_stop_voice_button);
			_btnVoice.setOnClickListener(voiceOnClickListener);

			PackageManager pm = getPackageManager();
			// The voice button is shown only when at least one installed activity handles speech
			// recognition.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0)
				_btnVoice.setVisibility(View.VISIBLE);
			else
				_btnVoice.setVisibility(View.GONE);

			_btnSearch = (View) findViewById(R.id.page_find_stop_search_button);
			_btnSearch.setOnClickListener(searchOnClickListener);
			_etKeyword = (EditText) findViewById(R.id.page_find_stop_search_keyword);
			_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// On first creation _geoPoint is still null, so this only hides the Go container until
			// a point is chosen.
			updateBalloon();
			
			_viewLogoHomeButton = (View) findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvFindStop.this, AtvHome.class);
					startActivity(intent);
				}
			});
			
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
	
	private CDataManager dataManager = null;

	/**
	 * With a point, builds an Address from it through AddressExt.Create and shows it. Without one,
	 * it hides the Go button container.
	 */
	private void updateBalloon()
	{
		if (_geoPoint != null)
			this.updateBalloon(AddressExt.Create(_geoPoint));
		else
			_rlGoContainer.setVisibility(View.GONE);
	}

	/**
	 * Replaces the marker overlay with a new one for the address. A balloon already open on the
	 * old overlay is handed to the new one, so it stays visible across the swap. The map then
	 * animates to the point, and the Go container is shown and raised above the map.
	 */
	private void updateBalloon(Address address)
	{
		GeoPoint geoPoint = AddressExt.toGeoPoint(address);
		CtrlMapAddressBalloon balloon = null;
		if (_overlayAddress != null)
		{
			if (_overlayAddress.getCurrentBalloon() != null)
				balloon = _overlayAddress.getCurrentBalloon();
			_mvMap.getOverlays().remove(_overlayAddress);
		}

		_overlayAddress = new CtrlAddressItemizedOverlay(_mvMap, address, true, getApplicationContext());
		if (balloon != null)
			_overlayAddress.redirectBalloon(balloon);
		
		if (_overlayAddress != null)
			_mvMap.getOverlays().remove(_overlayAddress);
		_mvMap.getOverlays().add(_overlayAddress);
		_mvMap.invalidate();
		_mvMap.getController().animateTo(geoPoint);

		_rlGoContainer.setVisibility(View.VISIBLE);
		_rlGoContainer.bringToFront();
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();

			// GPS updates are requested at most every 60000 ms or 1000 m. The listener's methods
			// are all empty, so positions are read only through getLastKnownLocation in
			// getMyPoint.
			_locationProvider = _locationManager.getProvider(LocationManager.GPS_PROVIDER); // try to use GPS
			if (_locationProvider != null)
				_locationManager.requestLocationUpdates(_locationProvider.getName(), 60000, 1000, myLocationListener);

			// An address left in AppUIShareData by another screen takes priority over GPS. It is
			// cleared right after use, so it is applied only once.
			_stopAddress = null;
			Address address = ((AppUIShareData) getApplication()).getSearchAddress();
			if (address != null)
			{
				_stopAddress = address;
				updateBalloon(address);
				((AppUIShareData) getApplication()).setSearchAddress(null);

				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_etKeyword.getWindowToken(), 0);
			}
			else
			{
				// Falls back to the centre of the existing overlay when there is no GPS fix, then
				// zooms to one level below the map's maximum.
				_geoPoint = getMyPoint();
				if (_geoPoint == null && _overlayAddress != null)
					_geoPoint = _overlayAddress.getCenter();
				
				if ( _geoPoint != null )
				{
					_mvMap.getController().setZoom(_mvMap.getMaxZoomLevel() - 1);			
					_mvMap.getController().setCenter(_geoPoint);
					this.updateBalloon();							
				}
					
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so GPS updates stop while the screen is not in
		// front.
		_locationManager.removeUpdates(myLocationListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any returning result, even a cancelled one, closes the open balloon first.
		hideBalloon();
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0)
			{
				// The first match is appended to the current text. voiceOnClickListener clears the
				// field before launching, so in practice it replaces the text: "" plus "main
				// street" gives "main street".
				_etKeyword.setText(_etKeyword.getText().toString() + matches.get(0));
				Editable etext = (Editable) _etKeyword.getText();
				// Places the cursor after the last character of the new text.
				int position = etext.length();
				_etKeyword.setSelection(position);
			}
		}
		else if (requestCode == SEARCH_RESULT_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// The result screen is expected to have stored the chosen address in AppUIShareData.
			// It becomes both the selected point and the stop address.
			Address address = ((AppUIShareData) getApplication()).getSearchAddress();
			_geoPoint = AddressExt.toGeoPoint(address);
			_stopAddress = address;
			updateBalloon(address);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener	searchOnClickListener		= new View.OnClickListener() {
		public void onClick(View v)
		{
			try
			{

				// An empty keyword does nothing. Geocoding runs synchronously inside the click
				// handler.
				String keyword = _etKeyword.getText().toString();
				if (keyword != null && !keyword.equals(""))
				{
					List<Address> addresses = GeocodeUtility.searchAddress(AtvFindStop.this, keyword);
					if (addresses != null && addresses.size() > 0)
					{
						((AppUIShareData) getApplication()).setSearchAddresses(addresses);
						((AppUIShareData) getApplication()).setSearchAddress(null);

						// All matches are stored and the single selection cleared before the
						// result screen opens. onActivityResult later reads the single selection
						// back.
						Intent intent = new Intent();
						intent.setClass(AtvFindStop.this, AtvPOISearchResult.class);
						startActivityForResult(intent, SEARCH_RESULT_REQUEST_CODE);
					}
					else
					{
						AppUIUtils.showErrorDialog(AtvFindStop.this, getString(R.string.page_stop_address_not_found));
					}
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};

	private View.OnClickListener	voiceOnClickListener		= new View.OnClickListener() {
		public void onClick(View v)
		{
			// Reset Keyword
			_etKeyword.setText("");
			// Voice Recognition
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener	stopNextOnClickListener		= new View.OnClickListener() {
		public void onClick(View v)
		{
			try
			{
				// Clears any previous vehicle group, then loads vehicles near the current point in
				// the background.
				if ( _geoPoint != null)
				{
					((AppUIShareData) getApplication()).setVehicleGroup(null);
					(new RequestNearVehiclesTask()).execute();
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};

	private LocationListener		myLocationListener			= new LocationListener() {
																	public void onLocationChanged(Location argLocation)
																	{}

																	public void onProviderDisabled(String provider)
																	{}

																	public void onProviderEnabled(String provider)
																	{}

																	public void onStatusChanged(String provider, int status, Bundle extras)
																	{}
																};
	/**
	 * Returns the last known GPS position as a GeoPoint in microdegrees, or null when there is no
	 * fix or an exception occurs. For example, latitude 37.5 becomes 37500000. It also starts
	 * reverse geocoding. The task's result is applied on the main thread, after the caller has
	 * already stored the returned point in _geoPoint, so the reference check in onPostExecute
	 * matches.
	 */
	private GeoPoint getMyPoint()
	{
		double lon = 0;
		double lat = 0;
		GeoPoint myGeoPoint = null;
		try
		{
			Location location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null)
			{
				lat = location.getLatitude();
				lon = location.getLongitude();
				myGeoPoint = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
				
				ResolvePositionAddressTask resolveTask = new ResolvePositionAddressTask();
				resolveTask.execute(myGeoPoint);
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		return myGeoPoint;
	}

	/**
	 * Turns a point into an address off the main thread and shows the result only if that point is
	 * still the selected one.
	 */
	private class ResolvePositionAddressTask extends AsyncTask<GeoPoint, Void, Void> {
		private Address _address = null;
		private GeoPoint _point = null;
		
		protected Void doInBackground(GeoPoint... geoPoints) {
			for (GeoPoint gPoint : geoPoints)
			{
				// Microdegrees are divided back into degrees. When several points are passed, only
				// the last one's address and point are kept.
				_address = CDataManager.getInstance(AtvFindStop.this).getAddressObject( (double)gPoint.getLatitudeE6( ) / 1e6 , (double)gPoint.getLongitudeE6() / 1e6);
				_point = gPoint;
			}
		
			return null;
		}
		
		protected void onPostExecute( Void result) {
			try 
			{
				// Reference comparison: a result for a point the user has since replaced, for
				// example by a new long press, is ignored.
				if (_point != _geoPoint)
					return;
				_stopAddress = _address;
				// When no address is found, the balloon is rebuilt from the bare point through
				// updateBalloon().
				if (_address != null)
					updateBalloon(_address);
				else
					updateBalloon();
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(AtvFindStop.this, true, getClass().getName());
			}
		}
	}

	/**
	 * Returns true only when a balloon was visible and has now been hidden. The back key and
	 * touch-up handling use this to consume the event instead of acting on it.
	 */
	private boolean hideBalloon()
	{
		boolean ret = false;
		if (_overlayAddress != null && _overlayAddress.IsBallonShowed())
		{
			_overlayAddress.HideBallon();
			ret = true;
		}
		return ret;
	}

	// /////////////////////////////////////
	// /////// Handles Back Button ///////
	// /////////////////////////////////////

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = false;
		// The first back press closes an open balloon. Only a press with no balloon open finishes
		// the screen. Any other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !hideBalloon())
		{
			finish();
			bRet = true;
		}
		return bRet;
	}
	
	// /////////////////////////////////////
	// /////// Menu ///////
	// /////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try 
		{
			// Item id 1 is the "find me" entry handled in onOptionsItemSelected.
			menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.page_find_stop_menu_find_me)).setIcon(android.R.drawable.ic_menu_mylocation);
		} catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
			case 1:
				// Reselects the GPS position and drops the old address. If there is no fix,
				// _geoPoint becomes null and the map is left unchanged, so Go does nothing until a
				// new point is chosen.
				_geoPoint = getMyPoint();
				_stopAddress = null;
				if (_geoPoint != null)
				{
					_mvMap.getController().setZoom(_mvMap.getMaxZoomLevel() - 1);			
					_mvMap.getController().setCenter(_geoPoint);
					this.updateBalloon();							
				}
				break;
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		return super.onOptionsItemSelected(item);
	}
	
		
	private Handler longPressHandler = new Handler();
	/**
	 * Runs 300 ms after a touch goes down unless a move, cancel or up removes it first. It
	 * converts the last touch pixel into a geo point, shows that point at once, and then starts
	 * resolving its address.
	 */
	public final Runnable doLongPress = new Runnable()
    {
	    public void run()
	    {
	    	try
    		{
		    	// Add a balloon showing the location
				if (_mvMap._userIsPanning)
				{
					_mvMap._needInterrupt = true;
					_geoPoint = _mvMap.getProjection().fromPixels(_mvMap.x, _mvMap.y);
					_stopAddress = null;
					updateBalloon();
					ResolvePositionAddressTask resolveTask = new ResolvePositionAddressTask();
					resolveTask.execute(_geoPoint);
				}
    		}
    		catch (Resources.NotFoundException e)
    		{
    			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
    		}
	    }
    };

	// //////////////
	// Custom Map //
	// //////////////
	public class CITRMapView extends MapView
	{
		/**
		 * True from ACTION_DOWN until the gesture moves too far, ends or is cancelled. doLongPress
		 * acts only while it is true.
		 */
		public boolean	_userIsPanning	= false;
		public boolean	_pinIsMoving	= false;		
		/**
		 * Pixel position of the latest touch event, read by doLongPress.
		 */
		public int		x;
		public int		y;
		public boolean	_needInterrupt	= false;
		/**
		 * Pixel position of ACTION_DOWN, the origin for the move tolerance.
		 */
		private int		_downX;
		private int		_downY;

		public CITRMapView(Context argContext, String argApiKey)
		{
			super(argContext, argApiKey);
		}

		public CITRMapView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		public CITRMapView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean bRet = false;
			try 
			{
				int action = event.getAction();
				// Both deltas are measured from the ACTION_DOWN point; doLongPress
				// later reads x and y as the last touch position.
				int x_tolerance = Math.abs(_downX - (int) event.getX());
				int y_tolerance = Math.abs(_downY - (int) event.getY());
				this.x = (int) event.getX();
				this.y = (int) event.getY();
	
				if (action == MotionEvent.ACTION_DOWN) {
					_downX = this.x;
					_downY = this.y;
					if (_geoPoint != null)
					{
						Point oMaporCurLoc = new Point(0, 0);
						_mvMap.getProjection().toPixels(_geoPoint, oMaporCurLoc);
					}
					// Schedules the long press once per gesture.
					if (!_userIsPanning) {
						_userIsPanning = true;
						longPressHandler.postDelayed(doLongPress, 300);
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					// The distance is measured from the ACTION_DOWN point, so a finger that
					// travels 8 px or more in total cancels the long press.
					if (x_tolerance < 8 && y_tolerance < 8) { // check for tolerance
					} else {
						_userIsPanning = false;
						longPressHandler.removeCallbacks(doLongPress);
					}
				} else if (action == MotionEvent.ACTION_CANCEL) {
					_userIsPanning = false;
					longPressHandler.removeCallbacks(doLongPress);
				} else if (action == MotionEvent.ACTION_UP) {
					_userIsPanning = false;
					longPressHandler.removeCallbacks(doLongPress);
					// A tap that closes a balloon is consumed here and is not passed on to
					// MapView.
					if ( AtvFindStop.this.hideBalloon() )
						return true;
				}			
				// All other events reach MapView, so panning and zooming keep working.
				bRet = super.onTouchEvent(event);
			}
			catch (Exception e) 
			{
	    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			return bRet;
		}
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		// The map shows no route.
		return false;
	}

	/**
	 * Runs the near-vehicle lookup for _geoPoint behind a progress dialog, then moves to vehicle
	 * selection or shows an error.
	 */
	private class RequestNearVehiclesTask extends AsyncTask<Void, Void, List<CNearVehicle>> {
		
		protected void onPreExecute( )
		{
			// Indeterminate dialog that the user cannot cancel. onPostExecute dismisses it.
			_progressDialog = ProgressDialog.show(AtvFindStop.this, "", getString(R.string.alert_dialog_progressing), true, false );
		}
		
		protected List<CNearVehicle> doInBackground(Void... params) {
			List<CNearVehicle> vehicleInfo = null;
			try
    		{
				// The search radius comes from user preferences. The point is passed in degrees,
				// converted from microdegrees.
				float nearestVehicleRadius = PreferenceConfig.getInstance(AtvFindStop.this).getFindNearestRadius();
				
				vehicleInfo = dataManager.getNearestVehicles(
													getApplicationContext(),
													(float)(_geoPoint.getLatitudeE6() / 1e6),
													(float)(_geoPoint.getLongitudeE6() / 1e6), 
													nearestVehicleRadius,
													10,
													10,
													false,
													true
					);	    	
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			// Stays null when the lookup throws, which leads onPostExecute to show the error
			// dialog.
			return vehicleInfo;
		}
		
		protected void onPostExecute( List<CNearVehicle> vehicleInfo ) {
			try 
			{
				if ( _progressDialog != null )
					_progressDialog.dismiss( );
				
				// On success the point, address and vehicle list are stored in AppUIShareData for
				// AtvChooseVehicle to read.
				if (vehicleInfo != null)
				{
	    			((AppUIShareData)getApplication()).setSelectedStopGeoPoint( _geoPoint );
	    			((AppUIShareData)getApplication()).setStopAddress( _stopAddress );	

					((AppUIShareData)getApplication()).setSelectedStopNearVehicles( vehicleInfo );
		    		// Go next page, select vehicle Group
		    		Intent intent = new Intent();
		    		intent.setClass(AtvFindStop.this, AtvChooseVehicle.class);
		    		startActivity(intent);
				}
	    		else
	    		{
	    			AppUIUtils.showErrorDialog(AtvFindStop.this, getString(R.string.page_find_stop_request_near_vehicle_error));	
	    		}
			}
			catch (Exception e)
			{
    			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}
}
