/*
 * Connects the shared C2DM broadcast receiver to AlertNotificationReceiver, which handles
 * registration results and alert messages.
 */
package com.ralvovex.android.spritezero.pushnotification;

import com.ralvovex.android.common.c2dm.C2DMBroadcastReceiver;
import com.ralvovex.android.common.c2dm.Receiver;

public class SpriteZeroBroadcastReceiver extends C2DMBroadcastReceiver {

	@Override
	protected Class<? extends Receiver> getReceiver() {
		return AlertNotificationReceiver.class;
	}

}
