/*
 * Starts C2DM registration by sending the registration request intent to the GSF package. It also
 * keeps the registration id, the time that id last changed and the retry backoff in one private
 * SharedPreferences file. Receiver reads and writes the id and the backoff through the
 * package-private methods as registration callbacks arrive.
 */
package com.ralvovex.android.common.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registration with the C2DM service and the stored registration id and retry backoff.
 */
public class Messaging {
	private static final String PREFERENCE = "com.google.android.c2dm";

	public static void register(Context context, String senderId) {
		Intent intent = new Intent(Constants.REQUEST_REGISTRATION_INTENT);
		intent.setPackage(Constants.GSF_PACKAGE);
		// The broadcast PendingIntent lets the registration service identify the calling app.
		intent.putExtra(Constants.EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra(Constants.EXTRA_SENDER, senderId);
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		// An empty string, not null, means no id is stored; clearRegistrationId writes that same
		// empty value.
		return prefs(context).getString(Constants.DM_REGISTRATION, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		// Every change, clearing included, also stamps the current time under
		// LAST_REGISTRATION_CHANGE. commit writes synchronously before returning.
		prefs(context).edit().putString(Constants.DM_REGISTRATION, registrationId)
				.putLong(Constants.LAST_REGISTRATION_CHANGE, System.currentTimeMillis()).commit();
	}

	static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	static long getBackoff(Context context) {
		// Falls back to DEFAULT_BACKOFF until setBackoff has stored a value.
		return prefs(context).getLong(Constants.BACKOFF, Constants.DEFAULT_BACKOFF);
	}

	static void setBackoff(Context context, long backoff) {
		prefs(context).edit().putLong(Constants.BACKOFF, backoff).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
