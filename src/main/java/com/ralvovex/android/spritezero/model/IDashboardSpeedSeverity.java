package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

/**
 * A dashboard of speed-severity items whose total is a tuple of three Integers.
 */
public interface IDashboardSpeedSeverity
        extends IDashboard<CReportItemSpeedSeverity, Tuple3<Integer, Integer, Integer>>
{
}
