/*
 * Dashboard of vehicle idling items whose values and total are Integer.
 */
package com.ralvovex.android.spritezero.model;

public class CDashboardVehicleIdling extends CDashboard<Integer, CReportItemVehicleIdling> implements IDashboardVehicleIdling {
}
