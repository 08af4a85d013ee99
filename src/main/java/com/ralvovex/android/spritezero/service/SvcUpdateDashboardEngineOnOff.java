/*
 * Refreshes the engine on/off dashboard on a background thread each time the service is started,
 * then reports the outcome. onCreate fetches the data manager, service manager and logger
 * singletons that the worker uses. onStart launches the worker through startThread, and onDestroy
 * clears it through stopThread. The worker fetches the dashboard, saves it, records the refresh
 * time, broadcasts a success flag and stops the service.
 */
package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardEngineOnOff;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;

/**
 * This service fetches the engine on/off dashboard, stores it and broadcasts
 * whether the refresh succeeded.
 * 
 */
public class SvcUpdateDashboardEngineOnOff extends Service {

	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private CLogger logger = null;
	/**
	 * Static, so all instances of this service share it; non-null means a worker was started and
	 * not yet cleared by stopThread.
	 */
	private static Thread _thread = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		dataManager = CDataManager.getInstance(getApplicationContext());
		svcManager = SvcManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		logger.logDebug("SvcUpdateDashboardEngineOnOff service created.");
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
		logger.logDebug("SvcUpdateDashboardEngineOnOff service destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized void startThread() {
		// A repeat start while the field is set only logs, so a second refresh cannot begin until
		// onDestroy clears it.
		if(_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardEngineOnOff New thread.");
		}
		else {
			logger.logDebug("SvcUpdateDashboardEngineOnOff Thread is still Running");
		}
	}
	
	private synchronized void stopThread() {
		if(_thread != null) {
			Thread moribund = _thread;
			// Clearing the field before interrupting lets the next startThread call create a fresh
			// worker.
			_thread = null;
			moribund.interrupt();
		}
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			boolean success = false;
			
			// When the manager is not ready, nothing is stored, a failure is broadcast and the service stops.
			if(!svcManager.isReady()) {
				logger.logInfo("SvcUpdateDashboardEngineOnOff unable to continue.  SvcManager reports not ready.");
				// This early exit writes no refresh time, unlike the finally block below, but uses
				// the same action and extra names.
				Intent intentBroadcast = new Intent("com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine");
				intentBroadcast.putExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine.IsSuccess", false);
				sendBroadcast(intentBroadcast);
				stopSelf();
			}
			else {
				success = false;
				try {
					logger.logDebug("SvcUpdateDashboardEngineOnOff Working.");
					CDashboardEngineOnOff tmpDashboardEngineOnOff = svcManager.getEngineOnOffDashboard();
					if(tmpDashboardEngineOnOff != null) {
						dataManager.setDashboardEngineOnOff(tmpDashboardEngineOnOff);
						success = true;
					}
				}
				catch(Exception e) {
					logger.logError("Exception caught", e);
				}
				finally {
					// On success the current time is stored; a null dashboard or an exception
					// stores null instead.
					dataManager.setLastRefreshDashEngineOnOff(success ? Calendar.getInstance() : null);
					
					Intent intentBroadcast = new Intent("com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine");
					intentBroadcast.putExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngine.IsSuccess", success);
					sendBroadcast(intentBroadcast);
					
					// Stopping the service runs onDestroy, which resets the shared thread field.
					stopSelf();
				}
			}
		}
	};
}
