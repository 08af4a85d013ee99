/*
 * Shows a map balloon for either a vehicle or an alert, with a label, an address, a Street View
 * button and, for vehicles only, a vehicle details button. SetData chooses the mode: it stores one
 * of _vehicle and _alert and clears the other. When no address is known, it shows a placeholder
 * and starts a background task that resolves the address through CDataManager. The Street View
 * button shows a progress dialog and loads a hidden WebView page that answers through a prompt;
 * JavascriptCheck then opens the Street View intent or shows a toast. The click handler, the timer
 * and JavascriptCheck share the progress dialog, and each sets it to null after dismissing it.
 */
package com.ralvovex.android.spritezero.ui.control;

import java.util.Locale;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleInfo;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

public class CtrlMapVehicleBalloon extends FrameLayout {

	private LinearLayout _layout;
	
	private Context _context;

	/**
	 * The point used for the Street View check; the constructor sets it and SetData(CVehicle)
	 * replaces it, while SetData(CAlert) leaves it as it was.
	 */
	private float _lattitude, _longitude;
	
	private CDataManager dataManager = null;
	
	private View _btStreetview;
	
	private View _btVehicleInfo;
	
	private TextView _tvLabel;
	private TextView _tvAddress;

	private ProgressDialog _progressDialog;
	
	private WebView _webView;
	
	/**
	 * After a SetData call only one of _alert and _vehicle is non-null; the address tasks use this
	 * to decide whether their result still applies.
	 */
	private CAlert _alert;
	
	private CVehicle _vehicle;
	
	private ViewGroup _viewContainer;

	@SuppressWarnings("deprecation")
    private OnClickListener _onClickStreetViewButton = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			
			// Reuses the open dialog if a check is still running, so repeated clicks show only one
			// dialog.
			if (_progressDialog == null) {
	     		_progressDialog = ProgressDialog.show(_context, "", 
	     				_context.getString(R.string.alert_dialog_progressing), true, false);
	     	}

