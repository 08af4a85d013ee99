package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * A map that picks a point by long press, the way AtvFindStop's map does: a touch that rests 300 ms
 * without moving 8 px from where it went down hands the point under the finger to onLongPress.
 */
public abstract class CtrlLongPressMapView extends MapView
{
	private final Handler	_longPressHandler	= new Handler();
	private boolean			_userIsPanning		= false;
	private int				x;
	private int				y;
	private int				_downX;
	private int				_downY;

	private final Runnable	_doLongPress		= new Runnable() {
		public void run()
		{
			if (_userIsPanning)
				onLongPress(getProjection().fromPixels(x, y));
		}
	};

	public CtrlLongPressMapView(Context context, String apiKey)
	{
		super(context, apiKey);
	}

	protected abstract void onLongPress(GeoPoint point);

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		boolean moved = Math.abs(_downX - (int) event.getX()) >= 8 || Math.abs(_downY - (int) event.getY()) >= 8;
		x = (int) event.getX();
		y = (int) event.getY();
		if (action == MotionEvent.ACTION_DOWN)
		{
			_downX = x;
			_downY = y;
			if (!_userIsPanning)
			{
				_userIsPanning = true;
				_longPressHandler.postDelayed(_doLongPress, 300);
			}
		}
		else if (action != MotionEvent.ACTION_MOVE || moved)
		{
			_userIsPanning = false;
			_longPressHandler.removeCallbacks(_doLongPress);
		}
		return super.onTouchEvent(event);
	}
}
