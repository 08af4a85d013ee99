package com.ralvovex.android.spritezero.model;

/**
 * A dashboard of distance-travelled items whose total is a single Integer.
 */
public interface IDashboardDistanceTravelled  extends IDashboard<CReportItemDistanceTravelled, Integer>
{
}
