/*
 * Gathers one vehicle's report items for a reporting period, one item per metric. Each item is
 * paired with a flag that records whether refreshing that metric failed. The flags start false,
 * and all of them are plain public fields set by whatever code performs the updates.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;

public class CVehicleReport implements Serializable {

    private static final long serialVersionUID = -7965305580045908570L;

    public int VehicleID;
    public int ReportPeriod;

    public CReportItemEngineOnOff EngineOnOff;
    public CReportItemDistanceTravelled DistanceTraveled;

    public CReportItemVehicleIdling VehicleIdling;
    public CReportItemSpeedViolations SpeedViolation;
    public CReportItemDriverSafety DriverSafety;
    public CReportItemSpeedSeverity SpeedSeverity;
    public CReportItemHarshDriving HarshDriving;
    public CReportItemHighSpeed HighSpeed;

    // Flags for updates
    public Boolean UpdateEngineOnOffFail = false;
    public Boolean UpdateDistanceTraverlledFail = false;

    public Boolean UpdateVehicleIdlingFail = false;
    public Boolean UpdateSpeedViolationFail = false;
    public Boolean UpdateDriverSafetyFail = false;
    public Boolean UpdateSpeedSeverityFail = false;
    public Boolean UpdateHarshDrivingFail = false;
    public Boolean UpdateHighSpeedFail = false;
}
