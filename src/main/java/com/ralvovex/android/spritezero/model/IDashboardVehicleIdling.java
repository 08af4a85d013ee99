package com.ralvovex.android.spritezero.model;

/**
 * A dashboard of vehicle-idling items whose total is a single Integer.
 */
public interface IDashboardVehicleIdling
        extends IDashboard<CReportItemVehicleIdling, Integer>
{
}
