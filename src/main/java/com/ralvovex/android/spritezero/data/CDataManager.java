/*
 * Holds the shared session state of the fleet-tracking client: the logged-in user, the vehicle
 * list and its group tree, favourites, alerts, dashboard caches and company parameters. It sits
 * between the screens and three back ends: SvcManager's web calls, objects cached on disk through
 * IFileAccessor, and the POI SQLite database behind CPoiDbHelper. A single lazily created instance
 * is handed out by getInstance, so every field is state shared by all callers. A login (automatic
 * from the cached "fm_user" object, or normal with typed credentials) must run first; it fills
 * _user, which many server-calling methods check, and then loads vehicles and groups before
 * alerts, POIs and favourites. Background refreshes are started as Android services and throttled
 * by Calendar timestamps; doCleanupAndLogout stops those services and clears both memory and disk
 * caches.
 */
package com.ralvovex.android.spritezero.data;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import com.ralvovex.android.aws.ISigner;
import com.ralvovex.android.common.REST.ILogoutManager;
import com.ralvovex.android.common.REST.ISecurityProvider;
import com.ralvovex.android.common.cache.ExpirationManager;
import com.ralvovex.android.common.config.IConfigManager;
import com.ralvovex.android.common.device.Connection;
import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.common.filesys.CFileAccessor;
import com.ralvovex.android.common.filesys.IFileAccessor;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.model.CCompanyParameters;
import com.ralvovex.android.spritezero.model.CDashboardDistanceTravelled;
import com.ralvovex.android.spritezero.model.CDashboardDriverSafety;
import com.ralvovex.android.spritezero.model.CDashboardEngineOnOff;
import com.ralvovex.android.spritezero.model.CDashboardHarshDriving;
import com.ralvovex.android.spritezero.model.CDashboardHighSpeed;
import com.ralvovex.android.spritezero.model.CDashboardSpeedSeverity;
import com.ralvovex.android.spritezero.model.CDashboardSpeedViolations;
import com.ralvovex.android.spritezero.model.CDashboardVehicleIdling;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CNearVehicle;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPoiChanges;
import com.ralvovex.android.spritezero.model.CPoiType;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CSummaryReport;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReport;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReportDetail;
import com.ralvovex.android.spritezero.model.CUser;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleReport;
import com.ralvovex.android.spritezero.parser.IPoiTypeFactory;
import com.ralvovex.android.spritezero.parser.PrsPoiChanges;
import com.ralvovex.android.spritezero.pushnotification.AlertNotificationReceiver;
import com.ralvovex.android.spritezero.service.SvcCheckAlert;
import com.ralvovex.android.spritezero.service.SvcGetAlert;
import com.ralvovex.android.spritezero.service.SvcGetPOIs;
import com.ralvovex.android.spritezero.service.SvcManager;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardDistance;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardDriverSafety;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardEngineOnOff;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardHarshDriving;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardHighSpeed;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardIdling;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedSeverity;
import com.ralvovex.android.spritezero.service.SvcUpdateDashboardSpeedViolations;
import com.ralvovex.android.spritezero.service.SvcUpdateVehicles;
import com.ralvovex.android.spritezero.storage.sqlite.CPoiDbHelper;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.GeocodeUtility;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.config.VersionManager;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class is designed for storing some important data and manage them. 
 */
public class CDataManager implements ISecurityProvider, ILogoutManager, ISigner, IPoiTypeFactory {
	
	/**
	 * Used twice: as the throttle window of refreshVehicles(Context) and, times 1000, as the 30000
	 * ms lifetime of each vehicle id in _vehicleExpMgr.
	 */
	private static final int REFRESH_VEHICLE_DELAY_SECONDS = 30;
    private static final int REFRESH_ALERT_DELAY_SECONDS = 60;
    /**
     * 10*60 = 600 seconds; every isXxxDataNotLoadedOrExpired dashboard check treats data older
     * than this as stale.
     */
    private static final int REFRESH_DASHBOARD_DELAY_SECONDS = 10*60;
    /**
     * Action codes matched against CPoi.getAction() in applyDbChanges; POI_CREATED_BY_CLIENT (10)
     * is handled exactly like POI_CREATED (0).
     */
    private static final int POI_CREATED = 0;
    private static final int POI_EDITED = 1;
    private static final int POI_DELETED = 2;
    private static final int POI_CREATED_BY_CLIENT = 10;
    /**
     * 60*2 = 120 minutes between web reloads of the vehicle group tree in getSqVehicleGroups.
     */
    private static final int REFRESH_SQ_VEHICLE_GROUPS_DELAY_MINUTES = 60*2; //2 Hours

    /**
     * Lazily created by getInstance and never reset, so it lives for the whole process, across
     * logouts.
     */
    private static CDataManager _instance = null;
    private IFileAccessor _fileAccessor = null;
    /**
     * Created empty in the constructor and replaced by the login methods; the update and refresh
     * methods below mutate this same list in place.
     */
    private List<CVehicle> _vehicles;
    private List<CVehicle> _favouriteVehicles; 
    private List<CPoi> _favouritePOIs; 
    private CUser _user;
    private int _region;
    private List<CAlert> _alerts;
    /**
     * Recomputed from scratch by fillVehicleWithAlertsAndCountUnconfirmed and lowered by
     * updateUnconfirmedAlertCount, which never lets it drop below 0.
     */
    private int _countUnconfirmedAlerts = 0;
    /**
     * Time SvcUpdateVehicles was last started; null means never, so the next
     * refreshVehicles(Context) starts it at once.
     */
    private Calendar _lastRefreshVehicles;
    /**
     * Remembers, per vehicle id, when its position was last refreshed; refreshVehicles(Context,
     * List) asks it which ids are older than 30 seconds.
     */
    private ExpirationManager<Integer> _vehicleExpMgr = new ExpirationManager<Integer>(REFRESH_VEHICLE_DELAY_SECONDS * 1000L);
    private CDashboardEngineOnOff _dashboardEngineOnOff;
    private CDashboardDistanceTravelled _dashboardDistanceTravelled;
    private CDashboardVehicleIdling _dashboardVehicleIdling;
    private CDashboardSpeedSeverity _dashboardSpeedSeverity;
    private CDashboardHarshDriving _dashboardHarshDriving;
    private CDashboardSpeedViolations _dashboardSpeedViolations;
    private CDashboardDriverSafety _dashboardDriverSafety;
    private CDashboardHighSpeed _dashboardHighSpeed;
    private CCompanyParameters _companyParameters;
    /**
     * Passed as text to SvcManager.getAlerts and compared against 30 in needShowLoadMore; reset to
     * 1 on logout.
     */
    private int alertDuration = 1;
    private Calendar _lastRefreshAlert;
    private Calendar _lastRefreshDashEngineOnOff;
    private Calendar _lastRefreshDashDistanceTravelled;
    private Calendar _lastRefreshDashVehicleIdling;
    private Calendar _lastRefreshDashSpeedSeverity;
    private Calendar _lastRefreshDashHarshDriving;
    private Calendar _lastRefreshDashSpeedViolations;
    private Calendar _lastRefreshDashDriverSafety;
    private Calendar _lastRefreshDashHighSpeed;
    private IConfigManager configManager = null;
    private Context context = null;
    private ILogger logger = null;
    private CPoiDbHelper _poiDbDHelper = null;
    private String spriteVersionName = null;
    /**
     * Kept as the newest alert timestamp seen so far by loadAlertsOnLogin and updateAlerts; it
     * only moves forward unless set directly or cleared at logout.
     */
    private Date _latestAlertTimeStamp = null;
    private boolean loggingOut = false;
    /**
     * True when the loaded vehicle count is larger than the live fleet page size from
     * PreferenceConfig.
     */
    private boolean _isPaging = false;
    private boolean readOnly = false;
    /**
     * Only stored and returned here, for screens that track which group is selected.
     */
    private CSqVehicleGroup currentSqVehicleGroup = null;
    private Calendar lastRefreshSqVehicleGroups = null;
    /**
     * In-memory copy of the group tree; lastRefreshSqVehicleGroups decides when getSqVehicleGroups
     * fetches it again.
     */
    private CSqVehicleGroup sqVehicleRootGroup = null;

    /**
     * Lists start empty rather than null so the favourite and vehicle methods can iterate or add
     * before any login has run.
     */
    protected CDataManager(Context context) {
    	this.context = context;
    	
    	this._fileAccessor = new CFileAccessor();
    	
    	this._favouriteVehicles = new ArrayList<CVehicle>();
    	this._favouritePOIs = new ArrayList<CPoi>();
    	this._vehicles = new ArrayList<CVehicle>();
    	this.configManager = ConfigManager.getInstance(context);
    	
    	this.logger = CLogger.getInstance(context);
    	this._latestAlertTimeStamp = null;
    	this._poiDbDHelper = new CPoiDbHelper(context);
    	try {
    		Context appContext = context.getApplicationContext();
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Builds the version text as "AN-" followed by the package's versionName;
			// getVersionName passes it on.
			setSpriteVersionName("AN-" +pInfo.versionName );
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, spriteVersionName stays null and getVersionName returns
			// null.
			this.logger.logError("exception caught", e);
		}
    	
    }
    
    /**
     * Returns the shared instance.
     * @param context
     */
    public static synchronized CDataManager getInstance(Context context){
    	if(_instance == null) {
    		_instance = new CDataManager(context);
    	}
    	
    	return _instance;
    }
    
	public String getDatabaseFlagFile() {		
        
		// The flag file is the poi.db path plus ".flag"; doesPoiDbExist tests this flag, not the
		// database file, to decide whether the POI database is present.
		return context.getDatabasePath("poi.db").getPath()+".flag";
	}
	
