/*
 * One journey in a travel-and-stops report, given by its start and end times, coordinates,
 * addresses and points of interest, with its distance and duration.
 */
package com.ralvovex.android.spritezero.model;

import java.util.Date;

public class CTravelAndStopsReportDetail {

    public float Distance;

    public String EndAddress;
    public float EndLatt;
    public float EndLong;
    public String EndPOI;
    public Date EndTime;

    public String StartAddress;
    public float StartLatt;
    public float StartLong;
    public String StartPOI;
    public Date StartTime;

    public int Duration;
}
