/*
 * Wraps the fleet web service for the app. Each request method builds a URL from the data
 * manager's service base URL, sometimes builds an XML body, and passes both to doGet, doSecureGet
 * or doSecurePost along with a parser that turns the response into a model object. The secure
 * helpers run only when isReady reports a connection and a logged-in user, and they turn any
 * exception into a logged null. Callers must therefore read null as offline, not logged in, or
 * failed. Login checks connectivity alone, since no user exists before it. One shared instance
 * holds the context, logger, data manager and connection helper built from the first context given
 * to getInstance.
 */
package com.ralvovex.android.spritezero.service;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.ralvovex.android.common.dataaccess.RESTDao;
import com.ralvovex.android.common.device.Connection;
import com.ralvovex.android.common.extensions.GSFExt;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.common.parser.IParse;
import com.ralvovex.android.common.parser.PrsBoolean;
import com.ralvovex.android.common.parser.PrsString;
import com.ralvovex.android.spritezero.data.CDataManager;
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
import com.ralvovex.android.spritezero.model.CPoiDbStatus;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CReportItemDistanceTravelled;
import com.ralvovex.android.spritezero.model.CReportItemDriverSafety;
import com.ralvovex.android.spritezero.model.CReportItemEngineOnOff;
import com.ralvovex.android.spritezero.model.CReportItemHarshDriving;
import com.ralvovex.android.spritezero.model.CReportItemHighSpeed;
import com.ralvovex.android.spritezero.model.CReportItemSpeedSeverity;
import com.ralvovex.android.spritezero.model.CReportItemSpeedViolations;
import com.ralvovex.android.spritezero.model.CReportItemVehicleIdling;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CSummaryReport;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReport;
import com.ralvovex.android.spritezero.model.CUser;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.DrivingDistance;
import com.ralvovex.android.spritezero.parser.CAmazonKeyParser;
import com.ralvovex.android.spritezero.parser.CS3SignatureParser;
import com.ralvovex.android.spritezero.parser.PoiDbStatusParser;
import com.ralvovex.android.spritezero.parser.PrsAlerts;
import com.ralvovex.android.spritezero.parser.PrsCompanyParameters;
import com.ralvovex.android.spritezero.parser.PrsDashboardDistance;
import com.ralvovex.android.spritezero.parser.PrsDashboardDriverSafety;
import com.ralvovex.android.spritezero.parser.PrsDashboardEngine;
import com.ralvovex.android.spritezero.parser.PrsDashboardHarshDriving;
import com.ralvovex.android.spritezero.parser.PrsDashboardHighSpeed;
import com.ralvovex.android.spritezero.parser.PrsDashboardIdling;
import com.ralvovex.android.spritezero.parser.PrsDashboardSpeedSeverity;
import com.ralvovex.android.spritezero.parser.PrsDashboardSpeedViolations;
import com.ralvovex.android.spritezero.parser.PrsDistanceMatrix;
import com.ralvovex.android.spritezero.parser.PrsJourneys;
import com.ralvovex.android.spritezero.parser.PrsNearestVehicles;
import com.ralvovex.android.spritezero.parser.PrsPostions;
import com.ralvovex.android.spritezero.parser.PrsReportItemDriverSafety;
import com.ralvovex.android.spritezero.parser.PrsReportItemSpeedViolations;
import com.ralvovex.android.spritezero.parser.PrsScoreCardDistance;
import com.ralvovex.android.spritezero.parser.PrsScoreCardEngine;
import com.ralvovex.android.spritezero.parser.PrsScoreCardHarshDriving;
import com.ralvovex.android.spritezero.parser.PrsScoreCardHighSpeed;
import com.ralvovex.android.spritezero.parser.PrsScoreCardIdling;
import com.ralvovex.android.spritezero.parser.PrsScoreCardSpeedSeverity;
import com.ralvovex.android.spritezero.parser.PrsSqVehicleGroups;
import com.ralvovex.android.spritezero.parser.PrsSummaryReport;
import com.ralvovex.android.spritezero.parser.PrsTravelAndStopsReport;
import com.ralvovex.android.spritezero.parser.PrsUser;
import com.ralvovex.android.spritezero.parser.PrsVehicles;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("unchecked")
public class SvcManager
{
	/**
	 * Lazily created single instance; after the first call to getInstance, later contexts are
	 * ignored.
	 */
	private static SvcManager instance = null;
	
