/*
 * Int codes 1 to 3 for choosing the top 10, 20 or 50 vehicles.
 */
package com.ralvovex.android.spritezero.model;

public class CReportVehicleAmount {
	public static final int TOP_10 = 1;
	public static final int TOP_20 = 2;
	public static final int TOP_50 = 3;
}
