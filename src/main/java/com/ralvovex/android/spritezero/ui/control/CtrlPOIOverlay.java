/*
 * Draws one bitmap marker centred on a fixed geographic point and toggles a caller-supplied
 * balloon view when the map is tapped. Each tap first hides the balloon. The balloon is shown
 * again and anchored at the marker only when the tap lands within 20 pixels of it on both axes,
 * after which the map animates to the tap. Errors in drawing or tap handling are logged and
 * broadcast, and the tap then reports false.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

/**
 * The control that is used for the Point of Interest Overlay
 */
public class CtrlPOIOverlay extends Overlay
{
	private GeoPoint	_geoPoint;
	private Bitmap		_marker;
	private View		_balloon;

	private Context		context;
	
	public CtrlPOIOverlay(GeoPoint geoPoint, Bitmap marker, View balloon, Context context)
	{
		this.context = context;
		this._geoPoint = geoPoint;
		this._marker = marker;
		this._balloon = balloon;
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);
		try
		{
			Projection projection = mapView.getProjection();
			Point p = projection.toPixels(_geoPoint, null);
			// Offsets by half the bitmap size to centre it. For example, a 32x32 marker at pixel
			// (100,100) is drawn from (84,84).
			canvas.drawBitmap(_marker, p.x - (_marker.getWidth() / 2), p.y
					- (_marker.getHeight() / 2), null);
		}
		catch (Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(context, true,
					getClass().getName());
		}
	}
	
	public boolean onTap(GeoPoint geoPoint, MapView mapView)
	{
		boolean isTap = false;
		
		try
		{
			// Hiding first means a tap anywhere else on the map closes an open balloon.
			_balloon.setVisibility(View.GONE);
			Point pGeopoint = new Point();
			mapView.getProjection().toPixels(geoPoint, pGeopoint);
			Point pLocationLeft = new Point();
			mapView.getProjection().toPixels(_geoPoint, pLocationLeft);
			// A box test in screen pixels, not a radius. A marker at (100,100) with a tap at
			// (115,90) opens the balloon, but a tap at (120,100) does not, since 20 is not below
			// 20.
			if (Math.abs(pGeopoint.x - pLocationLeft.x) < 20
					&& (Math.abs(pGeopoint.y - pLocationLeft.y) < 20))
			{
				MapView.LayoutParams params = new MapView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, _geoPoint,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				params.mode = MapView.LayoutParams.MODE_MAP;
				_balloon.setLayoutParams(params);
				_balloon.setVisibility(View.VISIBLE);
				// Animates to the tapped point, not to the marker's own point.
				mapView.getController().animateTo(geoPoint);
			}
			isTap = super.onTap(geoPoint, mapView);
		}
		catch (Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(context, true,
					getClass().getName());
		}
		
		return isTap;
	}
}
