/*
 * Draws a caller-supplied list of alert items on a MapView, each with a heading-dependent vehicle
 * icon and, optionally, a label on a rounded background to its right. The list is stored as given
 * and read by the ItemizedOverlay base through size and createItem once populate runs in the
 * constructor. Tapping an item fills a single CtrlMapVehicleBalloon with its alert, adding it to
 * the map on first use and showing and moving it after that, then animates to the item. Failures
 * are logged and broadcast rather than thrown.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

public class CtrlAlertItemizedOverlay extends ItemizedOverlay<CtrlAlertOverlayItem> {

	private List<CtrlAlertOverlayItem> _alertOverlayItems;
	private CtrlMapVehicleBalloon _ctrlMapVehicleBalloon;
	private MapView _mvMap;
	/**
	 * Read on every draw, so SetShowLabel takes effect the next time draw runs.
	 */
	private boolean _isLabelShowed;
	/**
	 * _labelPaint and _rectPaint are built lazily on first use and then reused across draws.
	 */
	private TextPaint _labelPaint;	
	private Paint _rectPaint;
	private Context context;

	public CtrlAlertItemizedOverlay(Drawable marker, Context ctx) {

		super(marker);
		context = ctx;
		
	}
	
	public CtrlAlertItemizedOverlay(MapView mvMap, 
			                           List<CtrlAlertOverlayItem> vehicleOverlayItems,
			                           boolean isLabelShowed,
			                           Context ctx) {
		  super(null);
		  try {
			context = ctx;
		    _mvMap=mvMap;
		    _alertOverlayItems=vehicleOverlayItems;
		    _isLabelShowed = isLabelShowed;
		    // populate must follow the list assignment, since it reads size() and createItem.
		    populate();
		}
		  catch(Exception e) {
			  CLogger.getInstance(context).logError("Exception caught", e);
			  AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
			  
		  }
	}
	
	public void SetShowLabel(boolean isLabelShowed) 
	{
		_isLabelShowed = isLabelShowed;
	}

	@Override
	protected CtrlAlertOverlayItem createItem(int index) {
	  return _alertOverlayItems.get(index);
	}

	@Override
	public int size() {
	  return _alertOverlayItems.size();
	}

	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	  try {
	  // Shadow is always false here, so the base never draws a shadow pass for these markers.
	  super.draw(canvas, mapView, false);
	  Projection projection = mapView.getProjection();
	  
	  Point screenPoint = new Point();

	  for (int index = 0; index < size(); index++) {
	      CtrlAlertOverlayItem alertOverlayItem = createItem(index);
	      // The icon is looked up from status 1 and the alert heading, and replaced on every draw.
	      alertOverlayItem.setMarker(mapView.getResources().getDrawable(
					AppUIUtils.getVehiclePositionStatusIcoResIDByStatusIDAndPosition(1, 
					alertOverlayItem.GetAlert().getHeading())));
	      
	      Drawable marker = alertOverlayItem.getMarker(0);

	      boundCenter(marker);

	      if (_isLabelShowed)
	      {
	      // Label background rectangle to the right of the marker
	      projection.toPixels(alertOverlayItem.getPoint(), screenPoint);
	      
	      // Worked example with marker at x=100, y=200, intrinsic width 30, font bottom 5, top
	      // -20, label width 60: X1=112, X2=180, Y1=215, Y2=185, and the text baseline below lands
	      // at (115, 205), inside the rectangle. Width / 2 is integer division.
	      float screenX1 = screenPoint.x + 
				           marker.getIntrinsicWidth() / 2 - 3;
	      
	      float screenY1 = screenPoint.y + 
			               getTextPaint(mapView).getFontMetrics().bottom * 2 + 5;
	      
	      float screenX2 = screenPoint.x + 
	                       marker.getIntrinsicWidth() / 2 + 
		                   getTextPaint(mapView).measureText(alertOverlayItem.GetAlert().getVehicleLabel()) + 5;
	      
	      // FontMetrics.top is negative, so Y2 lies above Y1 and serves as the rectangle's top
	      // edge.
	      float screenY2 = screenPoint.y + 
	                       getTextPaint(mapView).getFontMetrics().bottom*2 + 
		                   getTextPaint(mapView).getFontMetrics().top - 5;

	      canvas.drawRoundRect(new RectF(screenX1, screenY2, screenX2, screenY1), 3, 3, getRectPaint());
	      
	      canvas.drawText(alertOverlayItem.GetAlert().getVehicleLabel(),
	    		          screenPoint.x + marker.getIntrinsicWidth() / 2, 
	    		          screenPoint.y + getTextPaint(mapView).getFontMetrics().bottom,
	                      getTextPaint(mapView));
	      }
	  }

	 }
	 catch(Resources.NotFoundException e) {
		 // Only a missing resource is caught here; other exceptions from drawing reach the caller.
		 CLogger.getInstance(context).logError("Exception caught", e);
		 AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
	 }
	}

	private Paint getTextPaint(MapView mapView)
	{
		if (_labelPaint == null)
		{
			try
			{
				_labelPaint = new TextPaint();
				_labelPaint.setARGB(255, 255, 255, 255);
				_labelPaint.setFakeBoldText(true);
				// Text size is 16.7 scaled by display density, e.g. 33.4 px at density 2.0.
				_labelPaint.setTextSize(16.7f * mapView.getResources().getDisplayMetrics().density);
			}
			catch(Exception e)
			{
				CLogger.getInstance(context).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
			}
		}
		
		return _labelPaint;
	}

	private Paint getRectPaint()
	{
		if (_rectPaint == null)
		{
			_rectPaint = new Paint();
			_rectPaint.setARGB(255, 0x00, 0x75, 0xAD);
		}
		
		return _rectPaint;
	}

	public void HideBallon()
	{
		if (_ctrlMapVehicleBalloon != null)
		{
			_ctrlMapVehicleBalloon.Hide();
		}
	}
	
	public boolean IsBallonShowed()
	{
		if (_ctrlMapVehicleBalloon != null)
		{
			return _ctrlMapVehicleBalloon.IsShowed();
		}
		return false;
	}
	
	@Override
	protected boolean onTap(int index) 
	{
		try
		{
		CtrlAlertOverlayItem alertOverlayItem = createItem(index);
		
		// Tells whether the balloon already existed, which decides between moving it and adding it
		// to the map.
		boolean isRecycled = true;

		if (_ctrlMapVehicleBalloon == null)
		{
			// Created once, with longitude then latitude as floats, and kept for later taps.
			_ctrlMapVehicleBalloon = new CtrlMapVehicleBalloon(_mvMap, 
																(float) alertOverlayItem.GetAlert().getLongitude(), 
																(float) alertOverlayItem.GetAlert().getLatitude());
			isRecycled = false;
		}
		
		_ctrlMapVehicleBalloon.SetData(alertOverlayItem.GetAlert());

		MapView.LayoutParams geoLayoutParams = 
			   new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
					                    ViewGroup.LayoutParams.WRAP_CONTENT, 
					                    alertOverlayItem.getPoint(), 
					                    MapView.LayoutParams.BOTTOM_CENTER);

		geoLayoutParams.mode = MapView.LayoutParams.MODE_MAP;

		if (isRecycled)
		{
			// A reused balloon may have been hidden by HideBallon, so it is shown again before
			// being moved.
			_ctrlMapVehicleBalloon.Show();
		    _ctrlMapVehicleBalloon.setLayoutParams(geoLayoutParams);
		}
		else
		{
			_mvMap.addView(_ctrlMapVehicleBalloon, geoLayoutParams);
		}
		
		_mvMap.getController().animateTo(alertOverlayItem.getPoint());
		
		return super.onTap(index);
		}
		catch(Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
			// A failed tap reports false, as not handled.
			return false;
			
		}
	}	
	
}