	/**
	 * Login to the server again with the cached user. Return various results, which are: <br>
	 * 0 success <br>
	 * 1 unsuccessful <br>
	 * 4 login with the cached credentials did not succeed <br>
	 * @param app
	 * @return
	 */
	public int doAutomaticLogin(Application app) {
	
	    // Starts as failure so any path that never reaches the success branch reports 1; 2 is also
	    // returned when the server answers UPGRADE.
	    int result = 1;
	
	    try {
	
	    	ILogger _logger = CLogger.getInstance(context);
	
	        // Connect to the web service and login
	
	        SvcManager svcManager = SvcManager.getInstance(context);

	        // Reads the user cached by an earlier login; null (no earlier login or unreadable)
	        // skips everything and yields 4.
	        CUser user = (CUser) _fileAccessor.readObject(context, "fm_user", _logger); 
	        
	        if (user != null){
	        	String _login = user.getLogin();
	        	String _password = user.getPassword();
	        	int _region = user.getRegion();
		        // Logs in again with the cached credentials; the returned object replaces user, so
		        // the credentials are copied back onto it before it is saved again for the next
		        // automatic login.
		        user = svcManager.login(_login, _password, _region);
	
		        if (user != null){
		        	
		            if (user.getResult().equals("SUCCESS")) {
		
		                // Convert the server timezone name to a Java timezone name
		            	String javaTimezoneName = DateUtils.getJavaTimeZoneName(user.getTimezoneName());
		                user.setJavaTimezoneName(javaTimezoneName);
		                // The delta is server UTC minus local UTC; for example a server time 5
		                // seconds ahead of the device stores 5000 ms.
		                user.setServerUtcTimeDeltaMs(user.getServerUtcTime().getTime()- DateUtils.getLocalUtcTimeMillseconds());
		                
		                user.setLogin(_login);
		                user.setPassword(_password);
		                user.setRegion(_region);
		                
		                result = 0;
		                // The refreshed user object and the login name are written to disk before
		                // anything else loads, so "fm_user" always holds the latest server answer.
		                _fileAccessor.createFile(context, "fm_user", user, _logger);
		                _fileAccessor.createFile(context, "fm_username", _login, _logger);

		                // update data members
		                _user = user;
		                this._region = _region;
		
		            } else {
		            	
		                if (user.getResult().equals("FAIL")) {
		                    logger.logInfo("Login failed");
		                    result = 1;
		                    
		                } else {
		                	
		                    // A result text other than SUCCESS, FAIL or UPGRADE leaves result at
		                    // 1.
		                    if (user.getResult().equals("UPGRADE")) {
		                        logger.logInfo("Client forced to upgrade");
		
		                        result = 2;
		                    }
		                }
		            }
	            }
	        
		        // Get vehicles
		        if (result == 0) {
		        	
		        	// Version bookkeeping only runs after a successful server login.
		        	VersionManager versionManager = new VersionManager();
		        	versionManager.Update(context);
		        	
		        	// The vehicle cache on disk is preferred; the web service is asked only when
		        	// no cached list could be read.
		        	_vehicles = (List<CVehicle>) _fileAccessor.readObject(context, "fm_veh", _logger); 
		        	
		        	if(_vehicles == null) {
		        		_vehicles = svcManager.getVehicles();

			            if (_vehicles != null){
			            
			            	if(_fileAccessor.createFile(context, "fm_veh", _vehicles, _logger)) {
		            			logger.logInfo("successfully cached vehicles to file system");
		            		}else {
			            		logger.logError("caching vehicles to file system failed");
			            	}
		            	}
		        	}
		        	            
		            if (_vehicles != null){
		                PreferenceConfig config = PreferenceConfig.getInstance(context);
		                int pageSize = config.getLiveFleetPageSize();
	                            
		                // For example 120 vehicles with a page size of 50 turn paging on; exactly
		                // 50 vehicles leave it off.
		                setPaging(_vehicles.size() > pageSize);
		                
		                // Groups follow the same cache-first rule, with getSqVehicleGroups as the
		                // fallback, which also keeps them in memory for two hours.
		                CSqVehicleGroup groups = (CSqVehicleGroup) _fileAccessor.readObject(context, "fm_veh_groups", _logger);
		                
		                if(groups == null) {
		                	groups = getSqVehicleGroups(context);
		                	if(groups != null) {
				            	if(_fileAccessor.createFile(context, "fm_veh_groups", groups, _logger)) {
			            			logger.logInfo("successfully cached vehicle groups to file system");
			            		}else {
			            			logger.logError("caching vehicle groups to file system failed");
				            	}
				            }
		                }
		                
		            	if(groups != null) {	

			            	// A failure to load company parameters is only logged and does not
			            	// change the login result.
			            	if(!loadCompanyParameters()) {
			            		logger.logError("Load company parameters failed");
			            	}
			                // Get favourite vehicles
			                if (checkFileExist(context, user.getGuid() + "-" + "fm_f_veh")){
			                	String favouriteVehicleIdString = (String) _fileAccessor.readObject(context, user.getGuid() + "-" + "fm_f_veh", _logger);
			                	if(favouriteVehicleIdString != null) {
			                		logger.logInfo("Successfully loaded favourite vehicles from file system");
			                		if(!setFavouriteVehiclesFromIdString(context, favouriteVehicleIdString)) {
			                			logger.logError("Loading favourite vehicles from file system failed");
			                		}
			                	}else{
			                    	logger.logInfo("No favourite vehicles found");
			                    }
			                }
			                
			                // Get POIs
			                if (checkFileExist(context, user.getGuid() + "-" + "fm_f_poi")){
			                	String favouritePOIString = (String) _fileAccessor.readObject(context, user.getGuid() + "-" + "fm_f_poi", _logger);
			                	
				                if(favouritePOIString != null){

				                	logger.logInfo("Loading of favourite POIs from file succeeded");
				                	if(!setFavouritePOIsFromIdString(context, favouritePOIString)) {
				                		logger.logError("Loading of favourite POIs from file failed");
				                	}
				                	
			                	}else{
			                		logger.logInfo("No favourite POIs found");
			                    }
			                }
			                
			                //if file does not exist then attempt to download the file from google maps api
			                if(!checkFileExist(context, "streetview.js")) {

			                	String url = "https://maps.google.com/maps?file=api&v=2&client=YOUR_CLIENT_ID&sensor=false";
			                	if(!getStreetViewScript(context, url)) {
			                		logger.logError("Download Street View fail from url:" + url);
			                	}
			                }
			                	        
			    		} else {
		                    // Without a group tree the login reports 1 even though vehicles were
		                    // loaded.
		                    logger.logInfo("Failed to load vehicles groups from cache or web service");
		                    result = 1;
		                }

		            } else {
		                logger.logInfo("Failed to load vehicles from cache or web service");
		                result = 1;
		            }

		        }
	        } else {
	        	result = 4;
	        }
	        
	// Alerts are loaded only after a successful login with alerts enabled; vehicles receive their
	// alert lists only when that load returned a list.
	if(result == 0 && AppUIUtils.isAlertsEnabled(context)){
        	if(!loadAlertsOnLogin(app, context)){
        		
        		logger.logError("loadAlertsOnLogin() failed");
        		
        	}
        	else
        	fillVehicleWithAlertsAndCountUnconfirmed(context, _vehicles, _alerts);
        }

	// With no POI flag file, a full download runs in the SvcGetPOIs service; otherwise a delta
	// sync runs here on the calling thread.
	if(result == 0 && AppUIUtils.isPlacesEnabled(context)){
        	boolean poiDbExisting = doesPoiDbExist(context);
        	
        	if(!poiDbExisting){
        		context.startService(new Intent(context, SvcGetPOIs.class));
        	}else if(poiDbExisting){
        		//dynamic poi load
        		if(!doDynamicPoiSync())
        			logger.logError("doDynamicPoiSync() failed");
        	}
        }
	
        if(result == 0){
        	// Push registration state is refreshed only after a fully successful login.
        	AlertNotificationReceiver.refreshAppC2DMRegistrationState(context);
        }

	    } catch (Exception ex) {
	        // Any exception is logged and broadcast; the value returned is whatever result held
	        // when the exception was thrown.
	        this.logger.logError("Exception caught", ex);
	        AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
	    }
	    
	    return result;
	}
	
	
	
	/**
	 * Login to the server. Return various results, which are: <br>
	 * 0 success <br>
	 * 1 unsuccessful <br>
	 * 2 client forced to upgrade <br>
	 * @param app
	 * @param username
	 * @param password
	 * @param region
	 * @return
	 */
	public int doNormalLogin(Application app, String username, String password, int region) {
	        	
		ILogger _logger = CLogger.getInstance(context);
		
		// Tracks whether the disk caches could be written; false forces result 1 at the end even
		// after a successful server login.
		boolean success = true;
	    int result = 1;

        // Connect to the web service and login
        SvcManager svcManager = SvcManager.getInstance(context);
        // A null answer from the server skips all loading and leaves result at 1.
        CUser user = svcManager.login(username, password, region);

        if (user != null){
        	
            if (user.getResult().equals("SUCCESS")) {

                // Convert the server timezone name to a Java timezone name
            	String javaTimezoneName = DateUtils.getJavaTimeZoneName(user.getTimezoneName());
                user.setJavaTimezoneName(javaTimezoneName);
                user.setServerUtcTimeDeltaMs(user.getServerUtcTime().getTime()- DateUtils.getLocalUtcTimeMillseconds());
                
                result = 0;
                
                user.setLogin(username);
                user.setPassword(password);
                user.setRegion(region);

                // save data
                this._user = user;
                this._region = region;
                // The chosen region is also stored as a preference, alongside the in-memory
                // _region.
                PreferenceConfig.getInstance(context).setRegionIndex(region);
                _fileAccessor.createFile(context, "fm_user", _user, _logger);
                _fileAccessor.createFile(context, "fm_username", username, _logger);

            } else {
                if (user.getResult().equals("FAIL")) {
                	result = 1;
                	logger.logInfo("Login failed");

                } else {
                    if (user.getResult().equals("UPGRADE")) {
                        logger.logInfo("Client forced to upgrade");

                        result = 2;
                    }
                }
            }

	        if (result == 0) {
	        	
	        	VersionManager versionManager = new VersionManager();
	        	versionManager.Update(context);
	        	
	        	// Unlike the automatic login, this always fetches a fresh vehicle list from the
	        	// server and overwrites the disk cache.
	        	this._vehicles = svcManager.getVehicles();

	            if (this._vehicles != null){
	            	
	            	PreferenceConfig config = PreferenceConfig.getInstance(context);
	                int pageSize = config.getLiveFleetPageSize();
	                
	                setPaging(_vehicles.size() > pageSize);
	                
	            	if(_fileAccessor.createFile(context, "fm_veh", _vehicles, _logger)) {
	            		logger.logInfo("Caching vehicles to file succeeded");
	            	}else {
	            		logger.logError("Caching vehicles to file failed");
	            		success = false;
	            	}
	            
		            // Load the vehicle groups
		            CSqVehicleGroup groups = getSqVehicleGroups(context);
		            
		            if(groups == null) {
		            	logger.logError("Failed to load SQ vehicle groups");
		            }
	            }

		        if (this._vehicles != null){
		        	
		        	// Within the two-hour window this second call returns the in-memory tree
		        	// fetched just above, without another web call.
		        	CSqVehicleGroup groups = getSqVehicleGroups(context);
		        	if(groups != null) {
		            	if(_fileAccessor.createFile(context, "fm_veh_groups", groups, _logger)) {
		            		logger.logInfo("Caching vehicle groups to file system succeeded");
		            	}else {
		            		logger.logError("Caching vehicle groups to file system failed");
		            		success = false;
		            	}
		            }
		        	
		        	if(!loadCompanyParameters()) {
		        		logger.logError("Loading of company parameters failed");
		        	}
		        	
		        	if(AppUIUtils.isAlertsEnabled(context)){
		        		if(!loadAlertsOnLogin(app, context)){
		        			
		        			logger.logError("loadAlertsOnLogin() failed");
		        			
		        		}	
		        		else
		        			fillVehicleWithAlertsAndCountUnconfirmed(context, _vehicles, _alerts);
		        	}
		            
		        	// This path checks the POI flag file without the isPlacesEnabled test that the
		        	// automatic login applies.
		        	boolean poiDbExisting = doesPoiDbExist(context);
		        	
		        	if(!poiDbExisting){
		        		context.startService(new Intent(context, SvcGetPOIs.class));
		        	}else{
		        		//dynamic poi load
		        		if(!doDynamicPoiSync()) {
		        			logger.logError("doDynamicPoiSync() failed");
		        		}
		        	}
		            
		            if (checkFileExist(context, user.getGuid() + "-" + "fm_f_veh")){
		            	String favouriteVehicleIdString = (String) _fileAccessor.readObject(context, user.getGuid() + "-" + "fm_f_veh", _logger);
		            	if(favouriteVehicleIdString != null) {
		            		logger.logInfo("Successfully loaded favourite vehicles from file system");
		            		if(!setFavouriteVehiclesFromIdString(context, favouriteVehicleIdString)) {
		            			logger.logError("Loading favourite vehicles from file system failed");
		            		}
		            	}else{
		                	logger.logInfo("No favourite vehicles found");
		                }
		            }

		            if (checkFileExist(context, user.getGuid() + "-" + "fm_f_poi")){
		            	String favouritePOIString = (String) _fileAccessor.readObject(context, user.getGuid() + "-" + "fm_f_poi", _logger);
		            	
		                if(favouritePOIString != null){
		                	
		                	logger.logInfo("Loading of favourite POIs from file succeeded");
		                	if(!setFavouritePOIsFromIdString(context, favouritePOIString)) {
		                		logger.logError("Loading of favourite POIs from file failed");
		                	}
		                	
		            	}else{
		            		logger.logInfo("No favourite POIs found");
		                }
		            }
		            
		            // download the street view script from google maps api
		            String url = "https://maps.google.com/maps?file=api&v=2&client=YOUR_CLIENT_ID&sensor=false";
		            if(!getStreetViewScript(context, url)) {
		            	logger.logError("Download Street View fail from url:" + url);
		            }
		                
		        }else{
		        	// With no vehicle list the login reports failure even though the server
		        	// accepted the credentials.
		        	result = 1;
		        }
	        }
	        
	        if (result == 0) {
	        	AlertNotificationReceiver.refreshAppC2DMRegistrationState(context);
	        }
        }

        // A failed cache write turns any earlier result into 1.
        if(!success) {
        	logger.logError("Caching user information failed");
        	result = 1;
        }
        
	    return result;
	}