	/**
	 * Receives error, info and debug output from every request path; exceptions are logged here
	 * rather than rethrown, except in tryDoSecureGet.
	 */
	private ILogger logger = null;
	private Context context = null;
	/**
	 * Supplies service URLs, the logged-in user and version data, and is also passed to RESTDao
	 * for the secure calls.
	 */
	private CDataManager dataManager = null;
	/**
	 * Connectivity check used by isReady, downloadFile and, through a separate lookup, login.
	 */
	private Connection deviceInfoManager = null;
	
	private SvcManager(Context ctx)
	{
		context = ctx;
		logger = CLogger.getInstance(ctx);
		dataManager = CDataManager.getInstance(context);
		deviceInfoManager = Connection.getInstance(context);
	}
	
	/**
	 * Returns the shared instance, creating it from ctx on the first call only.
	 */
	public static SvcManager getInstance(Context ctx)
	{
		if(instance == null)
		{
			instance = new SvcManager(ctx);
		}
		
		return instance;
	}
	
	/**
	 * Builds the journey XML posted by getJourneyDetail: start and stop times are parsed as UTC,
	 * re-rendered as XSD local date strings, and followed by duration, distance and idling.
	 */
	public String journeyToXmlString(CJourney journey)
	{
		Calendar cal_start = DateUtils.utcDateToCalendar(journey.getStartTime());
		Calendar cal_end = DateUtils.utcDateToCalendar(journey.getStopTime());
		
		// get string representation of each Calendar instance
		String start = DateUtils.calendarToXsdLocalDateAsString(cal_start);
		String end = DateUtils.calendarToXsdLocalDateAsString(cal_end);
		
		// Numeric fields and generated date strings need no escaping, so the elements are
		// concatenated directly.
		String start_xml = "<start>" + start + "</start>";
		String stop_xml  = "<stop>" + end + "</stop>";
		String dur_xml   = "<dur>" + String.valueOf(journey.getDuration()) + "</dur>";
		String dst_xml   = "<dst>" + String.valueOf(journey.getDistance()) + "</dst>";
		String idl_xml   = "<idl>" + String.valueOf(journey.getIdling()) + "</idl>";
		
		return "<journey>" + start_xml + stop_xml + dur_xml + dst_xml + idl_xml + "</journey>";
	}
	
	/**
	 * Wraps a value in a serialization string element; used by the alert confirmation posts so
	 * that user names with markup characters stay well formed.
	 */
	public String toXmlString(String str)
 	{
		return "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">" + escapeXml(str) + "</string>";
 	}

