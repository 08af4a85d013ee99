/*
 * Static helpers that convert between Android Address objects, map GeoPoints and display strings.
 */
package com.ralvovex.android.common.extensions;

import android.location.Address;

import com.google.android.maps.GeoPoint;

public class AddressExt {
	
	public static String getAddress(Address address, String unknownAddressMessage)
	{
		String ret = unknownAddressMessage;
		if(address != null && !StringExt.IsNullOrWhiteSpace(address.getAddressLine(0)))
		{
			ret = address.getAddressLine(0);
			if(!StringExt.IsNullOrWhiteSpace(address.getAddressLine(1)))
			{
				ret += ", " + address.getAddressLine(1);
			}
			if(!StringExt.IsNullOrWhiteSpace(address.getAddressLine(2)))
			{
				ret += ", " + address.getAddressLine(2);
			}
			
			if(!StringExt.IsNullOrWhiteSpace(address.getCountryCode()))
			{
				ret += ", " + address.getCountryCode();
			}
		}
		
		return ret;
	}
	
	public static Address Create(GeoPoint point) {
		// GeoPoint stores microdegrees, so 51500000 becomes 51.5.
		return Create(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}

	public static Address Create(double latitude, double longitude) {
		Address result = new Address(null);
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		return result;
	}
	
	public static GeoPoint toGeoPoint(Address address)
	{
		// The int cast truncates toward zero, so 51.5000009 becomes 51500000.
		return new GeoPoint((int)(address.getLatitude()*1E6), (int)(address.getLongitude()*1E6));
	}
}