	/**
	 * Get the number of unconfirmed alerts.
	 * @return
	 */
	public int getCountUnconfirmedAlerts() {
		return _countUnconfirmedAlerts;
	}
	
	/**
	 * Set the number of unconfirmed alerts.
	 * @param unconfirmedAlerts
	 */
	public void setUnconfirmedAlertCount(int unconfirmedAlerts){
		this._countUnconfirmedAlerts = unconfirmedAlerts;
	}
	
	/**
	 * Get a list of favourite vehicles
	 * @return
	 */
	public List<CVehicle> getfavouriteVehicles() { 
		return this._favouriteVehicles;
	}
	
	/**
	 * Add a favourite vehicle to the list and save to local file system.
	 * @param favouriteVehicle
	 */
	public void addFavouriteVehicle(CVehicle favouriteVehicle){
		// Appends, then rewrites the whole favourite list to disk as an id string such as "3|7|";
		// a user must be logged in because _user.getGuid() names the file.
		_favouriteVehicles.add(favouriteVehicle);
		
		String idString;
	    idString = vehiclesToIdString(_favouriteVehicles);
	    
	    ILogger logger = CLogger.getInstance(context);
	    if(idString!=null) {
	    	if(!_fileAccessor.createFile(context, this._user.getGuid() + "-" + "fm_f_veh", idString, logger)) {
    			logger.logInfo("Save Favourite Vehicles to file failed");
    		}
	    }
	}
	
	/**
	 * Remove a favourite vehicle from the list and save to local file system.
	 * @param favouriteVehicle
	 */
	public void removeFavouriteVehicle(CVehicle favouriteVehicle){
		// Removal uses CVehicle.equals; the remaining list is written back in full under the same
		// per-user file name.
		this._favouriteVehicles.remove(favouriteVehicle);
		
		String idString;
	    idString = vehiclesToIdString(_favouriteVehicles);
	    
	    ILogger logger = CLogger.getInstance(context);
	    if(idString!=null) {
	    	if(!_fileAccessor.createFile(context, this._user.getGuid() + "-" + "fm_f_veh", idString, logger)) {
    			logger.logInfo("Save Favourite Vehicles to file failed");
    		}
	    }
	}
	
	public void doSecureLogout() {
		
		Intent alertIntent = new Intent("com.ralvovex.android.spritezero.ForcedLogout");
		// Receivers tell the logout reasons apart by the Type extra: 0 here for failed
		// authorization, 1 for a forced upgrade, 2 for offline.
		alertIntent.putExtra("com.ralvovex.android.spritezero.ForcedLogout.Type", 0);
		
		this.context.sendBroadcast(alertIntent);
	}
	
	public void doLogoutForForcedUpgrade() {
		
		Intent alertIntent = new Intent("com.ralvovex.android.spritezero.ForcedLogout");
		// Type 1 marks a logout caused by a required upgrade.
		alertIntent.putExtra("com.ralvovex.android.spritezero.ForcedLogout.Type", 1);
		
		this.context.sendBroadcast(alertIntent);
	}
	
	/**
	 * Log out the application.
	 */
	public void doLogoutForAppOffline(String responseBody) {
		Intent alertIntent = new Intent("com.ralvovex.android.spritezero.ForcedLogout");
		alertIntent.putExtra("com.ralvovex.android.spritezero.ForcedLogout.Type", 2);
		// Only the offline logout (type 2) carries the server's response body as the Message
		// extra.
		alertIntent.putExtra("com.ralvovex.android.spritezero.ForcedLogout.Message", responseBody);		
		this.context.sendBroadcast(alertIntent);
	}
	
	/**
	 * Clean up and log out the application.
	 */
	public boolean doCleanupAndLogout() {

	    try {
	    	
	    	// Background services are stopped before the shared fields and files they use are
	    	// cleared.
	    	this.stopServices();
	        
	    	if(this._favouritePOIs!=null)
	    		this._favouritePOIs.clear();
	    	if(this._favouriteVehicles!=null)
	        	this._favouriteVehicles.clear();
	    	if(this._vehicles!=null)
	        	this._vehicles.clear();
	    	this.sqVehicleRootGroup = null;
	        this._user = null;
	        this._alerts = null;
	        this._countUnconfirmedAlerts = 0;
	        // The region falls back to 1, so getServiceUrl picks the USA service key until the
	        // next login sets it again.
	        this._region=1;
	        this._dashboardEngineOnOff = null;
	        this._dashboardDistanceTravelled = null;
	        this._dashboardVehicleIdling = null;
	        this._dashboardSpeedSeverity = null;
	        this._dashboardHarshDriving = null;
	        this._dashboardHighSpeed = null;
	        this._dashboardSpeedViolations = null;
	        this._dashboardDriverSafety = null;
	        this._companyParameters = null;
	        
	        this._alerts = null;
	
	        this._lastRefreshVehicles = null;
	        this._lastRefreshDashDistanceTravelled = null;
	        this._lastRefreshDashVehicleIdling = null;
	        this._lastRefreshDashEngineOnOff = null;
	        this._lastRefreshDashSpeedSeverity = null;
	        this._lastRefreshDashHarshDriving = null;
	        this._lastRefreshDashSpeedViolations = null;
	        this._lastRefreshDashDriverSafety = null;
	        // Alert duration returns to its initial value of 1.
	        this.alertDuration = 1;
	        this._lastRefreshAlert = null;
	        
	        this._latestAlertTimeStamp = null;
	        // Only the user, vehicle, group and company parameter caches are deleted; the per-user
	        // favourite files, "fm_username" and "streetview.js" remain on disk.
	        this._fileAccessor.deleteFile(context, "fm_user", this.logger);
	        this._fileAccessor.deleteFile(context, "fm_veh", this.logger);
	        this._fileAccessor.deleteFile(context, "fm_veh_groups", this.logger);
	        this._fileAccessor.deleteFile(context, "fm_co_paras", this.logger);

	        // Clean the POI db and poi db flag file
	        if(this.doesPoiDbExist(context)){
	        	this.context.getDatabasePath("poi.db").delete();
	    		File flagFile = new File(getDatabaseFlagFile());
	    		flagFile.delete();
	        }
	        
	    	// The logging-out flag is set only here and cleared only through setIsLoggingOut.
	    	this.setIsLoggingOut(true);

	    } catch (Exception ex) {
	    	CLogger.getInstance(context).logError("Exception caught", ex);
	    	AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
	    }

	    // Returns true on every path, including after an exception was caught and broadcast.
	    return true;
	}

	private void stopServices(){
		
		// A single try covers all the stop calls, so an exception skips the services after the one
		// that failed.
		try{
			this.context.stopService(new Intent(this.context, SvcGetAlert.class));
	    	this.context.stopService(new Intent(this.context, SvcGetPOIs.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardDistance.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardIdling.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateVehicles.class));
	        this.context.stopService(new Intent(this.context, SvcCheckAlert.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardEngineOnOff.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardSpeedViolations.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardDriverSafety.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardSpeedSeverity.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardHarshDriving.class));
	        this.context.stopService(new Intent(this.context, SvcUpdateDashboardHighSpeed.class));
		}catch(Exception ex){
			this.logger.logError("Service uninitialisation failed", ex);
		}
		
	}
	public List<CVehicle> getVehicles() {
		return _vehicles;
	}

	public boolean refreshVehicles(Context context) {
		boolean refreshed = true;
		
	    // First call ever (or after logout) starts the refresh immediately and records the time.
	    if (_lastRefreshVehicles == null) {
	        _lastRefreshVehicles = Calendar.getInstance();

	        context.startService(new Intent(context, SvcUpdateVehicles.class));

	    } else {
	        Calendar calCompare = Calendar.getInstance();
	        calCompare.add(Calendar.SECOND, -REFRESH_VEHICLE_DELAY_SECONDS);

	        // calCompare is now minus 30 s: if the last start was at 10:00:00, a call at 10:00:20
	        // compares 09:59:50 and does nothing, while a call at 10:00:31 compares 10:00:01 and
	        // starts the service again.
	        if (calCompare.compareTo(_lastRefreshVehicles) > 0) {
	            // Refresh is needed
	            _lastRefreshVehicles = Calendar.getInstance();
	            context.startService(new Intent(context, SvcUpdateVehicles.class));	            
	            
	        } else {
	        	refreshed = false;
	        }
	    }

	    // False means the request was throttled, not that a refresh failed.
	    return refreshed;
	}
	
	/**
	 * Returns the vehicles in the same order as the near-vehicle list; each entry is the shared
	 * object held in _vehicles.
	 */
	public List<CVehicle> updateNearVehicles(Context context, List<CNearVehicle> nearVehicles){
		List<CVehicle> vehicles = new ArrayList<CVehicle>();
		for(CNearVehicle nearVehicle : nearVehicles)
			vehicles.add(updateVehicle(context, nearVehicle));
		return vehicles;
	}
	
	public CVehicle updateVehicle(Context context, CNearVehicle nearVehicle) {
		CVehicle targetVehicle = null;
		// Linear search by id over the loaded vehicles; an id not yet loaded gets a new CVehicle
		// appended to _vehicles with only the fields below set.
		for(CVehicle vehicle :this.getVehicles()){
			if(nearVehicle.getId() == vehicle.getId()){
				targetVehicle = vehicle;
				break;
			}
		}
		
		if(targetVehicle == null ){
			targetVehicle = new CVehicle();
			this._vehicles.add(targetVehicle);
		}
		
		CPosition nearPosition = new CPosition();
		nearPosition.setAddress(nearVehicle.getAddress());
		nearPosition.setEvent(nearVehicle.getEvent());
		nearPosition.setHeading(nearVehicle.getHeading());
		nearPosition.setLatitude(nearVehicle.getLatitude());
		nearPosition.setLongitude(nearVehicle.getLongitude());
		// The report time is copied as epoch milliseconds, so getLastReportTime() must not be
		// null.
		nearPosition.setTime(nearVehicle.getLastReportTime().getTime());
		
		targetVehicle.setDriverContactNumber(nearVehicle.getDriverContactNumber());
		targetVehicle.setPosition(nearPosition);
		targetVehicle.setDriverName(nearVehicle.getDriverName());
		targetVehicle.setId(nearVehicle.getId());
		return targetVehicle;
	}
	