	/**
	 * Escapes the five XML special characters. For example, a<b & 'c' becomes a&lt;b &amp;
	 * &apos;c&apos;. A null value returns null, which string concatenation writes as the text
	 * "null".
	 */
	private static String escapeXml(Object value)
	{
		if(value == null)
		{
			return null;
		}
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Builds the POI XML body for addPoi. Numeric id and coordinates go in raw, and the five
	 * free-text fields are escaped. The type element nests the POI type id with a nil name, and
	 * extid is always sent empty.
	 */
	public String poiToXmlString(CPoi poi)
	{			
		String id_xml = "<id>" + poi.getId() + "</id>";
		String lat_xml = "<lt>" + poi.getLatitude() + "</lt>";
		String lng_xml = "<ln>" + poi.getLongitude() + "</ln>";
		String ptype_id_xml = "<id>" + poi.getPoiType().getId() + "</id>";
		String name_xml = "<name>" + escapeXml(poi.getName()) + "</name>";
		String address_xml = "<addr>" + escapeXml(poi.getAddress()) + "</addr>";
		String ctct_name_xml = "<cname>" + escapeXml(poi.getContactName()) + "</cname>";
		String ctct_num_xml = "<cnum>" + escapeXml(poi.getContactNumber()) + "</cnum>";
		String note_xml = "<note>" + escapeXml(poi.getNote()) + "</note>";
	    
		return "<Poi xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
		id_xml+lat_xml+lng_xml+"<type>"+ptype_id_xml+"<na i:nil=\"true\"/></type>"+
		name_xml+address_xml+ctct_name_xml+ctct_num_xml+"<extid></extid>"+note_xml+"</Poi>";
	}

	
	/**
	 * Posts the login XML to the region-specific login URL and parses the reply into a CUser. It
	 * returns null when the device is offline, when parsing yields nothing, or when any exception
	 * is caught and logged.
	 */
	public CUser login(String login, String password, int region)
	{
		CUser user = null;
		
		try
		{
			// Connectivity is checked here instead of through isReady, because isReady also
			// requires a logged-in user, which cannot exist before login succeeds.
			if(Connection.getInstance(context).isConnected())
			{
				String xml = buildXmlLoginRequest(login, password);
				String url = dataManager.getLoginServiceUrl(region);
			
				user = RESTDao.doPost(url, xml, new PrsUser(context), logger, dataManager);
			}
		}
		catch (Exception e)
		{
			user = null;
			logger.logError("Exception caught", e);
		}
		
		return user;
	}
	
	/**
	 * Builds the login request body: login, password, a device description string and the client
	 * version, all escaped.
	 */
	private String buildXmlLoginRequest(String login, String password)
	{
		String devinfo;
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// The device id appears in the description only when the telephony service exists and
		// reports a non-empty id; otherwise the text N/A fills that slot, so the format stays the
		// same.
		if(manager != null && manager.getDeviceId() != null && !(manager.getDeviceId().equalsIgnoreCase("")))
		{
			devinfo = String.format("Android - sprite_version=[%s] android_release=[%s] android_sdk=[%s] device_id=[%s]", 
				dataManager.getSpriteVersionName(), android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK, manager.getDeviceId());
		}
		else
		{
			 devinfo = String.format("Android - sprite_version=[%s] android_release=[%s] android_sdk=[%s] device_id=[%s]", 
				dataManager.getSpriteVersionName(), android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK, "N/A");
		}
		
		String username_xml = "<login>" + escapeXml(login) + "</login>";
		String pwd_xml = "<pwd>" + escapeXml(password) + "</pwd>";
		String devinfo_xml = "<devinfo>" + escapeXml(devinfo) + "</devinfo>";
		String clver_xml = "<clver>" + escapeXml(dataManager.getSpriteVersionName()) + "</clver>";
		
		return ("<loginreq>"+username_xml+pwd_xml+devinfo_xml+clver_xml+"</loginreq>");
	}
	
	/**
	 * Fetches alerts for the id given, which is inserted into the query unencoded.
	 */
	public List<CAlert> getAlerts(String id)
	{
		String url = String.format("%s/alts?d=%s", dataManager.getServiceUrl(), id);
		return (List<CAlert>)doSecureGet(url, new PrsAlerts(context));
	}
	
	/**
	 * Same as getAlerts(String) but asks the max endpoint for at most num alerts.
	 */
	public List<CAlert> getAlerts(String id, int num)
	{
		String url = String.format("%s/alts/max?d=%s&n=%d", dataManager.getServiceUrl(), id, num);
		return (List<CAlert>)doSecureGet(url, new PrsAlerts(context));
	}

	
	/**
	 * Fetches the vehicle list; it is null when offline, not logged in, or on failure.
	 */
	public List<CVehicle> getVehicles()
	{
		String url = String.format("%s/%s", dataManager.getServiceUrl(), "vehs");
		return (List<CVehicle>)doSecureGet(url, new PrsVehicles(context));
	}
	
	/**
	 * Posts the ids of the given vehicles as an integer array and parses the returned positions.
	 */
	public List<CPosition> getPositions(List<CVehicle> list)
	{
		String url = String.format("%s/%s", dataManager.getServiceUrl(), "pos");
		String xml = vehicleListToXmlString(list);
		return (List<CPosition>)doSecurePost(url, xml, new PrsPostions(context));
	}
	
	/**
	 * Fetches journeys for one vehicle id between two caller-formatted date strings, which are
	 * inserted without encoding.
	 */
	public List<CJourney> getJourneys(int id, String datefrom, String dateto)
	{
		String url = String.format("%s/jrnys?v=%s&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(id), datefrom, dateto);
		return (List<CJourney>)doSecureGet(url, new PrsJourneys(context));
	}
	
	/**
	 * Locale.US keeps the decimal separator a dot in the %f fields, which print six decimals. For
	 * example, 51.5 becomes 51.500000 in every device locale.
	 */
	public String reverseGeocode(Double lat, Double lng)
	{
		String url = String.format(Locale.US, "%s/geo/rev?la=%f&lo=%f", dataManager.getServiceUrl(), lat, lng);
		return (String)doSecureGet(url, new PrsString(context));
	}
	
	// gets the detailed journey
	public List<CPosition> getJourneyDetail(int id, CJourney journey)
	{
		String url = String.format("%s/jrny?v=%d", dataManager.getServiceUrl(), id);
		String xml = journeyToXmlString(journey);
		return (List<CPosition>)doSecurePost(url, xml, new PrsPostions(context));
	}

	/**
	 * All four arguments are inserted into the query as given; keepWeekEnds is passed through as
	 * the wkn value.
	 */
	public CSummaryReport getSummaryReport(String userid, String startDate, String endDate, String keepWeekEnds)
	{
		String url = String.format("%s/rpt/summary?u=%s&st=%s&en=%s&wkn=%s",
			dataManager.getServiceUrl(), userid, startDate, endDate, keepWeekEnds);
		
		return (CSummaryReport)doSecureGet(url, new PrsSummaryReport(context));
	}

	/**
	 * Each scorecard method below follows the same pattern: it covers the 24 hours ending now on
	 * the local calendar, always sends wkn=0, and differs only in the endpoint and parser.
	 */
	public CReportItemEngineOnOff getScoreCardEngineOnOff(int userid)
	{
		// End time is taken before the calendar is moved back one day, so the order of these lines
		// sets which bound is which. For example, a local time of 10:00 gives a window from 10:00
		// the previous day to 10:00 today.
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/eng?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemEngineOnOff)doSecureGet(url, new PrsScoreCardEngine(context));
	}
	
	public CReportItemDistanceTravelled getScoreCardDistanceTravelled(int userid)
	{
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/dist?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemDistanceTravelled)doSecureGet(url, new PrsScoreCardDistance(context));
	}
	
