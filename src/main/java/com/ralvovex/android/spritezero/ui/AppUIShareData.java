/*
 * Holds the screen state that activities pass to one another: selected vehicles, alerts, POIs,
 * journeys, reports, map points and addresses, plus a search keyword, a filter and two position
 * ints for each list screen. As an Application subclass it lives as long as the app process and is
 * reached through getApplication(), so a value set by one screen stays readable by the next until
 * it is overwritten or the process ends. Every member is a plain getter or setter over one private
 * field, with no checks, copying or synchronization. A screen must set a value before the screen
 * that reads it starts, and most object fields read as null until then.
 */
package com.ralvovex.android.spritezero.ui;

import android.app.Application;
import android.location.Address;

import com.google.android.maps.GeoPoint;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CNearVehicle;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPoiType;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CSummaryReport;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReport;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
import com.ralvovex.android.spritezero.model.CVehicleReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppUIShareData extends Application {
	/**
	 * Starts false and changes only through setDataLoaded, so it reports only what a caller last
	 * recorded.
	 */
	public boolean isDataLoaded(){
		return _isDataLoaded;
	}
	public void setDataLoaded(boolean isDataLoaded){
		_isDataLoaded = isDataLoaded;
	}
	/**
	 * Stores whatever index a caller gives, starting at 0, with no check against any view's child
	 * count.
	 */
	public int getHomeDisplayChild(){
		return _homeDisplayChild;
	}
	public void setHomeDisplayChild(int homeDisplayChild){
		_homeDisplayChild = homeDisplayChild;
	}
	/**
	 * Returns the live list, not a copy, so adding to or clearing the result changes what every
	 * later caller sees. It starts as an empty ArrayList, so it is non-null unless a caller passes
	 * null to the setter.
	 */
	public List<CVehicle> getSelectedVehicles() {
		return _selectedVehicles;
	}
	/**
	 * Keeps the caller's list by reference, so later changes the caller makes to that list also
	 * show up here.
	 */
	public void setSelectedVehicles(List<CVehicle> selectedVehicles) {
		_selectedVehicles = selectedVehicles;
	}
	public boolean isVehicleFromHome() {
		return _isVehicleFromHome;
	}
	public void setIsVehicleFromHome(boolean isVehicleFromHome) {
		_isVehicleFromHome = isVehicleFromHome;
	}
	public List<CAlert> getSelectedAlerts() {
		return _selectedAlerts;
	}
	public void setSelectedAlerts(List<CAlert> selectedAlerts) {
		_selectedAlerts = selectedAlerts;
	}
	/**
	 * Returns the stored Calendar itself. Calendar is mutable, so calling add or set on the result
	 * changes the shared start date. It is null until set.
	 */
	public Calendar getStartDate() {
		return _startDate;
	}
	public void setStartDate(Calendar startDate) {
		_startDate = startDate;
	}
	/**
	 * Shares its Calendar the same way as the start date. Nothing here checks that the end comes
	 * after the start.
	 */
	public Calendar getEndDate() {
		return _endDate;
	}
	public void setEndDate(Calendar endDate) {
		_endDate = endDate;
	}
	/**
	 * Null until set. This list is separate from the single journey that getHistory and setHistory
	 * hold.
	 */
	public List<CJourney> getJourneys() {
		return _journeys;
	}
	public void setJourneys(List<CJourney> journeyd) {
		this._journeys = journeyd;
	}
	/**
	 * Reads the single CJourney field _journey, not an element of the journeys list. Setting one
	 * never updates the other.
	 */
	public CJourney getHistory() {
		return _journey;
	}
	public void setHistory(CJourney history) {
		_journey = history;
	}
	public void setIsHistoryFromRouteReplay(boolean isHistoryFromRouteReplay) {
		_isHistoryFromRouteReplay = isHistoryFromRouteReplay;
	}
	/**
	 * Reads the flag that setIsHistoryFromRouteReplay writes. It starts false, so a reader that
	 * runs before any set sees false.
	 */
	public boolean IsHistoryFromRouteReplay() {
		return _isHistoryFromRouteReplay;
	}
	public boolean isAlertFromHome() {
		return _isAlertFromHome;
	}
	public void setIsAlertFromHome(boolean isAlertFromHome) {
		_isAlertFromHome = isAlertFromHome;
	}
	public CVehicleReport getVehicleReport() {
		return _vehicleReport;
	}
	public void setVehicleReport(CVehicleReport vehicleReport) {
		_vehicleReport = vehicleReport;
	}
	public boolean IsPOIFromHome() {
		return _isPOIFromHome;
	}
	public void setIsPOIFromHome(boolean isPOIFromHome) {
		_isPOIFromHome = isPOIFromHome;
	}
	public CPoi getSelectedPOI() {
		return _selectedPOI;
	}
	public void setSelectedPOI(CPoi selectedPOI) {
		_selectedPOI = selectedPOI;
	}
	public GeoPoint getSelectedGeoPoint() {
		return _selectedGeoPoint;
	}
	public void setSelectedGeoPoint(GeoPoint selectedGeoPoint) {
		_selectedGeoPoint = selectedGeoPoint;
	}
	/**
	 * Reads the same field that setPOIAddress writes, even though the two names are cased
	 * differently.
	 */
	public Address getPoiAddress() {
		return _poiAddress;
	}
	public void setPOIAddress(Address poiAddress) {
		_poiAddress = poiAddress;
	}
	/**
	 * The stop point, stop address and stop near-vehicle list are three separate fields. Setting
	 * one does not clear or update the others.
	 */
	public GeoPoint getSelectedStopGeoPoint() {
		return selectedStopGeoPoint;
	}
	public void setSelectedStopGeoPoint(GeoPoint selectedStopGeoPoint) {
		this.selectedStopGeoPoint = selectedStopGeoPoint;
	}
	
	public Address getStopAddress() {
		return stopAddress;
	}
	public void setStopAddress(Address stopAddress) {
		this.stopAddress = stopAddress;
	}
	public List<CNearVehicle> getSelectedStopNearVehicles() {
		return selectedStopNearVehicles;
	}
	public void setSelectedStopNearVehicles(List<CNearVehicle> selectedStopNearVehicles) {
		this.selectedStopNearVehicles = selectedStopNearVehicles;
	}
	public String getChooseVehicleSearchKeyword() {
		return _chooseVehicleSearchKeyword;
	}
	public void setChooseVehicleSearchKeyword(String _chooseVehicleSearchKeyword) {
		this._chooseVehicleSearchKeyword = _chooseVehicleSearchKeyword;
	}
	
	/**
	 * Holds a CSqVehicleGroup, a different type from the CVehicleGroup kept for the other vehicle
	 * lists.
	 */
	public CSqVehicleGroup getChooseVehicleGroup() {
		return this._chooseVehicleGroup;
	}
	public void setChooseVehicleGroup(CSqVehicleGroup _chooseVehicleGroup) {
		this._chooseVehicleGroup = _chooseVehicleGroup;
	}
	/**
	 * FirstPosition and FirstTop are plain ints stored as given, with no range checks. Both start
	 * at 0, which is what a reader gets if nothing was saved.
	 */
	public int getChooseVehicleFirstPosition() {
		return _chooseVehicleFirstPosition;
	}
	public void setChooseVehicleFirstPosition(int _chooseVehicleFirstPosition) {
		this._chooseVehicleFirstPosition = _chooseVehicleFirstPosition;
	}
	public int getChooseVehicleFirstTop() {
		return _chooseVehicleFirstTop;
	}
	public void setChooseVehicleFirstTop(int _chooseVehicleFirstTop) {
		this._chooseVehicleFirstTop = _chooseVehicleFirstTop;
	}
	public CVehicle getSelectChooseVehicle() {
		return selectChooseVehicle;
	}
	public void setSelectChooseVehicle(CVehicle selectChooseVehicle) {
		this.selectChooseVehicle = selectChooseVehicle;
	}	
	/**
	 * This getter begins with a capital G. It reads the field that setVehicleSearchKeyword writes.
	 */
	public String GetVehicleSearchKeyword() {
		return _vehicleSearchKeyword;
	}
	public void setVehicleSearchKeyword(String vehicleSearchKeyword) {
		this._vehicleSearchKeyword = vehicleSearchKeyword;
	}	
	public CVehicleGroup getVehicleGroup() {
		return _vehicleGroup;
	}
	public void setVehicleGroup(CVehicleGroup vehicleGroup) {
		this._vehicleGroup = vehicleGroup;
	}	
	public int getVehicleFirstPosition() {
		return _vehicleFirstPosition;
	}
	public void setVehicleFirstPosition(int vehicleFirstPosition) {
		this._vehicleFirstPosition = vehicleFirstPosition;
	}
	public int getVehicleFirstTop() {
		return _vehicleFirstTop;
	}
	public void setVehicleFirstTop(int vehicleFirstTop) {
		this._vehicleFirstTop = vehicleFirstTop;
	}
	/**
	 * The history, alert, POI, summary-report-user and journey lists each keep their own keyword,
	 * filter and two position ints. Saving state for one list never overwrites another's.
	 */
	public String getHistoryVehicleSearchKeyword() {
		return _historyVehicleSearchKeyword;
	}
	public void setHistoryVehicleSearchKeyword(String historyVehicleSearchKeyword) {
		this._historyVehicleSearchKeyword = historyVehicleSearchKeyword;
	}	
	public CVehicleGroup getHistoryVehicleGroup() {
		return _historyVehicleGroup;
	}
	public void setHistoryVehicleGroup(CVehicleGroup historyVehicleGroup) {
		this._historyVehicleGroup = historyVehicleGroup;
	}	
	public int getHistoryVehicleFirstPosition() {
		return _historyVehicleFirstPosition;
	}
	public void setHistoryVehicleFirstPosition(int historyVehicleFirstPosition) {
		this._historyVehicleFirstPosition = historyVehicleFirstPosition;
	}
	public int getHistoryVehicleFirstTop() {
		return _historyVehicleFirstTop;
	}
	public void setHistoryVehicleFirstTop(int historyVehicleFirstTop) {
		this._historyVehicleFirstTop = historyVehicleFirstTop;
	}
	public String getAlertSearchKeyword() {
		return _alertSearchKeyword;
	}
	public void setAlertSearchKeyword(String alertSearchKeyword) {
		this._alertSearchKeyword = alertSearchKeyword;
	}	
	/**
	 * An int alert filter with no range check, starting at 0.
	 */
	public int getAlertType() {
		return _alertType;
	}
	public void setAlertType(int alertType) {
		this._alertType = alertType;
	}
	public int getAlertFirstPosition() {
		return _alertFirstPosition;
	}
	public void setAlertFirstPosition(int alertFirstPosition) {
		this._alertFirstPosition = alertFirstPosition;
	}
	public int getAlertFirstTop() {
		return _alertFirstTop;
	}
	public void setAlertFirstTop(int alertFirstTop) {
		this._alertFirstTop = alertFirstTop;
	}
	public String getPOISearchKeyword() {
		return _poiSearchKeyword;
	}
	public void setPOISearchKeyword(String poiSearchKeyword) {
		this._poiSearchKeyword = poiSearchKeyword;
	}	
	public CPoiType getPOIType() {
		return _poiType;
	}
	public void setPOIType(CPoiType poiType) {
		this._poiType = poiType;
	}
	public int getPOIFirstPosition() {
		return _poiFirstPosition;
	}
	public void setPOIFirstPosition(int poiFirstPosition) {
		this._poiFirstPosition = poiFirstPosition;
	}
	public int getPOIFirstTop() {
		return _poiFirstTop;
	}
	public void setPOIFirstTop(int poiFirstTop) {
		this._poiFirstTop = poiFirstTop;
	}
	/**
	 * The address list is kept by reference and starts null. The single search address is a
	 * separate field and need not be an element of this list.
	 */
	public List<Address> getSearchAddresses() {
		return _searchAddresses;
	}
	public void setSearchAddresses(List<Address> searchAddresses) {
		this._searchAddresses = searchAddresses;
	}
	public Address getSearchAddress() {
		return _searchAddress;
	}
	public void setSearchAddress(Address searchAddress) {
		this._searchAddress = searchAddress;
	}
	/**
	 * _reportPeroid, _summaryReportPeroid and _journeyPeroid are three independent ints that all
	 * start at 0. Changing one leaves the others as they were.
	 */
	public int getReportPeroid() {
		return _reportPeroid;
	}
	public void setReportPeroid(int reportPeroid) {
		this._reportPeroid = reportPeroid;
	}

	public String getSummaryReportUserSearchKeyword() {
		return _summaryReportUserSearchKeyword;
	}
	public void setSummaryReportUserSearchKeyword(String summaryReportUserSearchKeyword) {
		this._summaryReportUserSearchKeyword = summaryReportUserSearchKeyword;
	}	
	public int getSummaryReportUserFirstPosition() {
		return _summaryReportUserFirstPosition;
	}
	public void setSummaryReportUserFirstPosition(int summaryReportUserFirstPosition) {
		this._summaryReportUserFirstPosition = summaryReportUserFirstPosition;
	}
	public int getSummaryReportUserFirstTop() {
		return _summaryReportUserFirstTop;
	}
	public void setSummaryReportUserFirstTop(int summaryReportUserFirstTop) {
		this._summaryReportUserFirstTop = summaryReportUserFirstTop;
	}
	/**
	 * Returns a CVehicleGroup. It shares no field with getSummaryReportGroup, so the two can hold
	 * different groups.
	 */
	public CVehicleGroup getSummaryReportUser() {
		return _summaryReportUser;
	}
	public void setSummaryReportUser(CVehicleGroup summaryReportUser) {
		this._summaryReportUser = summaryReportUser;
	}
	public CSummaryReport getSummaryReport() {
		return _summaryReport;
	}
	public void setSummaryReport(CSummaryReport summaryReport) {
		_summaryReport = summaryReport;
	}
	public int getSummaryReportPeroid() {
		return _summaryReportPeroid;
	}
	public void setSummaryReportPeroid(int summaryReportPeroid) {
		this._summaryReportPeroid = summaryReportPeroid;
	}
	
	public String getJourneyVehicleSearchKeyword() {
		return _journeyVehicleSearchKeyword;
	}
	public void setJourneyVehicleSearchKeyword(String journeyVehicleSearchKeyword) {
		this._journeyVehicleSearchKeyword = journeyVehicleSearchKeyword;
	}	
	public CVehicleGroup getJourneyVehicleGroup() {
		return _journeyVehicleGroup;
	}
	public void setJourneyVehicleGroup(CVehicleGroup journeyVehicleGroup) {
		this._journeyVehicleGroup = journeyVehicleGroup;
	}
	public int getJourneyVehicleFirstPosition() {
		return _journeyVehicleFirstPosition;
	}
	public void setJourneyVehicleFirstPosition(int journeyVehicleFirstPosition) {
		this._journeyVehicleFirstPosition = journeyVehicleFirstPosition;
	}
	public int getJourneyVehicleFirstTop() {
		return _journeyVehicleFirstTop;
	}
	public void setJourneyVehicleFirstTop(int journeyVehicleFirstTop) {
		this._journeyVehicleFirstTop = journeyVehicleFirstTop;
	}
	
	public CVehicle getJourneyVehicle() {
		return _journeyVehicle;
	}
	public void setJourneyVehicle(CVehicle journeyVehicle) {
		this._journeyVehicle = journeyVehicle;
	}
	
	public int getJourneyPeroid() {
		return _journeyPeroid;
	}
	public void setJourneyPeroid(int journeyPeroid) {
		this._journeyPeroid = journeyPeroid;
	}
	
	public CTravelAndStopsReport getJourneyReport() {
		return _journeyReport;
	}
	/**
	 * Stores into _journeyReport only, whatever the parameter name says. _summaryReportGroup is
	 * left untouched.
	 */
	public void setJourneyReport(CTravelAndStopsReport summaryReportGroup) {
		this._journeyReport = summaryReportGroup;
	}

	
	public CVehicleGroup getSummaryReportGroup() {
		return _summaryReportGroup;
	}
	public void setSummaryReportGroup(CVehicleGroup summaryReportGroup) {
		this._summaryReportGroup = summaryReportGroup;
	}	
	/**
	 * The chosen near vehicle and the selected near vehicle are two separate fields of the same
	 * type. Each setter changes only its own field.
	 */
	public CNearVehicle getSelectChooseNearVehicle() {
		return selectChooseNearVehicle;
	}
	public void setSelectChooseNearVehicle(CNearVehicle selectChooseNearVehicle) {
		this.selectChooseNearVehicle = selectChooseNearVehicle;
	}
	public GeoPoint getSelectedFindNearPoint() {
		return selectedFindNearPoint;
	}
	/**
	 * Stores the point in selectedFindNearPoint only, not in the stop or POI point fields,
	 * whatever the parameter name says.
	 */
	public void setSelectedFindNearPoint(GeoPoint selectedAlertGeoPoint) {
		this.selectedFindNearPoint = selectedAlertGeoPoint;
	}
	public List<CNearVehicle> getSelectedFindNearVehicles() {
		return selectedFindNearVehicles;
	}
	public void setSelectedFindNearVehicles(List<CNearVehicle> selectedFindNearVehicles) {
		this.selectedFindNearVehicles = selectedFindNearVehicles;
	}
	public CNearVehicle getSelectedNearVehicle() {
		return selectedNearVehicle;
	}
	public void setSelectedNearVehicle(CNearVehicle selectedNearVehicle) {
		this.selectedNearVehicle = selectedNearVehicle;
	}

	/**
	 * Only the two lists below start as objects, both as empty ArrayLists. Every other field
	 * begins at the Java default of false, 0 or null.
	 */
	private boolean _isDataLoaded = false;
	private int _homeDisplayChild = 0;
	private List<CVehicle> _selectedVehicles = new ArrayList<CVehicle>();
	private List<CAlert> _selectedAlerts = new ArrayList<CAlert>();
	private boolean _isVehicleFromHome;
	private Calendar _startDate;
	private Calendar _endDate;
	private boolean _isHistoryFromRouteReplay;
	private boolean _isAlertFromHome;
	private boolean _isPOIFromHome;
	private List<CJourney> _journeys;
	private CJourney _journey;
	private CVehicleReport _vehicleReport;
	private CPoi _selectedPOI;
	private GeoPoint _selectedGeoPoint;
	private Address _poiAddress;
	private GeoPoint selectedStopGeoPoint; 
	private Address stopAddress;
	private List<CNearVehicle> selectedStopNearVehicles;
	
	private String _chooseVehicleSearchKeyword;
	private CSqVehicleGroup _chooseVehicleGroup;
	private int _chooseVehicleFirstPosition;
	private int _chooseVehicleFirstTop;
	private CVehicle selectChooseVehicle;
	
	private String _vehicleSearchKeyword;
	private CVehicleGroup _vehicleGroup;
	private int _vehicleFirstPosition;
	private int _vehicleFirstTop;
	
	private String _historyVehicleSearchKeyword;
	private CVehicleGroup _historyVehicleGroup;
	private int _historyVehicleFirstPosition;
	private int _historyVehicleFirstTop;
	
	private String _alertSearchKeyword;
	private int _alertType;
	private int _alertFirstPosition;
	private int _alertFirstTop;
	
	private String _poiSearchKeyword;
	private CPoiType _poiType;
	/**
	 * These two sit with the POI fields but change only through their own accessors. Setting the
	 * POI type or keyword leaves them as they were.
	 */
	private List<Address> _searchAddresses;
	private Address _searchAddress;
	private int _poiFirstPosition;
	private int _poiFirstTop;
	
	private int _reportPeroid;
	
	private String _summaryReportUserSearchKeyword;
	private CVehicleGroup _summaryReportUser;
	private int _summaryReportUserFirstPosition;
	private int _summaryReportUserFirstTop;
	
	private CSummaryReport _summaryReport;
	private int _summaryReportPeroid;
	
	private String _journeyVehicleSearchKeyword;
	private CVehicleGroup _journeyVehicleGroup;
	private int _journeyVehicleFirstPosition;
	private int _journeyVehicleFirstTop;
	
	private CVehicle _journeyVehicle;
	private int _journeyPeroid;
	private CTravelAndStopsReport _journeyReport;
	
	private CVehicleGroup _summaryReportGroup;
	
	/**
	 * Near-vehicle search state: a point, a result list and two picked entries, all null until
	 * set.
	 */
	private CNearVehicle selectChooseNearVehicle;  
	private GeoPoint selectedFindNearPoint; 
	private List<CNearVehicle> selectedFindNearVehicles;
	private CNearVehicle selectedNearVehicle;
}
