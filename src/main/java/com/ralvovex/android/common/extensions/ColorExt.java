/*
 * Pairs a colour int with a display name and fills them into a template.
 */
package com.ralvovex.android.common.extensions;

public class ColorExt {
	
	private String _friendlyName;
	private int _color;
	
	public ColorExt(int color, String friendlyName) {
		_color = color;
		_friendlyName = friendlyName;
	}
	
	public String getFriendlyName() {
		return _friendlyName;
	}
	
	public int getColor() {
		return _color;
	}
	
	/**
	 * Replaces %f, %c and %h in that order, so a name that contains %c is itself expanded. For
	 * example, "%f=%c" with name "Red" and colour 255 gives "Red=255". A null name makes replace
	 * throw.
	 */
	public String Format(String format)
	{
		String ret = format;
		ret = ret.replace("%f", getFriendlyName());
		ret = ret.replace("%c", String.valueOf(getColor()));
		ret = ret.replace("%h", StringExt.ToRgbString(getColor()));
		return ret;
	}
}
