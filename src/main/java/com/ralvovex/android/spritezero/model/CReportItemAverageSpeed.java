/*
 * Serializable per-vehicle average speed row with value, rank and percent, kept outside the
 * CReportItem hierarchy.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;

public class CReportItemAverageSpeed implements Serializable {
	private static final long serialVersionUID = 774624949455358008L;
	public String VehicleLabel;
	public float AverageSpeed;
	public int AverageSpeedRank;
	public float AverageSpeedPercent;
}
