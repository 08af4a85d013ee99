package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

/**
 * A dashboard of harsh-driving items whose total is a tuple of three Integers.
 */
public interface IDashboardHarshDriving
        extends IDashboard<CReportItemHarshDriving, Tuple3<Integer, Integer, Integer>>
{
}
