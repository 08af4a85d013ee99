/*
 * Lets the user pick the vehicle for a stop, either from the nearby vehicles kept in shared
 * application data or from a searchable, optionally group-filtered list of all vehicles, and then
 * opens the send stop page. onCreate builds both lists once. onResume re-reads the group, keyword
 * and scroll position that storeVehicleListState and onActivityResult leave in the application
 * object, so this state survives trips to the group chooser and to speech recognition. _vehicles
 * is rebuilt in place by onResume, updateGroup and the keyword watcher, and each rebuild is
 * followed by a label sort.
 */
package com.ralvovex.android.spritezero.ui.garmin;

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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CNearVehicle;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.vehicle.AtvSqVehicleGroup;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * FORM DESCRIPTION:
 * Choose the vehicle to be used when send stop
 */
public class AtvChooseVehicle extends FmAbstractActivity {
	
	// Whether the all vehicles list is shown instead of the nearby vehicles list
	private boolean isAllShowed = false;
	
	// Voice recognition request code
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;
	
	// Data manager normally used in the application
	private CDataManager dataManager = null;
	
	// Current displayed vehicle group
	private CVehicleGroup _vehicleGroup;
	
	/**
	 * Backing list of the all-vehicles adapter. It is cleared and refilled in place, never
	 * replaced, because the adapter reads this same field.
	 */
	private List<CVehicle> _vehicles;
	
	/**
	 * Nearby vehicles whose address lookup has already been considered. getView skips a vehicle
	 * found here, so each batch is queued once rather than on every redraw.
	 */
	private List<CNearVehicle> _vehiclesToBeResolved;
	
	/**
	 * Adapter over _vehicles. It must be notified after every rebuild of that list.
	 */
	private AdpChooseVehicle _adpVehicle;
	
	/**
	 * Copy of the shared nearby list taken in onCreate. Its membership is fixed for the page's
	 * life, but its elements are the shared objects, so setAddress changes them in place.
	 */
	private List<CNearVehicle> _nearVehicles;
	
	/**
	 * Adapter over _nearVehicles. The address task notifies it when lookups finish.
	 */
	private AdpChooseNearVehicle _adpNearVehicle;
	
	private ListView _listView;
	
	private ListView _nearListView;
	
	/**
	 * Holds the search keyword. Setting its text fires searchKeywordTextWatcher, which refilters
	 * _vehicles.
	 */
	private EditText _etSearchKeyword;
	
	/**
	 * Strip that shows the selected group. It is hidden when _vehicleGroup is null.
	 */
	private RelativeLayout _rlGroup;
	
	private TextView _tvGroupText;
	
	private ImageView _ivGroupClose;
	
	/**
	 * Shared between the two callbacks of UpdatePositionsTask: shown in onPreExecute and dismissed
	 * in onPostExecute.
	 */
	private ProgressDialog _progressDialog;
	
	// Voice search button
	private View _viewSearchBarVoice;
	
	// Action bar view element
	private View _viewActionBarGroup;
	
	// Logo icon for switch back to home page
	private View _viewLogo;
	
	// Switches for near vehicles and all vehicles list
	private View _viewAll;
	private View _viewNear;
	
	// Switchable layouts
	private RelativeLayout _rlAllVehicles;
	private RelativeLayout _rlNearVehicles;
	
