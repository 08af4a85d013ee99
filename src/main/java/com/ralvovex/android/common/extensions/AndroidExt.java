/*
 * Static helpers that start other apps through intents for navigation, SMS, phone calls and email;
 * each starts the activity at once on the given context.
 */
package com.ralvovex.android.common.extensions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AndroidExt {

	public static void NavigateToPoint(Context context,
			float latitude, float longitude) {
			
		String lat = String.valueOf(latitude);
		String lng = String.valueOf(longitude);
		
		// Builds a navigation URI such as google.navigation:q=51.5,-0.12 from the float values.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("google.navigation:q=%s,%s", lat, lng)));
		context.startActivity(i);			
	}
	
	public static void SendInstantMessage(Context context,
			String mobileNo) {
		SendInstantMessage(context, mobileNo, null);
	}
	
	public static void SendInstantMessage(Context context,
			String mobileNo, String message) {		
		// smsto: opens a compose screen for the number; the body is added only when it is not
		// blank.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobileNo));
		if(!StringExt.IsNullOrWhiteSpace(message)) {
			i.putExtra("sms_body", message);			
		}
		context.startActivity(i);			
	}

	public static void Call(Context context, String phoneNum) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission; without it startActivity
		// throws a SecurityException.
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +phoneNum));
		context.startActivity(i);
	}

	public static void SendEmail(Context context,
			String toAddress) {
		SendEmail(context, toAddress, null);
	}
	
	public static void SendEmail(Context context,
			String toAddress, String subject) {
		SendEmail(context, toAddress, subject, null);
	}

	public static void SendEmail(Context context,
			String toAddress, String subject, String message) {		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		// EXTRA_EMAIL expects an array of recipients, here holding just one.
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toAddress});
		if(!StringExt.IsNullOrWhiteSpace(subject)) {
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if(!StringExt.IsNullOrWhiteSpace(message)) {
			i.putExtra(Intent.EXTRA_TEXT, message);			
		}
		
		// The chooser lets the user pick which mail app to use rather than going straight to a
		// default.
		context.startActivity(Intent.createChooser(i, "Send mail..."));			
	}

}
