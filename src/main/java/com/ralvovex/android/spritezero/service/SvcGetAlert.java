package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

/**
 * SvcGetAlert retrieves a list of alerts from the Sprite Zero system for the alert duration
 * held by the data manager and stores them.  A broadcast reports whether the update succeeded.
 */
public class SvcGetAlert extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// initialize member variables
		dataManager = CDataManager.getInstance(this.getApplicationContext());
		svcManager = SvcManager.getInstance(this.getApplicationContext());
		logger = CLogger.getInstance(this.getApplicationContext());

		logger.logInfo("SvcGetAlert service created.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Runs on every start request. While _thread is set, repeated starts do not launch a
		// second download.
		startThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();
		logger.logInfo("SvcGetAlert service destroyed.");
	}

	/**
	 * Static, so at most one download thread exists across instances. Only stopThread clears it.
	 */
	private static Thread _thread = null; // The running thread
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private CLogger logger = null;

	// Thread runner call that gets the alerts
	private Runnable _runner = new Runnable() {
		public void run() {

			// When SvcManager is not ready, no broadcast is sent and the service stops itself
			// so that onDestroy clears _thread.
			if (!svcManager.isReady()) {
				logger.logInfo("SvcGetPOIs unable to start.  SvcManager reports not ready.");
				SvcGetAlert.this.stopSelf();
			} else {

			boolean success = false;

			try {
				logger.logInfo("SvcGetAlert Working.");
				int duration = dataManager.getAlertDuration();
				int maxAlerts = PreferenceConfig.getInstance(SvcGetAlert.this.getApplicationContext()).getMaxAlertsToDownload();

				// The duration is sent as a string. maxAlerts caps how many alerts are returned.
				List<CAlert> alerts = svcManager.getAlerts(String.valueOf(duration), maxAlerts); // hits the service and gets the list of alerts

				if (alerts != null) {
					dataManager.updateAlerts(getApplicationContext(), alerts);
					success = true;
				} else {
					// A null list counts as a failure and leaves the stored alerts unchanged.
					success = false;
				}

			} catch (Exception ex) {
				logger.logError("Exception caught", ex);
				success = false;
			} finally {
				// send message to the broadcast that we're done
				Intent in = new Intent("com.ralvovex.android.spritezero.service.SvcGetAlert");
				in.putExtra("com.ralvovex.android.spritezero.service.SvcGetAlerts.IsSuccess", success);
				sendBroadcast(in);
				// stopSelf leads to onDestroy, whose stopThread clears _thread so the next start
				// can spawn a new thread.
				SvcGetAlert.this.stopSelf();
			}
			}
		}
	};

	/**
	 * Start the thread.  If the thread is still running this call is a noop
	 */
	private synchronized void startThread() {
		if (_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logInfo("SvcGetAlert New Thread.");
		} else {
			logger.logInfo("SvcGetAlert Thread is still Running");
		}
	}

	private synchronized void stopThread() {
		if (_thread != null) {
			Thread moribund = _thread;
			// _thread is cleared under the lock before the interrupt, so a following startThread
			// sees no thread. The runner never checks the interrupt flag.
			_thread = null;
			moribund.interrupt();
		}
	}
}
