package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.ralvovex.android.aws.Utility;
import com.ralvovex.android.common.config.IConfigManager;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPoiDbStatus;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SvcGetPOIs checks for and then downloads the point of interest database and then triggers a
 * dynamic POI sync.
 */
public class SvcGetPOIs extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	private Timer timer;
	private Context context = null;
	/**
	 * Set and cleared only inside the timer task, so a tick that arrives while an attempt is
	 * flagged as busy returns at once.
	 */
	private boolean isRunning = false;
	private ILogger logger = null;
	private Service self = null;
	private int maxRetryAttempts = 0;
	/**
	 * Counts failed attempts and is compared with maxRetryAttempts to decide when to give up.
	 */
	private int downloadAttempts = 0;
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;


	@Override
	public void onCreate() {
		super.onCreate();

		// initialize member variables
		context = this.getApplicationContext();
		dataManager = CDataManager.getInstance(context);
		svcManager = SvcManager.getInstance(context);
		IConfigManager configMgr = ConfigManager.getInstance(context); 
		maxRetryAttempts = configMgr.getInt("poi_service_retry_attempts");
        // Each timer tick is one download attempt, and this value is the gap in seconds. For
        // example, 30 becomes 30000 ms.
        int frequency = configMgr.getInt("poi_service_retry_freq_seconds");

		logger = CLogger.getInstance(this.getApplicationContext());
		self = this;
		context = this.getApplicationContext();

        timer = new Timer();
        timer.schedule(task, 0, frequency * 1000);
		logger.logInfo("SvcGetPOIs service created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (timer != null) {
			task.cancel();
            // The timer field is not nulled, so a repeated onDestroy cancels the timer again.
            timer.cancel();
		}

		logger.logInfo("SvcGetPOIs service destroyed.");
	}

	

	/**
	 * task is a scheduled thread that downloads the POI database from the service
	 * into the local database directory.  Once downloaded a dynamic POI sync is run.
	 */
	private TimerTask task = new TimerTask() {
		// helper method that returns true if the passed in database name points to a POI db file that is usable
        private boolean isDbFileValid(String dbFilePath) {

            boolean isValid;

            try {
                // The file counts as valid only if SQLite can open it for writing. Any exception
                // makes it invalid.
                SQLiteDatabase db = openOrCreateDatabase(dbFilePath, SQLiteDatabase.OPEN_READWRITE, null);
                db.close();
                isValid = true;
            } catch (Exception ex) {
                logger.logError("Download DB failed - " + dbFilePath, ex);
                isValid = false;
            }

            return isValid;

        }

		public void run() {
			if (isRunning) {
				logger.logInfo("SvcGetPOIs is already running! Quitting.");
			} else {

				if (!svcManager.isReady()) {
					logger.logInfo("SvcGetPOIs unable to continue.  SvcManager reports not ready.");
				} else {
				
				
					isRunning = true;
					CPoiDbStatus poiDbStatus= null;
					boolean dbAvailable = false;
					String bucket = null;
					boolean dbDownloadedAndValid = false;
					
					try {
						// step 1 - determine if the database is available			
						poiDbStatus = svcManager.checkPOIDbStatus();	
						// Only the exact, case-sensitive status "AVAILABLE" triggers a download. A
						// null status object counts as unavailable.
						if (poiDbStatus != null && poiDbStatus.getStatus().equals("AVAILABLE")){
							dbAvailable = true;
							bucket = poiDbStatus.getAmazonBucket();
						}
	
					// step 2 - if the database is available, download it and save it to the  POI directory
						if (dbAvailable){
							 Utility s3 = new Utility(logger, dataManager);
							 String key = poiDbStatus.getFileName();
							 String destDbFilePath = context.getDatabasePath("poi.db").getPath();
							 
							 // download the database to the destination path
							 if (s3.getFile(bucket, key, destDbFilePath)){
								 logger.logInfo("POI DB successfully downloaded");
								 // check that the database is usable
								 if (isDbFileValid("poi.db")){
									 // attempt a dynamic POI sync
									if(!dataManager.doDynamicPoiSync()){
										logger.logError("doDynamicPoiSync() failed");
									}
									 // create the POI database (flag) file
								File file = new File(dataManager.getDatabaseFlagFile());
								file.createNewFile();
									dbDownloadedAndValid = true;  
								} else {
									logger.logError("The POI DB that has been downloaded is not valid - will delete and retry download");
									File file = new File(destDbFilePath);
									 // The invalid file is removed so the next tick downloads a
									 // fresh copy.
									 file.delete();
								}
							 }else {
								 // This logs the zero-based count before the increment in finally.
								 logger.logInfo("POI DB failed to download on download attempt " + downloadAttempts);
							 }
						}
					}catch (Exception ex) {
						logger.logError("Exception caught", ex);
					}finally {
						if(dbDownloadedAndValid){
							logger.logInfo("POI DB downloaded and valid - quitting");
							stopSelf();
						} else {
							// increment the download attempt counter and
							// quit once the failed attempt count reaches the max retry limit
							if (++downloadAttempts >= maxRetryAttempts){
								logger.logError("Max download retry attempt exceeded - quitting!");
								self.stopSelf();
							}
						}
						// Cleared in finally so an exception does not block every later tick.
						isRunning = false;
					}
				}
			}
		}
	};
}
