/*
 * Lets the user pick an alert type from a fixed list and returns it through the shared application
 * object. onCreate checks that data is loaded, fills _alertTypes with type codes in display order
 * and binds an adapter that shows an icon and a label for each code. Tapping a row stores that
 * code with setAlertType, sets RESULT_OK and closes the screen. The list index is what ties each
 * adapter row to its stored code.
 */
package com.ralvovex.android.spritezero.ui.alert;

import android.app.Activity;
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
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Display dialog for selecting alert event.
 * 
 */
public class AtvAlertType extends FmAbstractActivity {

	private List<Integer> _alertTypes;
	private ListView _listView;
	private AdpAlertType _adpAlertType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Must come before setContentView; the framework throws if a window feature is
			// requested after content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_alert_type);

			// Without loaded data the login screen is started and this screen closes.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(AtvAlertType.this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// alert type codes, in display order
			_alertTypes = new ArrayList<Integer>();
			_alertTypes.add(Integer.valueOf(2));
			_alertTypes.add(Integer.valueOf(15));
			_alertTypes.add(Integer.valueOf(13));
			_alertTypes.add(Integer.valueOf(14));
			_alertTypes.add(Integer.valueOf(5));
			_alertTypes.add(Integer.valueOf(6));
			_alertTypes.add(Integer.valueOf(7));
			_alertTypes.add(Integer.valueOf(8));
			_alertTypes.add(Integer.valueOf(11));
			_alertTypes.add(Integer.valueOf(1));
			_alertTypes.add(Integer.valueOf(4));
			_alertTypes.add(Integer.valueOf(16));

			_listView = (ListView) AtvAlertType.this.findViewById(R.id.page_alert_type_center);
			_adpAlertType = new AdpAlertType();
			_listView.setAdapter(_adpAlertType);
			_listView.setOnItemClickListener(alertTypeOnClickListener);

		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	/**
	 * Implements event listener & handler
	 */
	private AdapterView.OnItemClickListener alertTypeOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			try {
				// Rows map one-to-one to list entries, so the position picks the code directly;
				// e.g. tapping the third row stores 13.
				Integer alertType = _alertTypes.get(position);
				((AppUIShareData) getApplication()).setAlertType(alertType);
				// The caller only learns that a choice was made; the chosen type itself travels
				// through AppUIShareData, not through a result intent.
				AtvAlertType.this.setResult(Activity.RESULT_OK);
				AtvAlertType.this.finish();
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	private class AdpAlertType extends BaseAdapter {

		public AdpAlertType() {
		}

		@Override
		public int getCount() {
			return _alertTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return _alertTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the ID, which stays stable because the list never changes
			// after onCreate.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Row views are recycled: a new row is inflated only when convertView is null,
				// otherwise its icon and label are overwritten for the new position.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) AtvAlertType.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout) inflater.inflate(R.layout.page_alert_type_item, null);
				}

				Integer alertType = _alertTypes.get(position);

				ImageView ivImage = (ImageView) convertView.findViewById(R.id.page_alert_type_item_image);
				ivImage.setImageResource(AppUIUtils.getAlertTypeIcoResID(alertType));

				TextView tvLabel = (TextView) convertView.findViewById(R.id.page_alert_type_item_label);
				tvLabel.setText(AppUIUtils.getAlertTypeDisplay(AtvAlertType.this, alertType.intValue()));

			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}

			return convertView;
		}
	}
}
