/*
 * Report item for high speed, carrying a three-Integer Tuple3 value.
 */
package com.ralvovex.android.spritezero.model;

import com.ralvovex.android.common.tuple.Tuple3;

public class CReportItemHighSpeed extends CReportItem<Tuple3<Integer, Integer, Integer>> {
}
