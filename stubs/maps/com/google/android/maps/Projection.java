// Stand-in for the Google Maps v1 add-on's Projection (com.google.android.maps), not the real library.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
