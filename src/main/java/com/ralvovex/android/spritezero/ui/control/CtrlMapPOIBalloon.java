/*
 * Shows a map balloon for a point of interest with its name and address, plus a Street View
 * button. A click on the button shows a progress dialog and loads a page into a hidden WebView
 * that asks the Street View service for the nearest panorama. The page answers through a
 * JavaScript prompt, which the WebChromeClient catches and passes to JavascriptCheck.
 * JavascriptCheck then closes the dialog and either opens the Street View intent or shows a toast.
 * The dialog is shared state: the page answer, a two-second timer and the no-script branch each
 * dismiss it and set it to null, so the next click makes a new one.
 */
package com.ralvovex.android.spritezero.ui.control;

import java.util.Locale;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

public class CtrlMapPOIBalloon extends FrameLayout {

	private LinearLayout _layout;
	
	private Context _context;

	/**
	 * Coordinates in decimal degrees, set once in the constructor and read both when the page is
	 * built and when the Street View URI is composed.
	 */
	private float _lattitude, _longitude;
	
	private CDataManager dataManager = null;
	
	private View _btStreetview;
	
	private TextView _tvLabel;
	private TextView _tvAddress;

	private ProgressDialog _progressDialog;
	
	private WebView _webView;


    private OnClickListener _onClickStreetViewButton = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Only one dialog at a time; a second click while a check is running reuses the dialog
			// already shown.
			if (_progressDialog == null) {
	     		_progressDialog = ProgressDialog.show(_context, "", 
	     				_context.getString(R.string.alert_dialog_progressing), true, false);
	     	}

			try {
				
				// The WebView is made on the first click and kept for later ones; it stays GONE so
				// it never takes space in the balloon.
				if (_webView == null) {
					_webView = new WebView(_context);
					_layout.addView(_webView);
					_webView.setVisibility(View.GONE);
				}
				
				_webView.getSettings().setJavaScriptEnabled(true);
				final JavascriptCheck javascriptCheck = new JavascriptCheck(_context);
				// A new client replaces the old one on each click, so each prompt reaches the
				// JavascriptCheck made by the latest click.
				_webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onJsPrompt(WebView view, String url, String message,
							String defaultValue, JsPromptResult result) {
						// Boolean.parseBoolean yields true only for "true" in any case, so any
						// other answer counts as no Street View. confirm() closes the prompt
						// without showing a dialog, and returning true tells the WebView the
						// prompt was handled.
						if ("hasStreetview".equals(message)) {
							javascriptCheck.hasStreetview(Boolean.parseBoolean(defaultValue));
							result.confirm();
							return true;
						}
						return super.onJsPrompt(view, url, message, defaultValue, result);
					}
				});

				// A null script is treated as a network failure in the else branch below.
				String javascript = dataManager.getStreetViewScript(_context);
			
				if (javascript != null) {
					// Locale.US keeps a decimal point in %f, so a latitude of 52.5 is written
					// 52.500000 and not 52,500000, which JavaScript would read as two arguments.
					// The page answers true only when the nearest panorama lies within 100 metres
					// of the point.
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
				// Failures are logged and reported by broadcast instead of being thrown to the
				// click dispatcher.
				CLogger.getInstance(getContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
			}
		}
	};


	public CtrlMapPOIBalloon(Context context, GeoPoint geoPoint) {
		super(context);

		try {
			_context = context;
			
			dataManager = CDataManager.getInstance(_context);
			
			// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees: 37422006 becomes
			// 37.422006.
			_lattitude = geoPoint.getLatitudeE6() / 1E6F;
			_longitude = geoPoint.getLongitudeE6() / 1E6F;

			setPadding(10, 0, 10, 0);

			_layout = new LinearLayout(context);
			_layout.setVisibility(View.VISIBLE);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// When a root is given, inflate attaches the layout to _layout and returns _layout, so
			// the lookups below search its children.
			View view = layoutInflater.inflate(R.layout.control_map_poi_balloon, _layout);

			_tvLabel = (TextView) view.findViewById(R.id.control_map_poi_balloon_center_label);
			_tvAddress = (TextView) view.findViewById(R.id.control_map_poi_balloon_center_address);

			_btStreetview = (View) view.findViewById(R.id.control_map_poi_street_view);
			_btStreetview.setOnClickListener(_onClickStreetViewButton);
	
			LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
			);
			// Zero sets no gravity flags, so the layout keeps the default top-left placement.
			params.gravity = 0;
			
			addView(_layout, params);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}

	
	/**
	 * Reports the inner layout's visibility, not this frame's; Hide and SetData are what change
	 * it.
	 */
	public boolean IsShowed() {
		return _layout.getVisibility() == View.VISIBLE;
	}

	public void Hide() {
		_layout.setVisibility(View.GONE);
	}

	
	/**
	 * Makes the balloon visible again after Hide and fills the two text fields from the point of
	 * interest.
	 */
	public void SetData(final Context context, CPoi poi) {
		try {
			_layout.setVisibility(View.VISIBLE);

			_tvLabel.setText(poi.getName());
			_tvAddress.setText(poi.getAddress());
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}

	

	/**
	 * Field initialisers run before the constructor body, so this handler exists before any click
	 * and is bound to the looper of the thread that creates the view.
	 */
	private Handler longPressHandler = new Handler();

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
         * Called from onJsPrompt with the page's answer, and closes the dialog in either case.
         * When true, it opens Street View at the stored point through an ACTION_VIEW intent; for
         * 37.42, -122.08 the URI is google.streetview:cbll=37.42,-122.08&cbp=1,0,,0,1.0&mz=20.
         */
        public void hasStreetview(boolean hasStreetview) {
        	
        	if (_progressDialog != null) {
	     		_progressDialog.dismiss();
	     		_progressDialog = null;
	     	}
        	
        	if (hasStreetview){
    			// String.valueOf on a float uses a decimal point whatever the locale.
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
         * Builds the same URI as hasStreetview and starts it with no check and no dialog, using
         * the context given to the constructor.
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
    
    
}
