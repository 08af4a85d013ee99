/*
 * Shows the vehicle chosen elsewhere in the app, either a near vehicle or a regular vehicle,
 * beside a chosen stop location, and sends that stop with a typed description. onCreate reads
 * every selection from the shared application object and leaves early when data is not loaded or a
 * selection is missing. Addresses that are blank are filled in by background tasks, which later
 * write into the same text views. The send button checks read-only mode and the description, then
 * SendStopTask calls the service off the UI thread and confirms or reports the result in a dialog.
 */
package com.ralvovex.android.spritezero.ui.garmin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.ralvovex.android.common.extensions.AddressExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CNearVehicle;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.IOException;
import java.util.List;

public class AtvSendStop extends FmAbstractActivity {
	
	/**
	 * When both selections are set, the near vehicle wins, both for what is displayed and for the
	 * ID that is sent.
	 */
	private CNearVehicle nearVehicle;
	private CVehicle vehicle;
	/**
	 * Required: onCreate finishes without it, and the send uses its coordinates.
	 */
	private GeoPoint stopGeoPoint;
	/**
	 * Optional. When null, the stop location text is looked up from the geocoder, both for display
	 * and again at send time.
	 */
	private Address stopAddress;
	private CDataManager dataManager = null;
	/**
	 * Read by SendStopTask on its background thread when the stop is sent.
	 */
	private EditText etDescirption;
	/**
	 * Created in SendStopTask's onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog _progressDialog;
	private View _viewLogoHomeButton;

	/**
	 * Assigned only in the branches that may start an address task, because those tasks'
	 * onPostExecute writes the resolved text into this view.
	 */
	private TextView tvAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_send_stop);
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// Without loaded data the login screen is started and this screen closes.
			if (!((AppUIShareData)getApplication()).isDataLoaded()){
				
				Intent intent = new Intent();
		        intent.setClass(this, AtvLogin.class);
		        startActivity(intent);
		        finish();
		        return;
			}
			
			// Retrieve the selected vehicle.
			nearVehicle = ((AppUIShareData)getApplication()).getSelectChooseNearVehicle();
			vehicle = ((AppUIShareData)getApplication()).getSelectChooseVehicle();
			
			stopGeoPoint = ((AppUIShareData)getApplication()).getSelectedStopGeoPoint();
			stopAddress = ((AppUIShareData)getApplication()).getStopAddress();
			
			// The screen cannot work without at least one vehicle and a stop point, so it closes
			// without showing anything.
			if ((nearVehicle == null && vehicle == null) || stopGeoPoint == null){
				
				finish();
				return;
			}
			
			TextView tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_send_stop_action_bar));
			
			if (nearVehicle != null){

				TextView tvLabel = (TextView)findViewById(R.id.page_send_stop_label);
				tvLabel.setText(nearVehicle.getLabel());
				
				TextView tvTime = (TextView)findViewById(R.id.page_send_stop_time);
				// Shows the last report time as the local date, one space, then the local time.
				tvTime.setText(new StringBuilder().
						append(DateUtils.dateToLocallyFormattedDateString(
								getApplicationContext(), nearVehicle.getLastReportTime().getTime())).
						append(" ").
						append(DateUtils.dateToLocallyFormattedTimeString(
								getApplicationContext(), nearVehicle.getLastReportTime().getTime())).
						toString());
				
				TextView tvStatus = (TextView)findViewById(R.id.page_send_stop_status);
				tvStatus.setText(AppUIUtils.getVehiclePositionStatusDisplayByStatusID(
						getApplicationContext(), nearVehicle.getEvent()));
				tvStatus.setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(
						nearVehicle.getEvent()));
				
				tvAddress = (TextView)findViewById(R.id.page_send_stop_address);
				// A null or all-whitespace address shows a placeholder until
				// ResolveNearVehicleAddressTask finishes.
				if (nearVehicle.getAddress() == null || nearVehicle.getAddress().trim().equals("")){
					
					tvAddress.setText(getString(R.string.address_resolving));
					new ResolveNearVehicleAddressTask().execute(new CNearVehicle[]{nearVehicle});
					
				}else{
					tvAddress.setText(nearVehicle.getAddress());
				}
				
				// Only a null or zero-length name counts as missing here; a name made only of
				// spaces still shows the driver area.
				if (nearVehicle.getDriverName() == null || nearVehicle.getDriverName().length() == 0){
					
					findViewById(R.id.page_send_stop_driver_area).setVisibility(View.GONE);
					
				}else{
					
					findViewById(R.id.page_send_stop_driver_area).setVisibility(View.VISIBLE);
					
					TextView tvDriver = (TextView)findViewById(R.id.page_send_stop_driver);
					tvDriver.setText(nearVehicle.getDriverName());	
				}			
				
				if (nearVehicle.getDriverContactNumber() == null || nearVehicle.getDriverContactNumber().length() == 0){
					
					findViewById(R.id.page_send_stop_contact_area).setVisibility(View.GONE);
					
				}else{
					
					findViewById(R.id.page_send_stop_contact_area).setVisibility(View.VISIBLE);
					
					TextView tvContact = (TextView)findViewById(R.id.page_send_stop_contact);
					tvContact.setText(nearVehicle.getDriverContactNumber());	
				}	
			}else{
				
				TextView tvLabel = (TextView)findViewById(R.id.page_send_stop_label);
				tvLabel.setText(vehicle.getLabel());
				
				// Without a position there is no time, status or address to show, so the else
				// branch fills in unknown texts and hides those areas.
				if (vehicle.getPosition() != null){
					
					findViewById(R.id.page_send_stop_time_area).setVisibility(View.VISIBLE);
					
					TextView tvTime = (TextView)findViewById(R.id.page_send_stop_time);
					tvTime.setText(new StringBuilder().
							append(DateUtils.dateToLocallyFormattedDateString(
									getApplicationContext(), vehicle.getPosition().getTime())).
							append(" ").
							append(DateUtils.dateToLocallyFormattedTimeString(
									getApplicationContext(), vehicle.getPosition().getTime())).
							toString());
					
					TextView tvStatus = (TextView)findViewById(R.id.page_send_stop_status);
					tvStatus.setText(AppUIUtils.getVehiclePositionStatusDisplayByStatusID(
							getApplicationContext(), vehicle.getPosition().getEvent()));
					tvStatus.setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(
							vehicle.getPosition().getEvent()));
					
					tvAddress = (TextView)findViewById(R.id.page_send_stop_address);
					// The resolve task receives the same CPosition object, so onPostExecute can
					// read the result back through vehicle.getPosition().
					if (vehicle.getPosition().getAddress() == null || vehicle.getPosition().getAddress().trim().equals("")){
						
						tvAddress.setText(getString(R.string.address_resolving));
						new ResolvePositionAddressTask().execute(new CPosition[]{vehicle.getPosition()});
						
					}else{
						tvAddress.setText(vehicle.getPosition().getAddress());
					}
					
					// Unlike the near-vehicle branch, this check trims, so a name of only spaces
					// hides the driver area.
					if (vehicle.getDriverName() == null || vehicle.getDriverName().trim().equals("")){
						
						findViewById(R.id.page_send_stop_driver_area).setVisibility(View.GONE);

					}else{
						
						findViewById(R.id.page_send_stop_driver_area).setVisibility(View.VISIBLE);

						TextView tvDriver = (TextView)findViewById(R.id.page_send_stop_driver);
						tvDriver.setText(vehicle.getDriverName());	
					}	
				}else{
					
					TextView tvStatus = (TextView)findViewById(R.id.page_send_stop_status);
					tvStatus.setText(getString(R.string.vehicle_position_status_unknow));
					
					// The unknown address needs no lookup, so no task is started and the field
					// stays unassigned.
					TextView tvAddress = (TextView)findViewById(R.id.page_send_stop_address);
					tvAddress.setText(getString(R.string.address_unknow));
					
					findViewById(R.id.page_send_stop_driver_area).setVisibility(View.GONE);
					findViewById(R.id.page_send_stop_time_area).setVisibility(View.GONE);
				}
					
				// A regular vehicle never shows a contact number on this screen, whether or not it
				// has a position.
				findViewById(R.id.page_send_stop_contact_area).setVisibility(View.GONE);
			}
						
			TextView tvStopLocation = (TextView)findViewById(R.id.page_send_stop_stop_location);
			if (stopAddress != null){
				
				tvStopLocation.setText(getAddress(stopAddress));
				
			}else{

				// The geocoder may go to the network, so the stop is looked up off the UI thread.
				tvStopLocation.setText(getString(R.string.address_resolving));
				new ResolveStopAddressTask().execute(stopGeoPoint);
			}
			
			etDescirption = (EditText)findViewById(R.id.page_send_stop_description);
			((View)findViewById(R.id.page_send_stop_send)).setOnClickListener(sendClickListener);
			
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Opens the home screen without finishing this one.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
			        intent.setClass(AtvSendStop.this, AtvHome.class);
			        startActivity(intent);
				}
			});
			
		}catch (Exception ex){
			
			// Any setup failure is logged and broadcast, and the screen stays open in whatever
			// state it reached.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}		
	}
	
	/**
	 * Joins those of the first three address lines and the country code that are present with ", ".
	 * A null address, or one without a first line, gives the unknown-address text.
	 */
	private String getAddress(Address address){
		
		String strAddress = "";
		
		if (address != null){
			
			strAddress = AddressExt.getAddress(address, getString(R.string.address_unknow));
			
		}else{

			strAddress = getString(R.string.address_unknow);
		}

		return strAddress;
	}
	
	/**
	 * Asks the geocoder for at most one match and formats it like the other overload. An
	 * IOException is only logged and gives the unknown-address text. Any other exception is logged
	 * and broadcast, and the method then returns the empty string it started with. It can block,
	 * so it is called only from background tasks.
	 */
	private String getAddress(Context context, double latitude, double longitude) {
		
		String strAddress = "";
		
		try{
			
			Address address = null;
			
			Geocoder geocoder = new Geocoder(context);
			try {
				
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				// No match, or a null list, leaves address null, and the unknown-address text
				// follows.
				if (addresses != null && addresses.size() > 0){
					
					address = addresses.get(0);
				}
				
			} catch (IOException ioEx) {
			
				CLogger.getInstance(context).logError("CDataManager.getAddress " + ioEx.getMessage());        
			}
			
			if (address != null){
				
				strAddress = AddressExt.getAddress(address, getString(R.string.address_unknow));
				
			}else{

				strAddress = getString(R.string.address_unknow);
			}
			
		}catch (Exception ex){
			
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		
		return strAddress;
	}
	

	/**
	 * Read-only mode is checked first, so a read-only user never gets the empty-description error.
	 * The description is not trimmed, so text of only spaces is accepted and sent.
	 */
	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		
		public void onClick(View view) {

			try{
				
				if (dataManager.isReadOnly()){
					
					AppUIUtils.showErrorDialog(AtvSendStop.this, getString(R.string.readonly_dialog_message));
					
				}else{
					
					if (etDescirption.getText().toString() == null || etDescirption.getText().toString().equals("")){
						
						AppUIUtils.showErrorDialog(AtvSendStop.this, getString(R.string.page_send_stop_empty));
						
					}else{
						
						new SendStopTask().execute();
					}
				}
							
			}catch(Exception ex){
				
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};
	
	/**
	 * The data manager resolves each near vehicle's address in place. onPostExecute then reads the
	 * nearVehicle field rather than a result value.
	 */
	private class ResolveNearVehicleAddressTask extends AsyncTask<CNearVehicle, Void, Void> {
		
		@Override
		protected Void doInBackground(CNearVehicle... vehicles) {
		
			for (CNearVehicle vehicle :  vehicles) {
				dataManager.resolveNearVehicleAddress(getApplicationContext(), vehicle);
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			
			if (nearVehicle != null){
				
				if (nearVehicle.getAddress() == null || nearVehicle.getAddress().trim().equals("")){
					
					// A lookup that leaves the address blank replaces the resolving placeholder
					// with the unknown-address text, so the placeholder never stays on screen.
					tvAddress.setText(getString(R.string.address_unknow));
					
				}else{
					
					tvAddress.setText(nearVehicle.getAddress());
				}
			}
		}
	}
	
	/**
	 * Started only when vehicle.getPosition() was non-null, so onPostExecute can call it again
	 * without a null check.
	 */
	private class ResolvePositionAddressTask extends AsyncTask<CPosition, Void, Void> {
		
		@Override
		protected Void doInBackground(CPosition... positions) {
		
			for (CPosition position :  positions) {
				dataManager.resolvePositionAddress(getApplicationContext(), position);
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			
			if (vehicle != null){
				
				if (vehicle.getPosition().getAddress() == null || vehicle.getPosition().getAddress().trim().equals("")){
					
					tvAddress.setText(getString(R.string.address_unknow));
					
				}else{
					
					tvAddress.setText(vehicle.getPosition().getAddress());
				}
			}
		}
	}
	
	/**
	 * Resolves the stop point to text for the stop location view. GeoPoint stores microdegrees, so
	 * dividing by 1E6 gives degrees: 51500000 becomes 51.5.
	 */
	private class ResolveStopAddressTask extends AsyncTask<GeoPoint, Void, String> {
		
		@Override
		protected String doInBackground(GeoPoint... points) {
			
			return getAddress(getApplicationContext(), 
					points[0].getLatitudeE6() / 1E6, 
					points[0].getLongitudeE6()/ 1E6);
		}
		
		@Override
		protected void onPostExecute(String address) {
			
			((TextView)findViewById(R.id.page_send_stop_stop_location)).setText(address);
		}
	}
	
	/**
	 * Runs the network send off the UI thread while a progress dialog blocks the screen.
	 */
	private class SendStopTask extends AsyncTask<Void, Void, Boolean>{
		
		protected void onPreExecute(){

			// The dialog is indeterminate and cannot be cancelled, so the user waits for the
			// result.
			_progressDialog = ProgressDialog.show(AtvSendStop.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean isSuccess = false;
			
			try{
				
				String description = etDescirption.getText().toString();
				// The address text is the formatted stopAddress or, when that is null, a fresh
				// geocoder lookup. The coordinates are converted from microdegrees to degrees and
				// then narrowed to float.
				isSuccess = SvcManager.getInstance(
						getApplicationContext()).sendStop(
								stopAddress == null ? getAddress(getApplicationContext(), 
										stopGeoPoint.getLatitudeE6() / 1E6, 
										stopGeoPoint.getLongitudeE6()/ 1E6) : getAddress(stopAddress),
								description,
								(float)(stopGeoPoint.getLatitudeE6() / 1E6), 
								(float)(stopGeoPoint.getLongitudeE6() / 1E6),
								nearVehicle != null ? nearVehicle.getId() : vehicle.getId());	

			}catch (Exception ex){
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			
			// False both when the service reports failure and when an exception was caught above.
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			
			try{
				
				if (_progressDialog != null){
					
					_progressDialog.dismiss();
				}
				
				// On success, the OK button closes the screen. On failure, only an error dialog is
				// shown and the screen stays, so the user can send again.
				if (isSuccess){

					AlertDialog alertDialog = new AlertDialog.Builder(AtvSendStop.this).create();
					alertDialog.setMessage(AtvSendStop.this.getString(R.string.page_send_stop_succ));
					alertDialog.setButton(AtvSendStop.this.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						AtvSendStop.this.finish();
							
						}
					});
					
					alertDialog.show();
					
				}else{
					
					AppUIUtils.showErrorDialog(AtvSendStop.this, getString(R.string.page_send_stop_fail));
				}

			}catch (Exception ex){
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}
}
