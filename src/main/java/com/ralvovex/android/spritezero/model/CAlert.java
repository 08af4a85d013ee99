/*
 * Mutable bean for one alert: the vehicle that raised it, a name and an int type, a description
 * and a place, speed and heading as text, a time and duration, a confirmed flag and a comment.
 * Every field keeps its Java default until its setter runs. isSpeedingAlert is the only method
 * that derives a value, by testing the type code.
 */
package com.ralvovex.android.spritezero.model;

import java.util.Date;

public class CAlert extends CRoadDetails {

	private int _alertID;
	private int _vehicleID;
	private String _vehicleLabel;
	private String _alertName;
	private int _alertType;
	private int _poiID;
	private String _description;
	private double _latitude;
	private double _longitude;
	private String _address;
	/**
	 * Speed and heading are kept as strings here, not numbers.
	 */
	private String _speed;
	private String _heading;
	/**
	 * The Date is stored and returned as the same object, so a change made through either
	 * reference shows in both.
	 */
	private Date _timestamp;
	private int _duration;
	private boolean _confirmed;
	private String _comment;

	public int getAlertID() {
		return _alertID;
	}

	public void setAlertID(int alertID) {
		_alertID = alertID;
	}

	public int getVehicleID() {
		return _vehicleID;
	}

	public void setVehicleID(int vehicleID) {
		_vehicleID = vehicleID;
	}

	public String getVehicleLabel() {
		return _vehicleLabel;
	}

	public void setVehicleLabel(String vehicleLabel) {
		_vehicleLabel = vehicleLabel;
	}

	public String getAlertName() {
		return _alertName;
	}

	public void setAlertName(String alertName) {
		_alertName = alertName;
	}

	public int getAlertType() {
		return _alertType;
	}

	public void setAlertType(int alertType) {
		_alertType = alertType;
	}

	public void setPoiID(int poiID) {
		_poiID = poiID;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public double getLatitude() {
		return _latitude;
	}

	public void setLatitude(double latitude) {
		_latitude = latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	public void setLongitude(double longitude) {
		_longitude = longitude;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		_address = address;
	}

	public String getSpeed() {
		return _speed;
	}

	public void setSpeed(String speed) {
		_speed = speed;
	}

	public String getHeading() {
		return _heading;
	}

	public void setHeading(String heading) {
		_heading = heading;
	}

	public Date getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(Date timestamp) {
		_timestamp = timestamp;
	}

	public void setDuration(int duration) {
		_duration = duration;
	}

	public boolean isConfirmed() {
		return _confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		_confirmed = confirmed;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public boolean isSpeedingAlert() {
		// True only when the type code equals 8. Any other value, including the default 0 of an
		// unset type, gives false.
		return _alertType == 8;
	}
}
