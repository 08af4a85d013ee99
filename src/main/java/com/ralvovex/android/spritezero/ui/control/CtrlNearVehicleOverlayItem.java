/*
 * A map overlay item that carries a near vehicle; the vehicle's label becomes the item title and
 * the snippet is left empty.
 */
package com.ralvovex.android.spritezero.ui.control;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.ralvovex.android.spritezero.model.CNearVehicle;

public class CtrlNearVehicleOverlayItem extends OverlayItem {
	
	private CNearVehicle nearVehicle;

	public CtrlNearVehicleOverlayItem(GeoPoint point, CNearVehicle nearVehicle) {
		super(point, nearVehicle.getLabel(), "");

		this.nearVehicle = nearVehicle;
	}

	public CNearVehicle GetNearVehicle() { 
		return nearVehicle;
	}
	
}
