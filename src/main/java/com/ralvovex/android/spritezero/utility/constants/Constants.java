/*
 * Defines the shared keys, numeric codes, file names, colours and page template that the app's
 * components exchange with each other. A sender and a receiver of an action string or extra only
 * match when both read the same constant here, because the strings are compared by exact text.
 * Most service entries pair a service name with a success action under the same prefix. The HTML
 * template is filled by String.format with a script body and then a latitude and longitude. Its
 * script calls Android.hasStreetview(true) only when a nearest panorama exists within 100 of that
 * point, and calls it with false otherwise.
 */
package com.ralvovex.android.spritezero.utility.constants;

import android.graphics.Color;

import com.ralvovex.android.common.extensions.ColorExt;

public class Constants {
	
	// C2DM Consts
	public static final String C2DM_SENDER_ID = "push-sender@sender.example";
	
	// Logout Consts
	public static final String FORCED_LOGOUT_TYPE = "com.ralvovex.android.spritezero.ForcedLogout.Type";
	/**
	 * The type and the message use different key strings, so both values can travel side by side;
	 * changing either string breaks any reader that still uses the old text.
	 */
	public static final String FORCED_LOGOUT_MESSAGE = "com.ralvovex.android.spritezero.ForcedLogout.Message";
	/**
	 * The three forced-logout codes 0, 1 and 2 are distinct, so a receiver can switch on them; any
	 * new code needs a value not already used here.
	 */
	public static final int FORCED_LOGOUT_TYPE_AUTH_FAILURE = 0;
	public static final int FORCED_LOGOUT_TYPE_MUST_UPGRADE = 1;
	public static final int FORCED_LOGOUT_TYPE_APP_OFFLINE = 2;
	
	public static final String PUSH_ALERT_COUNT = "#A";
	
	// Exception Consts
	public static final String EXCEPTION_INTENT_SEVERITY = "com.ralvovex.android.spritezero.ExceptionCaught.Severity";
	public static final String EXCEPTION_INTENT_MESSAGE = "com.ralvovex.android.spritezero.ExceptionCaught.Message";
	
	// Intent Consts
	public static final String INTENT_FORCED_LOGOUT = "com.ralvovex.android.spritezero.ForcedLogout";
	/**
	 * Each action string must stay unique across this class, since two constants with equal text
	 * could not be told apart by a receiver.
	 */
	public static final String INTENT_EXCEPTION_CAUGHT = "com.ralvovex.android.spritezero.ExceptionCaught";
	
	// Syncronise Vehicles Intent Consts
	public static final String INTENT_UPDATE_VEHICLES = "com.ralvovex.android.spritezero.service.SvcUpdateVehicles";
	/**
	 * The success action reuses the service string as its prefix and adds the IsSuccess suffix;
	 * the POI and dashboard entries below follow the same pattern.
	 */
	public static final String ACTION_UPDATE_VEHICLES_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateVehicles.IsSuccess";
	
	// Alerts Get Intent Consts
	public static final String INTENT_GET_ALERT = "com.ralvovex.android.spritezero.service.SvcGetAlert";
	/**
	 * The service string is SvcGetAlert and the success string is SvcGetAlerts, so one cannot be
	 * derived from the other by adding a suffix.
	 */
	public static final String ACTION_GET_ALERTS_SUCCESS = "com.ralvovex.android.spritezero.service.SvcGetAlerts.IsSuccess";
	
	// Syncronise POI Intent Consts
	public static final String INTENT_SYNC_POIS = "com.ralvovex.android.spritezero.service.SvcGetPOIs";
	public static final String ACTION_SYNCHRONISE_POI = "com.ralvovex.android.spritezero.service.SvcGetPOIs.SynchronisePOI";
	public static final String ACTION_SYNCHRONISE_POI_IS_READY = "com.ralvovex.android.spritezero.service.SvcGetPOIs.IsReady";
	
	// Vehicle Group Intent Extras
	public static final String INTENT_EXTRA_INVOKED_BY_SQ_VEHICLE_GROUP = "com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby";
	public static final String INTENT_EXTRA_SQ_VEHICLE_GROUP_ROOT = "com.ralvovex.android.spritezero.extra.sqvehiclegroup.root";
	public static final String INTENT_EXTRA_SQ_VEHICLE_GROUP_INVOKING_INTENT = "com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent";
	
	/**
	 * These codes run from 1 to 5 with no zero, so an int left at its default of 0 matches none of
	 * them.
	 */
	public static final int ATV_VEHICLE = 1;
	public static final int ATV_HISTORY_VEHICLE = 2;
	public static final int ATV_JOURNEY_VEHICLE = 3;
	public static final int ATV_SUMMARY_REPORT = 4;
	public static final int ATV_SEND_STOP = 5;

	/**
	 * An int field that has never been set reads 0, which equals EUROPE.
	 */
	public static final int USA = 1;
	public static final int EUROPE = 0;

	// File Name Constants
	public static final String FILE_USERNAME = "fm_username";
	/**
	 * The names have no extension, unlike FILE_POIS_DB and FILE_STREET_VIEW_SCRIPT; renaming one
	 * means data stored under the old name is no longer found.
	 */
	public static final String FILE_USER = "fm_user";
	public static final String FILE_COMPANY_PARAMETERS = "fm_co_paras";
	
