package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardDistanceTravelled;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;

/**
 * SvcUpdateDashboardDistance retrieves the distance travelled data from the Sprite Zero system.
 */
public class SvcUpdateDashboardDistance extends Service {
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

		logger.logDebug("SvcUpdateDashboardDistance service created.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		startThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();
		logger.logDebug("SvcUpdateDashboardDistance service destroyed.");
	}

	/**
	 * Static, so only one fetch thread exists across instances until stopThread clears it.
	 */
	private static Thread _thread = null; // The running thread
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private ILogger logger = null;

	// Thread runner call that gets the distance travelled data
	private Runnable _runner = new Runnable() {
		public void run() {

			// When SvcManager is not ready, the refresh time is untouched, a failure broadcast
			// is sent, and the service stops itself.
			if (!svcManager.isReady()) {
				logger.logInfo("SvcUpdateDashboardDistance unable to continue.  SvcManager reports not ready.");
				Intent in = new Intent("com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance");
				in.putExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance.IsSuccess", false);
				sendBroadcast(in);
				SvcUpdateDashboardDistance.this.stopSelf();
			} else {

				boolean success = false;
	
				try {
					CDashboardDistanceTravelled dashboardDistanceTravelled = svcManager.getDistanceTravelledDashboard();
	
					if (dashboardDistanceTravelled != null) {
						dataManager.setDashboardDistanceTravelled(dashboardDistanceTravelled);
						success = true;
					} else {
						success = false;
					}
	
				} catch (Exception ex) {
					logger.logError("Exception caught", ex);
					success = false;
				} finally {
					// Set to now on success and to null on failure, so a failed refresh never
					// leaves an older time in place.
					dataManager.setLastRefreshDistanceTravelled(success ? Calendar.getInstance() : null);
					// send message to the broadcast that we're done
					Intent in = new Intent("com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance");
					in.putExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance.IsSuccess", success);
					sendBroadcast(in);
				// stopSelf leads to onDestroy, which clears _thread so the next start spawns a new
				// thread.
				SvcUpdateDashboardDistance.this.stopSelf();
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
			logger.logDebug("SvcUpdateDashboardDistance New thread.");
		} else {
			logger.logDebug("SvcUpdateDashboardDistance Thread is still Running");
		}
	}

	private synchronized void stopThread() {
		if (_thread != null) {
			Thread moribund = _thread;
			// _thread is cleared under the lock before the interrupt. The runner never checks the
			// interrupt flag.
			_thread = null;
			moribund.interrupt();
		}
	}
}
