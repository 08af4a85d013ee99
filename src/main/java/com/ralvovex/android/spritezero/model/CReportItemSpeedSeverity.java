/*
 * Report item for speed severity, carrying a three-Integer Tuple3 value.
 */
package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

public class CReportItemSpeedSeverity  extends CReportItem<Tuple3<Integer, Integer, Integer>>{	
}
