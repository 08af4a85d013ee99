/*
 * Replays one vehicle's recorded journey on a map, step by step. onCreate checks the shared
 * application data and builds the map and the bottom controls. Each onResume posts INIT_HISTORY,
 * which draws the start and end pins and zooms the map to fit the whole route. The play button
 * starts a HistoryPlay thread that posts REFRESH_HISTORY about once a second and advances _count,
 * and the seek bar sets _count directly. The main-thread handler redraws the trail up to _count,
 * moves the seek bar and updates the time and speed labels. Point-of-interest pins are loaded only
 * when the user has switched them on and the map is zoomed to within five levels of its maximum.
 */
package com.ralvovex.android.spritezero.ui.history;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmMapAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIOverlayItem;
import com.ralvovex.android.spritezero.ui.control.CtrlPositionItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlPositionOverlayItem;
import com.ralvovex.android.spritezero.ui.control.CtrlSpeedLimit;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvHistoryMap extends FmMapAbstractActivity {

    /**
     * The play/pause button; its image switches between the play and pause icons as the replay
     * starts and stops.
     */
    private View _viewAction;
    private View _viewDetail;
    private SeekBar _sbProgress;
    private View _viewShowPOI;
    /**
     * Toggled by the POI button and kept across zoom changes, so zooming back in reloads the pins
     * without another tap.
     */
    private boolean _isPOIShowed;
    /**
     * Replaced by a new overlay on each REFRESH_POI and set to null by HIDE_POI.
     */
    private CtrlPOIItemizedOverlay _overlayPOI;

    private View _viewFollowme;
    /**
     * When true, each REFRESH_HISTORY animates the map centre to the position at _count.
     */
    private boolean _isFollowme;

    private MapView _mvMap;
    private View _viewLogoHomeButton;

    /**
     * Read once, when the activity object is constructed and before onCreate runs, then passed to
     * the CITRMapView constructor.
     */
    private final String API_KEY = ConfigManager.getInstance(this).getString("map_api_key");

    private CtrlPositionItemizedOverlay _overlayPosition;
    private CVehicle _vehicle;
    private CJourney _history;
    /**
     * Index of the current replay step. REFRESH_HISTORY draws positions 0 to _count-1 plus the
     * final position. The play loop keeps it between 1 and size-1, and the seek bar keeps it
     * between 1 and size-1 because its maximum is size-1.
     */
    private int _count = 1;
    /**
     * True while the button shows the pause icon. It is cleared by the pause branch, by onPause
     * and by HistoryPlay when its loop ends.
     */
    private boolean _palying = false;
    /**
     * Makes HistoryPlay leave its loop at the next check. It also tells the play button to resume
     * from the current _count instead of restarting at 1.
     */
    private boolean _paused = false;
    /**
     * The most recent replay thread. onPause sets it to null, and the play button replaces it once
     * it has finished.
     */
    private Thread _threadHistoryPlay;

    // Handler message codes
    private final int INIT_HISTORY = 100;
    /**
     * All of these codes are handled by the handler field below, which was created on the main
     * thread, so view updates posted from HistoryPlay run there.
     */
    private final int REFRESH_HISTORY = 101;
    private final int REFRESH_POI = 102;
    private final int HIDE_POI = 103;
    private final int UPDATE_ACTION = 104;
    private final int SHOW_POI = 105;

    private View _viewActionBarMapMode;
    private ImageView _ivActionBarMapMode;
    private CDataManager dataManager = null;
    
    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        // Any exception thrown during setup is logged and broadcast instead of crashing. The
        // activity can then stay open with only some views wired.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.page_history_map);
            dataManager = CDataManager.getInstance(getApplicationContext());

            // without loaded app data there is nothing to display, so send the user to the login page
            if (!((AppUIShareData) getApplication()).isDataLoaded() ) {              
                Intent intent = new Intent();
                intent.setClass(AtvHistoryMap.this, AtvLogin.class);
                startActivity(intent);                
                finish();
                return;
            }

            // The replay needs a history with a position list and shows a single vehicle, get(0)
            // below, so two or more selected vehicles also close the page.
            if (((AppUIShareData) getApplication()).getHistory() == null || 
                ((AppUIShareData) getApplication()).getHistory().getPositions() == null || 
                ((AppUIShareData) getApplication()).getSelectedVehicles().size() >= 2) {
            		finish();
            		return;
            }

            TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_history_map_action_bar));

            // The map-mode button toggles satellite imagery. Its icon starts as the satellite icon
            // because the map starts in normal mode, so the icon shows the mode a tap switches to.
            _viewActionBarMapMode = findViewById(R.id.control_action_bar_button1);
            _viewActionBarMapMode.setVisibility(View.VISIBLE);
            _viewActionBarMapMode.setOnClickListener(actionBarButtonOnClickListener);
            _ivActionBarMapMode = (ImageView) findViewById(R.id.control_action_bar_button1_image);
            _ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);

            _vehicle = ((AppUIShareData) getApplication()).getSelectedVehicles().get(0);
            _history = ((AppUIShareData) getApplication()).getHistory();

            TextView tvVehicle = (TextView) findViewById(R.id.page_history_map_vehicle);
            tvVehicle.setText(_vehicle.getLabel());

            //Map
            LinearLayout llCenter = (LinearLayout) findViewById(R.id.page_history_map_center);
            // The inner subclass is used so its touch and draw hooks can post POI messages to this
            // activity's handler.
            _mvMap = new CITRMapView(this, API_KEY);
            _mvMap.setEnabled(true);
            _mvMap.setClickable(true);
            _mvMap.setBuiltInZoomControls(true);
            _mvMap.setSatellite(false);
            llCenter.addView(_mvMap);

            //Bottom
            _viewAction = (View)findViewById(R.id.page_history_map_bottom_action);
            ((ImageView) findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_play);
            _viewAction.setOnClickListener(viewOnClickListener);

            _viewDetail = (View)findViewById(R.id.page_history_map_bottom_detail);
            ((ImageView) findViewById(R.id.page_history_map_bottom_detail_image)).setImageResource(R.drawable.ico_control_action_bar_details);
            
            _viewDetail.setOnClickListener(viewOnClickListener);

            _sbProgress = (SeekBar) findViewById(R.id.page_history_map_bottom_progress);
            // Each seek bar value then indexes one position. For example, 50 positions give
            // progress values 0 to 49.
            _sbProgress.setMax(_history.getPositions().size() - 1);
            _sbProgress.setOnSeekBarChangeListener(progressChangeListener);

            _viewShowPOI = (View)findViewById(R.id.page_history_map_showpoi);
            _viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
            _viewShowPOI.setOnClickListener(viewOnClickListener);
            // Stays hidden until CITRMapView.dispatchDraw first sees a zoom level close enough to
            // the maximum.
            _viewShowPOI.setVisibility(View.INVISIBLE);

            _isPOIShowed = false;		

            _viewFollowme = (View)findViewById(R.id.page_history_map_followme);
            _viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);
            _viewFollowme.setOnClickListener(viewOnClickListener);

            _isFollowme = false;
            
            // Starts AtvHome on top without finishing this page.
            _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {			
                public void onClick(View v) {
                    Intent homeIntent = new Intent();
                    homeIntent.setClass(AtvHistoryMap.this, AtvHome.class);
                    startActivity(homeIntent);
                }
            });
         } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
    			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    @Override
    protected void onPause() {
        // Stops the replay. _paused makes the loop exit, clearing the field lets the next play
        // create a fresh thread, and interrupt cuts the current one-second sleep short. Because
        // HistoryPlay ignores the interrupt, it still posts one more REFRESH_HISTORY and
        // increments _count before it exits. Since _paused stays true, pressing play later resumes
        // from that _count.
        super.onPause();
        _palying = false;
        _paused = true;
        if (_threadHistoryPlay != null) {
        	Thread moribund = _threadHistoryPlay;
        	_threadHistoryPlay = null;
        	moribund.interrupt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataManager = CDataManager.getInstance(getApplicationContext());
        // Posted on every resume, so the overlay is rebuilt with only the start and end pins and
        // the map is zoomed to the whole route again. This replaces any partial trail drawn before
        // the pause.
        handler.sendEmptyMessage(INIT_HISTORY);
        if (_isPOIShowed) {
   			handler.sendEmptyMessage(REFRESH_POI);
   		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    

        // Back without key repeat closes the page. Every other key returns false without being
        // passed to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            AtvHistoryMap.this.finish();
            return true;		
        }
        return false;
    }


    /**
     * A non-static inner class, so it reads _isPOIShowed and posts to the activity's handler
     * directly.
     */
    public class CITRMapView extends MapView {
    	
    	/**
    	 * Starts at -1, which no real zoom level matches, so the first draw always decides whether
    	 * the POI button is shown.
    	 */
    	private int oldZoomLevel = -1;
    	/**
    	 * Set by any move event. A plain tap, with no movement, therefore never reloads the POIs.
    	 */
    	private boolean _userIsPanning = false;
    	
        public CITRMapView(Context context, String apiKey) {
    		super(context, apiKey);
    	}
    	
    	@Override
    	public boolean onTouchEvent(MotionEvent ev) {
    		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
    			_userIsPanning = true;
    		}
    		else if (ev.getAction() == MotionEvent.ACTION_UP) {
    			if (_userIsPanning) {
    				_userIsPanning = false;
    				// After a drag ends, visible POIs are reloaded for the new area. For example,
    				// with a maximum zoom of 21 this needs level 17 or higher.
    				if (this.getZoomLevel() > this.getMaxZoomLevel() - 5 && _isPOIShowed) {
    					handler.sendEmptyMessage(REFRESH_POI);
    				}
    			}
    		}
    		
    		return super.onTouchEvent(ev);
    	}
    	
    	public CITRMapView(Context context, AttributeSet attrs, int defStyle) {
    		super(context, attrs, defStyle);
    	}

    	public CITRMapView(Context context, AttributeSet attrs) {
    		super(context, attrs);
    	}

        @Override
    	protected void dispatchDraw(Canvas canvas) {
    		// Runs on every redraw, but it posts messages only when the zoom level differs from
    		// the one seen at the previous draw.
    		super.dispatchDraw(canvas);
    		// If we have done something to change the zoom level...
    		if (this.getZoomLevel() != oldZoomLevel) {
    	        // show the POI button only when zoomed in to within 5 levels of the maximum
    	        if (this.getZoomLevel() > this.getMaxZoomLevel() - 5) {
    				handler.sendEmptyMessage(SHOW_POI);
    				if (_isPOIShowed) {
    					handler.sendEmptyMessage(REFRESH_POI);
    				}
    	        }
    		    else {
    		    	// The button is hidden here directly because dispatchDraw runs on the UI
    		    	// thread. _isPOIShowed is left as it is, so zooming back in posts SHOW_POI and
    		    	// REFRESH_POI again.
    		    	handler.sendEmptyMessage(HIDE_POI);
        			_viewShowPOI.setVisibility(View.INVISIBLE);
    			}
      			// Capture the new zoom level...
    			oldZoomLevel = this.getZoomLevel();
    		}
    	}
    }	
    
    /**
     * Each iteration sleeps about one second, posts REFRESH_HISTORY, then increments _count. For 5
     * positions starting at _count 1, it runs for _count 1, 2 and 3 and stops when _count reaches
     * 4, which is size-1. The handler reads _count when it processes the message, not when the
     * message was posted, so it may see the incremented value.
     */
    private class HistoryPlay implements Runnable {
        @Override
        public void run() {
            // A pause from the button or onPause is seen only here, after the current sleep and
            // one more refresh, so stopping takes up to about one second.
            while ((_count < _history.getPositions().size() - 1) && !_paused) {
    			try {
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {
    			}   			
    			handler.sendEmptyMessage(REFRESH_HISTORY);
                _count++;
            }
            // Reached both at the end of the route and after a pause. UPDATE_ACTION puts the play
            // icon back.
            _palying = false;
            handler.sendEmptyMessage(UPDATE_ACTION);
        }
    }

    /**
     * Only Resources.NotFoundException is caught here; any other exception thrown while handling a
     * message leaves handleMessage.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
	            if (msg.what == INIT_HISTORY) {
	                // Converts each position to microdegrees by multiplying by 1E6 and truncating;
	                // for example, a latitude of 45.5 becomes 45500000. Every point feeds the zoom
	                // calculation, but only the first and last get markers.
	                List<CtrlPositionOverlayItem> positionList = new ArrayList<CtrlPositionOverlayItem>();
	    			List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	    			
	    			int i = 0;
	
	                for (CPosition detail : _history.getPositions()) {
	                	//displays pin icon at start & end
	                    GeoPoint gp = new GeoPoint((int)(detail.getLatitude()*1E6), (int)(detail.getLongitude() * 1E6));
	                    geoPoints.add(gp);
	                    // With a single position both tests match index 0, which still adds only
	                    // one marker.
	                    if (i == 0 || i == _history.getPositions().size() - 1 ) {
	                    	CtrlPositionOverlayItem mpo = new CtrlPositionOverlayItem(gp, detail);
	                    	mpo.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
		                	positionList.add(mpo);
	                    }
	                    i++;
	                }
	
	                // The old overlay is removed before the new one is added, so pins from earlier
	                // draws do not pile up.
	                if (_overlayPosition != null) {
	                    _mvMap.getOverlays().remove(_overlayPosition);
	                }
	
	                _overlayPosition = new CtrlPositionItemizedOverlay(positionList,getApplicationContext());
	                _mvMap.getOverlays().add(_overlayPosition);
	                adjustZoomLevel(geoPoints);
	            }
	            else if (msg.what == REFRESH_HISTORY) {
	                // The trail holds positions 0 to _count-1, and the final position is appended
	                // so the destination pin stays visible. For example, _count 3 of 10 positions
	                // draws indices 0, 1, 2 and 9.
	                List<CtrlPositionOverlayItem> positionList = new ArrayList<CtrlPositionOverlayItem>();
	                for (int j = 0; j < _count; j++) {
	                    CPosition detail = _history.getPositions().get(j);
	                    GeoPoint gp = new GeoPoint((int)(detail.getLatitude()*1E6), (int)(detail.getLongitude() * 1E6));
	                    CtrlPositionOverlayItem mpo = new CtrlPositionOverlayItem(gp, detail);
	                    mpo.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
	                    positionList.add(mpo);
	                }
	                CPosition detail = _history.getPositions().get(_history.getPositions().size() -1);
	                GeoPoint gp = new GeoPoint((int)(detail.getLatitude()*1E6), (int)(detail.getLongitude() * 1E6));
	                CtrlPositionOverlayItem mpo = new CtrlPositionOverlayItem(gp, detail);
	                mpo.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
	                positionList.add(mpo);	            
	
	                if (_overlayPosition != null) {
	                    _mvMap.getOverlays().remove(_overlayPosition);
	                }
	
	                _overlayPosition = new CtrlPositionItemizedOverlay(positionList,getApplicationContext());
	                _mvMap.getOverlays().add(_overlayPosition);
	                _mvMap.invalidate();
	                // Detached so that this update does not write _count back under the play thread.
	                _sbProgress.setOnSeekBarChangeListener(null);
	                _sbProgress.setProgress(_count);
	                _sbProgress.setOnSeekBarChangeListener(progressChangeListener);
	                // The position at _count, the next one beyond the drawn trail, drives both the
	                // follow-me pan and the labels below.
	                if (_isFollowme) {
	                	if (_count < _history.getPositions().size()) {
	                		detail = _history.getPositions().get(_count);
		        			GeoPoint moveTo = new GeoPoint((int)(detail.getLatitude()*1E6), (int)(detail.getLongitude() * 1E6));
		        			_mvMap.getController().animateTo(moveTo);      	
	                	}
	        		}
	                if (_count < _history.getPositions().size()) {
	                	detail = _history.getPositions().get(_count); 
	                	 // The replay time label combines the formatted date and the locally
	                	 // formatted time of that position.
	                	 String date = DateUtils.dateToFormattedDateString(AtvHistoryMap.this, _history.getPositions().get(_count).getTime()) + " "+DateUtils.dateToLocallyFormattedTimeString(AtvHistoryMap.this, _history.getPositions().get(_count).getTime());
                         ((TextView) findViewById(R.id.page_history_map_replay_time)).setText(date);
	                 	
	                    int eventID = detail.getEvent();
	                    String eventTxt = AppUIUtils.getVehiclePositionStatusDisplayByStatusID(getApplicationContext(), eventID);
	                    
	                    //hide the posted speed
	                    CtrlSpeedLimit speedLimitCtrl = ((CtrlSpeedLimit)findViewById(R.id.page_history_map_replay_postedspeed_ctrl));
	                    // The posted-speed control and the black text colour are reset on every
	                    // refresh, so a speeding state from an earlier step does not carry over.
	                    speedLimitCtrl.setVisibility(View.GONE);
	                    ((TextView) findViewById(R.id.page_history_map_replay_speed)).setTextColor(Color.BLACK);
	                    
	                    // For event IDs 18 and 19 the speed label shows the event status text;
	                    // every other event shows the formatted speed.
	                    if (eventID == 18) {
	                    	((TextView) findViewById(R.id.page_history_map_replay_speed)).setText(eventTxt);
	                    } else if (eventID == 19) {
	                    	((TextView) findViewById(R.id.page_history_map_replay_speed)).setText(eventTxt);
	                    } else {
	                    	//show speed
	                    	((TextView) findViewById(R.id.page_history_map_replay_speed)).setText(AppUIUtils.speedToString(AtvHistoryMap.this, detail.getSpeed()));
	                    	
	                    	// When a limit applies, the company UseRoadSpeed flag is passed to
	                    	// both the limit control and the speeding check, and the speed text
	                    	// turns red if the position is over the limit.
	                    	if (AppUIUtils.showSpeedLimit(getApplicationContext(), detail)) {
	                            boolean useRoadSpeed = dataManager.getCompanyParameters().UseRoadSpeed;
	                    		speedLimitCtrl.Initialize(detail, useRoadSpeed);
	                    		speedLimitCtrl.setVisibility(View.VISIBLE);
	                    		
	                    		//show speeding text in red
	                    		if (detail.isSpeeding(detail.getSpeed(), useRoadSpeed)) {
	                    			((TextView) findViewById(R.id.page_history_map_replay_speed)).setTextColor(Color.RED);
	                    		}
	                    	}
	                    }
	                }			
	            } else if (msg.what == SHOW_POI) {
	            	// Only reveals the toggle button; POIs are loaded by REFRESH_POI.
	            	_viewShowPOI.setVisibility(View.VISIBLE);
	            } else if (msg.what == REFRESH_POI) {
	    			// The visible area is the centre plus or minus half of each span, converted
	    			// back to degrees. lon1/lat1 is the west/north corner and lon2/lat2 the
	    			// east/south corner. For example, a centre latitude of 45000000 with a span of
	    			// 20000 gives lat1 45.01 and lat2 44.99.
	    			GeoPoint p =_mvMap.getMapCenter();
	    			// bounds of the visible map area in degrees
	    			float lon1 = (float) ((p.getLongitudeE6() - _mvMap.getLongitudeSpan()/2.0f) / 1E6);
	    			float lat1 = (float) ((p.getLatitudeE6()+ _mvMap.getLatitudeSpan()/2.0f) / 1E6);
	    			float lon2 = (float) ((p.getLongitudeE6() + _mvMap.getLongitudeSpan()/2.0f) / 1E6);
	    			float lat2 = (float) ((p.getLatitudeE6() - _mvMap.getLatitudeSpan()/2.0f) / 1E6);
	    			List<CtrlPOIOverlayItem> poiList = new ArrayList<CtrlPOIOverlayItem>();		
	    			List<CPoi> listPOIs = new ArrayList<CPoi>();
	    			// Without a POI database the list stays empty. An empty overlay still replaces
	    			// the old one, which clears any pins shown before.
	    			if (dataManager.doesPoiDbExist(getApplicationContext())) {
	    				listPOIs = dataManager.getPOIsByArea(AtvHistoryMap.this, lon1, lat1, lon2, lat2);
	    				for (CPoi oPOI:listPOIs) {
	    					CtrlPOIOverlayItem item = new CtrlPOIOverlayItem(new GeoPoint((int)(oPOI.getLatitude()*1E6), (int)(oPOI.getLongitude() * 1E6)), oPOI);
	    					item.setMarker(getResources().getDrawable(R.drawable.ico_map_poi_pin));
	    					poiList.add(item);
	    				}

	    			}
	                if (_overlayPOI != null) {
	                    _mvMap.getOverlays().remove(_overlayPOI);
	                }
	
	                _overlayPOI = new CtrlPOIItemizedOverlay(_mvMap, poiList, false, getApplicationContext());
	                _mvMap.getOverlays().add(_overlayPOI);
	                _mvMap.invalidate();
	
	
	            } else if (msg.what == HIDE_POI) {
	                // Does nothing when no POI overlay is present, so repeated hides are harmless.
	                if (_overlayPOI != null) {
	                    _mvMap.getOverlays().remove(_overlayPOI);
	                    _overlayPOI = null;
	                    _mvMap.invalidate();
	                }
	            } else if (msg.what == UPDATE_ACTION) {
	                ((ImageView) findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_play);
	            }
         } catch (Resources.NotFoundException e) {
             CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
             AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
     }
        }
    };

    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Satellite mode turns the time and vehicle labels white; map mode returns them to
            // rgb(0,102,153). The icon is set to the mode a further tap would switch to.
            if(view.equals(_viewActionBarMapMode)){
                if (_mvMap.isSatellite()) {
                    _ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
                    ((TextView) findViewById(R.id.page_history_map_replay_time)).setTextColor(Color.rgb(0, 102, 153)); // set color to cyan
                    ((TextView) findViewById(R.id.page_history_map_vehicle)).setTextColor(Color.rgb(0, 102, 153)); // set color to cyan
                    _mvMap.setSatellite(false);
                } else {
                    _ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_map);
                    ((TextView) findViewById(R.id.page_history_map_replay_time)).setTextColor(Color.WHITE); // set color to white
                    ((TextView) findViewById(R.id.page_history_map_vehicle)).setTextColor(Color.WHITE); // set color to white
                    _mvMap.setSatellite(true);
                }
            }
        }
    };

    private View.OnClickListener viewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	try {
	            if (view.equals(_viewAction)) {
	                // Play or pause button. When starting, _count goes back to 1 unless the replay
	                // was paused, in which case it resumes at the current _count. A new thread is
	                // started only when none exists or the old one has finished; one still running goes on.
	                if (!_palying) {
	                	if (_threadHistoryPlay == null) {
	                    	if (!_paused) {
	                    		_count = 1;
	                    	} else {
	                    		_paused = false;
	                    	}
	                		_threadHistoryPlay = new Thread(new HistoryPlay());
	                    	_threadHistoryPlay.start();
	                	} else {
	                		if (!_threadHistoryPlay.isAlive()) {
	                        	if (!_paused) {
	                        		_count = 1;
	                        	} else {
	                        		_paused = false;
	                        	}
	                			_threadHistoryPlay = new Thread(new HistoryPlay());
	                			_threadHistoryPlay.start();	                		
	                		} else {
	                			_paused = false;
	                		}
	                	}	
	                    _palying = true;
	                    ((ImageView) findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_pause);
	                } else {
	                	// A running replay is paused. The thread exits after its current sleep,
	                	// and _paused makes the next play resume at the reached _count.
	                	if (!_paused) {
	                		_palying = false;
	    	                _paused = true;
	    	                ((ImageView) findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_play);
	                	} else {
                        	// With no thread, the replay restarts at 1. If the old thread has
                        	// finished, a new one continues from the current _count. A thread that
                        	// is still alive is left to run.
                        	if (_threadHistoryPlay == null) {
                        		_paused = false;
                        		_count = 1;
                        		_threadHistoryPlay = new Thread(new HistoryPlay());
                            	_threadHistoryPlay.start();
                        	} else {
                        		if (!_threadHistoryPlay.isAlive()) {
    	                        	_paused = false;
    	                			_threadHistoryPlay = new Thread(new HistoryPlay());
    	                			_threadHistoryPlay.start();	                		
    	                		}
                        	}	
                            _palying = true;
		                    ((ImageView) findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_pause);
	                	}
	                }
	            } else if (view.equals(_viewShowPOI)) {
	    			// Switching on loads POIs only when zoomed in far enough. Switching off
	    			// removes the overlay and hides the button only when zoomed out, so it stays
	    			// reachable while zoomed in.
	    			_isPOIShowed = !_isPOIShowed;
	    			if (_isPOIShowed) {
	    				if (_mvMap.getZoomLevel() > _mvMap.getMaxZoomLevel() - 5) {
	    					handler.sendEmptyMessage(REFRESH_POI);
	    				}
	                    _viewShowPOI.setBackgroundResource(R.drawable.btn_map_poion);
	    			} else {
	    				handler.sendEmptyMessage(HIDE_POI);
	    				if (_mvMap.getZoomLevel() <= _mvMap.getMaxZoomLevel() - 5 ) {
	    					_viewShowPOI.setVisibility(View.INVISIBLE);
	    				}
	                    _viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
	    			}
	            } else if (view.equals(_viewFollowme)) {
	                // The new setting takes effect at the next REFRESH_HISTORY, which is when the
	                // map pans.
	                _isFollowme = !_isFollowme;
	                _mvMap.invalidate();
	    			if (_isFollowme) {
	                    _viewFollowme.setBackgroundResource(R.drawable.btn_map_followon);
	    			} else {
	                    _viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);
	    			}
	            } else if (view.equals(_viewDetail)) {
	                // Opens the detail page on top of this one with a FromHistory extra of false;
	                // this page stays in the back stack.
	                Intent intent = new Intent();
	                intent.putExtra("FromHistory", false);
	                intent.setClass(AtvHistoryMap.this, AtvHistoryInfo.class);
	                startActivity(intent);
	            }
        	} catch (Exception e) {
	                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
	    			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
	        }
        }
    };

    private SeekBar.OnSeekBarChangeListener progressChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 maps to 1 because REFRESH_HISTORY always draws the positions before
            // _count. REFRESH_HISTORY detaches this listener while it moves the bar.
            if (progress == 0) {
                // Progress values 0 and 1 both end at _count 1, which draws position 0 plus the
                // last one, with the labels of position 1.
                _count = 1;
            } else {
                // For example, dragging to 7 draws positions 0 to 6 plus the final one. If a
                // replay thread is running, it carries on from the new _count.
                _count = progress;
            }
            handler.sendEmptyMessage(REFRESH_HISTORY);
        }
    };

    /**
     * Returns false because the journey is drawn as position markers in overlays, not reported to
     * the map framework as a route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    //Zooms the map to span all given points and centers it on them
    private void adjustZoomLevel(List<GeoPoint> geoPoints) {
    	try {
			// These start at the opposite extremes, so the first point sets every bound.
			int minLatitude = Integer.MAX_VALUE;
	        int maxLatitude = Integer.MIN_VALUE;
	        int minLongitude = Integer.MAX_VALUE;
	        int maxLongitude = Integer.MIN_VALUE;
	
	        for (GeoPoint geoPoint : geoPoints) {
	            minLatitude = Math.min(geoPoint.getLatitudeE6(), minLatitude);
	            minLongitude = Math.min(geoPoint.getLongitudeE6(), minLongitude);
	            maxLatitude = Math.max(geoPoint.getLatitudeE6(), maxLatitude);
	            maxLongitude = Math.max(geoPoint.getLongitudeE6(), maxLongitude);
	        }
	        // Adds 30000 microdegrees (0.03 degrees) to each span. For example, latitudes from
	        // 45100000 to 45200000 give 100000 + 30000 = 130000, and a single point still gets a
	        // span of 30000.
	        _mvMap.getController().zoomToSpan((Math.abs(minLatitude - maxLatitude)) + 30000, (Math.abs(minLongitude - maxLongitude)) + 30000);
	
	        // Integer division truncates the midpoint; for example, 45100000 and 45200000 give
	        // 45150000. The map is then animated to that point.
	        int moveToLatitude = minLatitude + (maxLatitude - minLatitude)/2;
	        int moveToLongitude = minLongitude + (maxLongitude - minLongitude)/2;
	      
	        
	        GeoPoint moveTo = new GeoPoint(moveToLatitude, moveToLongitude);
	        _mvMap.getController().animateTo(moveTo);
	
	        return;
    	} catch (Exception e) {
            // A failure here is logged and broadcast and leaves the map at its current zoom and
            // centre.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
    	}
    }
}
