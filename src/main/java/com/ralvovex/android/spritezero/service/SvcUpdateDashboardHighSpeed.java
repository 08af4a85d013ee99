/*
 * Refreshes the high speed dashboard on a background thread whenever the service is started and
 * broadcasts the result. onCreate obtains the data manager, service manager and logger singletons.
 * onStart starts the worker through startThread, and onDestroy clears it through stopThread. The
 * worker saves the fetched dashboard, records the refresh time, broadcasts a success flag and
 * calls stopSelf.
 */
package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardHighSpeed;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;

/**
 * This service fetches the high speed dashboard, stores it and broadcasts
 * whether the refresh succeeded.
 * 
 */
public class SvcUpdateDashboardHighSpeed extends Service {

	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private ILogger logger = null;
	/**
	 * Static and shared by all instances of this service; a non-null value blocks a new worker.
	 */
	private static Thread _thread = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		dataManager = CDataManager.getInstance(getApplicationContext());
		svcManager = SvcManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		logger.logDebug("SvcUpdateDashboardHighSpeed service created.");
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
		logger.logDebug("SvcUpdateDashboardHighSpeed service destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized void startThread() {
		// When a worker is still recorded, the start request is only logged and no second fetch
		// runs.
		if(_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardHighSpeed New thread.");
		}
		else {
			logger.logDebug("SvcUpdateDashboardHighSpeed Thread is still Running");
		}
	}
	
	private synchronized void stopThread() {
		if(_thread != null) {
			Thread moribund = _thread;
			// Clearing before interrupting means the next startThread call sees null and starts a
			// new worker.
			_thread = null;
			moribund.interrupt();
		}
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			boolean success = false;
			
			try {
				// Because this is inside the try, the not-ready case falls through to the finally
				// block and reports failure.
				if(!svcManager.isReady()) {
					logger.logInfo("SvcUpdateDashboardHighSpeed unable to continue.  SvcManager reports not ready.");
				}
				else{
					logger.logDebug("SvcUpdateDashboardHighSpeed Working.");
					CDashboardHighSpeed tmpDashboardHighSpeed = svcManager.getHighSpeedDashboard();
					if(tmpDashboardHighSpeed != null) {
						dataManager.setDashboardHighSpeed(tmpDashboardHighSpeed);
						success = true;
					}
				}
			}
			catch(Exception e) {
				logger.logError("Exception caught", e);
			}
			finally {
				// The refresh time is set only when a dashboard was stored; every other path
				// stores null.
				dataManager.setLastRefreshHighSpeed(success ? Calendar.getInstance() : null);
				
				Intent intentBroadcast = new Intent("com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed");
				intentBroadcast.putExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed.IsSuccess", success);
				sendBroadcast(intentBroadcast);
				
				stopSelf();
			}
		}
	};
}
