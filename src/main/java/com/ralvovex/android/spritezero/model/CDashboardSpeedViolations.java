/*
 * Dashboard of CReportItemSpeedViolations entries whose values and total are Integer.
 */
package com.ralvovex.android.spritezero.model;

public class CDashboardSpeedViolations extends CDashboard<Integer, CReportItemSpeedViolations> implements IDashboardSpeedViolations {
}
