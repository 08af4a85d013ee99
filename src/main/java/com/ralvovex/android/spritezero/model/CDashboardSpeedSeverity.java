/*
 * Dashboard of speed severity items whose values and total are three-Integer Tuple3s.
 */
package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

public class CDashboardSpeedSeverity extends
		CDashboard<Tuple3<Integer, Integer, Integer>, CReportItemSpeedSeverity> implements IDashboardSpeedSeverity {
}
