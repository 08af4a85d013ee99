/*
 * Balloon view that shows an address and a street view button for one map point, whose latitude
 * and longitude are fixed when it is built. Pressing the button shows a progress dialog and loads
 * a hidden WebView page that asks the street view service whether a panorama lies within 100 of
 * the point. The page reports back through the JavascriptCheck object bound as Android. The
 * callback, a 2-second timeout and the no-script path each dismiss the shared progress dialog and
 * null it, so whichever runs later finds nothing to dismiss. Visibility is toggled on the inner
 * layout, not on the balloon itself.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.ralvovex.android.common.extensions.AddressExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Locale;

public class CtrlMapAddressBalloon extends FrameLayout
{
	private CDataManager dataManager = null;
	private Context _context;
	private LinearLayout _layout;
	private TextView _tvAddress;
	private View _btStreetview ;
	/**
	 * Degrees derived from the E6 point in the constructor; both feed the street view URI and the
	 * check page.
	 */
	private float _lattitude;
	private float _longitude;
	private WebView _webView;
	private ProgressDialog _progressDialog;
	
	/**
	 * Methods here are called from the page's script through the name Android.
	 */
	public class JavascriptCheck {
		private final Context context;
		
		public JavascriptCheck(Context context) {
			this.context = context;
		}
	
		public void hasStreetview(boolean result) {
		
		// Dismissed first so the dialog closes whether or not street view is found.
		if(_progressDialog != null)
		{
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	
		if(result) {
				String aString = String.valueOf(_lattitude);
				String bstring =String.valueOf(_longitude);
				String cString = "0";
				String dString = "0";
				String eString = "1.0";
				String fString = "20";
				// Builds the street view URI from the point with fixed cbp and mz values; a
				// latitude of 48.858 gives cbll=48.858 followed by the longitude.
				String streetViewURI = String.format("google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s", aString, bstring, cString,dString,eString,fString);
				  
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(streetViewURI));
				getContext().startActivity(intent);
				
		} else {	
				
				// Duration 1 is the value of Toast.LENGTH_LONG.
				Toast.makeText(context, "Sorry, Streetview is not available for this location.", 1).show();
			
		}
	}	
	
		/**
		 * Opens street view for the point directly, without the availability check, using the
		 * context held by this helper.
		 */
		public void directStreetview(){
			String aString = String.valueOf(_lattitude);
			String bstring =String.valueOf(_longitude);
			String cString = "0";
			String dString = "0";
			String eString = "1.0";
			String fString = "20";
			String streetViewURI = String.format("google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s", aString, bstring, cString,dString,eString,fString);
			  
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(streetViewURI));context.startActivity(intent);
	}

		public void toast(String aMessage)
		{
			Toast.makeText(context, aMessage, Toast.LENGTH_SHORT).show();
		}
	}
		
	private View.OnClickListener _onClickStreetViewButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A dialog already open is reused, so repeated presses do not stack dialogs.
			if(_progressDialog == null)
			{
				_progressDialog = ProgressDialog.show(_context, "", _context.getString(R.string.alert_dialog_progressing), true, false);
			}
					
			try{
				// The WebView is created once, attached invisibly to the layout, and reused by
				// later presses.
				if(_webView == null)
				{
					_webView = new WebView(_context);
					_layout.addView(_webView);
					_webView.setVisibility(View.GONE);
				}
				
				_webView.getSettings().setJavaScriptEnabled(true);
				// Each press binds a fresh JavascriptCheck under the same name Android.
				_webView.addJavascriptInterface(new JavascriptCheck(_context),"Android");
	
				// A null script is treated as a network failure in the else branch below.
				String script = dataManager.getStreetViewScript(_context);
				
				// Locale.US in the format below keeps %f writing a dot as decimal separator, e.g.
				// 48.858000, so the coordinates are valid JavaScript numbers under any device
				// locale.
				if(script!=null){
					// Hidden page that asks the street view service for a panorama near the point
					String page = String.format(Locale.US,
					"<html>\n" +
					"\t<head>\n" +
					"\t\t<script>%s</script>\n" +
					"\t</head>\n" +
					"\t<body>\n" +
					"\t<script type=\"text/javascript\">\n" +
					"\t\tvar testPoint = new GLatLng(%f, %f);\n" +
					"\t\tvar svClient = new GStreetviewClient();\n" +
					"\t\tsvClient.getNearestPanoramaLatLng(testPoint, function (nearest) {\n" +
					"\t\t\tif ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {\n"+
					"\t        \tAndroid.hasStreetview(true);\n" +
					"\t   \t\t} else {\n" +
					"\t        \tAndroid.hasStreetview(false);\n" +
					"\t   \t\t}\n" +
					"\t   \t});\n" +
					"\t</script>\n" +
					"\t</body>\n" +
					"</html>", 
					script, _lattitude, _longitude);
					
					// Null base URL and history URL; the page answers by calling
					// Android.hasStreetview.
					_webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
					// After 2000 ms doLongPress closes the dialog if the page has not called back
					// by then.
					longPressHandler.postDelayed(doLongPress, 2000);
				}else{
					Toast.makeText(_context, "Network Error. Check your internet connectivity and try again.", Toast.LENGTH_SHORT).show();
					if(_progressDialog != null)
					{
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				}
				
			}catch(Exception e)
			{
				CLogger.getInstance(getContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
			}	
		}
	};
	
	/**
	 * Created on the thread that builds the balloon, so doLongPress runs on that thread's looper.
	 */
	private Handler longPressHandler = new Handler();
	// Dismisses the progress dialog if the street view check has not answered in time
	public final Runnable doLongPress = new Runnable() {
	    public void run() {
	        if (_progressDialog != null)
			{
	        	_progressDialog.dismiss();
	        	_progressDialog = null;
			}
	    }
	};

	public CtrlMapAddressBalloon(Context context,GeoPoint gPoint) 
	{
		super(context);
		
		try
		{
			_context = context;
		    dataManager = CDataManager.getInstance(_context);
			// E6 integers become degrees: 48858000 gives 48.858.
			_lattitude=((float)gPoint.getLatitudeE6()/1E6f);
			_longitude=((float)gPoint.getLongitudeE6()/1E6f);
	
			// 10 px horizontal padding around the balloon content.
			setPadding(10, 0, 10, 0);
			
			_layout = new LinearLayout(context);
			_layout.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating into _layout attaches the layout's views to it; the returned view is
			// _layout, used below to find the address text and button.
			View view = inflater.inflate(R.layout.control_map_near_balloon, _layout);
			
			_tvAddress = (TextView) view.findViewById(R.id.control_map_near_balloon_center_address);
			_btStreetview = view.findViewById(R.id.control_map_near_street_view);
			_btStreetview.setOnClickListener(_onClickStreetViewButton);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
															ViewGroup.LayoutParams.WRAP_CONTENT);
			
			lp.gravity = Gravity.NO_GRAVITY;
			
			addView(_layout, lp);
		}
		catch(Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}
	
	public boolean IsShowed()
	{
		// Reports only the inner layout's visibility; the balloon itself stays attached to the map
		// when hidden.
		return _layout.getVisibility() == View.VISIBLE;
	}
	
	public void Hide()
	{
		_layout.setVisibility(View.GONE);
	}
	
	public void Show()
	{
		_layout.setVisibility(View.VISIBLE);
	}
	
	public void SetData(Context context,Address address)
	{
		try
		{
			// Setting data also makes the balloon visible again after Hide.
			_layout.setVisibility(View.VISIBLE);
			
			// The address_unknow string is passed as the fallback text for AddressExt.getAddress.
			_tvAddress.setText(AddressExt.getAddress(address, _context.getString(R.string.address_unknow)));
		}
		catch(Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}	
	}
}
