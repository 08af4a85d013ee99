/*
 * Runs C2DM work on an IntentService worker thread. runIntentInService takes a shared partial wake
 * lock and forwards the intent to a concrete subclass; onHandleIntent then dispatches by action
 * and releases the lock when done. Registration callbacks update the stored id and backoff through
 * Messaging before the subclass hooks run. On SERVICE_NOT_AVAILABLE, an alarm sends a C2DM_RETRY
 * intent back to this service after the current backoff, which registers again.
 */
package com.ralvovex.android.common.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Service that handles the C2DM intents C2DMBroadcastReceiver hands over, holding a wake lock
 * while it works.
 */
public abstract class Receiver extends IntentService {
	/**
	 * Static, so every subclass and instance shares one lock. A WakeLock is reference counted by
	 * default, so each acquire needs a matching release.
	 */
	private static PowerManager.WakeLock _wakeLock;
	private final String _senderId;

	public Receiver(String senderId) {
		// The sender id doubles as the IntentService worker thread name.
		super(senderId);
		_senderId = senderId;
	}

	public abstract void onRegistered(Context context, String registrationId);
	public abstract void onUnregistered(Context context);
	public abstract void onError(Context context, String errorId);
	public abstract void onMessage(Context context, Intent intent);

	static void runIntentInService(Context context, Intent intent, Class<? extends Receiver> receiverClass) {
		// Locking on the class keeps two concurrent callers from each creating a wake lock.
		synchronized (Receiver.class) {
			if (_wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.WAKELOCK_KEY);
			}
		}
		// Acquired before startService, so the device stays awake until onHandleIntent's finally
		// block releases it.
		_wakeLock.acquire();
		// setClass makes the received intent explicit for the given subclass while keeping its
		// action and extras.
		intent.setClass(context, receiverClass);
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			// Any other action is ignored, but the finally block still releases the wake lock.
			if (Constants.REGISTRATION_CALLBACK_INTENT.equals(action)) {
				handleRegistration(context, intent);
			} else if (Constants.C2DM_INTENT.equals(action)) {
				onMessage(context, intent);
			} else if (Constants.C2DM_RETRY.equals(action)) {
				Messaging.register(context, _senderId);
			}
		} finally {
			synchronized (Receiver.class) {
				// isHeld skips the release when nothing is held, for example when the retry alarm
				// started the service directly without runIntentInService.
				if (_wakeLock != null && _wakeLock.isHeld()) {
					_wakeLock.release();
				}
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(Constants.EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(Constants.EXTRA_ERROR);
		// An unregistered extra takes precedence over any error or id carried in the same intent.
		if (intent.getStringExtra(Constants.EXTRA_UNREGISTERED) != null) {
			Messaging.clearRegistrationId(context);
			onUnregistered(context);
		} else if (error != null) {
			Log.e(Constants.TAG, "Registration error " + error);
			Messaging.clearRegistrationId(context);
			onError(context, error);
			// Only this error schedules a retry; any other error just clears the id and calls
			// onError.
			if (Constants.ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// Retry later through this service, doubling the wait each time.
				long backoff = Messaging.getBackoff(context);
				// Example: with a stored backoff of 30000 ms, the alarm fires 30 s from now and
				// 60000 is stored for next time, then 120000, until a success resets it.
				Intent retry = new Intent(Constants.C2DM_RETRY).setClass(context, getClass());
				// Request code 0 and flags 0 yield the same PendingIntent each time, so setting
				// the alarm replaces any retry still pending.
				PendingIntent retryIntent = PendingIntent.getService(context, 0, retry, 0);
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
						AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryIntent);
				Messaging.setBackoff(context, backoff * 2);
			}
		} else {
			// On success the backoff returns to its default before the new id is stored and
			// onRegistered runs.
			Messaging.setBackoff(context, Constants.DEFAULT_BACKOFF);
			Messaging.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		}
	}
}
