/*
 * Refreshes the vehicle idling dashboard on a background thread when the service is started and
 * broadcasts the outcome. onCreate collects the data manager, service manager and logger
 * singletons. If that setup throws, onCreate logs what it can and sends an exception broadcast
 * instead. onStart launches the worker through startThread, and onDestroy clears it through
 * stopThread. The worker stores the fetched dashboard and refresh time, broadcasts success or
 * failure and stops the service.
 */
package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardVehicleIdling;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;

/**
 * This service fetches the vehicle idling dashboard, stores it and broadcasts
 * whether the refresh succeeded.
 * 
 */
public class SvcUpdateDashboardIdling extends Service {

	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private ILogger logger = null;
	/**
	 * Static, so every instance shares one worker slot, set by startThread and cleared by
	 * stopThread.
	 */
	private static Thread _thread = null;
	
	@Override
	public void onCreate() {
		try {
			super.onCreate();
			
			dataManager = CDataManager.getInstance(getApplicationContext());
			svcManager = SvcManager.getInstance(getApplicationContext());
			logger = CLogger.getInstance(getApplicationContext());
			logger.logDebug("SvcUpdateDashboardIdling service created.");
		}
		catch(Exception e) {
			// The logger is assigned last, so if an earlier step throws it is still null, hence
			// the check.
			if(logger != null) logger.logError("Exception caught", e);
			// Any failure in setup is reported through this broadcast, passing true and this
			// class's name.
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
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
		logger.logDebug("SvcUpdateDashboardIdling service destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized void startThread() {
		// A second start while a worker is recorded only logs, so overlapping fetches do not
		// begin.
		if(_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardIdling New thread.");
		}
		else {
			logger.logDebug("SvcUpdateDashboardIdling Thread is still Running");
		}
	}
	
	private synchronized void stopThread() {
		if(_thread != null) {
			Thread moribund = _thread;
			// Nulling the field first lets the next start create a new worker.
			_thread = null;
			moribund.interrupt();
		}
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			boolean success = false;
			
			try {
				// Inside the try, so a not-ready manager still reaches the finally block and
				// broadcasts failure.
				if(!svcManager.isReady()) {
					logger.logInfo("SvcUpdateDashboardIlding unable to continue.  SvcManager reports not ready.");
				}
				else{
					logger.logDebug("SvcUpdateDashboardIdling Working.");
					CDashboardVehicleIdling tmpDashboardVehicleIdling = svcManager.getVehicleIdlingDashboard();
					if(tmpDashboardVehicleIdling != null) {
						dataManager.setDashboardVehicleIdling(tmpDashboardVehicleIdling);
						success = true;
					}
				}
			}
			catch(Exception e) {
				logger.logError("Exception caught", e);
			}
			finally {
				// Only a stored dashboard records the current time; a not-ready manager, a null
				// result or an exception records null.
				dataManager.setLastRefreshVehicleIdling(success ? Calendar.getInstance() : null);
				
				Intent intentBroadcast = new Intent("com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling");
				intentBroadcast.putExtra("com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling.IsSuccess", success);
				sendBroadcast(intentBroadcast);
				
				stopSelf();
			}
		}
	};
}