	/**
	 * Merges a fresh server list into _vehicles in two passes: drop ids the server no longer
	 * sends, then update matching ids and append new ones. For example local ids {1,2,3} and
	 * update {2,3,4} leave 2 and 3 updated in place, remove 1 and append 4.
	 */
	public void updateVehicles(Context context, List<CVehicle> vehicles) {
		List<CVehicle> removeVehicles = new ArrayList<CVehicle>();
		for(CVehicle baseVehicle : this._vehicles){
			boolean needRemove = true;
			
			for(CVehicle updateVehicle: vehicles){
				if(baseVehicle.getId() == updateVehicle.getId()){
					needRemove = false;
					break;
				}
			}
			
			if(needRemove)
				removeVehicles.add(baseVehicle);
		}
		
		// Removal happens after the scan through a separate list so _vehicles is not modified
		// while it is being iterated.
		for(CVehicle removeVehicle: removeVehicles){
			this._vehicles.remove(removeVehicle);
		}
		
		List<CVehicle> addVehicles = new ArrayList<CVehicle>();
		
		for(CVehicle updateVehicle: vehicles){
			boolean needAdd = true;
			for(CVehicle baseVehicle : this._vehicles){
				if(baseVehicle.getId() == updateVehicle.getId()){
					// Only label and driver fields are copied, so an existing vehicle keeps its
					// position, alerts and favourite flag.
					baseVehicle.setLabel(updateVehicle.getLabel());
					baseVehicle.setDriverContactNumber(updateVehicle.getDriverContactNumber());
					baseVehicle.setDriverEmail(updateVehicle.getDriverEmail());
					baseVehicle.setDriverId(updateVehicle.getDriverId());
					baseVehicle.setDriverName(updateVehicle.getDriverName());
					baseVehicle.setHasGarmin(updateVehicle.hasGarmin());
					needAdd = false;
					break;
				}
			}
			
			if(needAdd)
				addVehicles.add(updateVehicle);
		}
		
		for(CVehicle addVehicle: addVehicles)
			this._vehicles.add(addVehicle);
		
		if(this._vehicles != null){
			// The merged list replaces the "fm_veh" cache so the next automatic login starts from
			// it.
			this._fileAccessor.createFile(context, "fm_veh", this._vehicles, CLogger.getInstance(context));
		}
	}
	
	public void updatePositions(Context context, List<CPosition> positions) {
		// Every vehicle is compared with every position by vehicle id; if one vehicle appears
		// twice, the later position in the list wins.
		for (CVehicle vehicle : this._vehicles) {
			for (CPosition updatePosition : positions) {
				if (vehicle.getId() == updatePosition.getVehicleID()) {
					vehicle.setPosition(updatePosition);
				}
			}
		}
		
		if(this._vehicles != null){
			// Unlike refreshPositions, this persists the list and does not mark the ids fresh in
			// _vehicleExpMgr.
			this._fileAccessor.createFile(context, "fm_veh", this._vehicles, CLogger.getInstance(context));
		}
		
	}
	
	public void clearPositionCache(){
		// After eviction every id counts as expired, so the next refreshVehicles(Context, List)
		// fetches positions for all vehicles it is given.
		this._vehicleExpMgr.evictAll();
	}
	
	/**
	 * Updates positions in memory only and restarts the 30-second lifetime of each updated id;
	 * nothing is written to disk.
	 */
	public void refreshPositions(Context context, List<CPosition> positions) {
		for (CVehicle vehicle : this._vehicles){			
			for (CPosition updatePosition : positions) {
				if (vehicle.getId() == updatePosition.getVehicleID()) {
					vehicle.setPosition(updatePosition);
					this._vehicleExpMgr.set(vehicle.getId());
				}
			}
		}
	}
	
    public boolean refreshVehicles(Context context, List<CVehicle> vehicles)
    {
        ArrayList<CVehicle> staleVehicles = new ArrayList<CVehicle>();
        
        for (CVehicle vehicle : vehicles)
        {
            // Only vehicles whose position is older than 30 seconds, or never fetched, are sent to
            // the server.
            if (this._vehicleExpMgr.isExpired(vehicle.getId()))            	
                staleVehicles.add(vehicle);               
        }

        if (staleVehicles.size() > 0)
        {
            List<CPosition> positions = SvcManager.getInstance(context).getPositions(staleVehicles);
            
            if (positions != null)
            {
            	refreshPositions(context, positions);
            	// Returns true only when at least one vehicle was stale and the server returned
            	// positions; all-fresh input returns false without a web call.
            	return true;
            }
        }
        
        return false;
    }
	
    public CPosition getPosition(int vehicleId){
    	CPosition position = null;
    	
    	// Returns null when the id is not in the loaded list or that vehicle has no position yet.
    	for(CVehicle v: this._vehicles){
    		if(vehicleId == v.getId()){
    			position = v.getPosition();
    			break;
    		}
    	}
    	
    	return position;
    }
    
	public List<CPoiType> getPOITypes(Context context) {
		List<CPoiType> poiTypes = new ArrayList<CPoiType>();
		
		try {
			// Opens the POI database for this call only; on any error an empty list is returned
			// and an exception broadcast is sent.
			_poiDbDHelper.openDatabase();
			poiTypes = _poiDbDHelper.getAllPoiTypes();
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			// Closes only when a database handle exists, so a failed open does not trigger a
			// close.
			if(_poiDbDHelper.getDb() != null)
				_poiDbDHelper.closeDatabase();
		}
		
		return poiTypes;
	}
	
	@Override
	public CPoiType getById(int poiTypeId) {
		CPoiType poiType = null;
		
		boolean openHere = false;
		
		try {
			if (!_poiDbDHelper.isOpen()) {
				openHere = _poiDbDHelper.openDatabase();
			}
			
			poiType = _poiDbDHelper.getPoiTypeById(poiTypeId);
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			if(openHere) {
				_poiDbDHelper.closeDatabase();
			}
		}
		
		return poiType;
	}

	public List<CPoi> getPOIsByArea(Context context, float latStart, float longStart, float latEnd, float longEnd) {
		List<CPoi> pois = new ArrayList<CPoi>();
		
		try {
			_poiDbDHelper.openDatabase();
			// The rectangle corners are passed as given; the helper decides which rows fall
			// inside.
			pois = _poiDbDHelper.getPoisInReactangle(latStart, longStart, latEnd, longEnd);
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			if(_poiDbDHelper.getDb() != null)
				_poiDbDHelper.closeDatabase();
		}
		
		return pois;
	}
	
	public List<CJourney> getJourneys(Context context, CVehicle vehicle, String timeStart, String timeEnd){
		List<CJourney> journeys = null;
		SvcManager svcManager = SvcManager.getInstance(context);
		// Without a logged-in user no request is made and null is returned.
		if (this._user != null){
        	
			journeys = svcManager.getJourneys(vehicle.getId(), timeStart, timeEnd);
		}

		return journeys;		
	}
	
	/**
	 * Fills the given journey with its positions and returns the same object; without a user it
	 * comes back unchanged.
	 */
	public CJourney getJourneyDetail(Context context, CVehicle vehicle, CJourney journey){
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){
			List<CPosition> positions = svcManager.getJourneyDetail(vehicle.getId(), journey);
			
			journey.setPositions(positions);
		}
		
