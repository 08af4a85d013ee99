package com.ralvovex.android.spritezero.ui.control;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.ralvovex.android.spritezero.model.CPosition;

/**
 * The extension of the overlay item for a Position
 */
public class CtrlPositionOverlayItem extends OverlayItem
{
	private CPosition _position;
	
	public CtrlPositionOverlayItem(GeoPoint point, CPosition position)
	{
		// Title and snippet are empty. The position is kept so the icon can be chosen from its
		// event and heading.
		super(point, "", ""); //$NON-NLS-1$
		_position = position;
	}

	public CPosition GetPosition()
	{
		return _position;
	}
}
