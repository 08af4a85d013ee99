/*
 * Lets the user pick a POI type from a list, and tapping a row stores that CPoiType in the shared
 * AppUIShareData and closes the screen. If shared data is not loaded, onCreate sends the user to
 * AtvLogin; otherwise it copies the types from CDataManager into _poiTypes. The adapter and the
 * click listener both read _poiTypes by list position, so row p stands for element p.
 */
package com.ralvovex.android.spritezero.ui.poi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPoiType;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvPOIType extends FmAbstractActivity {

	private ListView _listView;
	private AdpPOIType _adpPOIType;
	private List<CPoiType> _poiTypes;
	private CDataManager dataManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.page_poi_type);
			
			// Without loaded data the screen opens AtvLogin, finishes itself and returns, so
			// _poiTypes and the list view are never set up.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				this.startActivity(intent);
				finish();
				return;
			}
			Context context = this.getApplicationContext();
			dataManager = CDataManager.getInstance(context);
			
			// Each type from getPOITypes is added to a new list that this activity owns, in the
			// order the data manager yields them, and that order fixes the row order.
			_poiTypes = new ArrayList<CPoiType>();
			for ( CPoiType pType : dataManager.getPOITypes(context)) {
				_poiTypes.add(pType);
			}
			
			_listView = (ListView) this.findViewById(R.id.page_poi_type_center);
			_adpPOIType= new AdpPOIType();
			_listView.setAdapter(_adpPOIType);

			// The listener is an instance field, so its initializer has already run by the time
			// onCreate uses it here.
			_listView.setOnItemClickListener(poiTypeOnClickListener);	
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	AdapterView.OnItemClickListener poiTypeOnClickListener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The clicked position indexes _poiTypes directly, which matches the row the
				// adapter drew for that position.
				CPoiType poiType = _poiTypes.get(position);
				((AppUIShareData) getApplication()).setPOIType(poiType);
				// Finishing right after setPOIType leaves the choice in AppUIShareData for
				// whichever screen reads it next.
				AtvPOIType.this.finish();	
			}
	};
	
/**********************************************************************************************************************************************/	
	
/// Inner Class
	
/**	
* 	List adapter
* 	for the POI types
* 
*/

	private class AdpPOIType extends BaseAdapter {

		public AdpPOIType() {}
		
		public int getCount() {
			return _poiTypes.size();
		}

		public Object getItem(int position) {
			return _poiTypes.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// A recycled row from the ListView is reused as is, and a new page_poi_type_item
				// row is inflated, with no parent view, only when none is given.
				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout) layoutInflater.inflate(
							R.layout.page_poi_type_item, null);
					
				}
				// Every row is refilled from scratch, with the icon from
				// AppUIUtils.getPoiTypeIcoResID and the label from getName, so a reused row does
				// not keep the previous row's icon or text.
				CPoiType poiType = _poiTypes.get(position);
				((ImageView) convertView.findViewById(R.id.page_poi_type_item_image)).setImageResource(AppUIUtils.getPoiTypeIcoResID(poiType));
				((TextView) convertView.findViewById(R.id.page_poi_type_item_label)).setText(poiType.getName());
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}

			return convertView;		
		}
	}
}