	public static final String FILE_VEHICLES = "fm_veh";
	public static final String FILE_VEHICLES_GROUPS = "fm_veh_groups";
	public static final String FILE_FAVOURITE_VEHICLES = "fm_f_veh";
	
	public static final String FILE_POIS_DB = "poi.db";
	public static final String FILE_FAVOURITE_POIS = "fm_f_poi";
	
	public static final String FILE_STREET_VIEW_SCRIPT = "streetview.js";
	
	// Login Result Enumeration
	public static final int LOGIN_SUCCESS = 0;
	/**
	 * The login codes skip 3, so a check must compare against these constants rather than assume a
	 * contiguous range.
	 */
	public static final int LOGIN_FAILURE = 1;
	public static final int LOGIN_UPGRADE = 2;
	public static final int LOGIN_USER_NOT_CACHED = 4;
	
	// Vehicle Status Constants
	public static final int VEHICLE_STATUS_POSITION = 1;
	/**
	 * The status codes 1, 18 and 19 are not contiguous, so they cannot be range-checked.
	 */
	public static final int VEHICLE_STATUS_STARTUP = 18;
	public static final int VEHICLE_STATUS_SHUTDOWN = 19;
	
	/**
	 * Each ColorExt pairs an RGB value built by Color.rgb with a text label; the gauge pair and
	 * the MCO pair reuse the labels Red and Green with different RGB values, so the label alone
	 * does not say which constant is meant.
	 */
	public static final ColorExt InvalidGaugeColor = new ColorExt(Color.rgb(107,51,51), "Red");
	public static final ColorExt ValidGaugeColor = new ColorExt(Color.rgb(127, 145, 108), "Green");
	public static final ColorExt MCOInvalidColor = new ColorExt(Color.rgb(85,21,21), "Red");
	public static final ColorExt MCOValidColor = new ColorExt(Color.rgb(47,68,27), "Green");
	
	/**
	 * From here on each dashboard pair lists the success action before the service string, the
	 * reverse of the order above; every pair still shares the SvcUpdateDashboard prefix.
	 */
	public static final String ACTION_UPDATE_DASHBOARD_ENGINE_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_ENGINE = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine";
	
	public static final String ACTION_UPDATE_DASHBOARD_IDLING_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_IDLING = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling";
	
	public static final String ACTION_UPDATE_DASHBOARD_HARSHDRIVING_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardHarshDriving.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_HARSHDRIVING = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardHarshDriving";
	
	public static final String ACTION_UPDATE_DASHBOARD_DRIVERSAFETY_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardDriverSafety.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_DRIVERSAFETY = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardDriverSafety";
	
	public static final String ACTION_UPDATE_DASHBOARD_AVERAGESPEED_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardAverageSpeed.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_AVERAGESPEED = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardAverageSpeed";
	
	public static final String ACTION_UPDATE_DASHBOARD_HIGH_SPEED_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_HIGH_SPEED = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed";
	
	public static final String ACTION_UPDATE_DASHBOARD_SPEEDSEVERITY_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedSeverity.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_SPEEDSEVERITY = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedSeverity";
	
	public static final String ACTION_UPDATE_DASHBOARD_DISTANCE_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_DISTANCE = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance";
	
	public static final String ACTION_UPDATE_DASHBOARD_STOPS_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardStops.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_STOPS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardStops";
	
	public static final String ACTION_UPDATE_DASHBOARD_SPEEDVIOLATIONS_SUCCESS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedViolations.IsSuccess";
	public static final String INTENT_UPDATE_DASHBOARD_SPEEDVIOLATIONS = "com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedViolations";
	
	public static final int DISABLED_ALPHA = 70;
	
	// Dummy HTML for loading Google Maps StreetView URL - indicates whether StreetView exists
	public static final String HTML_FORMAT_STRING_STREET_VIEW =
						  "<html>"
						+ "\n\t<head>"
						+ "\n\t\t<script>%s</script>" // Script to load
						+ "\n\t</head>"
						+ "\n\t<body>"
						+ "\n\t<script type=\"text/javascript\">"
						+ "\n\t\tvar testPoint = new GLatLng(%f, %f);"
						+ "\n\t\tvar svClient = new GStreetviewClient();"
						+ "\n\t\tsvClient.getNearestPanoramaLatLng(testPoint, function (nearest) {"
						+ "\n\t\t\tif ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {"
						+ "\n\t        \tAndroid.hasStreetview(true);"
						+ "\n\t   \t\t} else {"
						+ "\n\t        \tAndroid.hasStreetview(false);"
						+ "\n\t   \t\t}"
						+ "\n\t   \t});"
						+ "\n\t</script>"
						+ "\n\t</body>"
						+ "\n</html>";
	
	public static final String URL_STREET_VIEW_STREET = "http://maps.google.com/maps?file=api&v=2&client=YOUR_MAPS_CLIENT_ID&sensor=false";
	
}
