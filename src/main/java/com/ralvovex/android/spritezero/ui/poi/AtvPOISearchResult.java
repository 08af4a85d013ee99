/*
 * Lists geocoder results held in AppUIShareData so the user can pick one. Each row shows the
 * address as formatted by GeocodeUtility. Tapping a row stores that Address back as the chosen
 * search address, sets RESULT_OK and closes. The caller reads the choice from shared state, not
 * from the result intent. Without loaded data the activity opens the login screen instead.
 */
package com.ralvovex.android.spritezero.ui.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.GeocodeUtility;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

/**
 * Activity for Show the POI search result
 */
public class AtvPOISearchResult extends Activity {
    
	private ListView _listView;
	private AdpSearchResult _adpSearchResult;
	private List<Address> _searchAddresses;
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.page_poi_search_result);
            
            // Without loaded data the login screen is started and this screen closes.
            if(!((AppUIShareData)this.getApplication()).isDataLoaded())
            {
                Intent intent = new Intent();
                intent.setClass(AtvPOISearchResult.this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }
            
            // Read once here; the adapter and the click handler both index this same list, so a
            // row position maps directly to an address.
            _searchAddresses = ((AppUIShareData)getApplication()).getSearchAddresses();
            _listView = (ListView)this.findViewById(R.id.page_poi_search_result_center);
            _adpSearchResult = new AdpSearchResult();
            _listView.setAdapter(_adpSearchResult);
            _listView.setOnItemClickListener(searchResultOnClickListener);
            
        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName()); 
        }
    }
    
    private AdapterView.OnItemClickListener searchResultOnClickListener = new AdapterView.OnItemClickListener()
    {
    	public void onItemClick(AdapterView<?> av, View v, int position, long id)
    	{
    		// The adapter's position matches the list index, so this is the address shown in the
    		// tapped row.
    		Address addr = _searchAddresses.get(position);
    		((AppUIShareData)getApplication()).setSearchAddress(addr);
    		
    		// No data Intent is attached; the chosen address reaches the caller only through the
    		// shared application state.
    		setResult(RESULT_OK);
    		finish();
    		
    	}
    };
    
    private class AdpSearchResult extends BaseAdapter
    {
        public int getCount() {
            return _searchAddresses.size();
        }

        public Object getItem(int position) {
            return _searchAddresses.get(position);
        }

        public long getItemId(int position) {
            // There are no stable ids, so the row position serves as the id.
            return position;
        }
        
        /**
         * If building the row throws, the recycled convertView (null when there is none) is
         * returned after logging.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                
                LinearLayout ll;
                // Rows are recycled; the layout root must be a LinearLayout for both the new and
                // the reused case.
                if (convertView == null) 
                {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ll = (LinearLayout)vi.inflate(R.layout.page_poi_search_result_item, null);
                }
                else
                {
                    ll = (LinearLayout)convertView;
                }
                view = ll;
                
                Address addr = _searchAddresses.get(position);
                TextView tv = (TextView)ll.findViewById(R.id.page_poi_search_result_item_label);
                tv.setText(this.getAddress(addr));
                
            } catch (Exception ex) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName()); 
            }
            return view;
        }
        
        private String getAddress(Address addr)
        {
        	return GeocodeUtility.addressToString(addr);
        }
    }
    
    
}
