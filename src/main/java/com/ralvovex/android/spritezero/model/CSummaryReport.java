/*
 * Totals for a summary report, kept as preformatted strings, next to the per-vehicle rows in
 * SummaryReportVehicles.
 */
package com.ralvovex.android.spritezero.model;

import java.util.List;

public class CSummaryReport {

    public List<CSummaryReportVehicle> SummaryReportVehicles;

    public String TotalDistance;
    public String TotalEngineOn;

    public String TotalDriving;

    public String TotalIdling;
    public String TotalStanding;
    public String TotalStops;

}
