/*
 * Handles C2DM callbacks for the app. It logs registration results, and for each message it stores
 * the unconfirmed alert count. It then broadcasts an alert update and posts a status-bar
 * notification. refreshAppC2DMRegistrationState requests registration with the same sender address
 * passed to the superclass constructor.
 */
package com.ralvovex.android.spritezero.pushnotification;

import android.content.Context;
import android.content.Intent;

import com.ralvovex.android.common.c2dm.Messaging;
import com.ralvovex.android.common.c2dm.Receiver;
import com.ralvovex.android.common.extensions.GSFExt;
import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

public class AlertNotificationReceiver extends Receiver {

		public AlertNotificationReceiver() {
			super("push-sender@mobile.example");
		}
		@Override
		public void onRegistered(Context context, String registrationId)
		{		
	    // Sends the new registration id to the service manager; a false return is logged as a
	    // failed registration.
	    final SvcManager svcMgr = SvcManager.getInstance(context);
	    final ILogger logger = CLogger.getInstance(getApplicationContext());
        
        if (!svcMgr.registerForPushNotifications(registrationId))
        {
            String errorMsg = "Failed to register for c2dm push with device id=" + registrationId;
            logger.logError(errorMsg);
        }
        else
        {
            String infoMsg = "Registered for push with device id=" +  registrationId;
            logger.logInfo(infoMsg);        
        }
		}

		@Override
		public void onUnregistered(Context context) {
			final ILogger logger = CLogger.getInstance(getApplicationContext());
            String infoMsg = "Device has been unregistered for c2dm push";
            logger.logInfo(infoMsg);
		}

		@Override
		public void onError(Context context, String errorId) {
			final ILogger logger = CLogger.getInstance(getApplicationContext());
            String errorMsg = "Failed to register for c2dm push. errorId = " + errorId;
            logger.logError(errorMsg);
		}
		
		@Override
		public void onMessage(Context context, Intent intent) {
			
			// Messages are handled only while the device holds a stored registration id; otherwise
			// they are logged and dropped.
			final String c2dmRegisteredDeviceId = Messaging.getRegistrationId(context);
			final ILogger logger = CLogger.getInstance(getApplicationContext());
			
			if (StringExt.IsNullOrWhiteSpace(c2dmRegisteredDeviceId))
			{
				String errorMsg = "Push notification received for unregistered device.  Ignore.";
				logger.logError(errorMsg);
				return;
			}
						
			//check if user still wants to receive notifications
			PreferenceConfig sharedPrefs = PreferenceConfig.getInstance(context);
			boolean notificationActive = sharedPrefs.getNotificationActive();
			// When the user has turned notifications off, the message is dropped without updating
			// the stored count.
			if (!notificationActive)
				return;
			
			// The "#A" extra carries the unconfirmed alert count as a decimal string. The count is
			// stored before the broadcast and the notification, so both see the new value.
			String countStr = intent.getExtras().getString("#A");
			int count = Integer.parseInt(countStr);
			CDataManager.getInstance(context).setUnconfirmedAlertCount(count);

			// update UI to show alert has arrived
			Intent getAlertsIntent = new Intent("com.ralvovex.android.spritezero.service.SvcGetAlert");
			// Any receiver of this broadcast must use the same action string and extra name.
			getAlertsIntent.putExtra("com.ralvovex.android.spritezero.service.SvcGetAlerts.IsSuccess", true);
			sendBroadcast(getAlertsIntent);

			// Sends notification to top notification bar to indicate alert has arrived
			AppUIUtils.sendAlertNotify(getApplication(),getApplicationContext(), count);				
		}
		
		public static void refreshAppC2DMRegistrationState(Context context){
			// Registration is requested only on devices where GSFExt reports that push
			// notifications are supported; on other devices this call does nothing.
			if (GSFExt.IsPushNotificationSupported(context)) {
				Messaging.register(context, "push-sender@mobile.example");
			}
		}
	}
