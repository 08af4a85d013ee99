/*
 * Refreshes the vehicle list and then their positions in one background pass per service start.
 * The worker fetches vehicles from SvcManager and hands them to CDataManager, then reads the
 * stored vehicles back and, unless CDataManager reports paging, fetches and stores their
 * positions; while paging it clears the position cache instead. The outcome is broadcast and the
 * service stops itself, and a static thread reference keeps a repeated start from launching a
 * second worker until onDestroy clears it.
 */
package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

public class SvcUpdateVehicles extends Service
{
	private static Thread _thread = null;
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private CLogger logger = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.dataManager = CDataManager.getInstance(this
				.getApplicationContext());
		this.svcManager = SvcManager.getInstance(this.getApplicationContext());
		this.logger = CLogger.getInstance(this.getApplicationContext());
		this.logger.logDebug(SvcUpdateVehicles.class.getSimpleName()
				+ " service created.");
	}
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
		// A start while a worker is still recorded only logs; no second vehicle fetch begins.
		this.startThread();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.stopThread();
		this.logger.logDebug(SvcUpdateVehicles.class.getSimpleName()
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
			// First records whether the vehicle fetch returned a list, then is overwritten by the
			// position step, so the broadcast reflects both steps.
			boolean success = false;
			try
			{
				if (svcManager.isReady())
				{
					logger.logDebug(SvcUpdateVehicles.class.getSimpleName()
							+ " Working.");
					
					/*
					 * Vehicles.
					 */
					List<CVehicle> eligibleVehicles = null;
					List<CVehicle> vehicles = svcManager.getVehicles();
					// A null list skips position work and reports false; an empty list still
					// counts as success.
					if (vehicles != null)
					{
						dataManager.updateVehicles(SvcUpdateVehicles.this
								.getApplicationContext(), vehicles);
						success = true;
					}
					
					/*
					 * Positions.
					 */
					if (success)
					{
						// Positions are requested for the vehicles as held by the data manager
						// after updateVehicles, not for the raw fetched list.
						eligibleVehicles = dataManager.getVehicles();
						if (eligibleVehicles != null)
						{
							// Three outcomes: paging gives true with the cache cleared and no
							// fetch; not paging with a null position list gives false; not paging
							// with a list stores it and gives true.
							if (!dataManager.isPaging())
							{
								List<CPosition> positions = svcManager
										.getPositions(eligibleVehicles);
								if (positions != null)
								{
									dataManager.updatePositions(
											SvcUpdateVehicles.this
													.getApplicationContext(),
											positions);
									success = true;
								} else
								{
									success = false;
								}
							} else
							{
								success = true;
								// While paging no positions are fetched, and cached positions are
								// dropped rather than kept.
								dataManager.clearPositionCache();
							}
						} else
						{
							logger.logError("dataManager.getUser() is null");
							success = false;
						}
					}
				} else
				{
					logger.logInfo(SvcUpdateVehicles.class.getSimpleName()
							+ " unable to continue.  SvcManager reports not ready.");
				}
			} catch (Exception e)
			{
				// Any exception in either step reports failure, even if vehicles were already
				// stored.
				logger.logError("Exception caught", e);
				success = false;
			} finally
			{
				// No refresh timestamp is written; the broadcast with its ".IsSuccess" extra is
				// the only outcome signal.
				Intent intentSvcStop = new Intent(SvcUpdateVehicles.class
						.getName());
				intentSvcStop.putExtra(
						SvcUpdateVehicles.class.getName() + ".IsSuccess",
						success);
				sendBroadcast(intentSvcStop);
				// Ends the service after one pass, which leads to onDestroy and frees the shared
				// thread slot.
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
			logger.logDebug("SvcUpdateVehicles New thread.");
		} else
		{
			logger.logDebug("SvcUpdateVehicles Thread is still Running");
		}
	}
	
	private synchronized void stopThread()
	{
		if (_thread != null)
		{
			// Clears the shared field before interrupting, so the next start sees null and creates
			// a new worker.
			Thread moribund = _thread;
			_thread = null;
			moribund.interrupt();
		}
	}
}
