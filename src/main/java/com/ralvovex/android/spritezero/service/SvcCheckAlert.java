package com.ralvovex.android.spritezero.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SvcCheckAlert periodically checks for new, unconfirmed, alerts.  If a new alert that
 * is unconfirmed and not older than the configured maximum age is found, the alert is retrieved
 * and a notification is fired.  The timestamp of the newest alert is kept in the data manager.
 */
public class SvcCheckAlert extends Service {
	/**
	 * Static, so this busy flag is shared by every instance of this service in the process, not
	 * kept per instance.
	 */
	private static boolean _isRunning = false;
	private Timer _timer;
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;
	private ILogger logger = null;
	private int alertMaxAgeDays;

	@Override
	public void onCreate() {
		super.onCreate();

		// initialize member variables
		dataManager = CDataManager.getInstance(this.getApplicationContext());
		svcManager = SvcManager.getInstance(this.getApplicationContext());
		logger = CLogger.getInstance(this.getApplicationContext());
		
		// Number of days after an alert's own timestamp during which it is still young enough to
		// trigger a notification.
		alertMaxAgeDays = ConfigManager.getInstance(getApplicationContext()).getInt("alert_last_days");

		// Create new Timer
		_timer = new Timer();

		// Get timer interval from the preferences
		int frequency;
		frequency = PreferenceConfig.getInstance(this.getApplicationContext())
				.getAlertPullingInterval();

		// Schedule Timer
		_timer.schedule(_task, 0, frequency * 1000);

		logger.logInfo("SvcCheckAlert service created.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (_timer != null) {
			_task.cancel();
			_timer.cancel();
			// Nulling the timer makes a repeated onDestroy skip the cancel block.
			_timer = null;
		}

		logger.logInfo("SvcCheckAlert service destroyed.");
	}

	private TimerTask _task = new TimerTask() {
		@Override
		public void run() {

			// A tick that finds SvcManager not ready does nothing, and the next tick tries again.
			if (!svcManager.isReady()) {
				logger.logInfo("SvcCheckAlert unable to continue.  SvcManager reports not ready.");
			} else {
				if (!_isRunning) {
					_isRunning = true;
					doCheckAlert();
					_isRunning = false;
				} else {
					CLogger.getInstance(getApplicationContext()).logInfo("SvcCheckAlert is already running.");
				}
			}
		}
	};

	/**
	 * checks for a new alert and if found, fires notification event.
	 */
	private void doCheckAlert() {
		logger.logInfo("SvcCheckAlert.doCheckAlert working.");
		boolean newAlertFired = false;

		try {
			String dateTime = svcManager.checkUnconfirmedAlerts();
			
			if ( dateTime != null && dateTime.length() > 0){
				Date dateOfNewestAlert = DateUtils.utcTimeStampToDate(dateTime);
				Calendar offsetCal = Calendar.getInstance();
				offsetCal.setTime(dateOfNewestAlert);
				// offsetCal is the alert time plus alertMaxAgeDays. An alert from 2 days ago with
				// a 3-day limit gives a time 1 day ahead, so it passes the check against now.
				offsetCal.add(Calendar.DATE, alertMaxAgeDays);
				if ( dataManager.getLatestAlertTimeStamp() != null){
					// time stamp already set, so compare and evaluate age check
					if ( dateOfNewestAlert.compareTo(dataManager.getLatestAlertTimeStamp()) > 0 && offsetCal.compareTo(Calendar.getInstance()) >= 0){
						// The stored timestamp moves forward even when notifications are switched
						// off, so turning them on later will not replay old alerts.
						dataManager.setLatestAlertTimeStamp(dateOfNewestAlert);
						newAlertFired = true;
					}
				} else if ( offsetCal.compareTo(Calendar.getInstance()) >= 0){
						// time stamp was never set, so set with the alert's time (if within age limit)
						dataManager.setLatestAlertTimeStamp(dateOfNewestAlert);
						newAlertFired = true;
					}
				}
		}catch (Exception ex){
			logger.logError("SvcCheckAlert.doCheckAlert(). Exception caught", ex);
			// Any failure, such as a timestamp that cannot be parsed, means no notification on
			// this tick.
			newAlertFired = false;
		}

		if ( newAlertFired && PreferenceConfig.getInstance(this.getApplicationContext()).getNotificationActive()){
			// SvcGetAlert is started first to download the alert list, then the user notification
			// is posted.
			this.getApplicationContext().startService(new Intent(this.getApplicationContext(), SvcGetAlert.class));
			AppUIUtils.sendAlertNotify(getApplication(), getApplicationContext());
		}
	}
}