			try {
				//A hidden WebView runs the Street View check script and reports back via javascript
				if (_webView == null) {
					_webView = new WebView(_context);
					_layout.addView(_webView);
					_webView.setVisibility(View.GONE);//Hide from view
				}
				
				_webView.getSettings().setJavaScriptEnabled(true);
				//Passes the page's "hasStreetview" prompt on to JavascriptCheck
				final JavascriptCheck javascriptCheck = new JavascriptCheck(_context);
				_webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onJsPrompt(WebView view, String url, String message,
							String defaultValue, JsPromptResult result) {
						// Boolean.parseBoolean returns true only for "true" in any case; confirm()
						// closes the prompt without a dialog, and returning true stops the default
						// handling.
						if ("hasStreetview".equals(message)) {
							javascriptCheck.hasStreetview(Boolean.parseBoolean(defaultValue));
							result.confirm();
							return true;
						}
						return super.onJsPrompt(view, url, message, defaultValue, result);
					}
				});
				
				// A null script leads to the network-error branch below.
				String javascript = dataManager.getStreetViewScript(_context);
			
				if (javascript != null) {
					// Locale.US keeps a decimal point in %f, so 52.5 is written 52.500000 and not
					// 52,500000, which JavaScript would split into two arguments. The page answers
					// true only when the nearest panorama lies within 100 metres.
					String html = String.format(Locale.US,
						"<html>\n" +
							"\t<head>\n" +
								"\t\t<script>%s</script>\n" +
							"\t</head>\n" +
							"\t<body>\n" +
							"\t<script type=\"text/javascript\">\n" +
							"\t\tvar testPoint = new GLatLng(%f, %f);\n" +
							"\t\tvar svClient = new GStreetviewClient();\n" +
							"\t\tsvClient.getNearestPanoramaLatLng(testPoint, function (nearest) {\n" +
			   				"\t\t\tif ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {\n" +
			   					"\t        \tprompt('hasStreetview', 'true');\n" +
			   				"\t   \t\t} else {\n" +
			   					"\t        \tprompt('hasStreetview', 'false');\n" +
			   				"\t   \t\t}\n" +
			   			"\t   \t});\n" +
			   		"\t</script>\n" +
			   		"\t</body>\n" +
			   	"</html>", javascript, _lattitude, _longitude);
	
					_webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					// Closes the dialog after 2000 ms if the page has not answered; if the answer
					// came first, the dialog is already null and this does nothing.
					longPressHandler.postDelayed(doLongPress, 2000);
				} else {
					Toast.makeText(_context, "Network Error. Check your internet connectivity and try again." , Toast.LENGTH_SHORT).show();
					
					if (_progressDialog != null) {
						_progressDialog.dismiss();
		     			_progressDialog = null;
					}
				}
			} catch (Exception e) {
				CLogger.getInstance(getContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
			}
		}
	};



	/**
	 * Takes longitude before latitude, the reverse of the field order, so callers must pass them
	 * in this order.
	 */
	public CtrlMapVehicleBalloon(MapView mapView, float longitude, float lattitude) {
		super(mapView.getContext());

		try {
			_context = mapView.getContext();
			
			dataManager = CDataManager.getInstance(_context);
			
			_longitude = Float.valueOf(longitude);
			_lattitude = Float.valueOf(lattitude);

			// Left and right padding are raw pixels. The bottom is 5.33 dp converted to pixels and
			// truncated: at density 2.0, 10.66 becomes 10.
			setPadding(10, 0, 10, (int) (5.33 * getResources().getDisplayMetrics().density));

			_layout = new LinearLayout(mapView.getContext());
			_layout.setVisibility(View.VISIBLE);

			LayoutInflater layoutInflater = (LayoutInflater) mapView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// When a root is given, inflate attaches the layout to _layout and returns _layout, so
			// the lookups below search inside _layout.
			View view = layoutInflater.inflate(R.layout.control_map_vehicle_balloon, _layout);

			_tvLabel = (TextView) view.findViewById(R.id.control_map_vehicle_balloon_center_label);
			_tvAddress = (TextView) view.findViewById(R.id.control_map_vehicle_balloon_center_address);

			_btStreetview = (View) view.findViewById(R.id.control_map_vehicle_street_view);
			_btStreetview.setOnClickListener(_onClickStreetViewButton);
			
			_btVehicleInfo = (View) view.findViewById(R.id.control_map_vehicle_info);
			// Opens vehicle details for the current vehicle by its id; the button is hidden in
			// alert mode, where _vehicle is null.
			_btVehicleInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent vehicleInfo = new Intent(_context, AtvVehicleInfo.class);
					vehicleInfo.putExtra("com.ralvovex.android.spritezero.extra.vehicle.id", _vehicle.getId());
					_context.startActivity(vehicleInfo);					
				}		
			});
	
			LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
			);
			// Zero sets no gravity flags, so the layout keeps the default top-left placement.
			params.gravity = 0;
			
			addView(_layout, params);
			
			_viewContainer = (ViewGroup)view.findViewById(R.id.control_map_vehicle_balloon_frame);
			// Keeps the frame's drawing cache after animations instead of rebuilding it each time.
			_viewContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		} catch (Exception e) {
			CLogger.getInstance(getContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}

	
	/**
	 * Reports the inner layout's visibility, which Hide, Show and SetData(CVehicle) change; the
	 * frame itself is not hidden here.
	 */
	public boolean IsShowed() {
		return _layout.getVisibility() == View.VISIBLE;
	}

	public void Hide() {
		_layout.setVisibility(View.GONE);
	}

	public void Show() {
		_layout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Switches to vehicle mode. Clearing _alert stops a pending alert address task from
	 * overwriting this vehicle's address when that task finishes.
	 */
	public void SetData(CVehicle vehicle) {
		try {
			_btVehicleInfo.setVisibility(View.VISIBLE);
			_vehicle = vehicle;
			_alert = null;
			Float lattitude = vehicle.getPosition().getLatitude();
			Float longitude = vehicle.getPosition().getLongitude();
			_lattitude = Float.valueOf(lattitude);
			_longitude = Float.valueOf(longitude);
			
			_layout.setVisibility(View.VISIBLE);

			_tvLabel.setText(vehicle.getLabel());
			// A null or empty address shows the resolving text and starts a lookup off the UI
			// thread; onPostExecute replaces the text when the lookup ends.
			if (vehicle.getPosition().getAddress() != null && !vehicle.getPosition().getAddress().equals("")) {
				_tvAddress.setText(vehicle.getPosition().getAddress());
			} else {
				_tvAddress.setText(_context.getString(R.string.address_resolving));
				new ResolvePositionAddressTask().execute(vehicle.getPosition());
			}
			
		} catch (Exception e) {
			CLogger.getInstance(getContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}
	
	
	
	/**
	 * Switches to alert mode: hides the vehicle details button and clears _vehicle, so a pending
	 * position task leaves the address alone. Coordinates and visibility are not touched.
	 */
	public void SetData(CAlert alert) {
		try {
			_btVehicleInfo.setVisibility(View.GONE);
			_alert = alert;
			_vehicle = null;
			_tvLabel.setText(alert.getVehicleLabel());
			
			if (alert.getAddress() != null && !alert.getAddress().equals("")) {
				_tvAddress.setText(alert.getAddress());
			} else {
				_tvAddress.setText(_context.getString(R.string.address_resolving));
				new ResolveAlertAddressTask().execute(alert);
			}
			
		} catch (Exception e) {
			CLogger.getInstance(getContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}
	
	

	/**
	 * Field initialisers run before the constructor body, so this handler exists before any click
	 * and is bound to the looper of the creating thread.
	 */
	private Handler longPressHandler = new Handler();

	/**
	 * The click handler posts this as a timeout for the progress dialog.
	 */
	public final Runnable doLongPress = new Runnable() {
		@Override
		public void run() {
			if (_progressDialog != null) {
				_progressDialog.dismiss();
				_progressDialog = null;
			}
		}
	};

	//This allows us to get back the an indication of Steetview
    public class JavascriptCheck {
    	private final Context context;
    	
    	public JavascriptCheck(Context context) {
    		this.context = context;
    	}
    	
        /**
         * Called from onJsPrompt. Closes the dialog, then either opens Street View at the current
         * point or shows a toast; for 37.42, -122.08 the URI is
         * google.streetview:cbll=37.42,-122.08&cbp=1,0,,0,1.0&mz=20.
         */
        public void hasStreetview(boolean hasStreetview) {
        	
        	if (_progressDialog != null) {
	     		_progressDialog.dismiss();
	     		_progressDialog = null;
	     	}
        	
        	if (hasStreetview){
    			// String.valueOf on a float does not depend on the locale, so the URI always uses
    			// a decimal point.
    			final String vehicleLatStreet = String.valueOf(_lattitude);
    			final String vehicleLongStreet = String.valueOf(_longitude);
    			final String bearing = "0";
    			final String pitch = "0";
    			final String mapZoom = "1.0";
    			final String mz = "20";
    			final String strUrlStreetview = "google.streetview:cbll="+vehicleLatStreet+","+vehicleLongStreet+"&cbp=1,"+bearing+",,"+pitch+","+mapZoom+"&mz="+mz;
				android.content.Intent StreetViewInt = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(strUrlStreetview));
				getContext().startActivity(StreetViewInt);
        	}
        	else {
        		Toast.makeText(context, "Sorry, Streetview is not available for this location.", Toast.LENGTH_LONG).show();
        	}
        }
        
        /**
         * Opens the same Street View URI as hasStreetview, with no availability check and no
         * dialog.
         */
        public void directStreetview() {
        	final String vehicleLooUrl = String.valueOf(_lattitude);
			final String vehicleStringLongUrl = String.valueOf(_longitude);
			final String bearing = "0";
			final String pitch = "0";
			final String mapZoom = "1.0";
			final String mz = "20";
			final String strUrlStreetview = "google.streetview:cbll="+vehicleLooUrl+","+vehicleStringLongUrl+"&cbp=1,"+bearing+",,"+pitch+","+mapZoom+"&mz="+mz;
			android.content.Intent StreetViewInt = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(strUrlStreetview));
			context.startActivity(StreetViewInt);
        }
        
        public void toast(String part) {
        	Toast.makeText(context, part, Toast.LENGTH_SHORT).show();
        } 
    }
    
	/**
	 * Runs the lookups on a background thread. onPostExecute runs on the UI thread and shows the
	 * stored alert's address, or empty text if the address is still null. If SetData(CVehicle) ran
	 * in the meantime, _alert is null and the text is left alone.
	 */
	private class ResolveAlertAddressTask extends AsyncTask<CAlert, Void, Void> {
		@Override
	    protected Void doInBackground(CAlert... params) {
			for (CAlert alert : params) {		
				dataManager.resolveAlertAddress(_context, alert);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (_alert != null) {
				_tvAddress.setText(_alert.getAddress() == null ? "" : _alert.getAddress());
			}
		}
	}
	
	/**
	 * Follows the same pattern for vehicle positions. The result is read from the current
	 * vehicle's position, so if another vehicle was set in the meantime, that vehicle's address is
	 * shown instead.
	 */
	private class ResolvePositionAddressTask extends AsyncTask<CPosition, Void, Void> {
		@Override
	    protected Void doInBackground(CPosition... params) {
			for (CPosition position : params) {		
				dataManager.resolvePositionAddress(_context, position);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (_vehicle != null) {
				_tvAddress.setText(_vehicle.getPosition().getAddress() == null 
						? "" : _vehicle.getPosition().getAddress());
			}
		}
	}

    
}
