/*
 * Shows a route of position items on a map. The first item gets a start icon, the last a stop
 * icon, and every item between them an icon chosen from its position's event and heading. Markers
 * are assigned inside draw() before the base draw runs, because the overlay has no default marker.
 * The backing list must be set before populate(), which reads size() and createItem(). Only a
 * missing drawable resource is caught, logged and broadcast during drawing.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

/**
 * The overlay for the position items
 */
public class CtrlPositionItemizedOverlay extends
		ItemizedOverlay<CtrlPositionOverlayItem>
{
	private Context										context;
	/**
	 * List read directly by size() and createItem(). Its order decides which item is treated as
	 * start and which as stop.
	 */
	private List<CtrlPositionOverlayItem>	_positionOverlayItems;
	
	public CtrlPositionItemizedOverlay(Drawable defaultMarker, Context context)
	{
		super(defaultMarker);
	}
	
	public CtrlPositionItemizedOverlay(List<CtrlPositionOverlayItem> positionOverlayItems, Context context)
	{
		super(null);
		try
		{
			this.context = context;
			_positionOverlayItems = positionOverlayItems;
			// Failures here are logged and broadcast, so construction does not throw.
			populate(); // Very important call, make sure this method is invoked
		}
		catch (Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(context, true,
					getClass().getName());
		}
	}
	
	@Override
	protected CtrlPositionOverlayItem createItem(int i)
	{
		return _positionOverlayItems.get(i);
	}
	
	@Override
	public int size()
	{
		return _positionOverlayItems.size();
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		try
		{
			// Every item gets its marker before the base draw, as the overlay has no default one.
			for (int i = 0; i < size(); i++)
			{
				CtrlPositionOverlayItem cop = createItem(i);
				// With a single item, only this branch runs, so that item shows the start icon and
				// no stop icon.
				if (i == 0)
				{
					cop.setMarker(mapView.getResources().getDrawable(
							R.drawable.ico_map_start));
					Drawable marker = cop.getMarker(0);
					// boundCenterBottom puts the icon's bottom centre on the point, for pin-style
					// start and stop icons.
					boundCenterBottom(marker);
				}
				else if (i == size() - 1)
				{
					cop.setMarker(mapView.getResources().getDrawable(
							R.drawable.ico_map_stop));
					Drawable marker = cop.getMarker(0);
					boundCenterBottom(marker);
				}
				else
				{
					cop.setMarker(mapView.getResources().getDrawable(
							AppUIUtils.getVehiclePositionStatusIcoResIDByStatusIDAndPosition(
											cop.GetPosition().getEvent(),
											cop.GetPosition().getHeading())));
					Drawable marker = cop.getMarker(0);
					// Middle icons are centred on the point instead.
					boundCenter(marker);
				}
			}
			// The base draw always gets shadow false, so no separate shadow is painted.
			super.draw(canvas, mapView, false);
		}
		catch (Resources.NotFoundException e)
		{
			CLogger.getInstance(context).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(context, true,
					getClass().getName());
		}
	}
	
    /**
     * Adds no behaviour of its own, so tapping an item follows the base overlay.
     */
    protected boolean onTap(int i)
    {
    	return super.onTap(i);
    }
	
}
