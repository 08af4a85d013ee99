/*
 * Serializable engine on/off dashboard with public fields and its own item list, outside the
 * CDashboard hierarchy.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardEngineOnOff implements Serializable {
	private static final long serialVersionUID = -225453083398555540L;
	public int EngineOn;
	public int ReportPeriod;
	public int VehicleAmount;
	public List<CReportItemEngineOnOff> EngineOnOffList;
}
