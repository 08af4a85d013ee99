// Stand-in for the Google Maps v1 add-on's GeoPoint (com.google.android.maps), not the real library.
package com.google.android.maps;

public class GeoPoint {

	private final int _latitudeE6;
	private final int _longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		_latitudeE6 = latitudeE6;
		_longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return _latitudeE6;
	}

	public int getLongitudeE6() {
		return _longitudeE6;
	}
}