	public CReportItemVehicleIdling getScoreCardVehicleIdling(int userid)
	{
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/idl?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemVehicleIdling)doSecureGet(url, new PrsScoreCardIdling(context));
	}
	
	public CReportItemSpeedViolations getScoreCardSpeedViolation(int userid)
	{
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/spdvl?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemSpeedViolations)doSecureGet(url, new PrsReportItemSpeedViolations(context));
	}
	
	public CReportItemDriverSafety getScoreCardDriverSafety(int userid)
	{
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/drvsafety?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemDriverSafety)doSecureGet(url, new PrsReportItemDriverSafety(context));
	}
	
	public CReportItemSpeedSeverity getScoreCardSpeedSeverity(int userid)
	{
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/spdsvr?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemSpeedSeverity)doSecureGet(url, new PrsScoreCardSpeedSeverity(context));
	}
	
	public CReportItemHarshDriving getScoreCardHarshDriving(int userid)
	{
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/harshdrv?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemHarshDriving)doSecureGet(url, new PrsScoreCardHarshDriving(context));
	}
	
	public CReportItemHighSpeed getScoreCardHighSpeed(int userid)
	{
		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/scard/hspd?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate);
		
		return (CReportItemHighSpeed)doSecureGet(url, new PrsScoreCardHighSpeed(context));
	}
	
	/**
	 * Unlike the scorecards, this report takes its date range and weekend flag from the caller.
	 */
	public CTravelAndStopsReport getTravelAndStopsReport(int userid, String startDate, String endDate, String keepWeekEnds)
	{
		String url = String.format("%s/rpt/journey?v=%s&st=%s&en=%s&wkn=%s", dataManager.getServiceUrl(), 
			String.valueOf(userid), startDate, endDate, keepWeekEnds);
		return (CTravelAndStopsReport)doSecureGet(url, new PrsTravelAndStopsReport(context));
	}
	
	/**
	 * Serializes vehicle ids as an integer array, one int element per vehicle in list order. An
	 * empty list yields only the opening and closing ArrayOfint tags.
	 */
	public String vehicleListToXmlString(List<CVehicle> list)
	{
		StringBuilder sb = new StringBuilder("");
		sb.append("<ArrayOfint xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		for(CVehicle vehicle : list)
		{
			sb.append("<int>").append(String.valueOf(vehicle.getId())).append("</int>");
		}
		sb.append("</ArrayOfint>");
		return sb.toString();
	}
	
	/**
	 * Confirms one alert; the user name is sent as an escaped string element. The result is true
	 * only when the parser returns Boolean.TRUE, so null from offline or failure becomes false.
	 */
	public boolean confirmAlert(int alertID, String uname)
	{
		String url = String.format("%s/alt/conf?aid=%s", dataManager.getServiceUrl(), String.valueOf(alertID));
		String msg = toXmlString(uname);
		
		return Boolean.TRUE.equals(doSecurePost(url, msg, new PrsBoolean(context)));
	}
	
	/**
	 * Confirms several alerts in one post. The body joins the id list and the user name with @
	 * into one string element; for example, ids 12,15 and user u1 give 12,15@u1.
	 */
	public boolean confirmMultipleAlert(String alertIDList, String uname)
	{
		String url = String.format("%s/malts/cfm", dataManager.getServiceUrl());
		String msg = toXmlString(alertIDList + "@" + uname);
		
		return Boolean.TRUE.equals(doSecurePost(url, msg, new PrsBoolean(context)));
	}
	
	public CCompanyParameters getCompanyParameters()
	{
		String url = String.format("%s/%s", dataManager.getServiceUrl(), "cparam");
		return (CCompanyParameters)doSecureGet(url, new PrsCompanyParameters(context));
	}
	
	public CSqVehicleGroup getSqVehicleGroups()
	{
		String url = String.format("%s/%s", dataManager.getServiceUrl(), "vhgroups");
		return (CSqVehicleGroup)doSecureGet(url, new PrsSqVehicleGroups(context));
	}
	
	/**
	 * Succeeds only if the server accepts the POI and the following local POI sync also succeeds.
	 * The sync runs only after an accepted post, so a rejected post never triggers it.
	 */
	public boolean addPoi(CPoi poi)
	{
		String url = String.format("%s/%s", dataManager.getServiceUrl(), "addapoi");
		String msg = poiToXmlString(poi);		
		boolean ok = Boolean.TRUE.equals(doSecurePost(url, msg, new PrsBoolean(context)));
		if(ok)
		{
			ok = dataManager.doDynamicPoiSync(); 
			if(!ok)
			{
				logger.logError("doDynamicPoiSync() failed");
			}
		}
		return ok;
	}

	/**
	 * Plain, unauthenticated download of a URL's body. It returns null when offline, when the URL
	 * is empty, or when an exception is caught and logged.
	 */
	public String downloadFile(String url)
	{
		String contents = null;
		
		try
		{
			if(url != null & deviceInfoManager.isConnected() & url.length() > 0)
			{
				contents = RESTDao.doGet(url);
			}
		}
		catch (Exception e)
		{
			logger.logError("Exception caught", e);
			contents = null;
		}
		
		return contents;
	}
	
	
	/**
	 * Builds the push-registration XML: the session biscuit of the current user, the device info
	 * as hex, device type 1 and the escaped registration id. Empty or null device info yields an
	 * empty body.
	 */
	private String generatePushRegistrationPostBody(String deviceInfo, String registrationId)
	{
		StringBuilder body = new StringBuilder("");
		
		if(deviceInfo == null || deviceInfo.length()<=0)
		{
			return body.toString();
		}
		
		try
		{
			StringBuilder sb = new StringBuilder("");
			// Hex.encodeHex gives two lowercase hex digits per UTF-8 byte; for example, ab becomes
			// 6162.
			byte[] inBytes = deviceInfo.getBytes("UTF8");
			sb.append(new String(Hex.encodeHex(inBytes) ));
				
			body.append("<DevPushReg>");
			body.append("<biscuit>").append(dataManager.getUser().getBiscuit()).append("</biscuit>");
			body.append("<devid>").append(sb.toString()).append("</devid>");
			body.append("<devtype>").append("1").append("</devtype>");
			body.append("<regid>").append(escapeXml(registrationId)).append("</regid>");
			body.append("</DevPushReg>");
		}
		catch(Exception e)
		{
			logger.logError("Exception caught", e);
			// Clearing the builder means a failure part-way through never returns a half-built XML
			// body.
			body.setLength(0);
		}
		
		
		return body.toString();
	}
	
	/**
	 * Posts the registration body and returns the Boolean the parser gives back. Any exception is
	 * printed and mapped to false.
	 */
	public boolean registerForPushNotifications(String registrationId)
	{
		String url = String.format("%s/pushreg", dataManager.getServiceUrl());
		boolean failed = false;

		try 
		{
			String postBody = generatePushRegistrationPostBody(GSFExt.getUniqueDeviceId(context), registrationId);
			failed = ((Boolean)doSecurePost(url, postBody, new PrsBoolean(context)));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			failed = false;
		}
		
		return failed;
	}
	
	/**
	 * Fetches a key string from the service; the result is null when not ready or on failure.
	 */
	public String getAmazonAccessKeyFromWebService()
	{
		String url = dataManager.getServiceUrl() + "/awsk";
		
		return (String)doSecureGet(url, new CAmazonKeyParser(context));
		
	}
	
	
    /**
     * Wraps the canonical string as text inside a cs element within a csw root, using the platform
     * XML serializer. The serializer escapes markup characters in the text. It returns null if
     * serialization throws.
     */
    private String canonicalStringToXML(String canonicalString)
    {
    		XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
        String resultXML = null;
        
        try 
        {
            serializer.setOutput(writer);
            serializer.startDocument(null, null);
            serializer.startTag("", "csw");
            serializer.startTag("", "cs");
            serializer.text(canonicalString);
            serializer.endTag("", "cs");
            serializer.endTag("", "csw");
            serializer.endDocument();
            
            resultXML = writer.toString();
        } 
        catch (Exception e) 
        {
            // serialization failure leaves the result null
        } 

        
        return resultXML;

    }
    
	/**
	 * Asks the service to sign a canonical string and returns the parsed signature, or null when
	 * not ready or on failure. The XML body may itself be null if building it failed.
	 */
	public String signCanonicalString(String canonicalString)
	{
		String xmlCS = canonicalStringToXML(canonicalString);
		
		CDataManager dm = CDataManager.getInstance(context);
		String url = String.format("%s/signcstring", dm.getServiceUrl());
		String retval = (String)doSecurePost(url, xmlCS, new CS3SignatureParser(context));

		// Logging happens after the post, so the string is logged whether signing succeeded or
		// not.
		logger.logInfo(canonicalString);
		
		return retval;
	}
	
	/**
	 * Each dashboard method below uses the same 24-hour window ending now as the scorecards,
	 * always sends ct=10 and wkn=0, and differs only in the endpoint and parser.
	 */
	public CDashboardDistanceTravelled getDistanceTravelledDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/dist?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardDistanceTravelled)doSecureGet(url, new PrsDashboardDistance(context));
	}
	
	public CDashboardEngineOnOff getEngineOnOffDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);		
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/eng?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardEngineOnOff)doSecureGet(url, new PrsDashboardEngine(context));
	}
	
	public CDashboardHighSpeed getHighSpeedDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/speed?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardHighSpeed)doSecureGet(url, new PrsDashboardHighSpeed(context));
	}
	
	public CDashboardVehicleIdling getVehicleIdlingDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/idl?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardVehicleIdling)doSecureGet(url, new PrsDashboardIdling(context));
	}
	
	public CDashboardSpeedSeverity getSpeedSeverityDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/spdsvr?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardSpeedSeverity)doSecureGet(url, new PrsDashboardSpeedSeverity(context));
	}
	
	public CDashboardHarshDriving getHarshDrivingDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/harshdrv?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardHarshDriving)doSecureGet(url, new PrsDashboardHarshDriving(context));
	}
	
	public CDashboardSpeedViolations getSpeedViolationsDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/spdvl?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardSpeedViolations)doSecureGet(url, new PrsDashboardSpeedViolations(context));
	}
	
	public CDashboardDriverSafety getDriverSafetyDashboard()
	{

		Calendar cal = DateUtils.getLocalCalendar(context);
		String endDate = DateUtils.getTimeStampFromCalendar(cal);
		cal.add(Calendar.DATE, -1);
		String startDate = DateUtils.getTimeStampFromCalendar(cal);
		
		String url = String.format("%s/dash/drvsafety?ct=10&wkn=0&st=%s&en=%s", 
				dataManager.getServiceUrl(), startDate, endDate);
		return (CDashboardDriverSafety)doSecureGet(url, new PrsDashboardDriverSafety(context));
	}
	
	/**
	 * Returns the raw string reply of the unconfirmed-alert check, or null when not ready or on
	 * failure.
	 */
	public String checkUnconfirmedAlerts()
	{
		// check for unconfirmed alerts
		String url = String.format("%s/%s", dataManager.getServiceUrl(), "alts/checkunconf");
		return (String)doSecureGet(url, new PrsString(context));
	}
	
	/**
	 * Fetches the server-side POI database status used to decide whether local POI data needs
	 * refreshing.
	 */
	public CPoiDbStatus checkPOIDbStatus()
	{
		String url = dataManager.getServiceUrl() + "/chkpoidbstat";
		return (CPoiDbStatus)doSecureGet(url, new PoiDbStatusParser(context));		
	}
	
	
	/*
	 * Web service related methods
	 */
	public <TResult, TParser extends IParse<TResult>> TResult tryDoSecureGet(String location, TParser parser) throws Exception
	{
		TResult retValue = null;
		
		if(isReady())
		{
			retValue = RESTDao.doSecureGet(location, parser, logger, dataManager, dataManager);
		}
		
		return retValue;
	}
	
	/**
	 * Unauthenticated GET whose body is handed to the parser. It still requires isReady, so it
	 * returns null when offline or no user is logged in. Used for the distance-matrix request.
	 */
	public <TResult, TParser extends IParse<TResult>> TResult doGet(String location, TParser parser)
	{
		TResult retValue = null;
		
		try
		{
			if(isReady())
			{
				String json = RESTDao.doGet(location);
				retValue = parser.parse(json);
			}
		}
		catch(Exception e)
		{
			retValue = null;
			logger.logError("Exception caught", e);
		}
		
		return retValue;		
	}


	/**
	 * Secure GET that never throws: any exception from tryDoSecureGet is logged and returned as
	 * null.
	 */
	public <TResult, TParser extends IParse<TResult>> TResult doSecureGet(String location, TParser parser)
	{
			TResult retValue = null;
			
			try
			{
				retValue = tryDoSecureGet(location, parser);
			}
			catch(Exception e)
			{
				retValue = null;
				logger.logError("Exception caught", e);
			}
			
			return retValue;		
	}

	
	/**
	 * Secure POST with the same contract as doSecureGet. It returns null when not ready, and any
	 * exception is logged and returned as null. RESTDao receives the data manager twice, in two
	 * parameter roles.
	 */
	public <TResult, TParser extends IParse<TResult>> TResult doSecurePost(String location, String body, TParser parser)
	{
		TResult retValue = null;
		
		try
		{
			if(isReady())
			{
				retValue = RESTDao.doSecurePost(location, body, parser, logger, dataManager, dataManager);
			}
		}
		catch(Exception e)
		{
			retValue = null;
			logger.logError("Exception caught", e);
		}
		
		return retValue;	
	}
	
	/**
	 * True only when the device is connected and a user is stored, meaning login has succeeded.
	 */
	public boolean isReady()
	{
		return (deviceInfoManager.isConnected() && dataManager.getUser() != null);
	}
	
	/**
	 * Finds vehicles near a point. When callGoogle is false and the server returns vehicles, they
	 * are re-ranked by driving distance fetched on the device. If that fails, the search is
	 * repeated with callGoogle true so that the server handles distances.
	 */
	public List<CNearVehicle> getNearestVehicles(Context context, float latt, float lng, 
			float radiusKM, int numVehicles, int minutes, boolean callGoogle, boolean garminOnly)
	{
		// Locale.US keeps the float fields dot-separated, and the booleans are sent as 1 or 0.
		// Placeholder order is radius, latitude, longitude, minutes, count, cg, go, which differs
		// from the parameter order.
		String url = 
		String.format(Locale.US, "%s/nrveh?rd=%f&lt=%f&ln=%f&m=%d&n=%d&cg=%d&go=%d",
			dataManager.getServiceUrl(),radiusKM,latt,lng,minutes,numVehicles,(callGoogle?1:0),(garminOnly?1:0));
				
		List<CNearVehicle> vlist = (List<CNearVehicle>)doSecureGet(url, new PrsNearestVehicles(context));

		if(vlist != null && vlist.size() > 0)
		{
			if( (!callGoogle) && vlist != null && vlist.size() > 0 )
			{
				// fall back to letting the server compute driving distances
				if(!doDistanceMatrixCallForResults(context, latt, lng, vlist))
				{
					// The retry passes callGoogle true, so the inner branch is skipped on the
					// second call and the recursion stops after one level.
					vlist=getNearestVehicles(context, latt, lng, radiusKM, numVehicles, minutes, true, garminOnly);
				}
			}
		}
		
		return vlist;
		
	}
	
	/**
	 * Fills each vehicle's driving distance from the distance-matrix reply and sorts vehList in
	 * place, nearest first. It returns false, leaving the order unchanged, when the reply is null
	 * or empty or an exception is thrown.
	 */
	private boolean doDistanceMatrixCallForResults(Context context, double destLatt, double destLong, List<CNearVehicle> vehList)
	{
		boolean success = false;
		
		try
		{
            // Origins are built in vehList order, because the returned distances are matched back
            // to vehicles by index.
            ArrayList<CPosition> originList = new ArrayList<CPosition>(vehList.size());
			
            CPosition dest = new CPosition();
			dest.setLatitude((float)destLatt);
			dest.setLongitude((float)destLong);
            
            for(CNearVehicle nv : vehList)
            {
            		CPosition p = new CPosition();

            		p.setLatitude(nv.getLatitude());
            		p.setLongitude(nv.getLongitude());
            		
            		originList.add(p); 
            }
            
			
			// The destination is narrowed to float to match the CPosition setters.
			List<DrivingDistance> retList = GetDrivingDistances(originList,dest);
	
			if(retList != null && retList.size() > 0)
			{
				logger.logDebug("distance size " + retList.size());    
	    
				// Loops over the reply's length, not the vehicle count. If the reply is shorter,
				// trailing vehicles keep their previous distance. If it is longer, get throws and
				// the catch returns false.
				for(int i=0; i< retList.size(); i++)
				{
					vehList.get(i).setDrivingDistanceMeter((double)retList.get(i).getMetres());
				}

				// nearest vehicle by driving distance first
				Collections.sort(vehList, new Comparator<CNearVehicle>() {
					
				public int compare(CNearVehicle lhs, CNearVehicle rhs) {
                double l = lhs.getDrivingDistanceMeter().doubleValue();
                double r = rhs.getDrivingDistanceMeter().doubleValue();
                // Negative distances, which GetDrivingDistances uses for unknown routes, are
                // treated as Double.MAX_VALUE so they sort last. For example, 1200, -1 and 800
                // sort as 800, 1200, -1.
                return Double.compare(l < 0 ? Double.MAX_VALUE : l, r < 0 ? Double.MAX_VALUE : r);
				}
			});
			
				success = true;	
			}
		}
		catch(Exception e)
		{
			logger.logError("Exception", e);
		}
		
		
		
		return success;
	}
	
	
	/**
	 * Builds the stop XML body for sendStop. Address and description are escaped. The name element
	 * is always empty and the user id is always nil, while the id argument goes into the void
	 * element.
	 */
	private String stopToXmlString(String address, String placeOfInterest, float latt, float lng, int id)
	{			
		String address_xml = "<ad>" + escapeXml(address) + "</ad>";
		String poi_xml = "<dc>" + escapeXml(placeOfInterest) + "</dc>";
		String lat_xml =  "<lt>" + String.valueOf(latt) + "</lt>";
		String lng_xml = "<ln>" + String.valueOf(lng) + "</ln>";
		String vid_xml = "<void>" + id + "</void>";
	    
		return "<gmstop xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><nm></nm>" +
		address_xml+poi_xml+lat_xml+lng_xml+vid_xml+"<uid i:nil=\"true\"/></gmstop>";
	}
	
	
	/**
	 * The result is true only when the server's parsed reply is Boolean.TRUE, so offline,
	 * not-logged-in or failed posts give false.
	 */
	public boolean sendStop(String address, String placeOfInterest, float latt, float lng, int id)
	{
		boolean responsed = false;
		String url = String.format("%s/%s", dataManager.getServiceUrl(), "gstop");
		String msg = stopToXmlString(address,placeOfInterest,latt,lng,id);
		responsed = Boolean.TRUE.equals(doSecurePost(url, msg, new PrsBoolean(context)));
		return responsed;
	}
	
	
	/**
	 * Queries the distance-matrix service whose base URL comes from configuration, asking for
	 * metric distances from each origin to one destination. It returns one DrivingDistance per
	 * parsed value, in the service's order, or null when the request or parsing fails.
	 */
	public List<DrivingDistance> GetDrivingDistances(List<CPosition> origins, CPosition destination)
	{


		StringBuffer url = new StringBuffer(1024);

		ConfigManager cm = ConfigManager.getInstance(context);
		
		String gurl = cm.getString("google_distance_matrix_url");

		// The configured base URL must not already carry a query string, because ? is appended
		// here.
		url.append(String.format("%s?units=metric&sensor=false",gurl));
	
		url.append("&origins=");

		boolean first = true;
		List<DrivingDistance> result = null;
		
		for(CPosition origin : origins)
		{
			if(first)
			{
				url.append(origin.getLatitude() + "," + origin.getLongitude());
			}
			else
			{
				// Origins after the first are separated by URLEncoder.encode of the pipe
				// character, which yields %7C. For example, two origins give
				// lat1,lng1%7Clat2,lng2.
				url.append(URLEncoder.encode("|") + origin.getLatitude() + "," + origin.getLongitude());	
			}

			first = false;
		}
		
		url.append("&destinations=" + destination.getLatitude() + "," + destination.getLongitude());
		
		String urlString = url.toString();
		
  		// Goes through doGet, so this request also needs isReady to be true even though it uses no
  		// session.
  		List<Integer> distancesMetres = (List<Integer>)doGet(urlString, new PrsDistanceMatrix(context));
		
		if (distancesMetres != null)
		{
		    result = new ArrayList<DrivingDistance>();
			for(Integer d: distancesMetres)
			{
				DrivingDistance dd = new DrivingDistance();
				// A null element means the service gave no distance for that origin. It is stored
				// as -1 so that the comparator in doDistanceMatrixCallForResults can sort it last.
				if(d != null)
				{
					dd.setMetres(d);
				}
				else
				{
					dd.setMetres(-1.0f);
				}
				result.add(dd);
			}
		}
		
		
		return result;
	}
	
}
