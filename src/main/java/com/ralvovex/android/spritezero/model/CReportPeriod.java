/*
 * Int codes 1 to 3 for the last 24 hours, last week and last five working days.
 */
package com.ralvovex.android.spritezero.model;

public class CReportPeriod {
	public static final int LAST_24_HRS = 1;
	public static final int LAST_WEEK = 2;
	public static final int LAST_5_WORKING_DAYS = 3;
}
