/*
 * Static helpers that turn numeric codes, avatar file names and user or company settings into what
 * the screens display: drawable resource IDs, colours, localised strings and formatted speeds and
 * distances. Most formatting helpers read the logged-in user's unit settings, and most feature
 * checks read the company parameters, both fetched through CDataManager on each call instead of
 * being cached here. The dialog helpers build AlertDialogs on the caller's Activity. The exception
 * dialog keeps static state so that one "Problem" dialog shows at a time. The alert notification
 * helper also resets the alert list state held in the AppUIShareData application object before
 * posting, so the notification opens that list in its first state.
 */
package com.ralvovex.android.spritezero.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;

import com.ralvovex.android.common.extensions.ColorExt;
import com.ralvovex.android.common.extensions.GSFExt;
import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CCompanyParameters;
import com.ralvovex.android.spritezero.model.CPoiType;
import com.ralvovex.android.spritezero.model.CSummaryReportVehicle;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.IRoadDetails;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.alert.AtvAlert;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.tasks.LogUploaderAsynTask;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AppUIUtils
{
	/**
	 * True from the moment an exception dialog is shown until its Upload or Cancel button is
	 * pressed; shared by every caller because it is static.
	 */
	private static boolean dialogActive = false;
	/**
	 * Holds the exception dialog last shown, so a later call can check whether its window still
	 * exists. The weak reference keeps this static field from holding the dialog, and through it
	 * the Activity, in memory.
	 */
	private static WeakReference<AlertDialog> activeDialog = null;
	/**
	 * Whitelist for isStringValid. Each character of an input must appear somewhere in this
	 * string; matching is exact, so case and the listed punctuation and currency signs count as
	 * they stand.
	 */
	private static String validChars = "abcdefghikljmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\n.,%$£€!()@|[]{}+- ¬`:;_=^# 0123456789";
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isStringValid(String str)
	{
		// Starts false so an empty string, where the loop never runs, is reported as invalid.
		boolean stringIsValid = false;
		for (int i = 0 ; i < str.length() ; i++)
		{
			char c = str.charAt(i);
			// Reset for each character, so the result after the loop reflects only the last
			// character checked; the break below ensures that is the first one that failed, or the
			// final character if all passed.
			stringIsValid = false;
			// Linear scan of the whitelist, so the cost is the input length times the whitelist
			// length. For "ab~" the scan finds 'a' and 'b', does not find '~', and the method
			// returns false.
			for (int j = 0 ; j < validChars.length() ; j++)
			{
				if (c == validChars.charAt(j))
				{
					stringIsValid = true;
					break;
				}
			}
			// Stops at the first character not on the list, so the false found here is what is
			// returned.
			if (!stringIsValid)
				break;
		}
		return stringIsValid;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static void showForcedLogoutDialog(Activity activity, Context context, int type, String msg)
	{
		//Do clean up
		CDataManager.getInstance(context).doCleanupAndLogout();

		// The cleanup and logout above have already run by this point, so the session is ended
		// whatever the user does with the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    String dialogMsg = null;
	    
		// Type 0 and type 1 use fixed string resources, and type 2 shows the caller's message; any
		// other type leaves the message null and the dialog shows only its title and button.
		if (type == 0)
	    	//In the case of a security alert
	    	dialogMsg = context.getString(R.string.forced_logout_dialog_security);
	    else if (type == 1)
	    	//In the case of the application upgrade
	    	dialogMsg = context.getString(R.string.forced_logout_dialog_upgrade);
	    else if (type == 2)
	    	dialogMsg = msg;
	    
		// CustomOnClickListener is a non-static inner class, so it needs an enclosing AppUIUtils
		// instance; a throwaway one is created just for that.
		CustomOnClickListener listener = new AppUIUtils().new CustomOnClickListener(activity, context);
		// Not cancelable, so Back and touches outside cannot close it; the only way out is OK,
		// which opens the login screen.
		AlertDialog alert = builder.setMessage(dialogMsg)
		       .setCancelable(false)
		       .setPositiveButton("OK", listener)
		       .create();
		alert.setTitle("Logging Out");
		
		alert.show();
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static int getPoiTypeIcoResID(CPoiType poiType)
	{
		// Blue pin is the fallback for a null avatar or any name not listed below.
		int ico = R.drawable.ico_poi_type_pin_blue;
		// poiType must not be null, since getAvatar is called on it straight away.
		String avatar = poiType.getAvatar();
		if (avatar != null)
		{
			// Matching is exact and case sensitive, including spaces and the ".png" suffix, so
			// "box.png" falls through to the blue pin. getPoiTypeMapIcoResID has the same list for
			// map markers, so a new avatar must be added to both.
			if (avatar.equals("Alarm Clock.png"))
				ico = R.drawable.ico_poi_type_alarmclock;
			else if (avatar.equals("Box Closed.png"))
				ico = R.drawable.ico_poi_type_box_closed;
			else if (avatar.equals("Box.png"))
				ico = R.drawable.ico_poi_type_box;
			else if (avatar.equals("Brickwall.png"))
				ico = R.drawable.ico_poi_type_brickwall;
			else if (avatar.equals("Chest.png"))
				ico = R.drawable.ico_poi_type_chest;
			else if (avatar.equals("Courthouse.png"))
				ico = R.drawable.ico_poi_type_courthouse;
			else if (avatar.equals("Earth.png"))
				ico = R.drawable.ico_poi_type_earth;
			else if (avatar.equals("Factory.png"))
				ico = R.drawable.ico_poi_type_factory;
			else if (avatar.equals("Film.png"))
				ico = R.drawable.ico_poi_type_film;
			else if (avatar.equals("Fire.png"))
				ico = R.drawable.ico_poi_type_fire;
			else if (avatar.equals("First Aid.png"))
				ico = R.drawable.ico_poi_type_first_aid;
			else if (avatar.equals("Flag Blue.png"))
				ico = R.drawable.ico_poi_type_flag_blue;
			else if (avatar.equals("Flag Green.png"))
				ico = R.drawable.ico_poi_type_flag_green;
			else if (avatar.equals("Flag Red.png"))
				ico = R.drawable.ico_poi_type_flag_red;
			else if (avatar.equals("Flag Yellow.png"))
				ico = R.drawable.ico_poi_type_flag_yellow;
			else if (avatar.equals("Forklifter.png"))
				ico = R.drawable.ico_poi_type_forklifter;
			else if (avatar.equals("Fortress.png"))
				ico = R.drawable.ico_poi_type_fortress;
			else if (avatar.equals("Graduate.png"))
				ico = R.drawable.ico_poi_type_graduate;
			else if (avatar.equals("Helicopter.png"))
				ico = R.drawable.ico_poi_type_helicopter;
			else if (avatar.equals("Home.png"))
				ico = R.drawable.ico_poi_type_home;
			else if (avatar.equals("House.png"))
				ico = R.drawable.ico_poi_type_house;
			else if (avatar.equals("Houses.png"))
				ico = R.drawable.ico_poi_type_houses;
			else if (avatar.equals("Key.png"))
				ico = R.drawable.ico_poi_type_key2;
			else if (avatar.equals("Lock.png"))
				ico = R.drawable.ico_poi_type_lock2;
			else if (avatar.equals("Mailbox Empty.png"))
				ico = R.drawable.ico_poi_type_mailbox_empty;
			else if (avatar.equals("Mobile Phone.png"))
				ico = R.drawable.ico_poi_type_mobilephone2;
			else if (avatar.equals("Moneybag.png"))
				ico = R.drawable.ico_poi_type_moneybag_dollar;
			else if (avatar.equals("News.png"))
				ico = R.drawable.ico_poi_type_news;
			else if (avatar.equals("Pawn Blue.png"))
				ico = R.drawable.ico_poi_type_pawn_glass_blue;
			else if (avatar.equals("Pawn Green.png"))
				ico = R.drawable.ico_poi_type_pawn_glass_green;
			else if (avatar.equals("Pawn Red.png"))
				ico = R.drawable.ico_poi_type_pawn_glass_red;
			else if (avatar.equals("Pawn White.png"))
				ico = R.drawable.ico_poi_type_pawn_glass_white;
			else if (avatar.equals("Pawn Yellow.png"))
				ico = R.drawable.ico_poi_type_pawn_glass_yellow;
			else if (avatar.equals("Pawn.png"))
				ico = R.drawable.ico_poi_type_pawn;
			else if (avatar.equals("Pill Blue.png"))
				ico = R.drawable.ico_poi_type_pill_blue;
			else if (avatar.equals("Pill Green.png"))
				ico = R.drawable.ico_poi_type_pill_green;
			else if (avatar.equals("Pill Red.png"))
				ico = R.drawable.ico_poi_type_pill_red;
			else if (avatar.equals("Pill Yellow.png"))
				ico = R.drawable.ico_poi_type_pill_yellow;
			else if (avatar.equals("pin_blue.png"))
				ico = R.drawable.ico_poi_type_pin_blue;
			else if (avatar.equals("pin_green.png"))
				ico = R.drawable.ico_poi_type_pin_green;
			else if (avatar.equals("pin_grey.png"))
				ico = R.drawable.ico_poi_type_pin_grey;
			else if (avatar.equals("pin_orange.png"))
				ico = R.drawable.ico_poi_type_pin_orange;
			else if (avatar.equals("pin_red.png"))
				ico = R.drawable.ico_poi_type_pin_red;
			else if (avatar.equals("pin_yellow.png"))
				ico = R.drawable.ico_poi_type_pin_yellow;
			else if (avatar.equals("Playingcard.png"))
				ico = R.drawable.ico_poi_type_playingcard;
			else if (avatar.equals("Safe.png"))
				ico = R.drawable.ico_poi_type_safe;
			else if (avatar.equals("Satellite Dish.png"))
				ico = R.drawable.ico_poi_type_satellite_dish;
			else if (avatar.equals("Server.png"))
				ico = R.drawable.ico_poi_type_server;
			else if (avatar.equals("Shoppingcart.png"))
				ico = R.drawable.ico_poi_type_shoppingcart;
			else if (avatar.equals("Signpost.png"))
				ico = R.drawable.ico_poi_type_signpost;
			else if (avatar.equals("Star Blue.png"))
				ico = R.drawable.ico_poi_type_star_blue;
			else if (avatar.equals("Star Green.png"))
				ico = R.drawable.ico_poi_type_star_green;
			else if (avatar.equals("Star Grey.png"))
				ico = R.drawable.ico_poi_type_star_grey;
			else if (avatar.equals("Star Red.png"))
				ico = R.drawable.ico_poi_type_star_red;
			else if (avatar.equals("Star Yellow.png"))
				ico = R.drawable.ico_poi_type_star_yellow;
			else if (avatar.equals("Target.png"))
				ico = R.drawable.ico_poi_type_target;
			else if (avatar.equals("Worker.png"))
				ico = R.drawable.ico_poi_type_worker2;
		}
		// Never returns 0: every path yields a drawable from the list or the blue pin default.
		return ico;
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static void showExceptionDialog(Activity activity, boolean severity, String className, Context context)
	{
	    // The dialog is built on every call, even when the check below ends up not showing it.
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    // className is only inserted into the text, so any string the caller passes appears in the
	    // dialog.
	    String dialogMsg = "An exception has been caught in the following class - ["+className+"]. Please press upload to upload your application log file for inspection.";
	    builder =  builder.setMessage(dialogMsg).setCancelable(false);
	    builder =  builder.setPositiveButton("Upload",
		           new DialogInterface.OnClickListener()
		           {
		               public void onClick(DialogInterface dialog, int id)
		               {
		                   // The upload runs on the context passed in here, captured by this
		                   // anonymous listener, so it keeps running after the dialog closes.
		                   new LogUploaderAsynTask().execute(context);
		                   dialog.cancel();
		            		// Clearing the flag lets the next caught exception show a new dialog.
		            		AppUIUtils.dialogActive = false;
		               }
		           });
	    builder.setNegativeButton("Cancel",
	           new DialogInterface.OnClickListener()
	           {
	               public void onClick(DialogInterface dialog, int id)
	               {
	                    // Cancel closes the dialog without sending the log, and still clears the
	                    // flag.
	                    dialog.cancel();
	            		AppUIUtils.dialogActive = false;
	               }
	           });
	    
	    // Title is set on the built dialog rather than the builder; both give the same title bar.
	    AlertDialog alert = builder.create();
	    alert.setTitle("Problem");
	    // dialogActive is static, so it is shared across all callers. Only the Upload and Cancel
	    // handlers clear it, and it is ignored once the previous dialog's window is gone.
	    AlertDialog shown = activeDialog != null ? activeDialog.get() : null;
	    // Shows the dialog when no dialog is marked active, when the previous one has been garbage
	    // collected, or when its window has no token because it was never attached or has been
	    // removed. Otherwise this call's dialog is dropped. Example: an Activity is destroyed
	    // while its dialog is up, the flag stays true, but the old window token is null, so the
	    // next call still shows a dialog.
	    if (!AppUIUtils.dialogActive || shown == null || shown.getWindow().getDecorView().getWindowToken() == null) {
	    	// Marked active before show so a second call made on the same thread straight after
	    	// this one sees the flag.
	    	AppUIUtils.dialogActive = true;
	    	// Only dialogs that are shown are recorded, so the check above always looks at the
	    	// dialog actually on screen.
	    	activeDialog = new WeakReference<AlertDialog>(alert);
	    	alert.show();
	    }		    
	}		

	///////////////////////////////////////////////////////////////////////////
	
	public static void sendExceptionBroadcast(Context context, boolean severity, String className)
	{
		// Receivers must register for this exact action string and read the two extras under the
		// keys below.
		Intent broadcastIntent = new Intent("com.ralvovex.android.spritezero.ExceptionCaught");
		// The boolean severity is carried as is; this helper does not interpret it.
		broadcastIntent.putExtra("com.ralvovex.android.spritezero.ExceptionCaught.Severity", severity);
		// The class name travels under the Message key, so a receiver reads the class name from
		// that extra.
		broadcastIntent.putExtra("com.ralvovex.android.spritezero.ExceptionCaught.Message", className);
		// An ordinary unordered broadcast, so it reaches every matching registered receiver.
		context.sendBroadcast(broadcastIntent);
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static void showErrorDialog(Context context, String msg)
	{
		// Built from a plain Context; the AlertDialog.Builder call here is given that context and
		// the dialog is shown on its window.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(msg);
		// The listener is empty because an AlertDialog button closes its dialog by itself after
		// the click.
		alertDialog.setButton(context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener(){
			 public void onClick(DialogInterface dialog, int which)
			 {
			 }
		});
		alertDialog.show();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getRegionString(Context context, int regionValue)
	{
		// Codes other than 0 (EU) and 1 (US) return the empty string.
		String region = "";
		if (regionValue == 0)
			region = context.getString(R.string.page_login_region_eu);
		else if (regionValue == 1)
			region = context.getString(R.string.page_login_region_us);
		return region;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static int getRegionValue(Context context, String region)
	{
		// US (1) is the default, so null, blank or unrecognised text all give 1. Example:
		// getRegionValue of the EU string gives 0, and getRegionString(context, 0) gives that
		// string back.
		int regionValue = 1;
		// Both labels are read from resources on each call, so the text must match the localised
		// resource strings exactly, not a fixed English word.
		String regionEU = context.getString(R.string.page_login_region_eu);
		String regionUS = context.getString(R.string.page_login_region_us);
		if (!StringExt.IsNullOrWhiteSpace(region))
		{
			if (region.equals(regionEU))
				regionValue = 0;
			else if (region.equals(regionUS))
				regionValue = 1;
		}
		return regionValue;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String speedToString(Context context, float speed, boolean addUnits)
	{
		// Speeds are multiplied by the user's km-to-mile factor before display, so the unit shown
		// below must match that factor.
		float newSpeed = speed * CDataManager.getInstance(context).getUser().getKm2Mile();
		// The default-locale format decides the decimal and grouping separators, for example
		// "1,200" against "1.200".
		NumberFormat numFormat = DecimalFormat.getInstance();
		// No decimals; DecimalFormat rounds half-even by default. With a factor of 0.5 a speed of
		// 101 becomes 50.5 and shows as "50", while 103 becomes 51.5 and shows as "52".
		numFormat.setMaximumFractionDigits(0);
		String newSpeedStr = numFormat.format(newSpeed);
		if (addUnits)
		{
			// The unit is lowercased, so "MPH" from the settings shows as "mph".
			String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
			newSpeedStr += " " + unit;
		}
		return newSpeedStr;
	}
	
	/**
	 * Shorthand that always appends the unit.
	 */
	public static String speedToString(Context context, float speed)
	{
		return AppUIUtils.speedToString(context, speed, true);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String distanceToString(Context context, float distance)
	{
		// Same scaling as speedToString, using the same km-to-mile factor, so distance and speed
		// stay in step.
		float newDistance = distance * CDataManager.getInstance(context).getUser().getKm2Mile();
		NumberFormat numFormat = DecimalFormat.getInstance();
		// One decimal place; with a factor of 1, 12.34 shows as "12.3".
		numFormat.setMaximumFractionDigits(1);
		String newDistanceStr = numFormat.format(newDistance);
		String unit = CDataManager.getInstance(context).getUser().getDistanceUnit().toLowerCase();
		if (unit.equals("km"))
		{
		}
		// The unit is always appended, lowercased.
		newDistanceStr += " " + unit;
		return newDistanceStr;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getHighSpeedThreshold1(Context context)
	{
		// Only the lowercase unit "mph" selects the mile band; any other unit uses the metric
		// figure, so a unit spelled differently from "mph" gets the metric number.
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Fixed labels, not conversions: 110 metric against 70 mph. The six speed threshold
		// methods pair their numbers this way.
		int threshold1 = 110;
		if (unit.equals("mph"))
			threshold1 = 70;
		NumberFormat numFormat = DecimalFormat.getInstance();
		numFormat.setMaximumFractionDigits(0);
		// Example: a user whose speed unit is "MPH" gets "70 mph". Values under 1000 never get a
		// grouping separator.
		String threshold1Str = numFormat.format(threshold1) + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getHighSpeedThreshold2(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Second high band: 130 metric against 80 mph.
		int threshold1 = 130;
		if (unit.equals("mph"))
			threshold1 = 80;
		NumberFormat numFormat = DecimalFormat.getInstance();
		numFormat.setMaximumFractionDigits(0);
		String threshold1Str = numFormat.format(threshold1) + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getHighSpeedThreshold3(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Third high band: 145 metric against 90 mph.
		int threshold1 = 145;
		if (unit.equals("mph"))
			threshold1 = 90;
		NumberFormat numFormat = DecimalFormat.getInstance();
		numFormat.setMaximumFractionDigits(0);
		String threshold1Str = numFormat.format(threshold1) + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getLowSpeedThreshold1(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// First low band: 80 metric against 50 mph.
		int threshold1 = 80;
		if (unit.equals("mph"))
			threshold1 = 50;
		NumberFormat numFormat = DecimalFormat.getInstance();
		numFormat.setMaximumFractionDigits(0);
		String threshold1Str = numFormat.format(threshold1) + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getLowSpeedThreshold2(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Second low band: 95 metric against 60 mph.
		int threshold1 = 95;
		if (unit.equals("mph"))
			threshold1 = 60;
		NumberFormat numFormat = DecimalFormat.getInstance();
		numFormat.setMaximumFractionDigits(0);
		String threshold1Str = numFormat.format(threshold1) + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getLowSpeedThreshold3(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Third low band: 110 metric against 70 mph, the same pair as the first high band.
		int threshold1 = 110;
		if (unit.equals("mph"))
			threshold1 = 70;
		NumberFormat numFormat = DecimalFormat.getInstance();
		numFormat.setMaximumFractionDigits(0);
		String threshold1Str = numFormat.format(threshold1) + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static int getVehicleGroupBG(Integer groupColour)
	{
		// Codes 1 to 11 pick a coloured group background; null or any other value keeps the normal
		// background.
		int bgResID = R.drawable.page_vehicle_group_normal;
		// The null check is needed because switching on a null Integer would throw when it is
		// unboxed.
		if (groupColour != null)
		{
			switch (groupColour)
			{
				case 1:
					bgResID = R.drawable.page_vehicle_group_black;
					break;
				case 2:
					bgResID = R.drawable.page_vehicle_group_blue;
					break;
				case 3:
					bgResID = R.drawable.page_vehicle_group_brown;
					break;
				case 4:
					bgResID = R.drawable.page_vehicle_group_green;
					break;
				case 5:
					bgResID = R.drawable.page_vehicle_group_grey;
					break;
				case 6:
					bgResID = R.drawable.page_vehicle_group_navy;
					break;
				case 7:
					bgResID = R.drawable.page_vehicle_group_orange;
					break;
				case 8:
					bgResID = R.drawable.page_vehicle_group_red;
					break;
				case 9:
					bgResID = R.drawable.page_vehicle_group_white;
					break;
				case 10:
					bgResID = R.drawable.page_vehicle_group_wine;
					break;
				case 11:
					bgResID = R.drawable.page_vehicle_group_yellow;
					break;
			}
		}
		return bgResID;
	}

	///////////////////////////////////////////////////////////////////////////

	public static int getVehicleGroupCloseButton(Integer groupColour)
	{
		// Here the fallback is the black close button, the same as code 1, so null or an unknown
		// code looks like black.
		int bgResID = R.drawable.btn_vehicle_group_black_close;
		if (groupColour != null)
		{
			switch (groupColour)
			{
				case 1:
					bgResID = R.drawable.btn_vehicle_group_black_close;
					break;
				case 2:
					bgResID = R.drawable.btn_vehicle_group_blue_close;
					break;
				case 3:
					bgResID = R.drawable.btn_vehicle_group_brown_close;
					break;
				case 4:
					bgResID = R.drawable.btn_vehicle_group_green_close;
					break;
				case 5:
					bgResID = R.drawable.btn_vehicle_group_grey_close;
					break;
				case 6:
					bgResID = R.drawable.btn_vehicle_group_navy_close;
					break;
				case 7:
					bgResID = R.drawable.btn_vehicle_group_orange_close;
					break;
				case 8:
					bgResID = R.drawable.btn_vehicle_group_red_close;
					break;
				case 9:
					bgResID = R.drawable.btn_vehicle_group_white_close;
					break;
				case 10:
					bgResID = R.drawable.btn_vehicle_group_wine_close;
					break;
				case 11:
					bgResID = R.drawable.btn_vehicle_group_yellow_close;
					break;
			}
		}
		return bgResID;
	}

	///////////////////////////////////////////////////////////////////////////

	public static int getVehicleGroupItemColor(int groupColour)
	{
		// Takes a primitive int, so a caller holding an Integer must unbox it first and must not
		// pass null; unknown codes keep the normal item background.
		int bgResID = R.drawable.page_vehicle_group_item_normal;
		switch (groupColour)
		{
			case 1:
				bgResID = R.drawable.page_vehicle_group_item_black;
				break;
			case 2:
				bgResID = R.drawable.page_vehicle_group_item_blue;
				break;
			case 3:
				bgResID = R.drawable.page_vehicle_group_item_brown;
				break;
			case 4:
				bgResID = R.drawable.page_vehicle_group_item_green;
				break;
			case 5:
				bgResID = R.drawable.page_vehicle_group_item_grey;
				break;
			case 6:
				bgResID = R.drawable.page_vehicle_group_item_navy;
				break;
			case 7:
				bgResID = R.drawable.page_vehicle_group_item_orange;
				break;
			case 8:
				bgResID = R.drawable.page_vehicle_group_item_red;
				break;
			case 9:
				bgResID = R.drawable.page_vehicle_group_item_white;
				break;
			case 10:
				bgResID = R.drawable.page_vehicle_group_item_wine;
				break;
			case 11:
				bgResID = R.drawable.page_vehicle_group_item_yellow;
				break;
		}
		return bgResID;
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static int getVehicleGroupTextColor(Integer groupColour)
	{
		// White is the fallback and also the code 1 colour. Each colour is picked to read against
		// the matching group background, such as black text for code 9 (white).
		int color = Color.rgb(255, 255, 255);
		if (groupColour != null)
		{
			switch (groupColour)
			{
				case 1:
					color = Color.rgb(255, 255, 255);
					break;
				case 2:
					color = Color.rgb(204, 255, 255);
					break;
				case 3:
					color = Color.rgb(255, 255, 204);
					break;
				case 4:
					color = Color.rgb(0, 51, 0);
					break;
				case 5:
					color = Color.rgb(51, 51, 51);
					break;
				case 6:
					color = Color.rgb(204, 204, 255);
					break;
				case 7:
					color = Color.rgb(102, 0, 0);
					break;
				case 8:
					color = Color.rgb(51, 0, 0);
					break;
				case 9:
					color = Color.rgb(0, 0, 0);
					break;
				case 10:
					color = Color.rgb(255, 153, 153);
					break;
				case 11:
					color = Color.rgb(255, 102, 0);
					break;
			}
		}
		return color;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getVehiclePositionStatusDisplayByStatusID(Context context, int Status)
	{
		//1 Position
		//18 Start
		//19 Stop
		
		String statusStr = context.getString(R.string.vehicle_position_status_position);
		// Any status other than 1, 18 or 19 keeps the "position" text set above.
		switch (Status)
		{
			case 1:
				statusStr = context.getString(R.string.vehicle_position_status_position);
				break;
			case 18:
				statusStr = context.getString(R.string.vehicle_position_status_startup);
				break;
			case 19:
				statusStr = context.getString(R.string.vehicle_position_status_shutdown);
				break;
		}
		return statusStr;
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static int getVehiclePositionStatusColorByStatusID(int status)
	{
		//1 Position
		//18 Start
		//19 Stop
		
		int color = Color.rgb(0, 153, 255);
		// The fallback blue differs from the green used for status 1, so an unknown status can be
		// told apart on screen.
		switch (status)
		{
			case 1:
				color = Color.rgb(34, 152, 16);
				break;
			case 18:
				color = Color.rgb(0, 97, 199);
				break;
			case 19:
				color = Color.rgb(254, 67, 16);
				break;
		}
		return color;
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static int getVehiclePositionStatusIcoResIDByStatusIDAndPosition(int status, String position)
	{
		//1 Position
		//18 Start
		//19 Stop
		
		int icoResID = R.drawable.ico_map_position_n;
		// Unknown statuses fall back to the north arrow.
		switch (status)
		{
			case 1:
				// A status 1 with no heading string shows the plain pin instead of an arrow.
				if (position == null)
					icoResID = R.drawable.ico_map_poi_pin;
				else
				{
					// Only the eight upper-case compass points are matched; "n" or "NNE" keeps the
					// north arrow.
					if (position.equals("E"))
						icoResID = R.drawable.ico_map_position_e;
					else if (position.equals("N"))
						icoResID = R.drawable.ico_map_position_n;
					else if (position.equals("NE"))
						icoResID = R.drawable.ico_map_position_ne;
					else if (position.equals("NW"))
						icoResID = R.drawable.ico_map_position_nw;
					else if (position.equals("S"))
						icoResID = R.drawable.ico_map_position_s;
					else if (position.equals("SE"))
						icoResID = R.drawable.ico_map_position_se;
					else if (position.equals("SW"))
						icoResID = R.drawable.ico_map_position_sw;
					else if (position.equals("W"))
						icoResID = R.drawable.ico_map_position_w;
				}
				break;
			case 18:
				icoResID = R.drawable.ico_map_startup;
				break;
			case 19:
				icoResID = R.drawable.ico_map_shutdown;
				break;
		}
		return icoResID;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getAlertTypeDisplay(Context context, int alertType)
	{
		//1       Activity
		//2       Excess Idling
		//3       Geofence Enter
		//4       Inactivity
		//5       Late start
		//6       Long Stop
		//7       Sensor
		//8       Speeding
		//9       Tamper
		//10      Temperature
		//11      Towing
		//12      Detour
		//13      Geofence Exit
		//14      Geofence Stop
		//15      Geofence Enter and Exit
		//16      Harsh Driving
		//17      Panic
		
		String str = "";
		// Unknown alert types return the empty string.
		switch (alertType)
		{
			case 1:
				str = context.getString(R.string.alert_type_activity);
				break;
			case 2:
				str = context.getString(R.string.alert_type_excess_idling);
				break;
			case 3:
				str = context.getString(R.string.alert_type_geofence_enter);
				break;
			case 4:
				str = context.getString(R.string.alert_type_inactivity);
				break;
			case 5:
				str = context.getString(R.string.alert_type_late_start);
				break;
			case 6:
				str = context.getString(R.string.alert_type_long_stop);
				break;
			case 7:
				str = context.getString(R.string.alert_type_sensor);
				break;
			case 8:
				str = context.getString(R.string.alert_type_speeding);
				break;
			case 9:
				str = context.getString(R.string.alert_type_tamper);
				break;
			case 10:
				str = context.getString(R.string.alert_type_temperature);
				break;
			case 11:
				str = context.getString(R.string.alert_type_towing);
				break;
			case 12:
				str = context.getString(R.string.alert_type_detour);
				break;
			case 13:
				str = context.getString(R.string.alert_type_geofence_exit);
				break;
			case 14:
				str = context.getString(R.string.alert_type_geofence_stop);
				break;
			case 15:
				str = context.getString(R.string.alert_type_geofence_enter_exit);
				break;
			case 16:
				str = context.getString(R.string.alert_type_harsh_driving);
				break;
			case 17:
				str = context.getString(R.string.alert_type_panic);
				break;
		}
		return str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static int getAlertTypeIcoResID(int alertType)
	{
		int bgResID = R.drawable.ico_alert_vehicleactivity;
		// An unknown type falls back to the activity icon. Types 3 and 15 share the entry icon.
		switch (alertType)
		{
			// Type 16 uses the harsh-cornering icon for all harsh driving.
			case 1:
				bgResID = R.drawable.ico_alert_vehicleactivity;
				break;
			case 2:
				bgResID = R.drawable.ico_alert_idling;
				break;
			case 3:
				bgResID = R.drawable.ico_alert_poientry;
				break;
			case 4:
				bgResID = R.drawable.ico_alert_vehicleinactivity;
				break;
			case 5:
				bgResID = R.drawable.ico_alert_latestart;
				break;
			case 6:
				bgResID = R.drawable.ico_alert_longstop;
				break;
			case 7:
				bgResID = R.drawable.ico_alert_sensor;
				break;
			case 8:
				bgResID = R.drawable.ico_alert_speeding;
				break;
			case 9:
				bgResID = R.drawable.ico_alert_tamper;
				break;
			case 10:
				bgResID = R.drawable.ico_alert_temp;
				break;
			case 11:
				bgResID = R.drawable.ico_alert_towing;
				break;
			case 12:
				bgResID = R.drawable.ico_alert_detour;
				break;
			case 13:
				bgResID = R.drawable.ico_alert_poiexit;
				break;
			case 14:
				bgResID = R.drawable.ico_alert_geofencestop;
				break;
			case 15:
				bgResID = R.drawable.ico_alert_poientry;
				break;
			case 16:
				bgResID = R.drawable.ico_alert_harshcornering;
				break;
			case 17:
				bgResID = R.drawable.ico_alert_panic;
				break;
		}
		return bgResID;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static int getPoiTypeMapIcoResID(CPoiType poiType)
	{
		// Map-marker twin of getPoiTypeIcoResID: same avatar names and fallback, but ico_map_
		// drawables.
		int ico = R.drawable.ico_map_poi_type_pin_blue;
		String avatar = poiType.getAvatar();
		if (avatar != null)
		{
			// Exact, case-sensitive match; keep this list in step with getPoiTypeIcoResID.
			if (avatar.equals("Alarm Clock.png"))
				ico = R.drawable.ico_map_poi_type_alarmclock;
			else if (avatar.equals("Box Closed.png"))
				ico = R.drawable.ico_map_poi_type_box_closed;
			else if (avatar.equals("Box.png"))
				ico = R.drawable.ico_map_poi_type_box;
			else if (avatar.equals("Brickwall.png"))
				ico = R.drawable.ico_map_poi_type_brickwall;
			else if (avatar.equals("Chest.png"))
				ico = R.drawable.ico_map_poi_type_chest;
			else if (avatar.equals("Courthouse.png"))
				ico = R.drawable.ico_map_poi_type_courthouse;
			else if (avatar.equals("Earth.png"))
				ico = R.drawable.ico_map_poi_type_earth;
			else if (avatar.equals("Factory.png"))
				ico = R.drawable.ico_map_poi_type_factory;
			else if (avatar.equals("Film.png"))
				ico = R.drawable.ico_map_poi_type_film;
			else if (avatar.equals("Fire.png"))
				ico = R.drawable.ico_map_poi_type_fire;
			else if (avatar.equals("First Aid.png"))
				ico = R.drawable.ico_map_poi_type_first_aid;
			else if (avatar.equals("Flag Blue.png"))
				ico = R.drawable.ico_map_poi_type_flag_blue;
			else if (avatar.equals("Flag Green.png"))
				ico = R.drawable.ico_map_poi_type_flag_green;
			else if (avatar.equals("Flag Red.png"))
				ico = R.drawable.ico_map_poi_type_flag_red;
			else if (avatar.equals("Flag Yellow.png"))
				ico = R.drawable.ico_map_poi_type_flag_yellow;
			else if (avatar.equals("Forklifter.png"))
				ico = R.drawable.ico_map_poi_type_forklifter;
			else if (avatar.equals("Fortress.png"))
				ico = R.drawable.ico_map_poi_type_fortress;
			else if (avatar.equals("Graduate.png"))
				ico = R.drawable.ico_map_poi_type_graduate;
			else if (avatar.equals("Helicopter.png"))
				ico = R.drawable.ico_map_poi_type_helicopter;
			else if (avatar.equals("Home.png"))
				ico = R.drawable.ico_map_poi_type_home;
			else if (avatar.equals("House.png"))
				ico = R.drawable.ico_map_poi_type_house;
			else if (avatar.equals("Houses.png"))
				ico = R.drawable.ico_map_poi_type_houses;
			else if (avatar.equals("Key.png"))
				ico = R.drawable.ico_map_poi_type_key2;
			else if (avatar.equals("Lock.png"))
				ico = R.drawable.ico_map_poi_type_lock2;
			else if (avatar.equals("Mailbox Empty.png"))
				ico = R.drawable.ico_map_poi_type_mailbox_empty;
			else if (avatar.equals("Mobile Phone.png"))
				ico = R.drawable.ico_map_poi_type_mobilephone2;
			else if (avatar.equals("Moneybag.png"))
				ico = R.drawable.ico_map_poi_type_moneybag_dollar;
			else if (avatar.equals("News.png"))
				ico = R.drawable.ico_map_poi_type_news;
			else if (avatar.equals("Pawn Blue.png"))
				ico = R.drawable.ico_map_poi_type_pawn_glass_blue;
			else if (avatar.equals("Pawn Green.png"))
				ico = R.drawable.ico_map_poi_type_pawn_glass_green;
			else if (avatar.equals("Pawn Red.png"))
				ico = R.drawable.ico_map_poi_type_pawn_glass_red;
			else if (avatar.equals("Pawn White.png"))
				ico = R.drawable.ico_map_poi_type_pawn_glass_white;
			else if (avatar.equals("Pawn Yellow.png"))
				ico = R.drawable.ico_map_poi_type_pawn_glass_yellow;
			else if (avatar.equals("Pawn.png"))
				ico = R.drawable.ico_map_poi_type_pawn;
			else if (avatar.equals("Pill Blue.png"))
				ico = R.drawable.ico_map_poi_type_pill_blue;
			else if (avatar.equals("Pill Green.png"))
				ico = R.drawable.ico_map_poi_type_pill_green;
			else if (avatar.equals("Pill Red.png"))
				ico = R.drawable.ico_map_poi_type_pill_red;
			else if (avatar.equals("Pill Yellow.png"))
				ico = R.drawable.ico_map_poi_type_pill_yellow;
			else if (avatar.equals("pin_blue.png"))
				ico = R.drawable.ico_map_poi_type_pin_blue;
			else if (avatar.equals("pin_green.png"))
				ico = R.drawable.ico_map_poi_type_pin_green;
			else if (avatar.equals("pin_grey.png"))
				ico = R.drawable.ico_map_poi_type_pin_grey;
			else if (avatar.equals("pin_orange.png"))
				ico = R.drawable.ico_map_poi_type_pin_orange;
			else if (avatar.equals("pin_red.png"))
				ico = R.drawable.ico_map_poi_type_pin_red;
			else if (avatar.equals("pin_yellow.png"))
				ico = R.drawable.ico_map_poi_type_pin_yellow;
			else if (avatar.equals("Playingcard.png"))
				ico = R.drawable.ico_map_poi_type_playingcard;
			else if (avatar.equals("Safe.png"))
				ico = R.drawable.ico_map_poi_type_safe;
			else if (avatar.equals("Satellite Dish.png"))
				ico = R.drawable.ico_map_poi_type_satellite_dish;
			else if (avatar.equals("Server.png"))
				ico = R.drawable.ico_map_poi_type_server;
			else if (avatar.equals("Shoppingcart.png"))
				ico = R.drawable.ico_map_poi_type_shoppingcart;
			else if (avatar.equals("Signpost.png"))
				ico = R.drawable.ico_map_poi_type_signpost;
			else if (avatar.equals("Star Blue.png"))
				ico = R.drawable.ico_map_poi_type_star_blue;
			else if (avatar.equals("Star Green.png"))
				ico = R.drawable.ico_map_poi_type_star_green;
			else if (avatar.equals("Star Grey.png"))
				ico = R.drawable.ico_map_poi_type_star_grey;
			else if (avatar.equals("Star Red.png"))
				ico = R.drawable.ico_map_poi_type_star_red;
			else if (avatar.equals("Star Yellow.png"))
				ico = R.drawable.ico_map_poi_type_star_yellow;
			else if (avatar.equals("Target.png"))
				ico = R.drawable.ico_map_poi_type_target;
			else if (avatar.equals("Worker.png"))
				ico = R.drawable.ico_map_poi_type_worker2;
		}
		return ico;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getReportPeriodDisplay(int journeyPeroid)
	{
		// Period codes shared with getReportPeriodDiff and getReportPeriodIncludeWeekend: 3 is
		// five working days, 2 is a week, and anything else is treated as the last 24 hours.
		String retVal = "Last 24 Hours";
		if (journeyPeroid == 3)
			retVal = "Last 5 Working Days";
		else if (journeyPeroid == 2)
			retVal = "Last Week";
		return retVal;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static int getReportPeriodDiff(int journeyPeroid)
	{
		// Day span for the period: 1 for the 24-hour default, 7 for both 3 and 2, since five
		// working days still cover a seven-day window.
		int retVal = 1;
		if (journeyPeroid == 3)
			retVal = 7;
		else if (journeyPeroid == 2)
			retVal = 7;
		return retVal;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getReportPeriodIncludeWeekend(int journeyPeroid)
	{
		// "1" includes weekends and "0" leaves them out; only code 3 leaves them out, matching its
		// five-working-days label.
		String retVal = "1";
		if (journeyPeroid == 3)
			retVal = "0";
		return retVal;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String GetScoreCardRankDisplay(int rank)
	{
		String rankDisplay = "";
		if (rank == 0)
		{
			// Rank 0 shows as "1st", and so does rank 1 through the branches below.
			rankDisplay = "1st";
		}
		else
		{
			// The last two digits are tested first so that 11, 12 and 13 get "th". Example: 112
			// gives 12 and "112th", 22 gives 2 and "22nd", 103 gives 3 and "103rd".
			int rankUnder10 = rank % 10;
			int rankUnder100 = rank % 100;
			if (rankUnder100 == 11)
			{
				rankDisplay = String.valueOf(rank) + "th";
			}
			else if (rankUnder100 == 12)
			{
				rankDisplay = String.valueOf(rank) + "th";
			}
			else if (rankUnder100 == 13)
			{
				rankDisplay = String.valueOf(rank) + "th";
			}
			else if (rankUnder10 == 1)
			{
				rankDisplay = String.valueOf(rank) + "st";
			}
			else if (rankUnder10 == 2)
			{
				rankDisplay = String.valueOf(rank) + "nd";
			}
			else if (rankUnder10 == 3)
			{
				rankDisplay = String.valueOf(rank) + "rd";
			}
			else
			{
				rankDisplay = String.valueOf(rank) + "th";
			}
		}
		return rankDisplay;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static void clearAlertNotify(Context context)
	{
		try
		{
			// cancelAll clears every notification this app has posted, not just the alert one.
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so callers never see an exception from this
			// method.
			CLogger.getInstance(context).logError("Exception caught", e);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private static int getSummaryReportMagnitude(Application app, int period)
	{
		// The span in days for the period: 1 or 7.
		int dateDiff = Math.abs(AppUIUtils.getReportPeriodDiff(period));
		// app must be the AppUIShareData application, or the cast throws; the vehicle count comes
		// from the summary group currently chosen there.
		int numVehicles = ((AppUIShareData)app).getSummaryReportGroup().getVehicleIds().size();
		// Example: period 2 with 5 vehicles gives 7 * 5 = 35.
		int magnitude = dateDiff * numVehicles;
		return magnitude;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private static int getJourneyReportMagnitude(int period)
	{
		int dateDiff = Math.abs(AppUIUtils.getReportPeriodDiff(period));
		// A journey report covers one vehicle, so its size is just the span: 1 or 7.
		int numVehicles = 1;
		int magnitude = dateDiff * numVehicles;
		return magnitude;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean allowSummaryReport(Application app, Context context, int period)
	{
		//Get threshold
		CDataManager dataMgr = CDataManager.getInstance(context);
		// The company parameters must be loaded; their ReportThreshold is the limit.
		CCompanyParameters cParam = dataMgr.getCompanyParameters();

		//Work out the magnitude of the report: #vehicles * #dates
		int magnitude = AppUIUtils.getSummaryReportMagnitude(app, period);
		
		//Check threshold
		boolean allow = magnitude <= cParam.ReportThreshold;
		
		// The limit is inclusive. Example: with a threshold of 35, a weekly summary over 5
		// vehicles (35) is allowed, while 6 vehicles (42) is refused.
		return allow;
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static boolean allowSummaryReport(Application app, Context context)
	{
		//Get the period
		int period = ((AppUIShareData)app).getSummaryReportPeroid();
		// Uses the period saved in the shared application state, so it checks what the summary
		// screen currently has selected.
		return AppUIUtils.allowSummaryReport(app, context, period);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean allowJourneyReport(Application app, Context context, int period)
	{
		//Get threshold
		CDataManager dataMgr = CDataManager.getInstance(context);
		CCompanyParameters cParam = dataMgr.getCompanyParameters();

		//Work out the magnitude of the report: #vehicles * #dates
		int magnitude = AppUIUtils.getJourneyReportMagnitude(period);
		
		//Check threshold
		boolean allow = magnitude <= cParam.ReportThreshold;
		
		// With a size of 1 or 7, a journey report is refused only when the threshold is below the
		// span; for example a threshold of 5 refuses the weekly periods and allows the daily one.
		return allow;
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static boolean allowJourneyReport(Application app, Context context)
	{
		//Get the period
		int period = ((AppUIShareData)app).getJourneyPeroid();
		// Reads the journey period saved in the shared application state.
		return AppUIUtils.allowJourneyReport(app, context, period);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getThresholdExceededMessage(Context context)
	{
		//Get threshold
		CDataManager dataMgr = CDataManager.getInstance(context);
		CCompanyParameters cParam = dataMgr.getCompanyParameters();

		String msg = context.getString(R.string.page_report_too_big);
		// The resource text is expected to contain a "[THRESHOLD]" token; if it does not, the
		// message comes back unchanged.
		msg = msg.replace("[THRESHOLD]", String.valueOf(cParam.ReportThreshold));
		return msg;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isMgmtSummaryReportEnabled(CDataManager dataMgr)
	{
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	return cParam.isMgmtSummaryReportEnabled();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isTravAndStopsReportEnabled(CDataManager dataMgr)
	{
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	return cParam.isTravAndStopsReportEnabled();
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isReportsEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	// False when no company parameters are loaded; otherwise true if either report type is on.
    	return cParam != null && (cParam.isMgmtSummaryReportEnabled() || cParam.isTravAndStopsReportEnabled());
	}

	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isControlCenterEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	// False when no company parameters are loaded; otherwise true if any one of the five
    	// dashboard measures is enabled.
    	return cParam != null && (cParam.isDistanceTravelledEnabled() 
    				|| cParam.isEngineOnEnabled()
    				|| cParam.isIdlingEnabled()
    				|| cParam.isSpeedingEnabled()
    				|| cParam.isSpeedingSeverityEnabled());
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isMapEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	return cParam.isMapEnabled();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isVehicleHistoryEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	return cParam.isVehicleHistoryEnabled();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isFindNearestEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	return cParam.isFindNearestEnabled();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isSendStopEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	return cParam.isSendStopEnabled();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isPlacesEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	// Places need both the feature flag and a point-of-interest count within the company
    	// limit.
    	return cParam.isPoiEnabled() && cParam.isPoiCountWithinThreshold();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isPoiMaxExceeded(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	// Exact inverse of the count check used by isPlacesEnabled.
    	return !cParam.isPoiCountWithinThreshold();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isAlertsEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
		// False when no company parameters are loaded.
		return cParam != null ? cParam.isAlertsEnabled() : false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean shouldStartAlertService(Context context)
	{
		boolean retVal = false;
		
		// Where push notifications are supported this returns false, so the service is wanted only
		// when push is unavailable and alerts are enabled.
		if (GSFExt.IsPushNotificationSupported(context))
			retVal = false;
		else
			retVal = AppUIUtils.isAlertsEnabled(context);

		return retVal;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean isAddPoiEnabled(Context context)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	return cParam.isAddPoiEnabled();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getDriverLabel(CDataManager dataMgr, CVehicle vehicle)
	{
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	// 1 shows the driver's name, 2 the driver ID, and any other value shows nothing.
    	int displayAs = cParam.DisplayDriverAs;
    	String str = "";
		if (displayAs == 1)
		{
			str = vehicle.getDriverName();
		}
		else if (displayAs == 2)
		{
			str = vehicle.getDriverId();
		}
		// Only a non-blank value is trimmed and wrapped, so " A12 " becomes "(A12)"; a null or
		// blank value is returned as it is.
		if (!StringExt.IsNullOrWhiteSpace(str))
		{
			str = str.trim();
			str = "(" + str + ")";
		}
		return str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getDriverLabel(Context context, CVehicle vehicle)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
		return AppUIUtils.getDriverLabel(dataMgr, vehicle);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getDriverLabel(CDataManager dataMgr, CSummaryReportVehicle vehicle)
	{
    	CCompanyParameters cParam = dataMgr.getCompanyParameters();
    	int displayAs = cParam.DisplayDriverAs;
    	String str = "";
		if (displayAs == 1)
		{
			// This overload reads the summary row's driver field instead of a live vehicle's name.
			str = vehicle.getDriver();
		}
		else if (displayAs == 2)
		{
			str = vehicle.getDriverId();
		}
		// Unlike the CVehicle overload, a whitespace value is trimmed to "" here and returned
		// empty, and null is returned as null.
		if (str != null)
		{
			str = str.trim();
			if (str.length() > 0)
				str = "(" + str + ")";
		}
		return str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getDriverLabel(Context context, CSummaryReportVehicle vehicle)
	{
		CDataManager dataMgr = CDataManager.getInstance(context);
		return AppUIUtils.getDriverLabel(dataMgr, vehicle);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static boolean showSpeedLimit(Context context, IRoadDetails roadDetails)
	{
		
		CDataManager dataMgr = CDataManager.getInstance(context);
		CCompanyParameters cParam = dataMgr.getCompanyParameters();
		// Whether the road's own limit is used depends on the company's UseRoadSpeed flag; a null
		// result means there is no limit to show.
		Float limit = roadDetails.getEffectiveSpeedLimit(cParam.UseRoadSpeed);
		return limit != null ? true : false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getSpeedLimitString(Context context, IRoadDetails roadDetails)
	{
		String speedLimitStr = null;
		CDataManager dataMgr = CDataManager.getInstance(context);
		CCompanyParameters cParam = dataMgr.getCompanyParameters();
		Float speedLimit = roadDetails.getEffectiveSpeedLimit(cParam.UseRoadSpeed);
		if (speedLimit != null)
			speedLimitStr = AppUIUtils.speedToString(context, speedLimit, false);
		return speedLimitStr;
	}
	
	///////////////////////////////////////////////////////////////////////////

	public static String getSpeedSeverityThreshold1(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Severity bands for how far over the limit a vehicle went, as fixed text: 0-10 metric
		// against 0-5 mph.
		String threshold1 = "0-10";
		if (unit.equals("mph"))
			threshold1 = "0-5";
		String threshold1Str =  threshold1 + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getSpeedSeverityThreshold2(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Middle band: 11-25 metric against 6-15 mph.
		String threshold1 = "11-25";
		if (unit.equals("mph"))
			threshold1 = "6-15";
		String threshold1Str =  threshold1 + " " + unit;
		return threshold1Str;
	}
	///////////////////////////////////////////////////////////////////////////
	
	public static String getSpeedSeverityThreshold3(Context context)
	{
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		// Top band has no upper bound: 26+ metric against 16+ mph.
		String threshold1 = "26+";
		if (unit.equals("mph"))
			threshold1 = "16+";
		String threshold1Str =  threshold1 + " " + unit;
		return threshold1Str;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static String getHtmlFormattedString(ColorExt color)
	{
		// Passes an HTML font-tag pattern to the colour's own Format method and returns whatever
		// that method produces.
		return color.Format("<font color=%h>%f</font>");
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static void sendAlertNotify(Application app, Context context)
	{
		// A null count selects the single-alert text.
		AppUIUtils.sendAlertNotify(app, context, null);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static void sendAlertNotify(Application app, Context context, Integer unconfirmedCount)
	{
		try
		{
			// A fixed ID, so each new alert notification replaces the previous one instead of
			// stacking.
			int ALERT_NOTIF_ID = 999;
		    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence notifyTitle = context.getString(R.string.notify_alert_title);
			// A non-null count selects the plural text, whose "[N]" token is then replaced with
			// the number; for example a count of 3 puts "3" in place of "[N]".
			CharSequence notifyText = unconfirmedCount != null ? context.getString(R.string.notify_alerts_text) : context.getString(R.string.notify_alert_text);
 			notifyText = notifyText.toString().replace("[N]", String.valueOf(unconfirmedCount));
			
			((AppUIShareData)app).setAlertSearchKeyword("");
			((AppUIShareData)app).setAlertType(-1);
			((AppUIShareData)app).setAlertFirstPosition(-1);
			((AppUIShareData)app).setAlertFirstTop(0);
			((AppUIShareData)app).setIsAlertFromHome(true);
	
			// These resets clear the search, type filter and scroll position stored in the
			// application object, so opening the alert screen from the notification starts from an
			// unfiltered list at the top; app must be AppUIShareData or the cast throws and is
			// caught below.
			int icon = R.drawable.icon;
			Notification notification = new Notification(icon, notifyTitle, System.currentTimeMillis());
			Intent notificationIntent = new Intent(context, AtvAlert.class);
			// Request code 0 and no flags, so repeated notifications reuse the same PendingIntent
			// for AtvAlert.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, notifyTitle, notifyText, contentIntent);
			// DEFAULT_ALL turns on the default sound, vibration and lights.
			notification.defaults = Notification.DEFAULT_ALL;
	
		    notificationManager.notify(ALERT_NOTIF_ID, notification);
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so a caller never sees an exception, and the
			// notification is simply not shown.
			CLogger.getInstance(context).logError("Exception caught", e);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private class CustomOnClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * The activity is used to launch the login screen when OK is pressed.
		 */
		private Activity activity = null;
		private Context context = null;
		
		///////////////////////////////////////////////////////////////////////
		
		public CustomOnClickListener(Activity Activity, Context Context)
		{
			// Requires an enclosing AppUIUtils instance, which showForcedLogoutDialog creates for
			// this purpose.
			super();
			activity = Activity;
			context = Context;
		}

		///////////////////////////////////////////////////////////////////////

		public void onClick(DialogInterface dialog, int id)
	    {
			// Opens AtvLogin from the stored activity; the dialog button closes the dialog itself
			// after this click.
			Intent intent=new Intent();
			intent.setClass(activity, AtvLogin.class);
			activity.startActivity(intent);
	    }
	}
}
