/*
 * Report item for vehicle idling, carrying an Integer value.
 */
package com.ralvovex.android.spritezero.model;

public class CReportItemVehicleIdling extends CReportItem<Integer> {
}
