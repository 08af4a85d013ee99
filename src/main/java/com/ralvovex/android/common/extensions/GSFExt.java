/*
 * Device capability checks: a device identifier prefixed by phone type, registered accounts and
 * telephony presence. These are combined into one test for push notification support.
 */
package com.ralvovex.android.common.extensions;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class GSFExt {


	
	public static String getUniqueDeviceId(Context ctx) throws Exception {

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// A blank or null identifier is rejected with an exception, so callers can test for
		// availability by catching it.
		String deviceId = tm.getDeviceId();
		String deviceIdStr = deviceId;
		if(StringExt.IsNullOrWhiteSpace(deviceIdStr))
		{
			throw new Exception("device id is null");
		}

		// GSM ids get the prefix GS and CDMA ids get CD; ids for other phone types are returned
		// without a prefix.
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
		{
			deviceIdStr = "GS" + deviceIdStr;
		}
		else if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
		{
			deviceIdStr = "CD" + deviceIdStr;
		}

		return deviceIdStr;
	}

	/**
	 * True whenever getUniqueDeviceId finishes without throwing.
	 */
	public static boolean hasUniqueDeviceId(Context context) {
		boolean ret = true;
		try {
			GSFExt.getUniqueDeviceId(context);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	public static boolean hasGoogleAccount(Context context) {
		return hasAccountType(context, "com.google"); 
	}

	public static boolean hasAccountType(Context context, String accountType) {
		AccountManager accountManager = AccountManager.get(context); 
		Account accounts[] = accountManager.getAccountsByType(accountType);
		// True when at least one account of the given type is registered.
		return (accounts != null && accounts.length > 0);		
	}

	public static boolean IsPushNotificationSupported(Context context) {
		// The checks short-circuit in order, so the account and device-id lookups run only on
		// FROYO or later.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				&& hasGoogleAccount(context)
				&& GSFExt.hasUniqueDeviceId(context);
	}
	
	public static boolean hasPhone(Context ctx) {
		boolean hasPhone = false;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);			
		} catch (Exception e) {
			// Any failure, such as a missing telephony service, is treated as having no phone.
			hasPhone = false;
		}
		
		return hasPhone;
	}

}
