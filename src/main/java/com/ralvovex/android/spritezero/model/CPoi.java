/*
 * Mutable bean for a point of interest: id and object id, name, address, contact name and number,
 * note, a polygon held as text, latitude and longitude, its type, a favourite flag and an action
 * code. Nothing here parses the polygon string or interprets the action value; both are stored as
 * given.
 */
package com.ralvovex.android.spritezero.model;

public class CPoi {

	private int _id;
	private int _objectId;
	private String _name;
	private String _address;
	private String _contactName;
	private String _contactNumber;
	private String _note;
	private String _polygon;
	private double _latitude;
	private double _longitude;
	/**
	 * Held by reference, so one CPoiType object may be shared by many points; null until set.
	 */
	private CPoiType _poiType;
	private boolean _favourite;
	/**
	 * Plain int with default 0; no values are defined in this class.
	 */
	private int _action;

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public int getObjectId() {
		return _objectId;
	}

	public void setObjectId(int objectId) {
		_objectId = objectId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		_address = address;
	}

	public String getContactName() {
		return _contactName;
	}

	public void setContactName(String contactName) {
		_contactName = contactName;
	}

	public String getContactNumber() {
		return _contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		_contactNumber = contactNumber;
	}

	public String getNote() {
		return _note;
	}

	public void setNote(String note) {
		_note = note;
	}

	public String getPolygon() {
		return _polygon;
	}

	public void setPolygon(String polygon) {
		_polygon = polygon;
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

	public CPoiType getPoiType() {
		return _poiType;
	}

	public void setPoiType(CPoiType poiType) {
		_poiType = poiType;
	}

	public boolean isFavourite() {
		return _favourite;
	}

	public void setFavourite(boolean favourite) {
		_favourite = favourite;
	}

	public int getAction() {
		return _action;
	}

	public void setAction(int action) {
		_action = action;
	}
}
