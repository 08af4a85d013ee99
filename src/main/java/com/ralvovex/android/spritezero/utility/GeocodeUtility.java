/*
 * Wraps Android's Geocoder to look up places by name, and formats an Address as one
 * comma-separated line.
 */
package com.ralvovex.android.spritezero.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

public class GeocodeUtility
{

	public static final int MAX_ADDRESSES_TO_RETURN = 5;
	

	/**
	 * Returns at most MAX_ADDRESSES_TO_RETURN matches. Any geocoder exception, such as an
	 * IOException when no geocoding service is reachable, is logged and gives null, so callers
	 * must handle null as well as an empty list.
	 */
	public static List<Address> searchAddress(Context context, String locationName)
	{
		List<Address> addresses = null;
		Geocoder geocoder = new Geocoder(context);
		try
		{
			addresses = geocoder.getFromLocationName(locationName, MAX_ADDRESSES_TO_RETURN);
		}
		catch (Exception ex)
		{
			// Logger
			CLogger.getInstance(context).logError("Exception caught", ex);
		}
		return addresses;
	}
	public static String addressToString(Address address)
	{
		String returnString = "";
		String featureName = address.getFeatureName();
		String thoroughFare = address.getThoroughfare();
		String locality = address.getLocality();
		String adminArea = address.getAdminArea();
		String postalCode = address.getPostalCode();
		
		// The feature name and thoroughfare are added only as a pair. For example, "12", "Main
		// St", "Springfield" and no postcode give "12 Main St, Springfield"; if every part is null
		// the result is "".
		if (featureName != null && thoroughFare != null)
			returnString = returnString + featureName + " " + thoroughFare;
		if (locality != null)
		{
			if (returnString.length() > 0)
				 returnString += ", ";
			returnString = returnString + locality;
		}
		if (adminArea != null)
		{
			if (returnString.length() > 0)
				 returnString += ", ";
			returnString = returnString + adminArea;
		}
		if (postalCode != null)
		{
			if (returnString.length() > 0)
				 returnString += ", ";
			returnString = returnString + postalCode;
		}
		
		return returnString;
	}
	
}
