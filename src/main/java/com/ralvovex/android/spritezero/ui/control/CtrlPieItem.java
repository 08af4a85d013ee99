package com.ralvovex.android.spritezero.ui.control;

/**
 * This is the item for each section of the pie chart
 */
public class CtrlPieItem
{
	/**
	 * A fraction of the whole circle, so 0.5 draws a half.
	 */
	public float Percent;
	/**
	 * ARGB colour passed directly to Paint.setColor.
	 */
	public int Color;
}
