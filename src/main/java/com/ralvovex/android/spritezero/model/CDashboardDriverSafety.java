/*
 * Dashboard of driver safety items whose values and total are Integer.
 */
package com.ralvovex.android.spritezero.model;

public class CDashboardDriverSafety extends CDashboard<Integer, CReportItemDriverSafety> implements
		IDashboardDriverSafety {
}
