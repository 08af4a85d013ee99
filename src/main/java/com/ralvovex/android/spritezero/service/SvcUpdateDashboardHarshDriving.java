/*
 * Refreshes the harsh driving dashboard on a background thread when the service is started and
 * broadcasts whether it worked. onCreate gathers the data manager, service manager and logger
 * singletons. onStart runs the worker through startThread, and onDestroy releases it through
 * stopThread. The worker stores the fetched dashboard and its refresh time, sends the result
 * broadcast and stops the service, which in turn leads to onDestroy.
 */
package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardHarshDriving;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;

/**
 * This service fetches the harsh driving dashboard, stores it and broadcasts
 * whether the refresh succeeded.
 * 
 */
public class SvcUpdateDashboardHarshDriving extends Service {

	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private ILogger logger = null;
	/**
	 * Static, so one worker slot is shared by every instance; it stays set until stopThread runs.
	 */
	private static Thread _thread = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		dataManager = CDataManager.getInstance(getApplicationContext());
		svcManager = SvcManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		logger.logDebug("SvcUpdateDashboardHarshDriving service created.");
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
		logger.logDebug("SvcUpdateDashboardHarshDriving service destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized void startThread() {
		// Only the first start creates a worker; later starts just log until the field is cleared.
		if(_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardHarshDriving New thread.");
		}
		else {
			logger.logDebug("SvcUpdateDashboardHarshDriving Thread is still Running");
		}
	}
	
	private synchronized void stopThread() {
		if(_thread != null) {
			Thread moribund = _thread;
			// The field is nulled before the interrupt so a later start is not blocked by the old
			// thread.
			_thread = null;
			moribund.interrupt();
		}
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			boolean success = false;
			
			try {
				// This check sits inside the try, so a not-ready manager still reaches the finally
				// block with success false.
				if(!svcManager.isReady()) {
					logger.logInfo("SvcUpdateDashboardHarshDriving unable to continue.  SvcManager reports not ready.");
				}
				else{
					logger.logDebug("SvcUpdateDashboardHarshDriving Working.");
					CDashboardHarshDriving tmpDashboardHarshDriving = svcManager.getHarshDrivingDashboard();
					if(tmpDashboardHarshDriving != null) {
						dataManager.setDashboardHarshDriving(tmpDashboardHarshDriving);
						success = true;
					}
				}
			}
			catch(Exception e) {
				logger.logError("Exception caught", e);
			}
			finally {
				// Success stores the current time; a not-ready manager, a null dashboard or an
				// exception stores null.
				dataManager.setLastRefreshHarshDriving(success ? Calendar.getInstance() : null);
				
				Intent intentBroadcast = new Intent("com.ralvovex.android.spritezero.service.SvcUpdateDashboardHarshDriving");
				intentBroadcast.putExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardHarshDriving.IsSuccess", success);
				sendBroadcast(intentBroadcast);
				
				stopSelf();
			}
		}
	};
}
