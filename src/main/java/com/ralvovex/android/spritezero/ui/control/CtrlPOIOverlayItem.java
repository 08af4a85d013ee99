package com.ralvovex.android.spritezero.ui.control;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.ralvovex.android.spritezero.model.CPoi;

/**
 * The extension of the overlay item for a point of interest
 */
public class CtrlPOIOverlayItem extends OverlayItem
{
	private CPoi _poi;
	
	public CtrlPOIOverlayItem(GeoPoint point, CPoi poi)
	{
		// Title is the POI name and the snippet is empty. poi must not be null.
		super(point, poi.getName(), ""); //$NON-NLS-1$
		_poi = poi;
	}

	public CPoi GetPOI()
	{
		return _poi; 
	}
}
