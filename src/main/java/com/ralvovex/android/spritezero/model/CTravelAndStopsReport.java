/*
 * Journey totals for driving, idling and standing, plus total distance, together with the list of
 * individual journeys behind them.
 */
package com.ralvovex.android.spritezero.model;

import java.util.List;

public class CTravelAndStopsReport {

    public int TotalDriving ;
    public int TotalIdling;
    public int TotalStanding;
    public float TotalDistance;

    public List<CTravelAndStopsReportDetail> JourneyReportDetails;
}
