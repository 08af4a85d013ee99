/*
 * Draws one bitmap marker centred on a fixed GeoPoint and manages an optional balloon view for it.
 * Each tap reaches updateBalloon, which first hides the balloon and shows it again only when the
 * tapped pixel is close to the marker pixel, then animates the map to the tap. Callers can use
 * updateBalloon(mapView) to re-place the balloon at the marker without a tap. Errors are logged
 * and broadcast, and a failed tap returns false.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.ralvovex.android.common.extensions.PointExt;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

public class CtrlLocationOverlay extends Overlay {

	private GeoPoint _geoPoint;
	private Bitmap _marker;
	private View _balloon;
	private Context context;
	
	public CtrlLocationOverlay(GeoPoint geoPoint, Bitmap marker, View balloon, Context ctx) {
		_geoPoint = geoPoint;
		_marker = marker;
		_balloon = balloon;
		context = ctx;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView,final boolean shadow) {

		try {
			super.draw(canvas, mapView, shadow);
	        
	        Projection projection = mapView.getProjection();
	        // toPixels with null returns a new Point holding the screen position.
	        Point screenPoint = projection.toPixels(_geoPoint, null);
	 
	        // Offsetting by half the bitmap size centres it: a 32 by 32 bitmap at (100, 100) is
	        // drawn from (84, 84).
	        canvas.drawBitmap(_marker, 
	        		          screenPoint.x - _marker.getWidth() / 2, 
	        		          screenPoint.y - _marker.getHeight() / 2, null);
		}	
		catch(Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}	
    }

    @Override
    public boolean onTap(GeoPoint geoPoint, MapView mapView) {
    	
    	try
    	{
    		updateBalloon(mapView,geoPoint);
    		return super.onTap(geoPoint, mapView);
    	}
    	catch(Exception e)
    	{
    		CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
	        return false;
    	}
    }
    
    public void updateBalloon(MapView mapView)
	{
		// With no clicked point, the marker's own pixel is compared with itself and no animation
		// follows.
		updateBalloon(mapView, null);
	}
    
    public void updateBalloon(MapView mapView, GeoPoint clickedGeoPoint)
    {
    	try
    	{
    		if (_balloon != null)
    		{
    			{
    				// Hiding first means a tap away from the marker leaves the balloon hidden.
    				_balloon.setVisibility(View.GONE);
    				Point focusPixel = new Point();
    				mapView.getProjection().toPixels(_geoPoint,focusPixel);
    				Point clickedPixel = new Point();
    				mapView.getProjection().toPixels(clickedGeoPoint != null ? clickedGeoPoint : _geoPoint, clickedPixel);
    				
    				// The limits of 20 and 20 are in screen pixels, as both points come from
    				// toPixels.
    				if (PointExt.Within(focusPixel, clickedPixel, 20, 20))
    				{
    					// Place the balloon slightly above the marker
    					GeoPoint balloonPosition = mapView.getProjection().fromPixels(clickedPixel.x, clickedPixel.y - (int)(10 * mapView.getResources().getDisplayMetrics().density));
    	    			// The 10-unit lift scales with density: at density 2.0 the balloon point
    	    			// sits 20 pixels above the clicked pixel.
    	    			MapView.LayoutParams geoLayoutParams = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
    	    					                                                         ViewGroup.LayoutParams.WRAP_CONTENT,
    	    					                                                         balloonPosition, 
    	    					                                                         MapView.LayoutParams.BOTTOM_CENTER);
    	      
    	    			// MODE_MAP keeps the balloon pinned to its GeoPoint as the map pans and
    	    			// zooms.
    	    			geoLayoutParams.mode = MapView.LayoutParams.MODE_MAP;

    	    			_balloon.setLayoutParams(geoLayoutParams);
    	    			_balloon.setVisibility(View.VISIBLE);

    	    			if(clickedGeoPoint != null){
    	    				mapView.getController().animateTo(clickedGeoPoint);
    	    			}
    				}
    			}
    			
       		}
    	} 
    	catch(Exception e)
    	{
    		CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
    	}
    }
}
