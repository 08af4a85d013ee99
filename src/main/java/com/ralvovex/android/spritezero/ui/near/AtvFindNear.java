package com.ralvovex.android.spritezero.ui.near;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.ralvovex.android.common.extensions.AddressExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CNearVehicle;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlLocationOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlLongPressMapView;
import com.ralvovex.android.spritezero.ui.control.CtrlNearLocationBalloon;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.poi.AtvPOISearchResult;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.GeocodeUtility;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

public class AtvFindNear extends FmMapAbstractActivity
{
	private final String		API_KEY							= ConfigManager.getInstance(this).getString("map_api_key");

	private static final int	VOICE_RECOGNITION_REQUEST_CODE	= 100;
	private static final int	SEARCH_RESULT_REQUEST_CODE		= 101;

	private EditText			_etKeyword;
	private CtrlLongPressMapView	_mvMap;
	private CtrlNearLocationBalloon	_balloon;
	private CtrlLocationOverlay	_overlay;
	private GeoPoint			_geoPoint;
	private LocationManager		_locationManager;
	private ProgressDialog		_progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_find_near);
			// Starts login when shared data is not loaded, and this screen closes.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				startActivity(new Intent(this, AtvLogin.class));
				finish();
				return;
			}

			((TextView) findViewById(R.id.control_action_bar_label)).setText(getString(R.string.page_find_near_action_bar));
			findViewById(R.id.control_action_bar_pebble).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					startActivity(new Intent(AtvFindNear.this, AtvHome.class));
				}
			});

			_mvMap = new CtrlLongPressMapView(this, API_KEY) {
				// Drops the point where the finger rests.
				protected void onLongPress(GeoPoint point)
				{
					try
					{
						showPoint(point, null);
					}
					catch (Exception e)
					{
						onError(e);
					}
				}
			};
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			((RelativeLayout) findViewById(R.id.page_find_near_center)).addView(_mvMap);
			_balloon = new CtrlNearLocationBalloon(this, findOnClickListener, "");
			_balloon.setVisibility(View.GONE);
			_mvMap.addView(_balloon);

			View btnVoice = findViewById(R.id.page_find_near_voice_button);
			btnVoice.setOnClickListener(voiceOnClickListener);
			// Shown only when some activity handles speech recognition.
			boolean canRecognize = getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0;
			btnVoice.setVisibility(canRecognize ? View.VISIBLE : View.GONE);
			findViewById(R.id.page_find_near_search_button).setOnClickListener(searchOnClickListener);
			_etKeyword = (EditText) findViewById(R.id.page_find_near_search_keyword);
			_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		catch (Exception e)
		{
			onError(e);
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			// Keeps GPS producing fixes for getLastKnownLocation in findMe; onPause removes it.
			if (_locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, _locationListener);
			if (_geoPoint == null)
				findMe();
		}
		catch (Exception e)
		{
			onError(e);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_locationManager.removeUpdates(_locationListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SEARCH_RESULT_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// The chosen result comes back through shared data.
			Address address = ((AppUIShareData) getApplication()).getSearchAddress();
			((AppUIShareData) getApplication()).setSearchAddress(null);
			showPoint(AddressExt.toGeoPoint(address), address);
		}
		else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{
			List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0)
			{
				_etKeyword.setText(matches.get(0));
				_etKeyword.setSelection(_etKeyword.getText().length());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the point and opens its balloon. A null address is resolved in the background.
	 */
	private void showPoint(GeoPoint geoPoint, Address address)
	{
		_geoPoint = geoPoint;
		_mvMap.getOverlays().remove(_overlay);
		_overlay = new CtrlLocationOverlay(geoPoint, BitmapFactory.decodeResource(getResources(), R.drawable.ico_my_location), _balloon, this);
		_mvMap.getOverlays().add(_overlay);
		_balloon.setAddress(address != null ? AddressExt.getAddress(address, getString(R.string.address_unknow)) : getString(R.string.address_resolving));
		_overlay.updateBalloon(_mvMap);
		_mvMap.getController().animateTo(geoPoint);
		if (address == null)
			new ResolveAddressTask().execute(geoPoint);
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

	private void onError(Exception e)
	{
		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
		AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
	}

	private View.OnClickListener	searchOnClickListener	= new View.OnClickListener() {
		public void onClick(View v)
		{
			try
			{
				String keyword = _etKeyword.getText().toString();
				// An empty keyword does nothing.
				if (keyword.equals(""))
					return;
				List<Address> addresses = GeocodeUtility.searchAddress(AtvFindNear.this, keyword);
				if (addresses != null && addresses.size() > 0)
				{
					((AppUIShareData) getApplication()).setSearchAddresses(addresses);
					((AppUIShareData) getApplication()).setSearchAddress(null);
					startActivityForResult(new Intent(AtvFindNear.this, AtvPOISearchResult.class), SEARCH_RESULT_REQUEST_CODE);
				}
				else
					AppUIUtils.showErrorDialog(AtvFindNear.this, getString(R.string.page_stop_address_not_found));
			}
			catch (Exception e)
			{
				onError(e);
			}
		}
	};

	private View.OnClickListener	voiceOnClickListener	= new View.OnClickListener() {
		public void onClick(View v)
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
	};

	private View.OnClickListener	findOnClickListener		= new View.OnClickListener() {
		public void onClick(View v)
		{
			if (_geoPoint != null)
				new RequestNearVehiclesTask().execute();
		}
	};

	private LocationListener		_locationListener		= new LocationListener() {
		public void onLocationChanged(Location location)
		{}

		public void onProviderDisabled(String provider)
		{}

		public void onProviderEnabled(String provider)
		{}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.page_find_stop_menu_find_me)).setIcon(android.R.drawable.ic_menu_mylocation);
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
			onError(e);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	private class ResolveAddressTask extends AsyncTask<GeoPoint, Void, Address>
	{
		private GeoPoint	_point;

		protected Address doInBackground(GeoPoint... geoPoints)
		{
			_point = geoPoints[0];
			return CDataManager.getInstance(AtvFindNear.this).getAddressObject(_point.getLatitudeE6() / 1e6, _point.getLongitudeE6() / 1e6);
		}

		protected void onPostExecute(Address address)
		{
			// A point picked meanwhile keeps its own address.
			if (_point == _geoPoint)
				_balloon.setAddress(AddressExt.getAddress(address, getString(R.string.address_unknow)));
		}
	}

	private class RequestNearVehiclesTask extends AsyncTask<Void, Void, List<CNearVehicle>>
	{
		protected void onPreExecute()
		{
			_progressDialog = ProgressDialog.show(AtvFindNear.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}

		protected List<CNearVehicle> doInBackground(Void... params)
		{
			try
			{
				return CDataManager.getInstance(getApplicationContext()).getNearestVehicles(getApplicationContext(),
						(float) (_geoPoint.getLatitudeE6() / 1e6), (float) (_geoPoint.getLongitudeE6() / 1e6),
						PreferenceConfig.getInstance(AtvFindNear.this).getFindNearestRadius(), 10, 10, false, false);
			}
			catch (Exception e)
			{
				onError(e);
				return null;
			}
		}

		protected void onPostExecute(List<CNearVehicle> vehicles)
		{
			_progressDialog.dismiss();
			if (vehicles != null)
			{
				((AppUIShareData) getApplication()).setSelectedFindNearPoint(_geoPoint);
				((AppUIShareData) getApplication()).setSelectedFindNearVehicles(vehicles);
				startActivity(new Intent(AtvFindNear.this, AtvNearVehicle.class));
			}
			else
				AppUIUtils.showErrorDialog(AtvFindNear.this, getString(R.string.page_find_near_request_near_vehicle_error));
		}
	}
}
