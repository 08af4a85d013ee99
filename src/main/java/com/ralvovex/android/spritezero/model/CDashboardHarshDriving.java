/*
 * Dashboard of harsh driving items whose values and total are three-Integer Tuple3s.
 */
package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

public class CDashboardHarshDriving extends CDashboard<Tuple3<Integer, Integer, Integer>, CReportItemHarshDriving> 
	implements IDashboardHarshDriving {
}
