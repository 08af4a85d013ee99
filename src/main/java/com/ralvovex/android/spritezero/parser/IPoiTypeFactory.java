/*
 * Defines a single lookup that maps an integer id to a CPoiType.
 */
package com.ralvovex.android.spritezero.parser;

import com.ralvovex.android.spritezero.model.CPoiType;

public interface IPoiTypeFactory {
	CPoiType getById(int id);
}