		return journey;
	}
	 
	public String reverseGeocode(Context context, Double lat, Double lng){
		String result = null;
		SvcManager svcManager = SvcManager.getInstance(context);
		// Returns null when nobody is logged in; getAddress relies on this as its second lookup.
		if (this._user != null){
        	
			result = svcManager.reverseGeocode(lat, lng);
		}
		
		return result;
	}

	/**
	 * Each scorecard update below follows one pattern: the fail flag ends true when no user is
	 * logged in, the server returns null, or the result reports its data as not available;
	 * otherwise it is false.
	 */
	public void updateScoreCardEngineOn(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.EngineOnOff = svcManager.getScoreCardEngineOnOff(vehicleReport.VehicleID);
			if(vehicleReport.EngineOnOff != null)
				successed = !vehicleReport.EngineOnOff.DataNotAvailable;
		}
		vehicleReport.UpdateEngineOnOffFail = !successed;
	}
	
	/**
	 * Same pattern as the engine on/off update, for distance travelled.
	 */
	public void updateScoreCardDistance(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.DistanceTraveled = svcManager.getScoreCardDistanceTravelled(vehicleReport.VehicleID);
			if(vehicleReport.DistanceTraveled != null)
				successed = !vehicleReport.DistanceTraveled.getDataNotAvailable();
		}
		vehicleReport.UpdateDistanceTraverlledFail = !successed;
	}
	
	/**
	 * Same pattern, for vehicle idling.
	 */
	public void updateScoreCardIdling(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.VehicleIdling = svcManager.getScoreCardVehicleIdling(vehicleReport.VehicleID);
			if(vehicleReport.VehicleIdling != null)
				successed = !vehicleReport.VehicleIdling.getDataNotAvailable();
		}
		vehicleReport.UpdateVehicleIdlingFail = !successed;
		
	}
	
	/**
	 * Same pattern, for speed violations.
	 */
	public void updateScoreCardSpeedViolation(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.SpeedViolation = svcManager.getScoreCardSpeedViolation(vehicleReport.VehicleID);
			if(vehicleReport.SpeedViolation != null)
				successed = !vehicleReport.SpeedViolation.getDataNotAvailable();
		}
		vehicleReport.UpdateSpeedViolationFail = !successed;
	}
	
	/**
	 * Same pattern, for driver safety.
	 */
	public void updateScoreCardDriverSafety(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.DriverSafety = svcManager.getScoreCardDriverSafety(vehicleReport.VehicleID);
			if(vehicleReport.DriverSafety != null)
				successed = !vehicleReport.DriverSafety.getDataNotAvailable();
		}
		vehicleReport.UpdateDriverSafetyFail = !successed;
	}
	
	/**
	 * Same pattern, for speed severity.
	 */
	public void updateScoreCardSpeedSeverity(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.SpeedSeverity = svcManager.getScoreCardSpeedSeverity(vehicleReport.VehicleID);
			if(vehicleReport.SpeedSeverity != null)
				successed = !vehicleReport.SpeedSeverity.getDataNotAvailable();
		}
		vehicleReport.UpdateSpeedSeverityFail = !successed;
	}
	
	/**
	 * Same pattern, for harsh driving.
	 */
	public void updateScoreCardHarshDriving(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.HarshDriving = svcManager.getScoreCardHarshDriving(vehicleReport.VehicleID);
			if(vehicleReport.HarshDriving != null)
				successed = !vehicleReport.HarshDriving.getDataNotAvailable();
		}
		vehicleReport.UpdateHarshDrivingFail = !successed;
	}
	
	/**
	 * Same pattern, for high speed.
	 */
	public void updateScoreCardHighSpeed(CVehicleReport vehicleReport){
		Boolean successed = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){        	
			vehicleReport.HighSpeed = svcManager.getScoreCardHighSpeed(vehicleReport.VehicleID);
			if(vehicleReport.HighSpeed != null)
				successed = !vehicleReport.HighSpeed.getDataNotAvailable();
		}
		vehicleReport.UpdateHighSpeedFail = !successed;
	}
	
	/**
	 * Get summary report in a certain date range
	 * @param vehicleID
	 * @param startDate
	 * @param endDate
	 * @param includeWeekend
	 * @return
	 */
	public CSummaryReport getSummaryReport(int vehicleID, String startDate, String endDate, String includeWeekend){
		CSummaryReport summaryReport = null;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){
			// The vehicle id is sent as text; without a logged-in user the result is null.
			summaryReport = svcManager.getSummaryReport(String.valueOf(vehicleID), startDate, endDate,includeWeekend);
		}
		return summaryReport;
	}
	
	public CTravelAndStopsReport getTravelAndStopsReport(int vehicleID, String startDate, String endDate, String includeWeekend){
		CTravelAndStopsReport travelAndStopsReport = null;
		SvcManager svcManager = SvcManager.getInstance(context);
		if (this._user != null){
			// Returns null without a logged-in user.
			travelAndStopsReport = svcManager.getTravelAndStopsReport(vehicleID, startDate, endDate,includeWeekend);
		}
		return travelAndStopsReport;
	}
	
	
	/**
	 * Get the root vehicle group, reloading it from the web service when expired
	 * @return CSqVehicleGroup
	 */
	public CSqVehicleGroup getSqVehicleGroups(Context context){
		
		// At most one web call per two hours; a failed fetch leaves both the old tree and its
		// timestamp unchanged, so the next call tries again and returns the old tree or null
		// meanwhile.
		if (isSqGroupDataNotLoadedOrExpired())
        {
			SvcManager svcManager = SvcManager.getInstance(context);
            CSqVehicleGroup group = svcManager.getSqVehicleGroups();
            if(group != null) {
            	this.sqVehicleRootGroup = group;
            	this.setLastRefreshSqVehicleGroups(Calendar.getInstance());
            }
        }
		
         
        return this.sqVehicleRootGroup;
	}


	//Engine on off
	/**
	 * Get the cache of CDashboardEngineOnOff
	 * @return
	 */
	public CDashboardEngineOnOff getDashboardEngineOnOff() {
		return _dashboardEngineOnOff;
	}
	/**
	 * Set the cache of CDashboardEngineOnOff
	 * @param dashboardEngineOnOff
	 */
	public void setDashboardEngineOnOff(
			CDashboardEngineOnOff dashboardEngineOnOff) {
		this._dashboardEngineOnOff = dashboardEngineOnOff;
	}
	
	/**
	 * True when no data is cached, no refresh time is recorded, or the refresh is older than 600
	 * seconds: data refreshed at 10:00 is fresh at 10:09 and expired at 10:11. Callers record the
	 * time through setLastRefreshDashEngineOnOff.
	 */
	public boolean isEngineOnOffDataNotLoadedOrExpired(){
		Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
		
		return (_dashboardEngineOnOff == null || _lastRefreshDashEngineOnOff == null || (calCompare.compareTo(_lastRefreshDashEngineOnOff) > 0));
	}
	
	/**
	 * Get the last refresh time.
	 * @return
	 */
	public Calendar getLastRefreshDashEngineOnOff() {
		return _lastRefreshDashEngineOnOff;
	}
	/**
	 * Set the last refresh time
	 * @param lastRefreshDashEngineOnOff
	 */
	public void setLastRefreshDashEngineOnOff(Calendar lastRefreshDashEngineOnOff) {
		// Nothing in this class sets these dashboard refresh times; they change only through these
		// setters or the reset at logout.
		this._lastRefreshDashEngineOnOff = lastRefreshDashEngineOnOff;
	}
	

	
	//DistanceTravelled
	

	/**
	 * Get the cache of DistanceTravelled
	 * @return
	 */
	public CDashboardDistanceTravelled getDashboardDistanceTravelled() {
		return _dashboardDistanceTravelled;
	}
	/**
	 * Set the cache of DistanceTravelled
	 * @param dashboardDistanceTravelled
	 */
	public void setDashboardDistanceTravelled(
			CDashboardDistanceTravelled dashboardDistanceTravelled) {
		this._dashboardDistanceTravelled = dashboardDistanceTravelled;
	}
	/**
	 * Set the last refresh time of the SQ vehicle groups
	 * @param lastRefreshSqVehicleGroups
	 */
	public void setLastRefreshSqVehicleGroups(Calendar lastRefreshSqVehicleGroups) {
		this.lastRefreshSqVehicleGroups = lastRefreshSqVehicleGroups;
	}


	/**
	 * Same 600-second rule as the engine on/off check, applied to the distance data and its
	 * refresh time.
	 */
	public boolean isDistanceTravelledDataNotLoadedOrExpired(){
		
		Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
        
        return (_dashboardDistanceTravelled == null || _lastRefreshDashDistanceTravelled == null || (calCompare.compareTo(_lastRefreshDashDistanceTravelled) > 0));

	}
	
	/**
	 * Same rule with a 120-minute window: a tree loaded at 08:00 is reused until 10:00 and
	 * reloaded after.
	 */
	private boolean isSqGroupDataNotLoadedOrExpired(){
		
		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.MINUTE, -REFRESH_SQ_VEHICLE_GROUPS_DELAY_MINUTES);
        
        return (this.sqVehicleRootGroup == null || this.lastRefreshSqVehicleGroups == null || calCompare.compareTo(this.lastRefreshSqVehicleGroups) > 0);
	}
	
	/**
	 * Get the last refresh time
	 * @return
	 */
	public Calendar getLastRefreshDistanceTravelled() {
		return _lastRefreshDashDistanceTravelled;
	}
	/**
	 * Set the last refresh time
	 * @param lastRefreshDistanceTravelled
	 */
	public void setLastRefreshDistanceTravelled(
			Calendar lastRefreshDistanceTravelled) {
		this._lastRefreshDashDistanceTravelled = lastRefreshDistanceTravelled;
	}
	
	//Vehicle idling
	public CDashboardVehicleIdling getDashboardVehicleIdling() {
		return _dashboardVehicleIdling;
	}		
	/**
	 * Same 600-second rule, for vehicle idling.
	 */
	public boolean isVehicleIdlingDataNotLoadedOrExpired(){

		Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
        
        return (_dashboardVehicleIdling == null || _lastRefreshDashVehicleIdling == null || (calCompare.compareTo(_lastRefreshDashVehicleIdling) > 0));
        
	}
	/**
	 * Set the cache of DashboardVehicleIdling
	 * @param dashboardVehicleIdling
	 */
	public void setDashboardVehicleIdling(
			CDashboardVehicleIdling dashboardVehicleIdling) {
		this._dashboardVehicleIdling = dashboardVehicleIdling;
	}
	/**
	 * Get the last refresh time
	 * @return
	 */
	public Calendar getLastRefreshVehicleIdling() {
		return _lastRefreshDashVehicleIdling;
	}
	/**
	 * Set the last refresh time
	 * @param lastRefreshVehicleIdling
	 */
	public void setLastRefreshVehicleIdling(Calendar lastRefreshVehicleIdling) {
		this._lastRefreshDashVehicleIdling = lastRefreshVehicleIdling;
	}
	
	//Speed Seveirity
	public CDashboardSpeedSeverity getDashboardSpeedSeverity() {
		return _dashboardSpeedSeverity;
	}
	/**
	 * Same 600-second rule, for speed severity.
	 */
	public boolean isSpeedSeverityDataNotLoadedOrExpired(){
		
		Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
		
		return (_dashboardSpeedSeverity == null || _lastRefreshDashSpeedSeverity == null || (calCompare.compareTo(_lastRefreshDashSpeedSeverity) > 0));
	}
	/**
	 * Get the last refresh time
	 * @return
	 */
	public Calendar getLastRefreshSpeedSeverity() {
		return _lastRefreshDashSpeedSeverity;
	}
	/**
	 * Set the last refresh time
	 * @param lastRefreshSpeedSeverity
	 */
	public void setLastRefreshSpeedSeverity(Calendar lastRefreshSpeedSeverity) {
		this._lastRefreshDashSpeedSeverity = lastRefreshSpeedSeverity;
	}
	/**
	 * Set the cache of speed severity
	 * @param dashboardSpeedSeverity
	 */
	public void setDashboardSpeedSeverity(
			CDashboardSpeedSeverity dashboardSpeedSeverity) {
		this._dashboardSpeedSeverity = dashboardSpeedSeverity;
	}
	
	//Harsh driving
	
	public CDashboardHarshDriving getDashboardHarshDriving() {
		return _dashboardHarshDriving;
	}
	/**
	 * Same 600-second rule, for harsh driving.
	 */
	public boolean isHarshDrivingDataNotLoadedOrExpired(){
		Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
		
		return (_dashboardHarshDriving == null || _lastRefreshDashHarshDriving == null || (calCompare.compareTo(_lastRefreshDashHarshDriving) > 0));
	}
	
	/**
	 * Get the last refresh time
	 * @return
	 */
	public Calendar getLastRefreshHarshDriving() {
		return _lastRefreshDashHarshDriving;
	}
	/**
	 * Set the last refresh time
	 * @param lastRefreshHarshDriving
	 */
	public void setLastRefreshHarshDriving(Calendar lastRefreshHarshDriving) {
		this._lastRefreshDashHarshDriving = lastRefreshHarshDriving;
	}
	/**
	 * Set the cache of harsh driving
	 * @param dashboardHarshDriving
	 */
	public void setDashboardHarshDriving(
			CDashboardHarshDriving dashboardHarshDriving) {
		this._dashboardHarshDriving = dashboardHarshDriving;
	}

	//Speed violations
	public CDashboardSpeedViolations getDashboardSpeedViolations() {
		return _dashboardSpeedViolations;
	}
	
	/**
	 * Same 600-second rule, for speed violations.
	 */
	public boolean isSpeedViolationsDataNotLoadedOrExpired(){
		Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
        
		return (_dashboardSpeedViolations == null || _lastRefreshDashSpeedViolations == null || (calCompare.compareTo(_lastRefreshDashSpeedViolations) > 0));
	}
	/**
	 * Get the last refresh time
	 * @return
	 */
	public Calendar getLastRefreshSpeedViolations() {
		return _lastRefreshDashSpeedViolations;
	}
	/**
	 * Set the last refresh time
	 * @param lastRefreshSpeedViolations
	 */
	public void setLastRefreshSpeedViolations(Calendar lastRefreshSpeedViolations) {
		this._lastRefreshDashSpeedViolations = lastRefreshSpeedViolations;
	}
	/**
	 * Set the cache of speed violations
	 * @param dashboardSpeedViolations
	 */
	public void setDashboardSpeedViolations(
			CDashboardSpeedViolations dashboardSpeedViolations) {
		this._dashboardSpeedViolations = dashboardSpeedViolations;
	}
	
	
	
	//Driver safety
	public CDashboardDriverSafety getDashboardDriverSafety() {
		return _dashboardDriverSafety;
	}
	
	/**
	 * Same 600-second rule, for driver safety.
	 */
	public boolean isDriverSafetyDataNotLoadedOrExpired(){
		Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
        
		return (_dashboardDriverSafety == null || _lastRefreshDashDriverSafety == null || (calCompare.compareTo(_lastRefreshDashDriverSafety) > 0));
	}
	
	/**
	 * Get the last refresh time
	 * @return
	 */
	public Calendar getLastRefreshDriverSafety() {
		return _lastRefreshDashDriverSafety;
	}
	/**
	 * Set the last refresh time
	 * @param lastRefreshDriverSafety
	 */
	public void setLastRefreshDriverSafety(Calendar lastRefreshDriverSafety) {
		this._lastRefreshDashDriverSafety = lastRefreshDriverSafety;
	}
	/**
	 * Set the cache of driver safety
	 * @param dashboardDriverSafety
	 */
	public void setDashboardDriverSafety(
			CDashboardDriverSafety dashboardDriverSafety) {
		this._dashboardDriverSafety = dashboardDriverSafety;
	}
	

	//High Speed
public CDashboardHighSpeed getDashboardHighSpeed() {
	return _dashboardHighSpeed;
}

/**
 * Same 600-second rule, for high speed; note that logout does not clear _lastRefreshDashHighSpeed,
 * but it does null the data, which alone makes this check true.
 */
public boolean isHighSpeedDataNotLoadedOrExpired(){
	Calendar calCompare = Calendar.getInstance();
    calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);
    
	return (_dashboardHighSpeed == null || _lastRefreshDashHighSpeed == null || (calCompare.compareTo(_lastRefreshDashHighSpeed) > 0));
}

/**
 * Get the last refresh time
 * @return
 */
public Calendar getLastRefreshHighSpeed() {
	return _lastRefreshDashHighSpeed;
}
/**
 * Set the last refresh time
 * @param lastRefreshHighSpeed
 */
