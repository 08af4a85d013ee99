// Stand-in for the Google Maps v1 add-on's OverlayItem (com.google.android.maps), not the real library.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint _point;
	private final String _title;
	private final String _snippet;
	private Drawable _marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		_point = point;
		_title = title;
		_snippet = snippet;
	}

	public GeoPoint getPoint() {
		return _point;
	}

	public String getTitle() {
		return _title;
	}

	public String getSnippet() {
		return _snippet;
	}

	public void setMarker(Drawable marker) {
		_marker = marker;
	}

	// One marker for every state; null means the overlay's default marker.
	public Drawable getMarker(int stateBitset) {
		return _marker;
	}
}
