package com.ralvovex.android.spritezero.model;

/**
 * A dashboard of speed-violation items whose total is a single Integer.
 */
public interface IDashboardSpeedViolations
        extends IDashboard<CReportItemSpeedViolations, Integer>
{
}