public void setLastRefreshHighSpeed(Calendar lastRefreshHighSpeed) {
	this._lastRefreshDashHighSpeed = lastRefreshHighSpeed;
}
/**
 * Set the cache of HighSpeed
 * @param dashboardHighSpeed
 */
public void setDashboardHighSpeed(
		CDashboardHighSpeed dashboardHighSpeed) {
	this._dashboardHighSpeed = dashboardHighSpeed;
}
	

	/**
	 * Get a list of alerts
	 * @return
	 */
	public List<CAlert> getAlerts() {
		return _alerts;
	}
	
	/**
	 * Merges a fresh server alert list into _alerts the same way updateVehicles merges vehicles,
	 * so _alerts must already be loaded.
	 */
	public void updateAlerts(Context context, List<CAlert> alerts){
		
		List<CAlert> removeAlerts = new ArrayList<CAlert>();
		// Alerts whose id the server no longer sends are collected and removed after the scan.
		for(CAlert baseAlert : this._alerts){
			boolean needRemove = true;
			
			for(CAlert updateAlert : alerts){
				if(baseAlert.getAlertID() == updateAlert.getAlertID()){
					needRemove = false;
					break;
				}
			}
			
			if(needRemove)
				removeAlerts.add(baseAlert);
		}
		
		for(CAlert removeAlert : removeAlerts)
			this._alerts.remove(removeAlert);
		
		List<CAlert> addAlerts = new ArrayList<CAlert>();
		
		for(CAlert updateAlert : alerts){
			
			// The newest-timestamp marker takes the maximum over every incoming alert, including
			// ones already held locally.
			_latestAlertTimeStamp = _latestAlertTimeStamp != null && 
					_latestAlertTimeStamp.compareTo(updateAlert.getTimestamp()) >= 0 ?
							_latestAlertTimeStamp : updateAlert.getTimestamp();
							
			boolean needAdd = true;
			for(CAlert baseAlert: this._alerts){
				if(baseAlert.getAlertID() == updateAlert.getAlertID()){
					
					//if alert is already confirmed client side then no update to be done
					if(!baseAlert.isConfirmed()){
						baseAlert.setComment(updateAlert.getComment());
						baseAlert.setDescription(updateAlert.getDescription());
						baseAlert.setConfirmed(updateAlert.isConfirmed());
					}
					
					needAdd = false;
					break;
				}
			}
			
			if(needAdd)
				addAlerts.add(updateAlert);
		}
		
		for(CAlert addAlert: addAlerts)
			this._alerts.add(addAlert);
		
		
		//Update Vehicle alert
		for(CVehicle vehicle : this._vehicles){
			vehicle.setAlerts(null);
		}
		
		fillVehicleWithAlertsAndCountUnconfirmed(context, _vehicles, _alerts);
		
	}
	

	public List<CPoi> get10POIsExcludeFavourite(Context context, int lastPOIId) {
		List<CPoi> pois = new ArrayList<CPoi>();
		
		try {
			if(_poiDbDHelper.openDatabase()) {
				
				// Builds the favourite ids as comma-separated text, e.g. favourites 5, 9 and 12
				// give "5, 9, 12"; with no favourites it stays empty. The helper receives this
				// text and lastPOIId.
				String favouritePOIIDs = "";
				for (int i = 0; i < this._favouritePOIs.size(); i++){
					CPoi poi = this._favouritePOIs.get(i);
					if( i < this._favouritePOIs.size()-1){
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId()) + ", ";
					}else{
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId());
					}
				}
				// Nothing is queried when the database fails to open; the empty list is returned.
				pois = _poiDbDHelper.get10POIsExcludeFavourite(lastPOIId, favouritePOIIDs);
				
			}
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			if(_poiDbDHelper.getDb() != null)
				_poiDbDHelper.closeDatabase();
		}
		
		return pois;
	}
	
	/**
	 * Same as the overload above, with the POI type id also passed to the helper.
	 */
	public List<CPoi> get10POIsExcludeFavourite(Context context, int lastPOIId, int typeId) {
		List<CPoi> pois = new ArrayList<CPoi>();
		
		try {
			if(_poiDbDHelper.openDatabase()) {
				
				String favouritePOIIDs = "";
				for (int i = 0; i < this._favouritePOIs.size(); i++){
					CPoi poi = this._favouritePOIs.get(i);
					if( i < this._favouritePOIs.size()-1){
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId()) + ", ";
					}else{
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId());
					}
				}
				pois = _poiDbDHelper.get10POIsExcludeFavourite(lastPOIId, typeId, favouritePOIIDs);
				
			}
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			if(_poiDbDHelper.getDb() != null)
				_poiDbDHelper.closeDatabase();
		}
		
		return pois;
	}
	
	/**
	 * Same favourite-id text as above, passed with the search text to the helper's search query.
	 */
	public List<CPoi> search10POIsExcludeFavourite(Context context, int lastPOIId, String search) {
		List<CPoi> pois = new ArrayList<CPoi>();
		
		try {
			if(_poiDbDHelper.openDatabase()) {
				
				String favouritePOIIDs = "";
				for (int i = 0; i < this._favouritePOIs.size(); i++){
					CPoi poi = this._favouritePOIs.get(i);
					if( i < this._favouritePOIs.size()-1){
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId()) + ", ";
					}else{
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId());
					}
				}
				pois = _poiDbDHelper.search10POIsExcludeFavourite(lastPOIId, search, favouritePOIIDs);
				
			}
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			if(_poiDbDHelper.getDb() != null)
				_poiDbDHelper.closeDatabase();
		}
		
		return pois;
	}
	
	/**
	 * Same as the search above, with the POI type id added.
	 */
	public List<CPoi> search10POIsExcludeFavourite(Context context, int lastPOIId, String search, int typeId) {
		List<CPoi> pois = new ArrayList<CPoi>();
		
		try {
			if(_poiDbDHelper.openDatabase()) {
				
				String favouritePOIIDs = "";
				for (int i = 0; i < this._favouritePOIs.size(); i++){
					CPoi poi = this._favouritePOIs.get(i);
					if( i < this._favouritePOIs.size()-1){
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId()) + ", ";
					}else{
						favouritePOIIDs = favouritePOIIDs + String.valueOf(poi.getId());
					}
				}
				pois = _poiDbDHelper.search10POIsExcludeavourite(lastPOIId, search, typeId, favouritePOIIDs);
				
			}
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			if(_poiDbDHelper.getDb() != null)
				_poiDbDHelper.closeDatabase();
		}
		
		return pois;
	}

	/**
	 * Get user information
	 * @return
	 */
	public CUser getUser() {
		return _user;
	}
	

	/**
	 * Set alerts.
	 * @param alerts
	 */
	public void setAlerts(List<CAlert> alerts) {
		this._alerts = alerts;
	}

	// below are some private methods
	/**
	 * Util method for converting the Vehicle object list to a String object
	 * @param vehicles
	 * @return
	 */
	private String vehiclesToIdString(List<CVehicle> vehicles){
		// Serialises ids with a trailing separator: vehicles 3 and 7 give "3|7|", an empty list
		// gives "".
		String IDs = "";
		for(CVehicle cVehicle : vehicles)
		{
			IDs = IDs + cVehicle.getId() + "|";
		}
		return IDs;
	}
	
	/**
	 * Each entry is id, "&", name and "|", e.g. a POI 5 named Depot gives "5&Depot|"; reading back
	 * splits on these characters, so an entry is restored only if it splits into exactly two
	 * non-empty parts.
	 */
	private String poisToIdNameString(List<CPoi> pois){
		String IDNames = "";
		for(CPoi poi : pois)
		{
			IDNames = IDNames + poi.getId() + "&" + poi.getName()+ "|";
		}
		return IDNames;
	}
	

	/**
	 * Marks the vehicles whose ids are in the '|' separated string as favourites
	 * @param idString
	 * @return
	 */
	private boolean setFavouriteVehiclesFromIdString(Context context, String idString){
		
		// Parses a "3|7|" string from vehiclesToIdString and marks each loaded vehicle with a
		// matching id as a favourite.
		ILogger logger = CLogger.getInstance(context);
		String[] ids;
	    List<Integer> favouriteVehicleIds;
	    boolean success = true;
	    
	    if (idString == null)
	    	return true;
	    
	    // A null or empty string means no favourites and counts as success.
	    if (idString.equals(""))
	    	return true;

	    ids = idString.split("\\|");

	    favouriteVehicleIds = new ArrayList<Integer>();

	    try{
	    	// Empty pieces, such as the one after the trailing "|", are skipped; a non-numeric
	    	// piece stops parsing but keeps the ids read before it.
	    	for (int i = 0; i < ids.length; i++)
		    {
		        if (!ids[i].equals(""))
		        	favouriteVehicleIds.add(Integer.parseInt(ids[i]));
		    }
	    }catch(Exception ex){
	    	logger.logError("Parse integer error"+ex.getLocalizedMessage());
	    	AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
	    	success = false;
	    }
	    
	    // With no ids to match, or no lists to fill, the parse outcome is returned directly.
	    if(this._vehicles == null || this._favouriteVehicles==null || favouriteVehicleIds.size() == 0)
	    	return success;
	
        for (CVehicle veh : this._vehicles)
        {
            if (favouriteVehicleIds.contains(veh.getId()))
            {
                veh.setFavourite(true);
                // Vehicles are appended to the existing favourite list, which is not cleared
                // first.
                this._favouriteVehicles.add(veh);
            }
        }
	    
	    return true;
	}
	
	/**
	 * Rebuilds the favourite POI list from an "id&name|" string; each POI carries only its id and
	 * name, not data from the database.
	 */
	private boolean setFavouritePOIsFromIdString(Context context, String idString) {
			
		ILogger logger = CLogger.getInstance(context);
		String[] ids;
	    List<CPoi> favouritePOIs;
	    boolean success = true;
	    
	    if (idString == null)
	    	return true;
	    
	    if (idString.equals(""))
	    	return true;

	    ids = idString.split("\\|");

	    favouritePOIs = new ArrayList<CPoi>();

	    try{
	    	for (int i = 0; i < ids.length; i++)
		    {
		        if (!ids[i].equals("")){
		        	String[] temp;
		        	temp = ids[i].split("&");
		        	// Malformed entries are skipped rather than failing the whole load.
		        	if(temp.length != 2 || temp[0].equalsIgnoreCase("") || temp[1].equalsIgnoreCase(""))
		        		continue;
		        	CPoi newPoi = new CPoi();
		        	newPoi.setId(Integer.parseInt(temp[0]));
		        	newPoi.setName(temp[1]);
		        	favouritePOIs.add(newPoi);
		        }
		    }
	    }catch(Exception ex){
	    	AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
	    	logger.logError("Parse integer error"+ex.getLocalizedMessage());
	    	success = false;
	    }
	    
	    // The parsed list replaces the old one wholesale, even when parsing stopped early.
	    this._favouritePOIs = favouritePOIs;
	    
	    return success;
	}

	public List<CPoi> getfavouritePOIs() {
		return _favouritePOIs;
	}
	
	/**
	 * Add a favourite POI to the list and save to local file system.
	 * @param favouritePOI
	 */
	public void addFavouritePOIs(Context context, CPoi favouritePOI){
		// Appends the POI, then rewrites the whole list under the user's guid-prefixed file, so a
		// user must be logged in.
		ILogger logger = CLogger.getInstance(context);
		
		this._favouritePOIs.add(favouritePOI);
		
		String idString = poisToIdNameString(_favouritePOIs);
	    if(idString!=null) {
	    	if(!_fileAccessor.createFile(context, this._user.getGuid() + "-" + "fm_f_poi", idString, logger)) {
    			logger.logInfo("Save Favourite POIs to file failed");
    		}
	    }
	}
	
	/**
	 * remove a favourite POI from the list and save to local file system.
	 * @param favouritePOI
	 */
	public void removeFavouritePOIs(Context context, CPoi favouritePOI){
		ILogger logger = CLogger.getInstance(context);
		
		// Removal uses CPoi.equals; the remaining list is saved the same way.
		this._favouritePOIs.remove(favouritePOI);
		
		String idString = poisToIdNameString(_favouritePOIs);
	    if(idString!=null) {
	    	if(!_fileAccessor.createFile(context, this._user.getGuid() + "-" + "fm_f_poi", idString, logger)) {
    			logger.logInfo("Save Favourite POIs to file failed");
    		}
	    }
	}
	
	public CPoi getSinglePoi(int poiId) {
		
		CPoi poi = null;
		
		try {
			// Returns null when the POI is not found or the query throws.
			_poiDbDHelper.openDatabase();
			poi = _poiDbDHelper.getSinglePoi(poiId);
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			if(_poiDbDHelper.getDb() != null)
				_poiDbDHelper.closeDatabase();
		}
		
		return poi;
	}
	
	public boolean doesPoiDbExist(Context context){
		// The context argument is not used; only the flag file beside poi.db is checked.
		File file = new File(getDatabaseFlagFile());
		return file.exists();
	}
	
	public boolean checkFileExist(Context context, String name) {
		
		boolean result = false;
		
		// getFileStreamPath resolves the name inside the app's private files directory, where
		// IFileAccessor is used to store the caches checked here.
		File file = context.getFileStreamPath(name);
		
		if(file.exists()){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Confirm alert
	 * @param alertID
	 * @param comment
	 * @return
	 */
	public boolean confirmAlert(Context context, int alertID, String comment) {
		
		boolean result = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		
		// Only tells the server; the local alert object and the unconfirmed count are left for the
		// caller to update.
		result = svcManager.confirmAlert(alertID, comment);
		
		return result;
	}

	public boolean confirmMultipleAlerts(Context context, String idList, String comment) {
		boolean result = false;
		SvcManager svcManager = SvcManager.getInstance(context);
		
		// The id list text is passed through unchanged to the server.
		result =  svcManager.confirmMultipleAlert(idList, comment);
		
		return result;
	}
	
	/**
	 * update the number of the unconfirmed alerts
	 * @param confirmedAlertsCount
	 */
	public void updateUnconfirmedAlertCount(int confirmedAlertsCount) {
		// Subtracts confirmed alerts and clamps at zero: a count of 3 with 5 confirmed becomes 0,
		// not -2.
		this._countUnconfirmedAlerts -= confirmedAlertsCount;
		if(this._countUnconfirmedAlerts < 0){
			this._countUnconfirmedAlerts = 0;
		}
	}
	
	/**
	 * sync the POI to the server, if success, the server will set the POI id
	 * @param poi
	 */
	public boolean addPOI(CPoi poi) {
		SvcManager svcManager = SvcManager.getInstance(context);
		boolean result = false;
		
		// Only the server is called; the local POI database is not updated here.
		result = svcManager.addPoi(poi);
		
		return result;
	}
	
	private boolean loadCompanyParameters() {
		
		boolean result = false;
		ILogger logger = CLogger.getInstance(context);
		SvcManager svcManager = SvcManager.getInstance(context);
		
		// The disk cache is tried first; the web service is asked only when nothing was read and
		// the device is connected.
		if(checkFileExist(context, "fm_co_paras")){
			this._companyParameters = (CCompanyParameters) _fileAccessor.readObject(context, "fm_co_paras", logger); 
			logger.logDebug("Try to load Company Parameter from file");
		}
		
		if(this._companyParameters == null){
			if(Connection.getInstance(context).isConnected()){
				logger.logDebug("Try to load Company Parameter from Web Service");
				this._companyParameters = svcManager.getCompanyParameters();
				
				if(this._companyParameters != null){
					// A freshly downloaded set is cached to disk so later logins can skip the web
					// call.
					_fileAccessor.createFile(context, "fm_co_paras", _companyParameters, logger);
				}
			}
		}

		// True when parameters are present, including ones already held in memory from before.
		result = (this._companyParameters != null);
		return result;
	}
	
	/**
	 * Update Company Parameters for given user
	 * @return
	 */
	public boolean updateCompanyParameters(Context context) {

		boolean result = false;
		ILogger logger = CLogger.getInstance(context);
		
		// Offline, nothing changes and false is returned.
		if(Connection.getInstance(context).isConnected()){
			logger.logDebug("Attempting to load company parameters from web service");
			 
			CCompanyParameters companyParams = SvcManager.getInstance(context).getCompanyParameters();
			
			if(companyParams != null) {
				this._companyParameters = companyParams;
				// result starts from the parameter cache write; a failed fetch leaves it false
				// even if the login below succeeds.
				result = _fileAccessor.createFile(context, "fm_co_paras", _companyParameters, logger);
			}
			
			// Logs in again with the stored credentials to refresh the user object, so _user must
			// be set when this runs online.
			String _login = this._user.getLogin();
        	String _password = this._user.getPassword();
        	int _region = this._user.getRegion();
        	CUser user = SvcManager.getInstance(context).login(_login, _password, _region);
	        if (user != null){
	    		
	    		if (user.getResult().equals("SUCCESS")) {
	    			// Convert the server timezone name to a Java timezone name
	                String javaTimezoneName = DateUtils.getJavaTimeZoneName(user.getTimezoneName());
	                user.setJavaTimezoneName(javaTimezoneName);
	                user.setServerUtcTimeDeltaMs(user.getServerUtcTime().getTime()- DateUtils.getLocalUtcTimeMillseconds());

	                user.setLogin(_login);
	                user.setPassword(_password);
	                user.setRegion(_region);
	                
	                // update data members
	                this._user = user;
	                this._region = _region;
	                
	                // The result stays true only if the parameter write and both user writes all
	                // succeeded.
	                result &= _fileAccessor.createFile(context, "fm_user", user, logger);
	                result &= _fileAccessor.createFile(context, "fm_username", _login, logger);
	    		}
	    		
	        }
		}		

		return result;
	}


	
	/**
	 * Get username
	 * @return
	 */
	public String getCachedUsername() {
		
		String username;
		
		// Reads the "fm_username" cache, which logout does not delete, so the last login name
		// survives a logout.
		username = (String) _fileAccessor.readObject(context, "fm_username", logger); 
		
		return username;
	}
	
	public CCompanyParameters getCompanyParameters() {
		
		return _companyParameters;
	}

	private void fillVehicleWithAlertsAndCountUnconfirmed(Context context, List<CVehicle> vehilces, List<CAlert> alerts){
		
		// Unconfirmed alerts are counted only while scanning for the first vehicle, so each alert
		// is counted once; with no vehicles the count stays 0.
		int round = 0;
		this._countUnconfirmedAlerts = 0;
		
		try{
			for(CVehicle veh: vehilces){
				
				round ++;
				// Every vehicle gets a fresh list, so a vehicle with no matching alerts ends with
				// an empty list rather than null.
				veh.setAlerts(new ArrayList<CAlert>());
				
				for(CAlert alert: alerts){
					
					if(round == 1 && !alert.isConfirmed()){
						this._countUnconfirmedAlerts ++;
					}
					
					if(alert.getVehicleID() == veh.getId()){
						veh.getAlerts().add(alert);
					}
				}
			}
		}catch(Exception ex){
			// An exception stops filling partway; vehicles after it keep whatever they had.
			logger.logError("Exception caught", ex);
		}
	}
	
	public int getAlertDuration() {
		
		return alertDuration;
	}
	
	public void setAlertDuration(int alertDuration) {
		
		this.alertDuration = alertDuration;
	}
	
	private boolean loadAlertsOnLogin(Application app, Context context){
		Boolean nothingConfirmed=false;
		SvcManager svcManager = SvcManager.getInstance(context);
		
		// Alerts are downloaded only when none are held; after logout _alerts is null, so the next
		// login fetches again.
		if (this._alerts == null){
            PreferenceConfig configuration = PreferenceConfig.getInstance(context);
            
            // The preference caps how many alerts are requested; the current duration is sent as
            // text.
            int limit = configuration.getMaxAlertsToDownload();
            int duration = this.getAlertDuration();
            
            this._alerts = svcManager.getAlerts(String.valueOf(duration), limit);
            
            if(this._alerts != null){
            	for(CAlert alert: this._alerts){
            		_latestAlertTimeStamp = _latestAlertTimeStamp != null && 
        		_latestAlertTimeStamp.compareTo(alert.getTimestamp()) >= 0 ?
        		      	_latestAlertTimeStamp : alert.getTimestamp();
        		      	
            		// The flag becomes true as soon as any downloaded alert is unconfirmed.
            		if(!alert.isConfirmed())
            			nothingConfirmed=true;
            	}
            }
		}
		
        // The notification carries the total number of downloaded alerts, not the unconfirmed
        // count, and is sent only when notifications are active.
        if(nothingConfirmed && PreferenceConfig.getInstance(context).getNotificationActive()) AppUIUtils.sendAlertNotify(app, context,  Integer.valueOf(this._alerts.size()));
		
		// True when an alert list is held, whether downloaded now or kept from earlier.
		return _alerts != null;
	}

	public boolean needShowLoadMore() {
		
		boolean result = false;
		
		// Offered only while the duration is at most 30 and fewer alerts came back than the limit:
		// limit 100, 40 alerts, duration 7 gives true.
		if(this.getAlertDuration() <= 30){
			
			int alertLimit = PreferenceConfig.getInstance(context).getMaxAlertsToDownload();
			if((this._alerts != null && this._alerts.size() < alertLimit))
				result = true;
		}
		
		return result;
	}
	
	public void resetLastRefreshAlert() {
		// Clearing the time makes the next refreshAlerts start SvcGetAlert immediately.
		this._lastRefreshAlert = null;
	}


	public boolean refreshAlerts(Context context) {
		
		boolean refreshed = true;
		
	    if (_lastRefreshAlert == null) {

	        _lastRefreshAlert = Calendar.getInstance();
	        context.startService(new Intent(context, SvcGetAlert.class));

	    } else {
	        Calendar calCompare = Calendar.getInstance();
	        // Same throttle as refreshVehicles with a 60-second window: last start 10:00:00, a
	        // call at 10:00:45 returns false, one at 10:01:05 starts the service.
	        calCompare.add(Calendar.SECOND, -REFRESH_ALERT_DELAY_SECONDS);

	        if (calCompare.compareTo(_lastRefreshAlert) > 0) {

	            context.startService(new Intent(context, SvcGetAlert.class));
	            _lastRefreshAlert = Calendar.getInstance();

	        } else {
	        	refreshed = false;
	        }
	    }

	    return refreshed;
	}

	
	/**
	 * 
	 * @param context
	 * @param alert
	 * 
	 * if the address returned by 'getAddressObject' is null, this method will call the server's
	 * reverse geocoding service get the address
	 * 
	 */
	public void resolveAlertAddress(Context context, CAlert alert) {
		
		// getAddress always yields some text, so the alert never receives a null address.
		String strAddress = getAddress(alert.getLatitude(),
				alert.getLongitude());
		
		alert.setAddress(strAddress);
	}

	/**
	 * 
	 * @param context
	 * @param position
	 * 
	 * if the address returned by 'getAddressObject' is null, this method will call the server's
	 * reverse geocoding service get the address
	 */
	public void resolvePositionAddress(Context context, CPosition position) {
		
		String strAddress = getAddress(position.getLatitude(),
				position.getLongitude());
		position.setAddress(strAddress);
	}

	public void resolveNearVehicleAddress(Context context, CNearVehicle nearVehicle) {
		// Near-vehicle coordinates are narrowed to float before the lookup, then widened back to
		// double by getAddress.
		String strAddress = getAddress(nearVehicle.getLatitude().floatValue(),
				nearVehicle.getLongitude().floatValue());
		nearVehicle.setAddress(strAddress);
	}
	
	public void resolveJourneyReportDetailStartAddress(Context context, CTravelAndStopsReportDetail journeyReportDetail) {
		// Writes the resolved text straight into the report detail's public StartAddress field.
		journeyReportDetail.StartAddress = getAddress(journeyReportDetail.StartLatt,
				journeyReportDetail.StartLong);
	}

	public void resolveJourneyReportDetailEndAddress(Context context, CTravelAndStopsReportDetail journeyReportDetail) {
		journeyReportDetail.EndAddress = getAddress(journeyReportDetail.EndLatt,
				journeyReportDetail.EndLong);
	}

	/**
	 * Resolves in three steps: the device Geocoder, then the server's reverse geocoding (null when
	 * nobody is logged in), then the localised address_unknow string for null or blank results.
	 */
	private String getAddress(double latitude, double longitude) {
		String strAddress;
		Address address = getAddressObject(latitude, longitude);
		
		if(address != null) {
			strAddress = GeocodeUtility.addressToString(address);
		}
		else {
			strAddress = reverseGeocode(context, latitude, longitude);
		}
		
		if(StringExt.IsNullOrWhiteSpace(strAddress)) {
			strAddress = context.getString(R.string.address_unknow);
		}
		return strAddress;
	}
	
	/**
	 * 
	 * @param latitude
	 * @param longitude
	 * @return Will return null if address not found
	 */
	public Address getAddressObject(double latitude, double longitude)
	{
		ILogger logger = CLogger.getInstance(context);
		Address address = null;
		
		try {
			// Asks the device Geocoder for at most one result in the default locale; an
			// IOException is logged and yields null, while other exceptions from getFromLocation,
			// such as out-of-range coordinates, are not caught here.
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(
					latitude,
					longitude,
					1);
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0);
			}
		} catch (IOException e) {
			logger.logError("CDataManager.getAddress " + e.getMessage());
		}
		return address;
	}

	public String getServiceUrl() {
		String url = "";
		
		// The logged-in user's region takes precedence over _region; region 0 and 1 pick their
		// service keys and any other value yields an empty URL.
		if(_user != null){
			if(_user.getRegion() == 0){
				url = this.configManager.getString("track_service_url_uk_irl");
			}else if(_user.getRegion() == 1){
				url = this.configManager.getString("track_service_url_usa");
			}
		}else{
			if(_region == 0){
				url = this.configManager.getString("track_service_url_uk_irl");
			}else if(_region == 1){
				url = this.configManager.getString("track_service_url_usa");
			}
		}
		
		return url;
	}
	
	public String getLoginServiceUrl(int region) {
		String url = "";
		
		// Only region 0 maps to the uk_irl key; every other value, not just 1, maps to the USA
		// key.
		if(region == 0){
			url = this.configManager.getString("track_auth_service_url_uk_irl");
		}else{
			url = this.configManager.getString("track_auth_service_url_usa");
		}
		
		return url;
	}
	
	public Date getLatestAlertTimeStamp() {
		return _latestAlertTimeStamp;
	}

	public void setLatestAlertTimeStamp(Date timeStamp) {
		
		_latestAlertTimeStamp = timeStamp;
	}
	
	public boolean doDynamicPoiSync() {
		boolean success = false;
		SQLiteDatabase db = null;
		CPoiChanges poiChanges = null;
		
		try {
			// Nothing happens when the database cannot be opened, and false is returned.
			if(_poiDbDHelper.openDatabase()) {
				db = _poiDbDHelper.getDb();
				// All changes and the new sync time are written inside one transaction so they are
				// kept or discarded together.
				db.beginTransaction();
				Date lastSyncTime = _poiDbDHelper.getLastSyncTime();
				
				String lastSyncDate = DateUtils.dateToUtcTimeStamp(lastSyncTime);
				
				// Requests changes since the last sync time, sent as a UTC timestamp in the st
				// query parameter.
				String url = this.getServiceUrl() + "/poidelta?st=" + lastSyncDate;
				
				SvcManager svcManager = SvcManager.getInstance(context);

				// The parser receives this object as its POI type factory, which is why getById
				// leaves an already open connection alone.
				poiChanges = (CPoiChanges) svcManager.tryDoSecureGet(url, new PrsPoiChanges(context, this));
				
				success = applyDbChanges(poiChanges);
			}
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		} finally {
			// The transaction is marked successful only when applying succeeded and at least one
			// POI changed; otherwise endTransaction discards it and the sync time is unchanged.
			if(success && poiChanges!= null && poiChanges.getPois().size() > 0) {
				Calendar calendar = Calendar.getInstance();
			  calendar.setTime(poiChanges.getTimestamp());
			  // The next sync starts one second after the server's timestamp with milliseconds
			  // cleared, e.g. 12:00:00.750 becomes 12:00:01.000.
			  calendar.add(Calendar.SECOND, 1);
			  calendar.set(Calendar.MILLISECOND, 0);
			  _poiDbDHelper.updateLastSyncTime(calendar.getTime());
			  db.setTransactionSuccessful();
			}
			// The transaction is ended and the database closed only when a handle was obtained.
			if(db != null) {
				db.endTransaction();
			  _poiDbDHelper.closeDatabase();
			}
		}
		
		return success;
	}
	
	private boolean applyDbChanges(CPoiChanges poiChanges) {
		// Null changes count as success; applying stops at the first insert or update that fails
		// and reports false.
		boolean success = true;
		
		if(poiChanges != null) {
			
			for(CPoi poi : poiChanges.getPois()){
				
				switch(poi.getAction()){
				
					case POI_CREATED:
					case POI_CREATED_BY_CLIENT:						
						// Created POIs are upserted: updated when the id already exists, inserted
						// otherwise.
						if(_poiDbDHelper.poiExists(poi.getId()))
							success = _poiDbDHelper.updatePoi(poi);
						else
							success = _poiDbDHelper.insertPoi(poi);
						break;
						
					case POI_EDITED:
						
						success = _poiDbDHelper.updatePoi(poi);
						
						break;
						
					case POI_DELETED:
						
						// A failed delete is logged and then treated as success so the remaining
						// changes still apply.
						success = _poiDbDHelper.deletePoi(poi.getId());
						if(!success){
							logger.logError("Failed to delete POI with id="+poi.getId());
							// a failed delete does not stop the sync
							success = true;
						}
						// Any other action code falls through the switch unchanged and keeps the
						// previous success value.
						break;
				}
				
				if(!success) break;
			}
		}
		
		return success;
	}
	
	public boolean isLoggingOut() {
		
		return loggingOut;
	}
	
	public void setIsLoggingOut(boolean loggingOut) {
		
		this.loggingOut = loggingOut;
	}
	
	public String getSpriteVersionName() {

		return spriteVersionName;
	}

	public void setSpriteVersionName(String spriteName) {

		this.spriteVersionName = spriteName;
	}
	
	public boolean isPaging() {
		return _isPaging;
	}
	
	public void setPaging(boolean isPaging) {
		_isPaging = isPaging;
	}
	
	public boolean getStreetViewScript(Context context, String v23ScriptUrl) {
		String script = "";
		SvcManager svcManager = SvcManager.getInstance(context);
		
		// The return value depends only on the download; a failed write of "streetview.js" is not
		// reported.
		script = svcManager.downloadFile(v23ScriptUrl);
		
		if(script != null) {
			_fileAccessor.createFile(context, "streetview.js", script, logger);
		}
		
		return (script != null);
	}
	
	public String getStreetViewScript(Context context) {
		
		String result;
		
		// Serves the cached script when present, otherwise downloads and caches it first; null
		// when the download fails.
		if(checkFileExist(context, "streetview.js")){
			result = (String) _fileAccessor.readObject(context, "streetview.js", logger);
		}else {
			String url = "https://maps.google.com/maps?file=api&v=2&client=YOUR_CLIENT_ID&sensor=false";
			if(getStreetViewScript(context, url) == true) {
				result = (String) _fileAccessor.readObject(context, "streetview.js", logger);
			} else {
				logger.logError("download street view failed");
				result = null;
			}
		}
		
		return result;
	}
	
	public CSqVehicleGroup getCurrentSqVehicleGroup() {
		return currentSqVehicleGroup;
	}

	public void setCurrentSqVehicleGroup(CSqVehicleGroup currentSqVehicleGroup) {
		this.currentSqVehicleGroup = currentSqVehicleGroup;
	}
	
	public CSqVehicleGroup getSqVehicleRootGroup()
	{
		return this.sqVehicleRootGroup;
	}
	
	public Calendar getLastAlertRefreshTime()
	{
		return _lastRefreshAlert;
	}
	
	public void setLastAlertRefreshTime(Calendar lastAlertRefreshTime)
	{
		this._lastRefreshAlert = lastAlertRefreshTime;
	}

	/**
	 * Returns the logged-in user's biscuit value, so a user must be logged in before the signing
	 * layer calls this.
	 */
	@Override
	/**
	 * Return the public key of the logged in user
	 */
	public String getPublicKey() {
		String key = getUser().getBiscuit();
		return key;
	}
	
	@Override
	/**
	 * Return the user's unique identifier
	 */
	public String getUniqueClientIdentifier() {
		// The user's guid doubles as the client identifier, and this also requires a logged-in
		// user.
		String guid = getUser().getGuid();
		return guid;
	}

	@Override
	public String getVersionName() {
		
		String sprite = getSpriteVersionName();
		return sprite;
	}

	/**
	 * Called when the server reports the application offline; turned into a type 2 logout
	 * broadcast carrying the response body.
	 */
	@Override
	public void applicationIsOffline(String responseBody) {
		
		doLogoutForAppOffline(responseBody);
		
	}
	
	/**
	 * Failed authorization becomes a type 0 logout broadcast.
	 */
	@Override
	public void authorizationFailed() {
		
		doSecureLogout();
		
	}
	
	/**
	 * A required upgrade becomes a type 1 logout broadcast.
	 */
	@Override
	public void upgradeRequired() {

		doLogoutForForcedUpgrade();
		
	}

	@Override
	/**
	 * Sign a string
	 */
	public String sign(String stringToSign) {
		String sig = null;

		try {
			// The server computes the signature; its URL-encoded answer is decoded as UTF-8, so
			// for example "%2B" becomes "+".
			sig = SvcManager.getInstance(context).signCanonicalString(stringToSign);
			sig = URLDecoder.decode(sig, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.logError("Failed to sign canonical string");
			e.printStackTrace();
		}
		
		return sig;
	}
	

	@Override
	/**
	 * Get the public key for the client
	 */
	public String getPublicSigningKey() {
		// The key is fetched from the web service on every call; nothing here caches it.
		String key = SvcManager.getInstance(context).getAmazonAccessKeyFromWebService();
		return key;
	}

	public List<CNearVehicle> getNearestVehicles(Context context, float latt, float lng, float searchRange, int netxVehicleNo, int expiryTime, boolean needResolveAddress, boolean getOffListNearVehicle) {

		SvcManager svcManager = SvcManager.getInstance(context);
		
		// Pure delegation; address resolution and expiry handling depend only on the flags passed
		// to SvcManager.
		return svcManager.getNearestVehicles(context, latt, lng, searchRange, netxVehicleNo, expiryTime, needResolveAddress, getOffListNearVehicle);
	}
	
	public boolean isReadOnly()
	{
		// Only stored and returned here; no method in this class consults it.
		return this.readOnly;
	}
	
	public void setReadOnly(boolean value)
	{
		this.readOnly = value;
	}
}
