/*
 * Runs one background refresh of the speed-violations dashboard per service start. The worker
 * thread fetches the dashboard from SvcManager only when the manager reports ready, stores a
 * non-null result in CDataManager, writes the last-refresh time, broadcasts the outcome and then
 * stops the service. A static thread field keeps overlapping starts from running two fetches; it
 * is reset when the service is destroyed.
 */
package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CDashboardSpeedViolations;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;

public class SvcUpdateDashboardSpeedViolations extends Service
{
	/**
	 * Shared across instances; a non-null value means a worker was started and the service has not
	 * yet been destroyed.
	 */
	private static Thread _thread = null;
	
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private ILogger logger = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.dataManager = CDataManager.getInstance(this
				.getApplicationContext());
		this.svcManager = SvcManager.getInstance(this.getApplicationContext());
		this.logger = CLogger.getInstance(this.getApplicationContext());
		this.logger.logDebug(SvcUpdateDashboardSpeedViolations.class
				.getSimpleName()
				+ " service created.");
	}
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
		// If a worker is already recorded, this start only logs and the pending run's broadcast
		// covers it.
		this.startThread();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The worker calls stopSelf when done, which leads here and resets the shared thread slot.
		this.stopThread();
		this.logger.logDebug(SvcUpdateDashboardSpeedViolations.class
				.getSimpleName()
				+ " service destroyed.");
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	private Runnable _runner = new Runnable()
	{
		@Override
		public void run()
		{
			// Becomes true only after a non-null dashboard is handed to the data manager.
			boolean success = false;
			try
			{
				if (svcManager.isReady())
				{
					logger
							.logDebug(SvcUpdateDashboardSpeedViolations.class
									.getSimpleName()
									+ " Working.");
					
					CDashboardSpeedViolations scratch = svcManager
							.getSpeedViolationsDashboard();
					if (scratch != null)
					{
						dataManager.setDashboardSpeedViolations(scratch);
						success = true;
					}
				} else
				{
					logger.logInfo(SvcUpdateDashboardSpeedViolations.class.getSimpleName()
							+ " unable to continue.  SvcManager reports not ready.");
				}
			} catch (Exception e)
			{
				logger.logError("Exception caught", e);
			} finally
			{
				// On failure the timestamp is written as null, so readers see no valid last
				// refresh after any failed run.
				dataManager
						.setLastRefreshSpeedViolations(success ? Calendar
								.getInstance() : null);
				// The action string is the class name and the extra key appends ".IsSuccess";
				// listeners filter on these exact strings.
				Intent intentSvcStop = new Intent(
						SvcUpdateDashboardSpeedViolations.class.getName());
				intentSvcStop.putExtra(SvcUpdateDashboardSpeedViolations.class
						.getName()
						+ ".IsSuccess", success);
				sendBroadcast(intentSvcStop);
				// One pass per start: the service ends after each fetch, successful or not.
				stopSelf();
			}
		}
	};
	
	private synchronized void startThread()
	{
		if (_thread == null)
		{
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardSpeedViolations New thread.");
		} else
		{
			logger.logDebug("SvcUpdateDashboardSpeedViolations Thread is still Running");
		}
	}
	
	private synchronized void stopThread()
	{
		if (_thread != null)
		{
			// The field is nulled before interrupting so that a start arriving now creates a new
			// thread.
			Thread moribund = _thread;
			_thread = null;
			moribund.interrupt();
		}
	}
	
}
