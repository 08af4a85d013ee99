/*
 * Dashboard of distance travelled items whose values and total are Integer.
 */
package com.ralvovex.android.spritezero.model;

public class CDashboardDistanceTravelled extends CDashboard<Integer, CReportItemDistanceTravelled> implements
		IDashboardDistanceTravelled {
}
