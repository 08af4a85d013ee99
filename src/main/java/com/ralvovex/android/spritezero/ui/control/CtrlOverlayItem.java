/*
 * Base map overlay item that keeps any model object alongside its point, with the given title and
 * an empty snippet.
 */
package com.ralvovex.android.spritezero.ui.control;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public abstract class CtrlOverlayItem<ItemT> extends OverlayItem {

	private ItemT _item;
	
	public CtrlOverlayItem(GeoPoint point, ItemT item, String itemTitle) {
		super(point, itemTitle, "");

		this._item = item;
	}

	public ItemT GetItem() { 
		return _item;
	}
	
}
