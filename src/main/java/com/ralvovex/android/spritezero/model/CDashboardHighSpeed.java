/*
 * Dashboard of high speed items whose values and total are three-Integer Tuple3s.
 */
package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

public class CDashboardHighSpeed extends CDashboard<Tuple3<Integer, Integer, Integer>, CReportItemHighSpeed> implements
		IDashboardHighSpeed {
}
