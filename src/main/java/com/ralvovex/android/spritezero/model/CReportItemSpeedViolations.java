/*
 * Speed violations item used by CDashboardSpeedViolations, carrying an Integer value.
 */
package com.ralvovex.android.spritezero.model;

public class CReportItemSpeedViolations extends CReportItem<Integer> {
}
