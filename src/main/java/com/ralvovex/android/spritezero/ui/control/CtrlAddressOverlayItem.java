/*
 * Map item whose payload is an Address; point, address and title go straight to CtrlOverlayItem.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.location.Address;

import com.google.android.maps.GeoPoint;

public class CtrlAddressOverlayItem extends CtrlOverlayItem<Address> {

	public CtrlAddressOverlayItem(GeoPoint point,Address item,String itemTitle) 
	{
		super(point,item,itemTitle);
	}
}
