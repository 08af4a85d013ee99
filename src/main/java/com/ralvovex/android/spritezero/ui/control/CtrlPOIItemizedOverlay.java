/*
 * Shows a map overlay of points of interest whose items come straight from the caller's list, and
 * on tap can open one data balloon on the map. The list must be stored before populate() runs,
 * because the base overlay calls size() and createItem() during populate(). draw() gives each item
 * a marker chosen by its POI type. onTap() creates the balloon on the first tap, or reuses one
 * handed in through redirectBalloon(). After that it only refills that balloon and moves it to the
 * tapped point.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

/**
 * The overlay for the POI items
 */
public class CtrlPOIItemizedOverlay extends ItemizedOverlay<CtrlPOIOverlayItem>
{
	/**
	 * Backing list that size() and createItem() read directly, so item index i here is index i in
	 * the overlay.
	 */
	private List<CtrlPOIOverlayItem>	_poiOverlayItems;
	private MapView						_mvMap;
	/**
	 * When false, onTap() only delegates to the base class and no balloon is shown.
	 */
	private boolean						_popBalloon;
	private CtrlMapPOIBalloon			_ctrlMapPOIBalloon;
	/**
	 * True once the balloon already lives in the map view. Taps then move it with new layout
	 * params instead of adding it again.
	 */
	private boolean						_isRedirectBalloon;
	
	public CtrlPOIItemizedOverlay(Drawable defaultMarker, Context context)
	{
		super(defaultMarker);
	}
	
	public CtrlPOIItemizedOverlay(MapView mvMap,
			List<CtrlPOIOverlayItem> poiOverlayItems, boolean popBalloon,
			Context context)
	{
		// No default marker is given, so every item needs its own marker from draw().
		super(null);
		try
		{
			_mvMap = mvMap;
			_poiOverlayItems = poiOverlayItems;
			_popBalloon = popBalloon;
			_isRedirectBalloon = false;
			// Any exception here, such as a null list in size(), is logged and broadcast, so the
			// constructor never throws.
			populate(); // Very important call, make sure this method is invoked
		}
		catch (Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(context, true,
					getClass().getName());
		}
	}
	
	@Override
	protected CtrlPOIOverlayItem createItem(int i)
	{
		return _poiOverlayItems.get(i);
	}
	
	@Override
	public int size()
	{
		return _poiOverlayItems.size();
	}
	
	/**
	 * The base draw always gets shadow false, so no separate shadow is painted. Markers assigned
	 * in the loop are used from the next base draw onwards.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, false);
		
		for (int i = 0; i < size(); i++)
		{
			CtrlPOIOverlayItem cop = createItem(i);
			cop.setMarker(mapView
					.getResources()
					.getDrawable(
							AppUIUtils.getPoiTypeMapIcoResID(cop.GetPOI()
									.getPoiType())));
			
			Drawable marker = cop.getMarker(0);
			// boundCenter puts the drawable's centre on the item's point.
			boundCenter(marker);
		}
	}
	
	public void HideBallon()
	{
		if (_ctrlMapPOIBalloon != null)
			_ctrlMapPOIBalloon.Hide();
	}
	
	public boolean IsBallonShowed()
	{
		if (_ctrlMapPOIBalloon != null)
		{
			return _ctrlMapPOIBalloon.IsShowed(); 
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Hands in an existing balloon. Later taps reuse it with setLayoutParams rather than calling
	 * addView.
	 */
	public void redirectBalloon(CtrlMapPOIBalloon balloon)
	{
		_ctrlMapPOIBalloon = balloon;
		_isRedirectBalloon = true;
	}
	
	public CtrlMapPOIBalloon getCurrentBalloon()
	{
		return _ctrlMapPOIBalloon;
	}
	
	protected boolean onTap(int i)
	{
		if (_popBalloon)
		{
			CtrlPOIOverlayItem cop = createItem(i);
			
			// Any balloon kept from an earlier tap or from redirectBalloon() is reused. For
			// example, the first tap creates and adds a balloon, and the second tap only refills
			// and moves it.
			if (_ctrlMapPOIBalloon != null)
				_isRedirectBalloon = true;
			
			if (!_isRedirectBalloon || (_ctrlMapPOIBalloon == null))
			{
				_ctrlMapPOIBalloon = new CtrlMapPOIBalloon(_mvMap.getContext(),
						cop.getPoint());
				_isRedirectBalloon = false;
			}
			_ctrlMapPOIBalloon.SetData(_mvMap.getContext(), cop.GetPOI());
			
			MapView.LayoutParams params = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, cop.getPoint(),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			// MODE_MAP pins the balloon to the geographic point, with its bottom centre on the
			// item, so it moves as the map pans.
			params.mode = MapView.LayoutParams.MODE_MAP;
			if (_isRedirectBalloon)
			{
				_ctrlMapPOIBalloon.setLayoutParams(params);
			}
			else
			{
				_mvMap.addView(_ctrlMapPOIBalloon, params);
			}
			_mvMap.getController().animateTo(cop.getPoint());
		}
		return super.onTap(i);
	}
	
}
