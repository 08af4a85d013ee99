/*
 * Report item for distance travelled, carrying an Integer value.
 */
package com.ralvovex.android.spritezero.model;

public class CReportItemDistanceTravelled extends CReportItem<Integer> {
}
