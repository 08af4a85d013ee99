/*
 * Holds one company's report settings together with a set of feature flags. Thresholds and
 * working-day values are plain public fields. The feature flags are private and are set only by
 * SetEnableString, which reads a string of 1 and 0 characters by position and stores the outcome
 * for the is...Enabled getters. A group of positions is read only when enough flags are present to
 * cover the whole group, so short strings leave the later features disabled.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CCompanyParameters implements Serializable {

	private static final long serialVersionUID = -7076410281770687695L;
	/**
	 * Allowed values for DisplayDriverAs, which starts as DRIVER_NAME.
	 */
	public static final int DRIVER_NAME = 1;
	public static final int DRIVER_ID = 2;
	public int DisplayDriverAs = DRIVER_NAME;
	/**
	 * ReportThreshold starts at this value of 100 until something assigns it.
	 */
	public static final int DEFAULT_REPORT_THRESHOLD = 100;
	public int ReportThreshold = DEFAULT_REPORT_THRESHOLD;
	public boolean UseRoadSpeed = false;
	
	public float SpeedingThreshold;
	public float ExcessiveAverageSpeed;
	
	
	public int ExcessiveSpeedViolations;
	public float ExcessiveDailyMileage;
	public int ExcessiveIdlingPerDay;
	public int ExcessivedEngineOn;
	public int ExcessiveTimeAtLocation;
	public int ExcessiveIdlingTime;
		
	/**
	 * Set and read only through the accessor pair below; nothing in this class derives it from the
	 * other fields.
	 */
	private boolean _isPoiCountWithinThreshold;

	public boolean isPoiCountWithinThreshold() {
		return _isPoiCountWithinThreshold;
	}

	public void setPoiCountWithinThreshold(boolean isPoiCountWithinThreshold) {
		this._isPoiCountWithinThreshold = isPoiCountWithinThreshold;
	}

	public int ExcessiveDailyHours;
	public int NormalWorkingDayStart;
	public int NormalWorkingDayEnd;
	public int AverageNoOfStop;
	public int DriverSafetyBenchmark;

	/**
	 * Raw string from the latest SetEnableString call; the flags below are assigned only inside
	 * that method.
	 */
	private String _enabledString;
	private boolean _isFindNearestEnabled;
	private boolean _isSendStopEnabled;
	private boolean _isSafetyScoreEnabled;
	private boolean _isHarshDrivingEnabled;
	private boolean _isAddPoiEnabled;
	private boolean _isPoiEnabled;
	private boolean _isAlertsEnabled;
	private boolean _isVehicleHistoryEnabled;
	private boolean _isMapEnabled;
	private boolean _isTravAndStopsEnabled;
	private boolean _isMgmtSummaryEnabled;
	private boolean _isSpeedingSeverityEnabled;
	private boolean _isSpeedingEnabled;
	private boolean _isEngineOnEnabled;
	private boolean _isHighSpeedEnabled;
	private boolean _isAverageSpeedEnabled;
	private boolean _isDistanceTravelledEnabled;
	private boolean _isNumberOfStopEnabled;
	private boolean _isIdlingEnabled;

	/**
	 *
	 * @param enableString
	 * An enumeration for each field.
	 * Each field as 1 to denote that it is enabled and 0 to denote that it is disabled.
	 * For example, "0|0|0|0|1|1|0|1|1|1" denotes that Idling, Distance Travelled, #of Stop, Average Speed, Engine On are enabled.
	 */
	public void SetEnableString(String enableString) {

		_enabledString = enableString;

		// Every call first clears all flags, so the result depends only on the new string and
		// never on earlier calls.
		_isFindNearestEnabled = false;
		_isSendStopEnabled = false;
		_isSafetyScoreEnabled = false;
		_isHarshDrivingEnabled = false;
		_isAddPoiEnabled = false;
		_isPoiEnabled = false;
		_isAlertsEnabled = false;
		_isVehicleHistoryEnabled = false;
		_isMapEnabled = false;
		_isTravAndStopsEnabled = false;
		_isMgmtSummaryEnabled = false;
		_isSpeedingSeverityEnabled = false;
		_isSpeedingEnabled = false;
		_isEngineOnEnabled = false;
		_isHighSpeedEnabled = false;
		_isAverageSpeedEnabled = false;
		_isDistanceTravelledEnabled = false;
		_isNumberOfStopEnabled = false;
		_isIdlingEnabled = false;

		// Without a parameter string everything stays disabled.
		if (_enabledString == null || _enabledString.equals("")) {
			return;
		}

		// Analyze the parameter string.
		String[] enableFields = _enabledString.split("|");
		List<String> filteredFields = new ArrayList<String>();
		// Keeping only "1" and "0" drops the separators and any other characters, so a token such
		// as "10" counts as two flags.
		for (int i = 0; i < enableFields.length; i++) {
			if (enableFields[i].equals("1") || enableFields[i].equals("0"))
				filteredFields.add(enableFields[i]);
		}
		// Fewer than ten flags leaves every feature disabled.
		if (filteredFields == null || filteredFields.size() < 10)
			return; // invalid parameter string, abort.

		// Positions 0 to 3 and 6 are never read.
		if (filteredFields.get(4).equals("1")) _isIdlingEnabled = true;
		if (filteredFields.get(5).equals("1")) _isDistanceTravelledEnabled = true;
		if (filteredFields.get(7).equals("1")) _isNumberOfStopEnabled = true;
		if (filteredFields.get(8).equals("1")) _isAverageSpeedEnabled = true;
		if (filteredFields.get(9).equals("1")) _isEngineOnEnabled = true;

		// Positions 10 to 13 need at least 14 flags. With 12 flags, for example, positions 10 and
		// 11 exist but are ignored.
		if (filteredFields.size() <= 13) return;

		if (filteredFields.get(10).equals("1")) _isMgmtSummaryEnabled = true;
		if (filteredFields.get(11).equals("1")) _isTravAndStopsEnabled = true;
		if (filteredFields.get(12).equals("1")) _isMapEnabled = true;
		if (filteredFields.get(13).equals("1")) _isVehicleHistoryEnabled = true;

		// Positions 14 to 16 hold alerts and POI flags and are read only when more than 16 flags
		// are present.
		if (filteredFields.size() <= 16) return;

		if (filteredFields.get(14).equals("1")) _isAlertsEnabled = true;
		if (filteredFields.get(15).equals("1")) _isPoiEnabled = true;
		if (filteredFields.get(16).equals("1")) _isAddPoiEnabled = true;

		// Positions 17 to 19 need at least 20 flags; with 18 or 19 flags they stay false.
		if (filteredFields.size() <= 19) return;

		if (filteredFields.get(17).equals("1")) _isHighSpeedEnabled = true;
		if (filteredFields.get(18).equals("1")) _isSpeedingSeverityEnabled = true;
		if (filteredFields.get(19).equals("1")) _isSpeedingEnabled = true;

		// Positions 20 to 23 are read only when more than 23 flags are present.
		if (filteredFields.size() <= 23) return;

		if (filteredFields.get(20).equals("1")) _isFindNearestEnabled = true;
		if (filteredFields.get(21).equals("1")) _isSendStopEnabled = true;
		if (filteredFields.get(22).equals("1")) _isHarshDrivingEnabled = true;

		// Position 23 is present here because the size check above guarantees at least 24 flags.
		if (filteredFields.get(23).equals("1")) _isSafetyScoreEnabled = true;
	}

	/**
	 * Each getter reflects the latest SetEnableString call and returns false if the method was
	 * never called.
	 */
	public boolean isIdlingEnabled() { return _isIdlingEnabled; }
	public boolean isNumberOfStopEnabled() { return _isNumberOfStopEnabled; }
	public boolean isDistanceTravelledEnabled() { return _isDistanceTravelledEnabled; }
	public boolean isAverageSpeedEnabled() { return _isAverageSpeedEnabled; }
	public boolean isHighSpeedEnabled() { return _isHighSpeedEnabled; }
	public boolean isSpeedingEnabled() { return _isSpeedingEnabled; }
	public boolean isSpeedingSeverityEnabled() { return _isSpeedingSeverityEnabled; }
	public boolean isEngineOnEnabled() { return _isEngineOnEnabled; }
	public boolean isMgmtSummaryReportEnabled() { return _isMgmtSummaryEnabled; }
	public boolean isTravAndStopsReportEnabled() { return _isTravAndStopsEnabled; }
	public boolean isMapEnabled() { return _isMapEnabled; }
	public boolean isVehicleHistoryEnabled() { return _isVehicleHistoryEnabled; }
	public boolean isAddPoiEnabled() { return _isAddPoiEnabled; }
	public boolean isAlertsEnabled() { return _isAlertsEnabled; }
	public boolean isPoiEnabled() { return _isPoiEnabled; }
	public boolean isFindNearestEnabled() { return _isFindNearestEnabled; }
	public boolean isSendStopEnabled() { return _isSendStopEnabled; }
	public boolean isHarshDrivingEnabled() {return _isHarshDrivingEnabled; }
	public boolean isSafetyScoreEnabled() { return _isSafetyScoreEnabled; }
}
