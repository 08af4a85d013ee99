package com.ralvovex.android.spritezero.ui.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralvovex.android.common.extensions.AddressExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlLongPressMapView;
import com.ralvovex.android.spritezero.ui.control.CtrlPOILocationBalloon;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIOverlay;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.GeocodeUtility;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the point of a new place (address search, long press or "find me"); the balloon's Add
 * hands the point and address to AtvPOIAddDetail.
 */
public class AtvPOIAdd extends FmMapAbstractActivity
{
	private final String		API_KEY						= ConfigManager.getInstance(this).getString("map_api_key");

	private static final int	VOICE_RECOGNITION_REQUEST_CODE	= 100;
	private static final int	SEARCH_RESULT_REQUEST_CODE		= 101;

	private EditText			_etKeyword;
	private CtrlLongPressMapView	_mvMap;
	private CtrlPOILocationBalloon	_balloon;
	private CtrlPOIOverlay		_overlayPOI;
	private LocationManager		_locationManager;
	private GeoPoint			_geoPoint;
	private Address				_address;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_poi_add);

			if (!((AppUIShareData) getApplication()).isDataLoaded())
			{
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			((TextView) findViewById(R.id.control_action_bar_label)).setText(getString(R.string.page_poi_add_action_bar));
			findViewById(R.id.control_action_bar_pebble).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(AtvPOIAdd.this, AtvHome.class);
					startActivity(intent);
				}
			});

			_mvMap = new CtrlLongPressMapView(this, API_KEY) {
				// Drops the point where the finger rests.
				protected void onLongPress(GeoPoint point)
				{
					showPoint(point, null);
				}
			};
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			((RelativeLayout) findViewById(R.id.page_poi_add_center)).addView(_mvMap);

			// The balloon lives on the map; the overlay moves it to the point and shows it on a tap.
			_balloon = new CtrlPOILocationBalloon(this, addOnClickListener);
			_balloon.setVisibility(View.GONE);
			_mvMap.addView(_balloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new GeoPoint(0, 0), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

			View btnVoice = findViewById(R.id.page_poi_add_voice_button);
			btnVoice.setOnClickListener(voiceOnClickListener);
			if (getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0)
				btnVoice.setVisibility(View.GONE);

			findViewById(R.id.page_poi_add_search_button).setOnClickListener(searchOnClickListener);
			_etKeyword = (EditText) findViewById(R.id.page_poi_add_search_keyword);
			_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			LocationProvider provider = _locationManager.getProvider(LocationManager.GPS_PROVIDER);
			if (provider != null)
				_locationManager.requestLocationUpdates(provider.getName(), 60000, 1000, myLocationListener);

			Address address = ((AppUIShareData) getApplication()).getSearchAddress();
			if (address != null)
			{
				((AppUIShareData) getApplication()).setSearchAddress(null);
				showPoint(AddressExt.toGeoPoint(address), address);
				((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_etKeyword.getWindowToken(), 0);
			}
			else if (_geoPoint == null)
				findMe();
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
		_locationManager.removeUpdates(myLocationListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0)
			{
				_etKeyword.setText(_etKeyword.getText().toString() + matches.get(0));
				_etKeyword.setSelection(_etKeyword.getText().length());
			}
		}
		// A chosen search result stays in shared data; onResume shows it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Puts the marker and the open balloon on the point. A null address is resolved in the
	 * background.
	 */
	private void showPoint(GeoPoint geoPoint, Address address)
	{
		_geoPoint = geoPoint;
		_address = address;
		_mvMap.getOverlays().remove(_overlayPOI);
		_overlayPOI = new CtrlPOIOverlay(geoPoint, BitmapFactory.decodeResource(getResources(), R.drawable.ico_map_poi_pin), _balloon, getApplicationContext());
		_mvMap.getOverlays().add(_overlayPOI);
		((MapView.LayoutParams) _balloon.getLayoutParams()).point = geoPoint;
		_balloon.setVisibility(View.VISIBLE);
		_balloon.requestLayout();
		_mvMap.getController().animateTo(geoPoint);
		_mvMap.invalidate();
		if (address == null)
			new ResolvePositionAddressTask().execute(geoPoint);
	}

	private void findMe()
	{
		Location location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null)
		{
			_mvMap.getController().setZoom(_mvMap.getMaxZoomLevel() - 1);
			showPoint(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)), null);
		}
	}

	private class ResolvePositionAddressTask extends AsyncTask<GeoPoint, Void, Address>
	{
		private GeoPoint _point;

		protected Address doInBackground(GeoPoint... geoPoints)
		{
			_point = geoPoints[0];
			return CDataManager.getInstance(AtvPOIAdd.this).getAddressObject(_point.getLatitudeE6() / 1e6, _point.getLongitudeE6() / 1e6);
		}

		protected void onPostExecute(Address address)
		{
			// Only the address of the point still shown is kept.
			if (_point == _geoPoint)
				_address = address;
		}
	}

	private View.OnClickListener	addOnClickListener		= new View.OnClickListener() {
		public void onClick(View v)
		{
			if (_geoPoint != null)
			{
				((AppUIShareData) getApplication()).setSelectedGeoPoint(_geoPoint);
				((AppUIShareData) getApplication()).setPOIAddress(_address);
				Intent intent = new Intent();
				intent.setClass(AtvPOIAdd.this, AtvPOIAddDetail.class);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener	searchOnClickListener	= new View.OnClickListener() {
		public void onClick(View v)
		{
			try
			{
				String keyword = _etKeyword.getText().toString();
				if (!keyword.equals(""))
				{
					List<Address> addresses = GeocodeUtility.searchAddress(AtvPOIAdd.this, keyword);
					if (addresses != null && addresses.size() > 0)
					{
						((AppUIShareData) getApplication()).setSearchAddresses(addresses);
						((AppUIShareData) getApplication()).setSearchAddress(null);
						Intent intent = new Intent();
						intent.setClass(AtvPOIAdd.this, AtvPOISearchResult.class);
						startActivityForResult(intent, SEARCH_RESULT_REQUEST_CODE);
					}
					else
						AppUIUtils.showErrorDialog(AtvPOIAdd.this, getString(R.string.page_poi_address_not_found));
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};

	private View.OnClickListener	voiceOnClickListener	= new View.OnClickListener() {
		public void onClick(View v)
		{
			_etKeyword.setText("");
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
	};

	private LocationListener		myLocationListener		= new LocationListener() {
		public void onLocationChanged(Location argLocation) {}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A first Back closes the open balloon.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (_balloon.getVisibility() == View.VISIBLE)
				_balloon.setVisibility(View.GONE);
			else
				finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.page_poi_add_menu_find_me)).setIcon(android.R.drawable.ic_menu_mylocation);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			if (item.getItemId() == 1)
				findMe();
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
}
