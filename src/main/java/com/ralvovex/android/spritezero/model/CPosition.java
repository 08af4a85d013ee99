/*
 * Serializable mutable bean for one vehicle position report: vehicle id, event code, time, float
 * latitude, longitude and speed, address, heading as text, a string list named pTOs, and the
 * closest place.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class CPosition extends CRoadDetails implements Serializable {

	/**
	 * Fixed version id; serialized data carrying a different value is rejected when read back.
	 */
	private static final long serialVersionUID = 1L;

	private int _vehicleID;
	private int _event;
	/**
	 * The Date is kept by reference, not copied.
	 */
	private Date _time;
	private float _latitude;
	private float _longitude;
	private String _address;
	private float _speed;
	private String _heading;
	/**
	 * Serialization uses whatever List was set. A list that isn't Serializable makes writing this
	 * object throw NotSerializableException.
	 */
	private List<String> _pTOs;
	private String _closestPlace;

	public int getVehicleID() {
		return _vehicleID;
	}

	public void setVehicleID(int vehicleID) {
		_vehicleID = vehicleID;
	}

	public int getEvent() {
		return _event;
	}

	public void setEvent(int event) {
		_event = event;
	}

	public Date getTime() {
		return _time;
	}

	public void setTime(Date time) {
		_time = time;
	}

	public float getLatitude() {
		return _latitude;
	}

	public void setLatitude(float latitude) {
		_latitude = latitude;
	}

	public float getLongitude() {
		return _longitude;
	}

	public void setLongitude(float longitude) {
		_longitude = longitude;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		_address = address;
	}

	public float getSpeed() {
		return _speed;
	}

	public void setSpeed(float speed) {
		_speed = speed;
	}

	public String getHeading() {
		return _heading;
	}

	public void setHeading(String heading) {
		_heading = heading;
	}

	public List<String> getPTOs() {
		return _pTOs;
	}

	public void setPTOs(List<String> pTOs) {
		_pTOs = pTOs;
	}

	public String getClosestPlace() {
		return _closestPlace;
	}

	public void setClosestPlace(String closestPlace) {
		_closestPlace = closestPlace;
	}
}
