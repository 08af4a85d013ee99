/*
 * Typed getters and setters over one SharedPreferences file named "PreferenceConfig". Each getter
 * returns a fixed default when its key is absent. Each setter commits at once and logs any
 * exception instead of throwing it. getInstance gives a shared instance, but the public
 * constructor can create more, and all of them read the same file.
 */
package com.ralvovex.android.spritezero.utility.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvovex.android.spritezero.utility.logging.CLogger;

public class PreferenceConfig {
	private static PreferenceConfig _instance = null;
    private SharedPreferences _setting;
    private Context _context = null;
    
    private static final String SETTING_NAME = "PreferenceConfig";
    
    public PreferenceConfig(Context context) {
    	// Mode 0 is Context.MODE_PRIVATE.
    	_setting = context.getSharedPreferences(SETTING_NAME, 0);
        _context = context;
    }
    
    /**
     * The context from the first call is the one kept by the shared instance, and is later used
     * for logging.
     */
    public static synchronized PreferenceConfig getInstance(Context context) {
    	if (_instance == null) {
    		_instance = new PreferenceConfig(context);
    	}
        return _instance;
    }
    
    /**
     * This returns null rather than a default when no version was ever stored, which lets
     * VersionManager treat a first run as older than every update step.
     */
    public Float getConfigVersion() {
    	if (_setting.contains("CONFIG_VERSION"))
    		return _setting.getFloat("CONFIG_VERSION", 0);
    	else
    		return null;
    }
    
    public void setConfigVersion(float value) {
    	try {
    		// commit() writes synchronously on the calling thread, and its boolean result is
    		// ignored.
    		_setting.edit().putFloat("CONFIG_VERSION", value).commit();
    	} catch (Exception ex) {
    		CLogger.getInstance(_context).logError("setConfigVersion " + ex.getMessage());
    	}
    }

	public int getLiveFleetPageSize()
	{
		return _setting.getInt("LIVE_FLEET_PAGE_SIZE", 100);
	}

	public void setLiveFleetPageSize(int liveFleetPageSize)
	{
		try{
			_setting.edit().putInt("LIVE_FLEET_PAGE_SIZE", liveFleetPageSize).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("setLiveFleetPageSize " + e.getMessage());					
		}
	}

	public void clearLiveFleetPageSize()
	{
		try{
			// Removing the key makes getLiveFleetPageSize fall back to 100; the version 1.6 update
			// step uses this.
			_setting.edit().remove("LIVE_FLEET_PAGE_SIZE").commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("setLiveFleetPageSize " + e.getMessage());					
		}
	}

	public int getMapRefreshInterval(){
		return _setting.getInt("MAP_REFRESH_INTERVAL", 30);
	}

	public void setMapRefreshInterval(int value){
		try{
			_setting.edit().putInt("MAP_REFRESH_INTERVAL",value).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("PreferenceConfig.setMapRefreshInterval " + e.getMessage());
		}
	}

	public int getAlertPullingInterval(){
		return _setting.getInt("ALERT_PULLING_INTERVAL", 300);
	}

	public void setAlertPullingInterval(int value){
		try{
			_setting.edit().putInt("ALERT_PULLING_INTERVAL",value).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("PreferenceConfig.setAlertPullingInterval " + e.getMessage());
		}
	}

	public int getHistoryDefaultPeriod(){
		return _setting.getInt("HISTORY_DEFAULT_PERIOD", 3);
	}
	/**
	 * These two periods have no setters in this class, so they return 3 and 7 unless a value is
	 * stored under their keys some other way.
	 */
	public int getThreeDayReportPeriod(){
		return _setting.getInt("THREE_REPORT_PERIOD", 3);
	}
	public int getSevenDayReportPeriod(){
		return _setting.getInt("SEVEN_REPORT_PERIOD", 7);
	}


	public void setHistoryDefaultPeriod(int period){
		try{
			_setting.edit().putInt("HISTORY_DEFAULT_PERIOD",period).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("PreferenceConfig.setHistoryDefaultPeriod " + e.getMessage());
		}
	}
	

	public boolean getNotificationActive(){
		return _setting.getBoolean("NOTIFICATION", true);
	}

	/**
	 * A null Boolean fails when it is unboxed inside the try, so it is logged and nothing is
	 * written.
	 */
	public void setNotificationActive(Boolean active){
		try{
			_setting.edit().putBoolean("NOTIFICATION",active).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("PreferenceConfig.setNotificationActive " + e.getMessage());
		}
	}
	
	public int getRegionIndex(){
		// The method returns -1 when no region has been stored.
		return _setting.getInt("Region",-1);
	}

	public void setRegionIndex(int value){
		try{
			_setting.edit().putInt("Region",value).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("PreferenceConfig.setRegionIndex " + e.getMessage());
		}
	}

	public int getMaxAlertsToDownload(){
		return _setting.getInt("MAX_ALERTS_TO_DOWNLOAD",100);
	}

	public void setMaxAlertsToDownload(int value){
		try{
			_setting.edit().putInt("MAX_ALERTS_TO_DOWNLOAD",value).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("PreferenceConfig.setMaxAlertsToDownload " + e.getMessage());
		}
	}
	
	
	public int getFindNearestRadius(){
		return _setting.getInt("FIND_NEAREST_RADIUS",25);
	}

	public void setFindNearestRadius(int value){
		try{
			_setting.edit().putInt("FIND_NEAREST_RADIUS",value).commit();
		}catch (Exception e){
			CLogger.getInstance(_context).logError("PreferenceConfig.setFindNearestRadius " + e.getMessage());
		}
	}
	
}
