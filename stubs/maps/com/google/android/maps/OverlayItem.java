// Stand-in for the Google Maps v1 add-on's OverlayItem (com.google.android.maps), not the real library.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint _point;
	private Drawable _marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		_point = point;
	}

	public GeoPoint getPoint() {
		return _point;
	}

	public void setMarker(Drawable marker) {
		_marker = marker;
	}

	// One marker for every state; null means the overlay's default marker.
	public Drawable getMarker(int stateBitset) {
		return _marker;
	}
}
