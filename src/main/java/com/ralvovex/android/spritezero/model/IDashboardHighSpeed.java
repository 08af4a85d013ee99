package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

/**
 * A dashboard of high-speed items whose total is a tuple of three Integers.
 */
public interface IDashboardHighSpeed
        extends IDashboard<CReportItemHighSpeed, Tuple3<Integer, Integer, Integer>>
{
}
