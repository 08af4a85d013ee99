/*
 * Shows the nearby vehicles stored in the application's shared data as a list, one row per vehicle
 * with its driving distance, unit, driver, status, last report time, label and street address.
 * Addresses are filled in lazily: when a row is drawn, up to five vehicles from that position
 * onward are marked with a placeholder and sent to a background task that resolves them, and the
 * task then refreshes the list. Tapping a row or the map switch converts vehicles through the data
 * manager and stores them as the shared selection before opening the info or map screen. If the
 * shared data is not loaded yet, the screen sends the user to login and sets up nothing.
 */
package com.ralvovex.android.spritezero.ui.near;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CNearVehicle;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleInfo;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleMap;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class AtvNearVehicle extends FmAbstractActivity {

	/**
	 * Backs the adapter and both click handlers; holds the same vehicle objects as the shared
	 * list, so addresses written into them later show here too.
	 */
	private List<CNearVehicle> _nearVehicles;
	/**
	 * Every vehicle already scanned by a pre-load batch, so that drawing its row again does not
	 * start another batch; it only grows.
	 */
	private List<CNearVehicle> _vehiclesToBeResolved;
	private AdpChooseNearVehicle _adpNearVehicle;
	private ListView _nearListView;
	private View _viewMapView;
	private View _viewLogo;
	/**
	 * Set in onCreate and used by the background address task.
	 */
	private CDataManager dataManager = null;
	
    @Override
    // Do the onCreate work.
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and broadcast instead of ending the activity.
        try
        {
            //
            // Set up our environment.
            //
			
            super.onCreate(savedInstanceState);
            
            //
            // Set our view.
            //
            
            setContentView(R.layout.page_near_vehicle);
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// if the data is not loaded into the core backend, then go back to login screen to do so.
            if (((AppUIShareData) getApplication()).isDataLoaded() == false)
            {
				// finish() keeps back navigation from returning here, and the return leaves every
				// other field null.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
            }
            
            //
            // Set up our action bar.
            //
            
            TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_find_near_action_bar));
			
			// Both lists must exist before the adapter is attached, because getView reads them on
			// the first layout pass.
			_vehiclesToBeResolved = new ArrayList<CNearVehicle>();
			_nearVehicles = new ArrayList<CNearVehicle>();
			
			// The shared list is copied element by element; a null list leaves the screen empty.
			List<CNearVehicle> nearestVehicles = ((AppUIShareData) getApplication()).getSelectedFindNearVehicles();
			_nearVehicles.clear();
			if(nearestVehicles != null)
			{
				for(CNearVehicle nearVehilce: nearestVehicles)
				{
					_nearVehicles.add(nearVehilce);
				}
			}
			
			TextView tvTitle = (TextView) this.findViewById(R.id.page_near_vehicle_title);
			int nearestRadius = PreferenceConfig.getInstance(this).getFindNearestRadius();
			String unit = CDataManager.getInstance(getApplicationContext()).getUser().getDistanceUnit().toLowerCase();
			
			// The unit gets an "s" unless it is "km": 3 vehicles, radius 10 and unit "mile" give
			// "3 <title> 10 miles".
			tvTitle.setText(_nearVehicles.size() + " " + getString(R.string.page_near_vehicle_title) + " "+ nearestRadius + " " + (unit.equals("km") ? unit : unit + "s"));
			
			// list view
			_nearListView = (ListView) findViewById(R.id.page_near_vehicle_list);
			// The adapter has no data of its own and reads _nearVehicles directly, so
			// notifyDataSetChanged is enough to redraw it.
			_adpNearVehicle = new AdpChooseNearVehicle();
			_nearListView.setAdapter(_adpNearVehicle);
			_nearListView.setOnItemClickListener(nearVehicleOnClickListener);
			_nearListView.setFocusable(true);
			
			// map switch
			_viewMapView = findViewById(R.id.page_near_vehicle_switch_map);
			_viewMapView.setOnClickListener(switchOnClickListener);
			
			// pebble switch
			_viewLogo = findViewById(R.id.control_action_bar_pebble);
			// Opens the home screen without finishing, so back returns to this list.
			_viewLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvNearVehicle.this, AtvHome.class);
					startActivity(intent);
				}
			});
        }
        catch (Exception ex)
        {
			//
			// Log whatever went wrong.
			//
			
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);			
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
    }
	
	/**
	 * Exposes _nearVehicles to the list view, with the list position used as the item id.
	 */
	private class AdpChooseNearVehicle extends BaseAdapter
	{
		public AdpChooseNearVehicle() {
		}

		@Override
		public int getCount() {
			return _nearVehicles.size();
		}

		@Override
		public Object getItem(int position) {
			return _nearVehicles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
        public View getView(int position, View view, ViewGroup parent) {
            //
            // Overridden view operation.
            //
            
            try
            {
                //
                // If we don't have a view, then inflate one using the item layout.
                //
                
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated without a parent, and recycled views are reused, so every field
					// below is set on each call to clear text left from an earlier row.
					view = (RelativeLayout) inflater.inflate(R.layout.page_near_vehicle_item, null);
				}
				
				// Guards against a position past the end of the list, in which case the view is
				// returned unfilled.
				if(_nearVehicles.size() > position)
				{
					final CNearVehicle nearVehicle = _nearVehicles.get(position);
					TextView tvLabel = (TextView) view.findViewById(R.id.page_near_vehicle_item_label);
					
					TextView tvDistance = (TextView) view.findViewById(R.id.page_near_vehicle_item_distance);
					
					TextView tvAddress = (TextView) view.findViewById(R.id.page_near_vehicle_item_address);
					
					TextView tvUnit = (TextView) view.findViewById(R.id.page_near_vehicle_item_unit);
					
					TextView tvDriverName = (TextView) view.findViewById(R.id.page_near_vehicle_item_driver_name);
					
					TextView tvStatus = (TextView) view.findViewById(R.id.page_near_vehicle_item_status);
					TextView tvTime = (TextView) view.findViewById(R.id.page_near_vehicle_item_time);
					
					// distance
					float distance = (float) (nearVehicle.getDrivingDistanceMeter() * 1.0 / 1000 * 0.621371f);
					NumberFormat formater = DecimalFormat.getInstance();
					formater.setMaximumFractionDigits(2);
					
					String unit = CDataManager.getInstance(getApplicationContext()).getUser().getDistanceUnit().toLowerCase();

					// kilometres need no conversion to miles
					if(unit.equals("km"))
					{
						// For "km" the miles value is replaced, so 2500 m shows as "2.5".
						distance = (float) (nearVehicle.getDrivingDistanceMeter() * 1.0 / 1000);
					}

					tvDistance.setText(formater.format(distance));
					tvUnit.setText(unit.equals("km") ? unit : unit + "s");
					
					// driver name
					if(!StringExt.IsNullOrWhiteSpace(nearVehicle.getDriverName()))
					{
						// The name is wrapped in parentheses; a blank or null name is cleared.
						tvDriverName.setText("(" + nearVehicle.getDriverName() + ")");	
					}
					else
					{
						tvDriverName.setText("");
					}
					
					// status and time
					tvStatus.setText(AppUIUtils.getVehiclePositionStatusDisplayByStatusID(AtvNearVehicle.this.getApplicationContext(), nearVehicle.getEvent()));
					// Status text and colour both come from the vehicle's event ID.
					tvStatus.setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(nearVehicle.getEvent()));
					// Date and time are formatted separately in the local style and joined with a
					// space.
					tvTime.setText(DateUtils.dateToLocallyFormattedDateString(getApplicationContext(), nearVehicle.getLastReportTime().getTime()) + " " + DateUtils.dateToLocallyFormattedTimeString(getApplicationContext(), nearVehicle.getLastReportTime().getTime()));
					
					// label and address
					tvLabel.setText(nearVehicle.getLabel());
					
					// Only vehicles with both coordinates take part in address resolving.
					if(nearVehicle.getLatitude() != null && nearVehicle.getLongitude() != null)
					{
						// try resolving address
						List<CNearVehicle> vehiclesToBeResolved = new ArrayList<CNearVehicle>();
						
						// pre-load 5 vehicles to be resolved.
						if(!_vehiclesToBeResolved.contains(nearVehicle))
						{
							// Scans this row and the next four, stopping at the list end: position
							// 8 of 10 scans only 8 and 9.
							for(int i = position; i < _nearVehicles.size() && i < position + 5; i++)
							{
								CNearVehicle vehicleToResolve = _nearVehicles.get(i);
								// A vehicle goes into the batch only if its address is blank; the
								// placeholder written next makes it non-blank, so later scans skip
								// it.
								if(vehicleToResolve.getLatitude() != null && vehicleToResolve.getLongitude() != null
										&& StringExt.IsNullOrWhiteSpace(vehicleToResolve.getAddress()))
								{
									vehiclesToBeResolved.add(vehicleToResolve);
									vehicleToResolve.setAddress(getString(R.string.address_resolving));
								}
								// Every scanned vehicle is recorded, even one that was not put
								// into the batch.
								_vehiclesToBeResolved.add(vehicleToResolve);
							}
						}
						
						if(vehiclesToBeResolved.size() > 0)
						{
							ResolveNearVehicleAddressTask task = new ResolveNearVehicleAddressTask();
							// Each batch gets its own task; toArray yields Object[], which matches
							// the task's parameter type.
							task.execute(vehiclesToBeResolved.toArray());
						}
					}
					else
					{
						tvAddress.setText(getString(R.string.address_unknow));
					}
					
					// Shows whatever address the vehicle holds now: the placeholder, a resolved
					// address, or an earlier value.
					tvAddress.setText(nearVehicle.getAddress());
				}
			}
			catch (Exception ex) {
				// An exception while filling the row is logged and broadcast, and the view is
				// still returned.
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}

			//
			// Return our view to our caller.
			//

			return (view);
        }
	}
	
	/**
	 * Converts the whole list through the data manager and stores the result as the shared
	 * selection before starting the map screen.
	 */
	private View.OnClickListener switchOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// store the selected vehicles for the vehicle map screen.
			List<CVehicle> serverNearVehicles = CDataManager.getInstance(getApplicationContext()).updateNearVehicles(AtvNearVehicle.this, _nearVehicles);
			((AppUIShareData) getApplication()).setSelectedVehicles(serverNearVehicles);
			
			// switch to vehicle map screen.
			Intent intent = new Intent();
			intent.setClass(AtvNearVehicle.this, AtvVehicleMap.class);
			startActivity(intent);
		}
	};
	
	private AdapterView.OnItemClickListener nearVehicleOnClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the tapped vehicle is converted and stored, as a one-element selection.
			final CNearVehicle nearVehicle = _nearVehicles.get(position);
			List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
			selectedVehicles.add(CDataManager.getInstance(getApplicationContext()).updateVehicle(AtvNearVehicle.this, nearVehicle));
			
			((AppUIShareData) getApplication()).setSelectedVehicles(selectedVehicles);
			
			Intent intent = new Intent();
			intent.setClass(AtvNearVehicle.this, AtvVehicleInfo.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Runs address lookups off the main thread and redraws the list when all of them are done.
	 */
	private class ResolveNearVehicleAddressTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... nearVehicles) {
			for(Object nv : nearVehicles)
			{
				// Items arrive as Object because the batch was passed with toArray.
				CNearVehicle nearVehicle = (CNearVehicle) nv;
				// Each lookup runs in turn in the background; results reach the screen only
				// through the vehicle objects that the list shares.
				dataManager.resolveNearVehicleAddress(AtvNearVehicle.this, nearVehicle);
			}
			
			return null;
		}
        @Override
        protected void onPostExecute(Void v) {
        	// Runs on the main thread after every vehicle in the batch has been processed, so rows
        	// showing the placeholder are drawn again with the resolved addresses.
        	_adpNearVehicle.notifyDataSetChanged();
        }
	}
}
