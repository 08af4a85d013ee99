/*
 * Shows one recorded journey for the first selected vehicle: a header with the vehicle label, an
 * optional driver label, start date, distance, duration and idling, and below it a list with one
 * row per recorded position. All data comes from the application object, which must already hold
 * loaded data and a history, otherwise the screen sends the user to login or simply closes. Rows
 * are bound by the inner adapter, which queues addresses still missing near the shown row for a
 * background task. That task resolves them through the data manager and then refreshes the list.
 */
package com.ralvovex.android.spritezero.ui.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlSpeedLimit;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvHistoryInfo extends FmAbstractActivity
{
	private CVehicle _vehicle;
	private CJourney _history;	
	private ListView _listView;
	private AdpHistoryInfo _adpHistoryInfo;
	private View _viewLogoHomeButton;
	/**
	 * Shared by onCreate, the background task and the adapter; set at the start of onCreate.
	 */
	private CDataManager dataManager = null;
	/**
	 * Company setting passed to the speed limit control and the speeding check.
	 */
	private boolean _allowRoadSpeed = false;
    /**
     * Positions already queued for address lookup; the shown code only adds to it, so a position
     * is never queued twice.
     */
    private List<CPosition> _resolvingPositions;
    
    /**
     * doInBackground runs off the UI thread and resolves each position in turn; onPostExecute runs
     * on the UI thread once the whole batch is done and redraws the rows. The cast is needed
     * because the adapter passes the result of toArray(), which is an Object array.
     */
    private class ResolvePositionAddressTask extends AsyncTask<Object, Void, Void> {
    	@Override
    	protected Void doInBackground(Object... positions) {
    		for(Object position:positions){
    			dataManager.resolvePositionAddress(AtvHistoryInfo.this, (CPosition)position);
    		}
    		return null;
    	}
    
    	@Override
    	protected void onPostExecute(Void result) {
    		_adpHistoryInfo.notifyDataSetChanged();
    	}
    }
        
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_history_info);
			
            dataManager = CDataManager.getInstance(getApplicationContext());
    		// Without loaded data the rest of onCreate would read empty state, so it opens login,
    		// finishes this screen and returns early.
    		if(!((AppUIShareData) getApplication()).isDataLoaded()){
    			Intent intent = new Intent();
    			intent.setClass(this, AtvLogin.class);
    			this.startActivity(intent);
    			finish();
    			return;
    		}
    		_allowRoadSpeed = dataManager.getCompanyParameters().UseRoadSpeed;
    		
			// The adapter reads getPositions() with no null check, and a vehicle at index 0 is
			// needed, so either gap closes the screen.
			if(((AppUIShareData)getApplication()).getHistory() == null ||
				((AppUIShareData)getApplication()).getHistory().getPositions() == null ||
				((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0)
			{
				finish();
				return;
			}
	
			
			TextView tvActionBar = (TextView)this.findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_history_info_action_bar));
			
			// Only the first selected vehicle is shown, even when several are selected.
			_vehicle = ((AppUIShareData)getApplication()).getSelectedVehicles().get(0);
			_history = ((AppUIShareData)getApplication()).getHistory();
			
			((TextView)findViewById(R.id.page_history_info_vehicle)).setText(_vehicle.getLabel());
			
			//show possible driver
			String drvLabelString = AppUIUtils.getDriverLabel(dataManager, _vehicle);
			TextView tvDrvLabel = (TextView)findViewById(R.id.page_history_info_driver);
			//set visibility
			if(drvLabelString.length() > 0) {
				//make room for the driver label
				RelativeLayout rl = (RelativeLayout)findViewById(R.id.page_history_info_top2);
				// Doubles the header height so the driver label fits as a second line, for example
				// 40 becomes 80.
				RelativeLayout.LayoutParams p = 
						(RelativeLayout.LayoutParams)rl.getLayoutParams();
				p.height = (2*p.height);				
				//set value
				tvDrvLabel.setText(drvLabelString);
				//make visible
				tvDrvLabel.setVisibility(View.VISIBLE);
			}
			else {
				tvDrvLabel.setVisibility(View.GONE);
			}
			((TextView)findViewById(R.id.page_history_info_date)).setText(DateUtils.dateToFormattedDateString(this, _history.getStartTime()));
			((TextView)findViewById(R.id.page_history_info_summary_distance)).setText(AppUIUtils.distanceToString(getApplicationContext(), _history.getDistance()));
			((TextView)findViewById(R.id.page_history_info_summary_duration)).setText(_history.getDuration() + " Min(s)");
			((TextView)findViewById(R.id.page_history_info_summary_idling)).setText(_history.getIdling() + " Min(s)");
		
			_listView = (ListView)findViewById(R.id.page_history_info_center); 
			_adpHistoryInfo = new AdpHistoryInfo();
			_listView.setAdapter(_adpHistoryInfo);
			
			_viewLogoHomeButton = (View)findViewById(R.id.control_action_bar_pebble);
			
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					Intent intent = new Intent();
					intent.setClass(AtvHistoryInfo.this, AtvHome.class);
					AtvHistoryInfo.this.startActivity(intent);
				}
			});
			
			// Must exist before getView runs; rows are laid out only after onCreate returns.
			_resolvingPositions = new ArrayList<CPosition>();
		}
		catch(Exception e){
			// Any failure during setup is logged and broadcast instead of crashing the activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,getClass().getName());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A first back press finishes the screen. Other keys and repeated back events return
		// false, so they are not consumed here.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			result = true;
		}

		return result;
	}
	
	/**
	 * Each row is one position of the shared history, and its item id is simply its index.
	 */
	private class AdpHistoryInfo extends BaseAdapter
	{
		
		public AdpHistoryInfo()
		{
		}
		
		@Override
		public int getCount()
		{
			return _history.getPositions().size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return _history.getPositions().get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			try{
				// Recycled row views are reused, so every field below is set again on each bind.
				if(convertView == null){
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					convertView = (LinearLayout)li.inflate(R.layout.page_history_info_item, null);
				}
				
				//Get History Position Detail
				final CPosition historyDetail = _history.getPositions().get(position);
				
				((TextView)convertView.findViewById(R.id.page_history_info_item_time)).setText(DateUtils.dateToLocallyFormattedTimeString(AtvHistoryInfo.this, historyDetail.getTime()));
				
				//resolve addresses of this and the next few positions in the background
				List<CPosition> positionToBeResovled = new ArrayList<CPosition>();
				// Looks ahead from the shown row through at most five positions. For row 3 of 10,
				// indices 3 to 7 are checked. Those with a null or empty address get the
				// placeholder text and are queued. Because the placeholder makes the address
				// non-empty, later binds skip them until the real address replaces it.
				if(!_resolvingPositions.contains(historyDetail)){
					for(int i = position;i<_history.getPositions().size();i++){
						if(i<position+5){
							if(_history.getPositions().get(i) != null){
								if(_history.getPositions().get(i).getAddress() == null || _history.getPositions().get(i).getAddress().equals("")){
									positionToBeResovled.add(_history.getPositions().get(i));
									_resolvingPositions.add(_history.getPositions().get(i));
									_history.getPositions().get(i).setAddress(getString(R.string.address_resolving));
								}
							}
						}
					}
				}
				// One task is started per batch, and only when something was queued.
				if(positionToBeResovled.size() > 0){
                	new ResolvePositionAddressTask().execute(positionToBeResovled.toArray());
				}		
				
				// Shows the address or the placeholder once it is non-empty.
				if(_history.getPositions().get(position)!=null && _history.getPositions().get(position).getAddress() != null && !_history.getPositions().get(position).getAddress().equals("")){
					((TextView)convertView.findViewById(R.id.page_history_info_item_address)).setText(historyDetail.getAddress());
				}
				((TextView)convertView.findViewById(R.id.page_history_info_item_status_speed)).setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(historyDetail.getEvent()));
				
				
				int event = historyDetail.getEvent();
				String status = AppUIUtils.getVehiclePositionStatusDisplayByStatusID(getApplicationContext(), event);
				// Event 1 shows the speed; every other event shows its status label.
				if(event == 1){
					((TextView)convertView.findViewById(R.id.page_history_info_item_status_speed)).setText(AppUIUtils.speedToString(AtvHistoryInfo.this, historyDetail.getSpeed()));
				}
				else{
					((TextView)convertView.findViewById(R.id.page_history_info_item_status_speed)).setText(status);
				}
				
				CtrlSpeedLimit speedControl = ((CtrlSpeedLimit)convertView.findViewById(R.id.page_history_info_item_speed_limit_ctrl));
				// Hidden and set to grey on each bind, because a recycled row may still show a
				// previous row's speed control or red text.
				speedControl.setVisibility(View.GONE);
				((TextView)convertView.findViewById(R.id.page_history_info_item_status_speed)).setTextColor(Color.rgb(102, 102, 102));
				// event 18 gets no speed display
				if (event != 18){
					// For events other than 18, the label overrides the speed only when it reads
					// "Shutdown". Otherwise the speed is shown, and the limit control appears when
					// showSpeedLimit allows it.
					if (status.equals("Shutdown")) {
						((TextView)convertView.findViewById(R.id.page_history_info_item_status_speed)).setText(status);
					}else {
						((TextView)convertView.findViewById(R.id.page_history_info_item_status_speed)).setText(AppUIUtils.speedToString(AtvHistoryInfo.this, historyDetail.getSpeed()));
						if (AppUIUtils.showSpeedLimit(getApplicationContext(), historyDetail)){
							//show speed control
							speedControl.Initialize(historyDetail,_allowRoadSpeed);
							speedControl.setVisibility(View.VISIBLE);
							// Speed above the limit turns the text red, using the road speed limit
							// when the company allows it.
							if (historyDetail.isSpeeding(historyDetail.getSpeed(),_allowRoadSpeed)) {
								((TextView)convertView.findViewById(R.id.page_history_info_item_status_speed)).setTextColor(Color.RED);
							}
						}
					}
				}

				
				LinearLayout ptoView = (LinearLayout)convertView.findViewById(R.id.page_history_info_item_pto);
				
				// Clears PTO entries left from a previously bound position before adding this
				// one's.
				ptoView.removeAllViews();
				if(historyDetail.getPTOs() != null){
					for(String pto: historyDetail.getPTOs()){
						TextView item = new TextView(AtvHistoryInfo.this);
						item.setTextSize(14);
						
						// Entries ending in "on" are green and those ending in "off" are red; any
						// other entry keeps the default text color.
						if(pto.endsWith("on")){
							item.setTextColor(Color.rgb(0, 153, 51));
						}
						if(pto.endsWith("off")){
							item.setTextColor(Color.rgb(255, 0, 0));
						}
						item.setText(pto);
						
						ptoView.addView(item);
					}
				}
				
				return convertView;
			}
			catch(Exception e){
				// The failure is logged and broadcast, and then null is returned for the row.
				do {
					CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
					AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,getClass().getName());
					try {
						return null;
					}
					catch(Exception eInner) {
						e = eInner;
					}
				}while(true);
			}
		}
	}
}
