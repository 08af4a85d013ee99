// Stand-in for the Google Maps v1 add-on's ItemizedOverlay (com.google.android.maps), not the real library.
// Draws each item's marker (or the default one) at its projected point; a tap inside a marker's bounds calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable _defaultMarker;
	private final List<Item> _items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		_defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		_items.clear();
		for (int i = 0; i < size(); i++)
			_items.add(createItem(i));
	}

	public GeoPoint getCenter() {
		return _items.isEmpty() ? null : _items.get(0).getPoint();
	}

	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing in this stub, whereas the library's ItemizedOverlay draws
		// each marker's shadow in that pass.
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : _items) {
			Drawable marker = markerOf(item);
			if (marker == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null), p = new Point();
		for (int i = _items.size() - 1; i >= 0; i--) {
			Drawable marker = markerOf(_items.get(i));
			mapView.getProjection().toPixels(_items.get(i).getPoint(), p);
			if (marker != null && marker.getBounds().contains(tap.x - p.x, tap.y - p.y))
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}

	// A marker without bounds is centred on its point.
	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : _defaultMarker;
		if (marker != null && marker.getBounds().isEmpty())
			boundCenter(marker);
		return marker;
	}
}
