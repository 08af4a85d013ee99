/*
 * Mutable bean for a vehicle near a location: id and label, position, description, last report
 * time, driving distance, driver name and contact, registration, event code, heading and address.
 * Latitude, longitude and distance are boxed, so each stays null until set, unlike the int id and
 * event, which default to 0.
 */
package com.ralvovex.android.spritezero.model;

import java.util.Calendar;

public class CNearVehicle {

	private int _id;
	private String _label;
	/**
	 * Boxed Float: callers must check for null before unboxing, or a NullPointerException follows.
	 */
	private Float _latitude;
	private Float _longitude;
	private String _description;
	/**
	 * The Calendar is kept by reference; mutating it elsewhere changes this object's report time.
	 */
	private Calendar _lastReportTime;
	/**
	 * Boxed Double; null until set, and unboxing a null throws.
	 */
	private Double _drivingDistanceMeter;
	private String _driverName;
	private String _driverContactNumber;
	private String _registration;
	private int _event;
	private String _heading;
	private String _address;

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String label) {
		_label = label;
	}

	public Float getLatitude() {
		return _latitude;
	}

	public void setLatitude(Float latitude) {
		_latitude = latitude;
	}

	public Float getLongitude() {
		return _longitude;
	}

	public void setLongitude(Float longitude) {
		_longitude = longitude;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public Calendar getLastReportTime() {
		return _lastReportTime;
	}

	public void setLastReportTime(Calendar lastReportTime) {
		_lastReportTime = lastReportTime;
	}

	public Double getDrivingDistanceMeter() {
		return _drivingDistanceMeter;
	}

	public void setDrivingDistanceMeter(Double drivingDistanceMeter) {
		_drivingDistanceMeter = drivingDistanceMeter;
	}

	public String getDriverName() {
		return _driverName;
	}

	public void setDriverName(String driverName) {
		_driverName = driverName;
	}

	public String getDriverContactNumber() {
		return _driverContactNumber;
	}

	public void setDriverContactNumber(String driverContactNumber) {
		_driverContactNumber = driverContactNumber;
	}

	public void setRegistration(String registration) {
		_registration = registration;
	}

	public int getEvent() {
		return _event;
	}

	public void setEvent(int event) {
		_event = event;
	}

	public String getHeading() {
		return _heading;
	}

	public void setHeading(String heading) {
		_heading = heading;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		_address = address;
	}
}
