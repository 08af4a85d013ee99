/*
 * Report item for driver safety, carrying an Integer value.
 */
package com.ralvovex.android.spritezero.model;

public class CReportItemDriverSafety extends CReportItem<Integer> {
}
