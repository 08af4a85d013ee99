/*
 * Holds a geocoding result's latitude, longitude and address, each filled through its setter.
 */
package com.ralvovex.android.spritezero.model;

public class CGeocodeResponse {

	private double _latitude;
	private double _longitude;
	private String _address;

	public void setLatitude(double latitude) {
		_latitude = latitude;
	}

	public void setLongitude(double longitude) {
		_longitude = longitude;
	}

	public void setAddress(String address) {
		_address = address;
	}
}
