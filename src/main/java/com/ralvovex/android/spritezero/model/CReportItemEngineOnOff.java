/*
 * Serializable per-vehicle engine on and off periods, with a percent, a rank and a no-data flag,
 * all in public fields.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;

public class CReportItemEngineOnOff implements Serializable {
	private static final long serialVersionUID = -2687648722438076495L;
	public String VehicleLabel;
	public int EngineOnPeriod;
	public int EngineOffPeriod;
	public float EngineOnPercent;
	public int EngineOnOffRank;
	public boolean DataNotAvailable;
}