	/**
	 * Builds the page once. If shared data has not been loaded yet, it sends the user to the login
	 * page and returns before any view is bound. Because finish() runs inside onCreate, the
	 * lifecycle goes straight to destruction, so onResume never meets the unset fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		    setContentView(R.layout.page_choose_vehicle);
		    dataManager = CDataManager.getInstance(getApplicationContext());
			if (!((AppUIShareData)getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			
			// Set the title of the page
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_choose_vehicle_action_bar));
			
			// Voice search button
			_viewSearchBarVoice = findViewById(R.id.page_choose_vehicle_search_voice_button);
			_viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);
			
			// Decide whether to enable the voice search button
			PackageManager pm = getPackageManager();
			// The voice button is shown only when at least one installed activity can handle
			// speech recognition. With zero matches it is hidden, so the recognizer intent is
			// never started without a handler.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0) {
				_viewSearchBarVoice.setVisibility(View.VISIBLE);
			} else {
				_viewSearchBarVoice.setVisibility(View.GONE);
			}
			
			// Search keyword EditText
			_etSearchKeyword = (EditText) findViewById(R.id.page_choose_vehicle_search_keyword);
			_etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);
			
			// Group link
			_viewActionBarGroup = findViewById(R.id.control_action_bar_button1);
			_viewActionBarGroup.setVisibility(View.VISIBLE);
			_viewActionBarGroup.setOnClickListener(actionBarButtonOnClickListener);
			
			// Group icon
			((ImageView)findViewById(R.id.control_action_bar_button1_image)).setImageResource(R.drawable.ico_control_action_bar_groups);
			
			// Group related elements
			_rlGroup = (RelativeLayout)findViewById(R.id.page_choose_vehicle_group);
			_tvGroupText = (TextView)findViewById(R.id.page_choose_vehicle_group_text);
			_ivGroupClose = (ImageView)findViewById(R.id.page_choose_vehicle_group_close);
			_ivGroupClose.setOnClickListener(groupClickListener);
			
			// Init the list view
			_vehicles = new ArrayList<CVehicle>();
			_listView = (ListView)findViewById(R.id.page_choose_vehicle_center);
			_adpVehicle = new AdpChooseVehicle();
			_listView.setAdapter(_adpVehicle);
			_listView.setOnItemClickListener(vehicleOnClickListener);
			_listView.setFocusable(true);
			// On a finger-down on the list, hides the soft keyboard. The listener returns false,
			// so the list still receives the event for scrolling and item clicks.
			_listView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(_etSearchKeyword.getWindowToken(), 0);
					}
					return false;
				}
			});
			
			// Init variables
			_vehiclesToBeResolved = new ArrayList<CNearVehicle>();
			
			// Fill the near vehicle list
			_nearVehicles = new ArrayList<CNearVehicle>();
			// The shared list may be null, and then the page shows an empty nearby list. The
			// elements are copied one by one so that later changes to the shared list's membership
			// do not reach this page.
			List<CNearVehicle> stopNearVehicles = ((AppUIShareData)getApplication()).getSelectedStopNearVehicles();
			_nearVehicles.clear();
			if (stopNearVehicles != null) {
				for (CNearVehicle nearVehicle : stopNearVehicles) {
					_nearVehicles.add(nearVehicle);
				}
			}
			TextView tvTitle = (TextView) findViewById(R.id.page_choose_vehicle_near_title);
			int findNearestRadius = PreferenceConfig.getInstance(this).getFindNearestRadius();
			String distanceUnit = CDataManager.getInstance(getApplicationContext()).getUser().getDistanceUnit().toLowerCase();
			// Builds a title such as "4 <title> 10 miles". The count is taken once, here. The
			// lowercased unit is used as is when it equals "km", and otherwise gets an "s", so
			// "Mile" becomes "miles".
			tvTitle.setText(String.valueOf(_nearVehicles.size()) + " " + this.getString(R.string.page_near_vehicle_title) + " " + String.valueOf(findNearestRadius) + " " + (distanceUnit.equals("km") ? distanceUnit : distanceUnit + "s"));
			_nearListView = (ListView)findViewById(R.id.page_choose_vehicle_near_center);
			_adpNearVehicle = new AdpChooseNearVehicle();
			_nearListView.setAdapter(_adpNearVehicle);
			_nearListView.setOnItemClickListener(nearVehicleOnClickListener);
			_nearListView.setFocusable(true);
			
			// Switchable layouts
			_rlAllVehicles = (RelativeLayout)findViewById(R.id.page_choose_vehicle_all);
			_rlNearVehicles = (RelativeLayout)findViewById(R.id.page_choose_vehicle_near);
			
			// Switches
			_viewAll = findViewById(R.id.page_choose_vehicle_switch_all);
			_viewNear = findViewById(R.id.page_choose_vehicle_switch_near);
			_viewAll.setOnClickListener(switchOnClickListener);
			_viewNear.setOnClickListener(switchOnClickListener);
			
			// Init the logo view
			_viewLogo = findViewById(R.id.control_action_bar_pebble);
			// The logo opens the home page without finishing this one, so this page stays on the
			// back stack.
			_viewLogo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvChooseVehicle.this, AtvHome.class);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
	}
	
	/**
	 * Runs after onCreate and on every return to this page. It re-applies the list switch, the
	 * group, the keyword and the scroll position, so the page matches what was stored before
	 * leaving.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			// Check whether need to show all vehicles or nearby vehicles
			this.isAllShowed = this.getIntent().getBooleanExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", false);
			switchViews();
			
			// Load the gropu if selected
			_vehicleGroup = ((AppUIShareData)getApplication()).getVehicleGroup();
			if (_vehicleGroup != null) {
				_rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.getColorId()));
				_tvGroupText.setTextColor(AppUIUtils.getVehicleGroupTextColor(_vehicleGroup.getColorId()));
				_tvGroupText.setText(_vehicleGroup.getGroupName());
				_ivGroupClose.setImageResource(AppUIUtils.getVehicleGroupCloseButton(_vehicleGroup.getColorId()));
				_rlGroup.setVisibility(View.VISIBLE);
				_vehicles.clear();
				for (CVehicle v : dataManager.getVehicles()) {
					if (_vehicleGroup.vehicleIds.contains(v.getId()) && v.hasGarmin()) {
						_vehicles.add(v);
					}
				}
			} else {
				_rlGroup.setVisibility(View.GONE);
				_vehicles.clear();
				for (CVehicle v : dataManager.getVehicles()) {
					if (v.hasGarmin()) {
						_vehicles.add(v);
					}
				}
			}
			
			// Load vehicle filter keyword
			_etSearchKeyword.setText(((AppUIShareData)getApplication()).getChooseVehicleSearchKeyword());
			Editable etext = _etSearchKeyword.getText();
			// Puts the cursor after the restored text. For example, for "van" the selection goes
			// to position 3.
			int position = etext.length();
			_etSearchKeyword.setSelection(position);
			
			// Refresh the list
			sortVehicles();
			_adpVehicle.notifyDataSetChanged();
			
			// Restore the previous position
			int firstPosition = ((AppUIShareData)getApplication()).getChooseVehicleFirstPosition();
			if (firstPosition >= 0) {
				try {
					int firstTop = ((AppUIShareData)getApplication()).getChooseVehicleFirstTop();
					_listView.setSelectionFromTop(firstPosition, firstTop);
				} catch (Exception e1) {
					CLogger.getInstance(getApplicationContext()).logError("AtvChooseVehicle.onResume restore listview position fail.");
				}
			}
			_listView.requestFocus();
		} catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
	}
	
	// Refresh the views according to parameter
	private void switchViews() {
		if (this.isAllShowed) {
			this._rlAllVehicles.setVisibility(View.VISIBLE);
			this._viewAll.setEnabled(false);
			this._rlNearVehicles.setVisibility(View.GONE);
			this._viewNear.setEnabled(true);
			this._viewActionBarGroup.setVisibility(View.VISIBLE);
		} else {
			this._rlAllVehicles.setVisibility(View.GONE);
			this._viewAll.setEnabled(true);
			this._rlNearVehicles.setVisibility(View.VISIBLE);
			this._viewNear.setEnabled(false);
			this._viewActionBarGroup.setVisibility(View.GONE);
		}
	}
	
	// Voice recognition result dispatcher
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for this page's request code is used. The first, best match is
        // appended to the stored keyword. Because the voice button clears the box before saving
        // state, the stored keyword is "" and "truck 7" becomes the whole keyword. onResume then
        // puts it in the box, which filters the list.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
        	ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        	if (matches.size() > 0) {
        	    ((AppUIShareData)getApplication()).setChooseVehicleSearchKeyword(((AppUIShareData)getApplication()).getChooseVehicleSearchKeyword() + matches.get(0));        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	// When a group is set or unset, refresh the group section
	private void updateGroup() {
		try {
			if (_vehicleGroup != null) {
				_rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.getColorId()));
				_tvGroupText.setTextColor(AppUIUtils.getVehicleGroupTextColor(_vehicleGroup.getColorId()));
				_tvGroupText.setText(_vehicleGroup.getGroupName());
				_ivGroupClose.setImageResource(AppUIUtils.getVehicleGroupCloseButton(_vehicleGroup.getColorId()));
				_rlGroup.setVisibility(View.VISIBLE);
				_vehicles.clear();
				for (CVehicle v : dataManager.getVehicles()) {
					if (_vehicleGroup.vehicleIds.contains(v.getId()) && v.hasGarmin()) {
						_vehicles.add(v);
					}
				}
			} else {
				_rlGroup.setVisibility(View.GONE);
				_vehicles.clear();
				for (CVehicle v : dataManager.getVehicles()) {
					if (v.hasGarmin()) {
						_vehicles.add(v);
					}
				}
			}
			sortVehicles();
		} catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
	}
	
	// Called when hardware key button is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (event.getRepeatCount() == 0) {
					// Cancel a group selection when pressing the back button
					if (_vehicleGroup != null) {
						_vehicleGroup = null;
						updateGroup();
						// The watcher ignores its arguments and reads the search box itself, so
						// null and zeros are enough to reapply the keyword to the ungrouped list.
						searchKeywordTextWatcher.onTextChanged(null, 0, 0, 0);
						_adpVehicle.notifyDataSetChanged();
						return true;
					} else {
						// Back to previous page
						finish();
					}
				}
			} catch (Exception e) {
				CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
				return false;
	        }
		}
		return false;
	}
	
	// Store current displayed position of the listview and other parameters when changing pages
	private void storeVehicleListState() {
		try {
			int firstPosition = _listView.getFirstVisiblePosition(); 
			View v = _listView.getChildAt(0); 
			// getTop of the first child is zero or negative when the row is partly scrolled off.
			// setSelectionFromTop uses it to restore the exact offset, not only the row.
			int firstTop = (v == null) ? 0 : v.getTop();
			((AppUIShareData)getApplication()).setChooseVehicleFirstPosition(firstPosition);
			((AppUIShareData)getApplication()).setChooseVehicleFirstTop(firstTop);
			((AppUIShareData)getApplication()).setChooseVehicleSearchKeyword(_etSearchKeyword.getText().toString());
			((AppUIShareData)getApplication()).setVehicleGroup(_vehicleGroup);
		} catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
	}
	
	// Sort a list of vehicles based on its label
	private void sortVehicles() {
		// Case-insensitive, so "bus 2" sorts before "Van 1". It sorts _vehicles in place, and the
		// adapter still needs a notify afterwards.
		Collections.sort(this._vehicles, new Comparator<CVehicle>() {
			@Override
			public int compare(CVehicle object1, CVehicle object2) {
				return object1.getLabel().compareToIgnoreCase(object2.getLabel());
			}
		});
	}
	
	// Adapter for near vehicle list
	private class AdpChooseNearVehicle extends BaseAdapter {
		
		public AdpChooseNearVehicle() {
		}
		
		public int getCount() {
			return _nearVehicles.size();
		}

		public Object getItem(int position) {
			return _nearVehicles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			try {
				
				// Reuses the recycled row when the list passes one in, so only rows created for
				// the first time are inflated.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        RelativeLayout item = (RelativeLayout)inflater.inflate(R.layout.page_near_vehicle_item, null);
					convertView = item;
				}
				
				// A position past the end leaves the row as it was instead of throwing.
				if (_nearVehicles.size() > position) {
					CNearVehicle nearVehicle = _nearVehicles.get(position);
					TextView tvLabel = (TextView)convertView.findViewById(R.id.page_near_vehicle_item_label);
					TextView tvDistance = (TextView)convertView.findViewById(R.id.page_near_vehicle_item_distance);
					TextView tvAddress = (TextView)convertView.findViewById(R.id.page_near_vehicle_item_address);
					TextView tvUnit = (TextView)convertView.findViewById(R.id.page_near_vehicle_item_unit);
					TextView tvDriverName = (TextView)convertView.findViewById(R.id.page_near_vehicle_item_driver_name);
					TextView tvStatus = (TextView)convertView.findViewById(R.id.page_near_vehicle_item_status);
					TextView tvTime = (TextView)convertView.findViewById(R.id.page_near_vehicle_item_time);
					
					String distanceUnit = CDataManager.getInstance(getApplicationContext()).getUser().getDistanceUnit().toLowerCase();
					// Divides meters by 1000 and, for any unit but "km", scales by 0.6213709712028503.
					// For example, 5000 m gives 5 km or about 3.11 miles, shown with at most two decimals.
					float distance = (float)(nearVehicle.getDrivingDistanceMeter() * 1.0 / 1000.0 * (distanceUnit.equals("km") ? 1 : 0.6213709712028503));
					
					// The default-locale formatter chooses the decimal and grouping marks, so 3.11
					// can show as "3,11" in some locales.
					NumberFormat nf = DecimalFormat.getInstance();
					nf.setMaximumFractionDigits(2);
					tvDistance.setText(nf.format(distance));
					tvUnit.setText(distanceUnit.equals("km") ? distanceUnit : distanceUnit + "s");
					// Shows the driver in parentheses only when a non-empty name exists. The
					// empty-text branch clears a recycled row that showed another driver.
					if (nearVehicle.getDriverName() != null && nearVehicle.getDriverName().length() != 0) {
						tvDriverName.setText("(" + nearVehicle.getDriverName() + ")");
					} else {
						tvDriverName.setText("");
					}
					tvStatus.setText(AppUIUtils.getVehiclePositionStatusDisplayByStatusID(getApplicationContext(), nearVehicle.getEvent()));
					tvStatus.setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(nearVehicle.getEvent()));
					tvTime.setText(DateUtils.dateToLocallyFormattedDateString(getApplicationContext(), nearVehicle.getLastReportTime().getTime()) + " " + 
							DateUtils.dateToLocallyFormattedTimeString(getApplicationContext(), nearVehicle.getLastReportTime().getTime()));
					tvLabel.setText(nearVehicle.getLabel());
					
					// Without both coordinates, no lookup is queued and the row shows the
					// unknown-address text.
					if (nearVehicle.getLatitude() != null && nearVehicle.getLongitude() != null) {
						List<CNearVehicle> nearVehiclesForAddressResolution = new ArrayList<CNearVehicle>();
						// Queue address resolution for this vehicle and the next few in the list
						if (!_vehiclesToBeResolved.contains(nearVehicle)) {
							// Walks this row and up to four after it, stopping at the list's end.
							// For position 3 of 10, indices 3 to 7 are checked. All of them are
							// marked as seen, but only those with a null or empty address are sent
							// for lookup.
							for (int i = position; i < _nearVehicles.size() && i < position + 5; i++) {
								CNearVehicle vehicleToResolve = _nearVehicles.get(i);
								if (vehicleToResolve.getAddress() == null || vehicleToResolve.getAddress().equals("")) {
									nearVehiclesForAddressResolution.add(vehicleToResolve);
									// The placeholder makes the address non-empty, so a later pass
									// does not queue the same vehicle again. The row shows this
									// text until the task writes the real address.
									vehicleToResolve.setAddress(getString(R.string.address_resolving));
								}
								_vehiclesToBeResolved.add(vehicleToResolve);
							}
						}
						if (nearVehiclesForAddressResolution.size() > 0) {
							// toArray() gives Object[], which is why the task is typed on Object
							// and casts each element back.
							new ResolveNearVehicleAddressTask().execute(nearVehiclesForAddressResolution.toArray());
						}
						tvAddress.setText(nearVehicle.getAddress());
					} else {
						tvAddress.setText(getString(R.string.address_unknow));
					}
				}
				
			} catch (Exception e) {
				CLogger.getInstance(AtvChooseVehicle.this.getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(AtvChooseVehicle.this.getApplicationContext(), true, this.getClass().getName());
	        }
			
			return convertView;
		}
	}
	
	// Adapter for vehicle list
	private class AdpChooseVehicle extends BaseAdapter {
		
		public AdpChooseVehicle() {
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

		public View getView(int position, View convertView, ViewGroup parent) {
			
			try {
				
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        LinearLayout item = (LinearLayout)inflater.inflate(R.layout.page_choose_vehicle_item, null);
					convertView = item;
				}
				
				if (_vehicles.size() > position) {
					CVehicle vehicle = _vehicles.get(position);
					TextView tvLabel = (TextView)convertView.findViewById(R.id.page_choose_vehicle_item_label);
					tvLabel.setText(vehicle.getLabel());
				}
					
			} catch (Exception e) {
				CLogger.getInstance(AtvChooseVehicle.this.getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(AtvChooseVehicle.this.getApplicationContext(), true, this.getClass().getName());
	        }
			
			return convertView;
		}
	}
	
	//==============================================================================
    // OnClickListener
    //==============================================================================
	
	// Switches listener
	private OnClickListener switchOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Compares the clicked view with the two stored switch views. Any other view does
			// nothing.
			if (v.equals(_viewAll)) {
				isAllShowed = true;
				switchViews();
			} else if (v.equals(_viewNear)) {
				isAllShowed = false;
				switchViews();
			}
		}
	};
	
	// Group button and voice search button listener
	private OnClickListener actionBarButtonOnClickListener = new OnClickListener() {
        public void onClick(View v) {
			// Saves the list state first so onResume can restore it on return. Then it opens the
			// group chooser at the root group tree, passing its integer and boolean extras as
			// given.
			if (v.equals(_viewActionBarGroup)) {
				storeVehicleListState();
				Intent intent = new Intent();
				intent.setClass(AtvChooseVehicle.this, AtvSqVehicleGroup.class);
				intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 5);
				intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.root", true);
				CSqVehicleGroup root = dataManager.getSqVehicleGroups(getApplicationContext());
				dataManager.setCurrentSqVehicleGroup(root);
				startActivity(intent);
			} else if (v.equals(_viewSearchBarVoice)) {
				// Clearing the box before saving state means the stored keyword is empty, so the
				// recognized phrase replaces the old keyword instead of being appended to it.
				_etSearchKeyword.setText("");
				storeVehicleListState();
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
			}
        }
    };
    
    // Search box listener
	private TextWatcher searchKeywordTextWatcher = new TextWatcher() {
		// A case-insensitive substring match on each label, within the group when one is set and
		// always with the per-vehicle check. For example, "ru" keeps "Truck 4". The result is
		// sorted and the adapter is notified.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
			    if(_etSearchKeyword.getText() != null) {
			    	String strKeyword = _etSearchKeyword.getText().toString();
					if (_vehicleGroup != null) {
						_vehicles.clear();
						for (CVehicle v : dataManager.getVehicles()) {
							if (_vehicleGroup.vehicleIds.contains(v.getId()) && v.getLabel().toLowerCase().contains(strKeyword.toLowerCase()) && v.hasGarmin()) {
								_vehicles.add(v);
							}
						}
					} else {
						_vehicles.clear();
						for (CVehicle v : dataManager.getVehicles()) {
							if (v.getLabel().toLowerCase().contains(strKeyword.toLowerCase()) && v.hasGarmin()) {
								_vehicles.add(v);
							}
						}
					}
					sortVehicles();
					_adpVehicle.notifyDataSetChanged();
			    }
			} catch (Exception e) {
				CLogger.getInstance(AtvChooseVehicle.this.getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(AtvChooseVehicle.this.getApplicationContext(), true, this.getClass().getName());
	        }
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {}
	};
	
	// Group clear listener
	private OnClickListener groupClickListener = new OnClickListener() {
        public void onClick(View v) {
			// Clearing the group here works like Back with a group set: the list is rebuilt for
			// all vehicles and then filtered again by the current keyword.
			_vehicleGroup = null;
			updateGroup();
			searchKeywordTextWatcher.onTextChanged(null, 0, 0, 0);
			_adpVehicle.notifyDataSetChanged();
        }
    };
    
    // Vehicle item listener, updates the vehicle's position before opening the send stop page
	private OnItemClickListener vehicleOnClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only one selection is set in shared data; the other is cleared to null, and the
			// near-vehicle listener does the reverse. The send stop page is opened only after the
			// position refresh task finishes.
			CVehicle vehicle = _vehicles.get(position);
			((AppUIShareData)getApplication()).setSelectChooseVehicle(vehicle);
			((AppUIShareData)getApplication()).setSelectChooseNearVehicle(null);
			new UpdatePositionsTask().execute(vehicle);
		}
	};
	
	// Near vehicle item listener, opens the send stop page for this vehicle
	private OnItemClickListener nearVehicleOnClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the send stop page at once, without a position refresh, using the nearby entry
			// as shown in the list.
			CNearVehicle nearVehicle = _nearVehicles.get(position);
			((AppUIShareData)getApplication()).setSelectChooseVehicle(null);
			((AppUIShareData)getApplication()).setSelectChooseNearVehicle(nearVehicle);
			Intent intent = new Intent();
			intent.setClass(AtvChooseVehicle.this, AtvSendStop.class);
			startActivity(intent);
		}
	};
    
	//==============================================================================
    // AsyncTask
    //==============================================================================
    
    private class UpdatePositionsTask extends AsyncTask<CVehicle, Void, Void> {

		@Override
        protected void onPreExecute() {
			// The dialog is indeterminate and cannot be cancelled, which blocks the page until
			// onPostExecute dismisses it.
			_progressDialog = ProgressDialog.show(AtvChooseVehicle.this, "", getString(R.string.alert_dialog_progressing), true, false);
        }

		@Override
		protected Void doInBackground(CVehicle... params) {
			
			// Asks the service for the latest positions of the one clicked vehicle. A null result
			// skips the update, and the send stop page still opens afterwards.
			List<CPosition> positions = SvcManager.getInstance(getApplicationContext()).getPositions(Arrays.asList(params));
			
			if (null != positions) {
				dataManager.updatePositions(AtvChooseVehicle.this, positions);
			}
			
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// Dismisses the dialog and opens the send stop page on the UI thread, whether or not
			// new positions arrived.
			try {
				if (_progressDialog != null)
					_progressDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(AtvChooseVehicle.this, AtvSendStop.class);
				startActivity(intent);
			} catch (Exception e) {
				CLogger.getInstance(AtvChooseVehicle.this.getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(AtvChooseVehicle.this.getApplicationContext(), true, this.getClass().getName());
	        }
        }
	}
	
	private class ResolveNearVehicleAddressTask extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected Void doInBackground(Object... params) {
			// Resolves the addresses one after another on a background thread. Each call is given
			// the CNearVehicle object itself, the same one the list shows.
			for (Object nearVehicle : params) {
				dataManager.resolveNearVehicleAddress(AtvChooseVehicle.this, (CNearVehicle)nearVehicle);
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// Redraws the nearby rows so the resolved addresses replace the placeholder. These
			// vehicles are already marked as seen, so the redraw queues no new lookup for them.
			_adpNearVehicle.notifyDataSetChanged();
		}
	}
}
