/*
 * Map item carrying a CAlert; its title is the alert name and its snippet empty, so the alert must
 * not be null.
 */
package com.ralvovex.android.spritezero.ui.control;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.ralvovex.android.spritezero.model.CAlert;

public class CtrlAlertOverlayItem extends OverlayItem {

	private CAlert _alert;

	public CtrlAlertOverlayItem(GeoPoint point, CAlert alert) {

		super(point, alert.getAlertName(), "");
		_alert = alert;
	}

	public CAlert GetAlert() 
	{
		return _alert;
	}
}
