/*
 * Lists the account's vehicles so one can be picked for a travel-and-stops report covering the
 * last day. The visible list is rebuilt from the data manager's vehicles, narrowed to the selected
 * group if any and to the search keyword, then sorted by label; the adapter reads that same list.
 * Picking a vehicle fetches the report on a background task and, on success, opens the report
 * screen. Scroll position, keyword and group are saved in the application object before leaving
 * and read back in onResume, which is also how a voice-search result reaches the search box.
 */
package com.ralvovex.android.spritezero.ui.report.journey;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReport;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.vehicle.AtvSqVehicleGroup;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AtvTravelAndStopsVehicle extends FmAbstractActivity {
    private CDataManager dataManager = null;
    /**
     * True when started with the group-picker extra; it changes how Back is handled in onKeyDown.
     */
    private boolean invokedBySqVehicleGroup = false;
	
	private View _viewActionBarGroup;
	private View _viewLogo;
	private View _viewSearchBarVoice;
	
	private EditText _etSearchKeyword;
	
	private ListView _listView;
	private AdpJourneyVehicle _adpVehicle;
	
	private RelativeLayout _rlGroup;
	private TextView _tvGroupText;
	private ImageView _ivGroupClose;
	
	/**
	 * Backing list of the adapter. It is cleared and refilled in place rather than replaced, so
	 * the adapter keeps reading the same instance, and each refill is followed by sortVehicles.
	 */
	private List<CVehicle> _vehicles;
	/**
	 * Vehicle last tapped in the list; the report task reads its id in the background, so it must
	 * be set before the task is executed.
	 */
	private CVehicle _focusedVehicle;
	
	/**
	 * Group that narrows the list; null means every vehicle from the data manager is shown and the
	 * group bar is hidden.
	 */
	private CVehicleGroup _vehicleGroup;

	/**
	 * onActivityResult recognizes the speech recognizer's result by this code.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  try {
		  super.onCreate(savedInstanceState);
		  
		  Intent intent = getIntent();
		  // Defaults to false when the extra is absent.
		  invokedBySqVehicleGroup = intent.getBooleanExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", false);
		  
		  setContentView(R.layout.page_journey_vehicle);
		  
		  dataManager = CDataManager.getInstance(getApplicationContext());
		  
		  // When shared data is not loaded, the login screen is started and this activity closes.
		  if(!((AppUIShareData)getApplication()).isDataLoaded()) {
			  Intent intentNext = new Intent();
		      intentNext.setClass(this, AtvLogin.class);
		      startActivity(intentNext);
		      finish();
		      return;
		  }
		  
		  //////////////////////////////////////////////////////////////////
		  //
		  //                      Action Bar
		  //
		  /////////////////////////////////////////////////////////////////
		  TextView tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
		  tvActionBar.setText(getString(R.string.page_journey_vehicle_action_bar));
		  
		  _viewSearchBarVoice = (View)findViewById(R.id.page_journey_vehicle_search_voice_button);
		  _viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);
		    
		  PackageManager pm = getPackageManager();
		  // Asks the package manager for any activity able to handle speech recognition; the voice
		  // button is only shown when at least one exists, so a tap never starts an intent nothing
		  // can handle.
		  List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		  if (activities.size() != 0) {
			  _viewSearchBarVoice.setVisibility(View.VISIBLE);
		  } else {
			  _viewSearchBarVoice.setVisibility(View.GONE);
		  }
		  
		  //////////////////////////////////////////////////////////////////
		  //
		  //                    Search Keyword EditText
		  //
		  /////////////////////////////////////////////////////////////////
		  _etSearchKeyword = (EditText)findViewById(R.id.page_journey_vehicle_search_keyword);
		  // The watcher refilters the list on every edit, including text set from code in
		  // onResume.
		  _etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);
		  
		  //////////////////////////////////////////////////////////////////
		  //
		  //                      Action Bar Group
		  //
		  /////////////////////////////////////////////////////////////////
		  _viewActionBarGroup = (View)findViewById(R.id.control_action_bar_button1);
		  // Reuses the shared action bar's first button as the entry to the group picker.
		  _viewActionBarGroup.setVisibility(View.VISIBLE);
		  _viewActionBarGroup.setOnClickListener(actionBarButtonOnClickListener);
		  ImageView ivActionBarGroup = (ImageView)findViewById(R.id.control_action_bar_button1_image);
		  ivActionBarGroup.setImageResource(R.drawable.ico_control_action_bar_groups);
		  
		  //////////////////////////////////////////////////////////////////
		  //
		  //                         Group
		  //
		  /////////////////////////////////////////////////////////////////
		  _rlGroup = (RelativeLayout)findViewById(R.id.page_journey_vehicle_group);
		  _tvGroupText = (TextView)findViewById(R.id.page_journey_vehicle_group_text);
		  _ivGroupClose = (ImageView)findViewById(R.id.page_journey_vehicle_group_close);
		  // Only the close icon on the group bar is clickable; it drops the group filter.
		  _ivGroupClose.setOnClickListener(groupClickListener);
		  
		  //////////////////////////////////////////////////////////////////
		  //
		  //                         Vehicle List
		  //
		  /////////////////////////////////////////////////////////////////
		  _vehicles = new ArrayList<CVehicle>();
		  _listView = (ListView)findViewById(R.id.page_journey_vehicle_center);
		  _adpVehicle = new AdpJourneyVehicle();
		  _listView.setAdapter(_adpVehicle);
		  _listView.setOnItemClickListener(vehicleOnClickListener);
		  _listView.setFocusable(true);
		  		  
		  _listView.setOnTouchListener(new View.OnTouchListener() {
			 
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                   // Touching the list hides the soft keyboard; returning false leaves the event
                   // to the list so scrolling and item clicks still work.
                   if(event.getAction() == MotionEvent.ACTION_DOWN){
                            InputMethodManager imm = (InputMethodManager)getSystemService(AtvTravelAndStopsVehicle.INPUT_METHOD_SERVICE);                    
                            imm.hideSoftInputFromWindow(_etSearchKeyword.getWindowToken(), 0);
                   }
                   return false;
              }
        });  
		  
		//////////////////////////////////////////////////////////////////
		//
		//                      Pebble Logo
		//
		/////////////////////////////////////////////////////////////////
		_viewLogo = (View)findViewById(R.id.control_action_bar_pebble);
		_viewLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intentNext = new Intent();
				// The logo opens the home screen without finishing this one.
				intentNext.setClass(AtvTravelAndStopsVehicle.this, AtvHome.class);
				startActivity(intentNext);
			}
		});
	  } catch (Exception e) {
		  // Any setup failure is logged and broadcast instead of crashing, so the screen may be
		  // left only partly set up.
		  CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);            
          AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());           
	  }
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so it is not left attached to the window of a finished
		// activity, as when the report task is still running.
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
		_progressDialog = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
	  try {
		  super.onResume();
	            
	      // The group comes from application state, such as the value saved by
	      // storeVehicleListState, so it applies again each time the screen returns to the front.
	      _vehicleGroup = ((AppUIShareData)getApplication()).getJourneyVehicleGroup();
	      if(_vehicleGroup != null) {
		     // Background, text colour and close icon are all derived from the group's colour id
		     // so the bar matches the group.
		     _rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.getColorId()));
		     _tvGroupText.setTextColor(AppUIUtils.getVehicleGroupTextColor(_vehicleGroup.getColorId()));
		     _tvGroupText.setText(_vehicleGroup.getGroupName());
		     _ivGroupClose.setImageResource(AppUIUtils.getVehicleGroupCloseButton(_vehicleGroup.getColorId()));
			 _rlGroup.setVisibility(View.VISIBLE);
			 
			 // Keeps only vehicles whose id is in the group; for example ids {4, 7} out of
			 // vehicles 1 to 9 give two rows.
			 _vehicles.clear();
			 for(CVehicle vehicle : dataManager.getVehicles()) {
				 if(_vehicleGroup.getVehicleIds().contains(vehicle.getId()))
				    _vehicles.add(vehicle);
			 }
		  } else {
			 _rlGroup.setVisibility(View.GONE);
			 
			 _vehicles.clear();
			 for(CVehicle vehicle : dataManager.getVehicles()) {
				 _vehicles.add(vehicle);
			 }
		  }		
	            
	      // Setting the text fires the keyword watcher, which refilters the list just loaded; the
	      // stored keyword may already include a voice result added in onActivityResult, which
	      // Android calls before onResume.
	      _etSearchKeyword.setText(((AppUIShareData)getApplication()).getJourneyVehicleSearchKeyword());
	      Editable etext = _etSearchKeyword.getText();
	      int position = etext.length();
	      // Puts the cursor after the last character so typing continues the keyword.
	      _etSearchKeyword.setSelection(position);
		  
		  // Sorts and notifies once more so the adapter reflects the final list built in this
		  // method.
		  sortVehicles();
		  _adpVehicle.notifyDataSetChanged();
		  
		  // Restores the scroll saved by storeVehicleListState; only a non-negative stored
		  // position is applied, and a failure here is only logged so the rest of onResume still
		  // runs.
		  int firstPosition = ((AppUIShareData)getApplication()).getJourneyVehicleFirstPosition();
          if(firstPosition >= 0) {
             try {
            	 int firstTop = ((AppUIShareData)getApplication()).getJourneyVehicleFirstTop();
                 _listView.setSelectionFromTop(firstPosition, firstTop);
       	     } catch(Exception e) {
       		     CLogger.getInstance(this).logError("AtvJourneyVehicle.onResume restore listview position fail.");
       	     }
          }
          
          // Focus goes to the list rather than to the search box.
          _listView.requestFocus();
	  } catch (Exception e) {
		  CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);              
          AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());         
	  }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // The recognizer result is only used on RESULT_OK; a cancelled recognition leaves the
	  // keyword unchanged.
	  if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) { 
        // Append the first recognized phrase to the stored search keyword
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Because the voice button clears the box and saves state before starting recognition, the
        // stored keyword is empty by then and the phrase in effect becomes the whole keyword: ""
        // plus "truck" gives "truck".
        if (matches.size() > 0) {
        	((AppUIShareData)getApplication()).setJourneyVehicleSearchKeyword(((AppUIShareData)getApplication()).getJourneyVehicleSearchKeyword() + matches.get(0));
        }
      }
      
      super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the bar of the current group and reloads the vehicle list for it.
	 */
	private void updateGroup() {
	   try {
		  // Same group or all-vehicles rebuild as in onResume, without touching the keyword or the
		  // scroll position.
		  if(_vehicleGroup != null) {
		     _rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.getColorId()));
		     _tvGroupText.setTextColor(AppUIUtils.getVehicleGroupTextColor(_vehicleGroup.getColorId()));
		     _tvGroupText.setText(_vehicleGroup.getGroupName());
		     _ivGroupClose.setImageResource(AppUIUtils.getVehicleGroupCloseButton(_vehicleGroup.getColorId()));
			 _rlGroup.setVisibility(View.VISIBLE);
			 
			 _vehicles.clear();
			 for(CVehicle vehicle : dataManager.getVehicles()) {
				 if(_vehicleGroup.getVehicleIds().contains(vehicle.getId()))
				    _vehicles.add(vehicle);
			 }
		  } else {
			 _rlGroup.setVisibility(View.GONE);
			 
			 _vehicles.clear();
			 for(CVehicle vehicle : dataManager.getVehicles()) {
				 _vehicles.add(vehicle);
			 }
		  }
		  
		  // The adapter is not notified here; the caller does that after any further filtering.
		  sortVehicles();
	   } catch (Exception e) {
		   CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);              
           AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());         
	   }
	}
	
	/**
	 * Adapter over _vehicles; positions index straight into that list.
	 */
	private class AdpJourneyVehicle extends BaseAdapter {
	   public AdpJourneyVehicle() {
	   }

	   @Override
       public int getCount() {
           return _vehicles.size();
	   }
		
	   @Override
	   public Object getItem(int position) {	
		   return _vehicles.get(position);
	   }
		
	   @Override
	   public long getItemId(int position) {				
	       // The row position doubles as the id, so ids change whenever the list is refiltered.
	       return position;
	   }
		
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		  try {
		     // Reuses the recycled row when given one and inflates the item layout only otherwise.
		     if(convertView == null) {
		        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = (LinearLayout)layoutInflater.inflate(R.layout.page_journey_vehicle_item, null);
		     }
		            
		    // Guards against a position past the end of the list; the row is then returned without
		    // being filled.
		    if(_vehicles.size() > position) {
		       CVehicle vehicle = _vehicles.get(position);
		            	
		       TextView tvVehicle = (TextView)convertView.findViewById(R.id.page_journey_vehicle_name_label);
		       tvVehicle.setText(vehicle.getLabel());
		            
		       String driverLabel = AppUIUtils.getDriverLabel(dataManager, vehicle);
		       TextView tvDriver = (TextView)convertView.findViewById(R.id.page_journey_driver_name_label);
		       // The driver line is shown only for a non-null, non-empty label, so vehicles
		       // without a driver take a single line.
		       if(driverLabel != null && driverLabel.length() > 0) {
		    	  tvDriver.setVisibility(View.VISIBLE);
		    	  tvDriver.setText(driverLabel);
		       } else { 
		    	  tvDriver.setVisibility(View.GONE);
		       }
		    }
	       } catch (Exception e) {
	    	  CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);        
	          AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());	          
		   }
           
		return convertView;
	   }
	}
	
	/**
	 * Fetches the report for _focusedVehicle off the UI thread, with a blocking progress dialog
	 * from start to finish.
	 */
	private class RequestJourneyReportTask extends AsyncTask<Void, Void, CTravelAndStopsReport> {
       
		@Override
		protected void onPreExecute()
		{
			// Indeterminate and not cancelable, so the user cannot interact until onPostExecute
			// dismisses it.
			_progressDialog = ProgressDialog.show(AtvTravelAndStopsVehicle.this, "", 
					getString(R.string.alert_dialog_progressing), true, false);
		}
		
		@Override
		protected CTravelAndStopsReport doInBackground(Void... params) {
			try {
				// Both calendars start at the local current time; moving the start back one date
				// gives a window from the same time yesterday up to now.
				Calendar startDate = DateUtils.getLocalCalendar(getApplicationContext());
				Calendar endDate = DateUtils.getLocalCalendar(getApplicationContext());
				startDate.add(Calendar.DATE, -1);
				String strStartDate = DateUtils.getTimeStampFromCalendar(startDate);
				String strEndDate = DateUtils.getTimeStampFromCalendar(endDate);
                
            	// Period 1 is also what onPostExecute stores as the report and journey period, so
            	// the report screen sees the same period the request used.
            	int reportPeroid = 1;
            	String includeWeekEnd = AppUIUtils.getReportPeriodIncludeWeekend(reportPeroid);             	
            	
         	    CTravelAndStopsReport journeyReport = dataManager.getTravelAndStopsReport(_focusedVehicle.getId(), strStartDate, strEndDate, includeWeekEnd);
    		 
         	    return journeyReport;

			} catch(Exception e) {
			  CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);              
              AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());              
			}
				
		    // A null result marks a failed request; onPostExecute shows an error dialog for it.
		    return null;
		}
			
		@Override
		protected void onPostExecute(CTravelAndStopsReport result) {
          try {
              // Checked for null because onDestroy may already have cleared the dialog.
              if(_progressDialog != null) {
		         _progressDialog.dismiss();
              }
		        
			  if(result != null) {
				// Saves scroll, keyword and group so this list comes back as it was after the
				// report screen closes; the report and vehicle then go through application state
				// for the report screen to read.
				storeVehicleListState();
				  
                ((AppUIShareData)getApplication()).setReportPeroid(1);
                ((AppUIShareData)getApplication()).setJourneyVehicle(_focusedVehicle);
                ((AppUIShareData)getApplication()).setJourneyPeroid(1);
                ((AppUIShareData)getApplication()).setJourneyReport(result);        		
                Intent intentReport = new Intent();
                intentReport.setClass(AtvTravelAndStopsVehicle.this, AtvTravelAndStopsReport.class);
                startActivity(intentReport);
		   } else {
			   AppUIUtils.showErrorDialog(AtvTravelAndStopsVehicle.this, getString(R.string.page_journey_vehicle_request_journey_report_error));
		   }
          } catch (Exception e) {
        	  CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);             
              AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());              
          }
		}
			
		
	}
	
	/**
	 * Shared by the report task and onDestroy; null when no dialog exists.
	 */
	private ProgressDialog _progressDialog;
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
		
      public void onClick(View v) {
    	 // One listener serves both the group button and the voice button, told apart by the view
    	 // clicked.
    	 if(v.equals(_viewActionBarGroup))
    	 {   
            // State is saved first so the list is restored when returning from the group picker.
            storeVehicleListState();
    		    
    	    Intent intent = new Intent();
    		intent.setClass(AtvTravelAndStopsVehicle.this, AtvSqVehicleGroup.class);
            // Extras tell the picker which screen invoked it and that it starts at the root level.
            intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 3);
    		intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.root", true); //root = true for group selection
 		    // The data manager's current group is set to the groups loaded by getSqVehicleGroups
 		    // before the picker opens.
 		    CSqVehicleGroup sqVehicleGroup = dataManager.getSqVehicleGroups(getApplicationContext());
 		    dataManager.setCurrentSqVehicleGroup(sqVehicleGroup);
    		startActivity(intent);
    	 } else if(v.equals(_viewSearchBarVoice)) {
    		// Clearing the box first makes the saved keyword empty, so the recognized phrase
    		// becomes the whole keyword.
    		_etSearchKeyword.setText("");
            
    		storeVehicleListState();
    		
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            
	        // Given an hint to the recognizer about what the user is going to say
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);	        
	        
	        // The result comes back in onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
	        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    	}
        
      }        
    };
    
    private TextWatcher searchKeywordTextWatcher = 
      new TextWatcher() {

    	// Ignores its arguments and reads the box directly, which is why groupClickListener can
    	// call it with null.
    	public void onTextChanged(CharSequence s, int start, int before, int count) {				
		  try {
			 if(_etSearchKeyword.getText() != null) {
			    // The keyword is lowercased before it is passed to isMatch.
			    String strKeyword = _etSearchKeyword.getText().toString().toLowerCase();
			    if(_vehicleGroup != null) {					
				   _vehicles.clear();					
				   for(CVehicle vehicle : dataManager.getVehicles()) {
			          // Group membership is checked before the keyword, so the group restricts the
			          // list and the keyword narrows it further.
			          if(_vehicleGroup.getVehicleIds().contains(vehicle.getId())) {
			    	     if(vehicle.isMatch(strKeyword))									
				            _vehicles.add(vehicle);
					  }
				   }
				} else {
				   _vehicles.clear();
				   for(CVehicle vehicle : dataManager.getVehicles()) {
					  if(vehicle.isMatch(strKeyword)) 
			             _vehicles.add(vehicle);
				   }
				}
			   
				sortVehicles();
				_adpVehicle.notifyDataSetChanged();			
			 }
		} catch (Exception e) {
		    CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);              
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());              
	    } 
	  }

	  public void beforeTextChanged(CharSequence s, int start, int count,
              int after) {
	  }

	  public void afterTextChanged(Editable s) {
	  }
    };
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean result = false;
	  try {
		  // Opened from the group picker: the stored group is cleared on Back before default key
		  // handling, so this screen is shown without that group next time.
		  if(invokedBySqVehicleGroup) {
			 if(keyCode == KeyEvent.KEYCODE_BACK) {
				 ((AppUIShareData)getApplication()).setJourneyVehicleGroup(null);
			 }
		     // Default key handling runs for every key in this branch, including Back.
		     result = super.onKeyDown(keyCode, event);
	      } else {
		     // Otherwise only the first Back press finishes the screen; held-key repeats and all
		     // other keys return false without default handling.
		     if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {	        
	           this.finish();
		     }
	      }
	  } catch(Exception e) {
		  CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);              
		  AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());              
	  }
	  
	  return result;
	}
	
	private View.OnClickListener groupClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
		   // Clearing the group, rebuilding and reapplying the keyword shows every vehicle that
		   // matches the current search; the cleared group reaches application state only when
		   // storeVehicleListState next runs.
		   _vehicleGroup = null;
		   updateGroup();
		   searchKeywordTextWatcher.onTextChanged(null, 0, 0, 0);
		   _adpVehicle.notifyDataSetChanged();
		}
	};
		
	private AdapterView.OnItemClickListener vehicleOnClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			// The position indexes _vehicles directly, matching the adapter.
			_focusedVehicle = _vehicles.get(position);
			// The report is only requested when allowJourneyReport permits; otherwise the
			// threshold message is shown.
			if(AppUIUtils.allowJourneyReport(getApplication(), getApplicationContext()))
			   new RequestJourneyReportTask().execute();
			else
	           AppUIUtils.showErrorDialog(AtvTravelAndStopsVehicle.this, AppUIUtils.getThresholdExceededMessage(getApplicationContext()));			
		}
	};
	
	private void storeVehicleListState() {
		try {
		    // Saves the first visible row and its top offset in pixels; a row scrolled 20 px above
		    // the top gives that row's position with -20, which setSelectionFromTop in onResume
		    // restores exactly.
		    int firstPosition = _listView.getFirstVisiblePosition();
		    int firstTop = 0;
            // Child 0 is absent when the list shows no rows, and the offset then stays 0.
            View view = _listView.getChildAt(0);
            if(view != null) {
              firstTop = view.getTop();
            }
        	
        	((AppUIShareData)getApplication()).setJourneyVehicleFirstPosition(firstPosition);
		    ((AppUIShareData)getApplication()).setJourneyVehicleFirstTop(firstTop);
		    ((AppUIShareData)getApplication()).setJourneyVehicleSearchKeyword(_etSearchKeyword.getText().toString());
		    ((AppUIShareData)getApplication()).setJourneyVehicleGroup(_vehicleGroup);
        } catch (Exception e) {
    	    CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);              
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());           
        }

	}
	
	private void sortVehicles() 
    {
       // Sorts by label ignoring case, so "bus 2" comes before "Van 1", whereas a case-sensitive
       // compare would put the capital letter first.
       Collections.sort(_vehicles, new Comparator<CVehicle>(){
          @Override  
          public int compare(CVehicle object1, CVehicle object2) {
        	   return (object1).getLabel().compareToIgnoreCase((object2).getLabel());
          }});
    }

}
