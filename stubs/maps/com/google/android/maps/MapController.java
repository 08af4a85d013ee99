// Stand-in for the Google Maps v1 add-on's MapController (com.google.android.maps), not the real library.
// Moves and zooms at once, without animation.
package com.google.android.maps;

public class MapController {

	private final MapView _mapView;

	MapController(MapView mapView) {
		_mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		_mapView.moveTo(point);
	}

	public int setZoom(int zoomLevel) {
		return _mapView.zoomTo(zoomLevel);
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		_mapView.fitSpan(latSpanE6, lonSpanE6);
	}
}
