/*
 * Map overlay item that carries its CVehicle, using the vehicle's label as the title and an empty
 * snippet.
 */
package com.ralvovex.android.spritezero.ui.control;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.ralvovex.android.spritezero.model.CVehicle;

public class CtrlVehicleOverlayItem extends OverlayItem {

	private CVehicle _vehicle;
	
	public CtrlVehicleOverlayItem(GeoPoint point, CVehicle vehicle) {
		
		super(point, 
				vehicle.getLabel(), 
				"");
		
		_vehicle = vehicle;
	}

	public CVehicle GetVehicle() {

		return _vehicle;
	}

}
