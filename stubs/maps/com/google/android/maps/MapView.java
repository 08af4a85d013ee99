// Stand-in for the Google Maps v1 add-on's MapView (com.google.android.maps), not the real library.
// Draws no map tiles: only its overlays and child views, over an equirectangular projection where
// 360 degrees span 256 * 2^(zoom - 1) pixels, centred on the map centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int MAX_ZOOM = 21;

	private final List<Overlay> _overlays = new ArrayList<Overlay>();
	private final MapController _controller = new MapController(this);
	private final Projection _projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double s = scale(_zoom);
			out.set((int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - _lonE6) * s),
					(int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - _latE6) * s));
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double s = scale(_zoom);
			return new GeoPoint((int) Math.round(_latE6 - (y - getHeight() / 2.0) / s),
					(int) Math.round(_lonE6 + (x - getWidth() / 2.0) / s));
		}
	};
	private int _zoom = 1;
	private int _latE6;
	private int _lonE6;
	private int _pendingLatSpan = -1;
	private int _pendingLonSpan;
	private boolean _satellite;
	private boolean _panning;
	private float _lastX;
	private float _lastY;
	private ZoomControls _zoomControls;

	/**
	 * This stub ignores the API key, whereas the library's MapView needs a valid key to load map
	 * tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapController getController() {
		return _controller;
	}

	public List<Overlay> getOverlays() {
		return _overlays;
	}

	public Projection getProjection() {
		return _projection;
	}

	public int getZoomLevel() {
		return _zoom;
	}

	/**
	 * This stub always returns 21, whereas the library's MapView returns the maximum zoom for the
	 * point at the current map centre, which varies from place to place.
	 */
	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(_latE6, _lonE6);
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() / scale(_zoom));
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() / scale(_zoom));
	}

	public boolean isSatellite() {
		return _satellite;
	}

	public void setSatellite(boolean on) {
		_satellite = on;
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && _zoomControls == null) {
			_zoomControls = new ZoomControls(getContext());
			_zoomControls.setOnZoomInClickListener(v -> zoomTo(_zoom + 1));
			_zoomControls.setOnZoomOutClickListener(v -> zoomTo(_zoom - 1));
			addView(_zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.BOTTOM_CENTER));
		}
		if (_zoomControls != null)
			_zoomControls.setVisibility(on ? VISIBLE : GONE);
	}

	void moveTo(GeoPoint point) {
		_latE6 = point.getLatitudeE6();
		_lonE6 = point.getLongitudeE6();
		requestLayout();
		invalidate();
	}

	int zoomTo(int zoom) {
		_pendingLatSpan = -1;
		_zoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
		return _zoom;
	}

	// Deepest zoom that shows both spans; before the view has a size the spans wait for onSizeChanged.
	void fitSpan(int latSpanE6, int lonSpanE6) {
		_pendingLatSpan = latSpanE6;
		_pendingLonSpan = lonSpanE6;
		if (getWidth() == 0 || getHeight() == 0)
			return;
		int zoom = MAX_ZOOM;
		while (zoom > 1 && (getHeight() / scale(zoom) < latSpanE6 || getWidth() / scale(zoom) < lonSpanE6))
			zoom--;
		zoomTo(zoom);
	}

	private static double scale(int zoom) {
		return 256.0 * (1 << (zoom - 1)) / 360e6;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (_pendingLatSpan >= 0)
			fitSpan(_pendingLatSpan, _pendingLonSpan);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		List<Overlay> overlays = new ArrayList<Overlay>(_overlays);
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(event, this))
				return true;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_lastX = x;
			_lastY = y;
			_panning = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (_panning || Math.abs(x - _lastX) > slop || Math.abs(y - _lastY) > slop) {
				_panning = true;
				double s = scale(_zoom);
				moveTo(new GeoPoint(_latE6 + (int) Math.round((y - _lastY) / s), _lonE6 - (int) Math.round((x - _lastX) / s)));
				_lastX = x;
				_lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A lift that ends a pan or a long press is no tap.
			if (!_panning && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				GeoPoint p = _projection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).onTap(p, this))
						break;
			}
			_panning = false;
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(_overlays))
			overlay.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	// MODE_MAP children sit at their projected point, MODE_VIEW ones at (x, y); alignment says which edge meets it.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (_zoomControls != null) {
			LayoutParams lp = (LayoutParams) _zoomControls.getLayoutParams();
			lp.x = (r - l) / 2;
			lp.y = b - t;
		}
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.mode == LayoutParams.MODE_MAP)
				_projection.toPixels(lp.point, p);
			else
				p.set(lp.x, lp.y);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			int x = p.x - (hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0);
			int y = p.y - (vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0);
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_VIEW;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment = Gravity.TOP | Gravity.LEFT;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
