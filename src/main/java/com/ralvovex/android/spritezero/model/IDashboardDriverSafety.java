package com.ralvovex.android.spritezero.model;

/**
 * A dashboard of driver-safety items whose total is a single Integer.
 */
public interface IDashboardDriverSafety
        extends IDashboard<CReportItemDriverSafety, Integer>
{
}
