/*
 * Singular speed violation report item, carrying an Integer value.
 */
package com.ralvovex.android.spritezero.model;

public class CReportItemSpeedViolation extends CReportItem<Integer> {	
}
