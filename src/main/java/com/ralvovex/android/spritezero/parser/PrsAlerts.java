package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an ArrayOfAlert XML payload into a list of CAlert objects with SAX. The Handler stores
 * each child element's text as a raw string and converts the strings only when the enclosing Alert
 * element closes. Missing or nil numbers become 0, the boolean becomes false, text fields stay
 * null, and empty or missing posted and road speeds become null. Any exception, including one
 * malformed number in a single alert, discards the whole result and returns null after logging.
 */
public class PrsAlerts extends AParser<List<CAlert>>{

	private static final String VEHICLE_ID = "vid";
	private static final String VEHICLE_LABEL = "vname";
	private static final String ALERT_ID = "aid";
	private static final String ALERT_NAME = "aname";
	private static final String ALERT_TYPE_KEY = "atype";
	private static final String POI_ID = "pid";
	private static final String DESCRIPTION = "des";
	private static final String LATT = "lat";
	private static final String LONG = "lon";
	private static final String ADDRESS = "add";
	private static final String SPEED = "spd";
	private static final String HEADING = "head";
	private static final String TIMESTAMP = "time";
	private static final String DURATION = "dur";
	private static final String IS_CONFIRMED = "iscon";
	private static final String COMMENT = "com";
	private static final String POSITION_POSTED_SPEED = "pstSpd";
	private static final String POSITION_ROAD_SPEED = "roadSpd";
	
	/**
	 * The list only exists once this root element has opened; an Alert closing before that makes
	 * the add throw, and parse then returns null.
	 */
	private static final String ARRAY_OF_CALERT = "ArrayOfAlert";
	private static final String CALERT = "Alert";
	
	private Context context;
	
	public PrsAlerts(Context context) {
		this.context = context;
	}
	
    /**
     * A new parser and Handler are built per call, so one PrsAlerts can be reused across payloads.
     */
    @Override
    public List<CAlert> parse(String buffer) {
    	List<CAlert> alerts = null;
		StringReader str = new StringReader(buffer);
		try {
	        SAXParserFactory factory = SAXParserFactory.newInstance(); 
	        SAXParser parser = factory.newSAXParser();
	        XMLReader reader = parser.getXMLReader();
	        Handler handler = new Handler();
	        reader.setContentHandler(handler);
	        InputSource inputSource = new InputSource(str);
	        reader.parse(inputSource);
	        
	        // Reached only when the whole document parsed without an exception; otherwise alerts
	        // stays null.
	        alerts = handler.GetResult();		
		} catch (Exception e) {
			CLogger.getInstance(context).logError("PrsAlerts.Parse ", e);
		} finally {
			str.close();
		}
       return alerts;
    }
    
    private class Handler extends DefaultHandler {
  	  	
    	/**
    	 * Created at the ArrayOfAlert start tag and returned as-is, so an input with no such
    	 * element yields null, not an empty list.
    	 */
    	private List<CAlert> _alertList = null;
    	private CAlert _alert = null;
    	     			
		//elements of the entry
    	private String _alertID = null;
    	/**
    	 * These hold raw text until the Alert end tag; a null means the element was absent or
    	 * marked nil.
    	 */
    	private String _vehicleID = null;
    	private String _vehicleLabel = null;
    	private String _alertName = null;
    	private String _alertType = null;    	
    	private String _poiID = null;
    	private String _description = null;
    	private String _latt = null;
    	private String _long = null;
    	private String _address = null;
    	private String _speed = null;
    	private String _heading = null;
    	private String _timestamp = null;
    	private String _duration = null;
    	private String _isConfirmed = null;
    	private String _comment = null;
    	private String _postedSpeed = null;
    	private String _roadSpeed = null;
    	
    	/**
    	 * Collects character chunks for the current element; it is reset only at start tags.
    	 */
    	private StringBuffer buffer = new StringBuffer();
    	/**
    	 * Set from the start tag of each element, so at a leaf's end tag it reflects that same
    	 * leaf's nil attribute.
    	 */
    	private boolean isNilValue = false;
    	  	   
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {		
			buffer.setLength(0);
			
	        String nil = getAttributeValue("nil", attributes);
	        // Only the exact text "true" marks a value as nil; "TRUE" or "1" do not.
	        isNilValue = (nil != null && nil.equals("true"));
			
			if (localName.equals(ARRAY_OF_CALERT))
				_alertList = new ArrayList<CAlert>();
			else if (localName.equals(CALERT))
				_alert = new CAlert();
			
		}
				
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			
			// Each leaf stores its text, or null when nil; for example <spd>55</spd> sets _speed
			// to "55", and <aid nil="true"/> leaves _alertID null, which becomes alert id 0.
			if (localName.equals(ALERT_ID))
				_alertID = isNilValue ? null : buffer.toString();				
			else if (localName.equals(VEHICLE_ID))
				_vehicleID = isNilValue ? null : buffer.toString();		
			else if (localName.equals(VEHICLE_LABEL))
				_vehicleLabel = isNilValue ? null : buffer.toString();
			else if (localName.equals(ALERT_TYPE_KEY))
				_alertType = isNilValue ? null : buffer.toString();	
			else if (localName.equals(ALERT_NAME))
				_alertName = isNilValue ? null : buffer.toString();
			else if (localName.equals(POI_ID))
				_poiID = isNilValue ? null : buffer.toString();		
			else if (localName.equals(DESCRIPTION))
				_description = isNilValue ? null : buffer.toString();	
			else if (localName.equals(LATT))
				_latt = isNilValue ? null : buffer.toString();
			else if (localName.equals(LONG))
				_long = isNilValue ? null : buffer.toString();	
			else if (localName.equals(ADDRESS))
				_address = isNilValue ? null : buffer.toString();	
			else if (localName.equals(SPEED))
				_speed = isNilValue ? null : buffer.toString();			
			else if (localName.equals(HEADING))
				_heading = isNilValue ? null : buffer.toString();	
			else if (localName.equals(TIMESTAMP))
				_timestamp = isNilValue ? null : buffer.toString();		
			else if (localName.equals(DURATION))
				_duration = isNilValue ? null : buffer.toString();	
		    else if (localName.equals(IS_CONFIRMED))
				_isConfirmed = isNilValue ? null : buffer.toString();	
			else if (localName.equals(COMMENT))
				_comment = isNilValue ? null : buffer.toString();
            else if (localName.equals(POSITION_POSTED_SPEED))
                _postedSpeed = isNilValue ? null : buffer.toString();
            else if (localName.equals(POSITION_ROAD_SPEED))
                _roadSpeed = isNilValue ? null : buffer.toString();
			else if (localName.equals(CALERT)){
			 	 // Integer.parseInt throws on empty or non-numeric text, such as an empty <aid/>,
			 	 // and that aborts the entire parse.
			 	 _alert.setAlertID((_alertID != null) ? Integer.parseInt(_alertID) : 0);
			 	 _alert.setVehicleID((_vehicleID != null) ? Integer.parseInt(_vehicleID) : 0);
				 _alert.setVehicleLabel(_vehicleLabel);
				 _alert.setAlertName(_alertName);
				 _alert.setAlertType((_alertType != null) ? Integer.parseInt(_alertType) : 0);
			 	 _alert.setPoiID((_poiID != null) ? Integer.parseInt(_poiID) : 0);
				 _alert.setDescription(_description);
				 // A missing lat or lon becomes 0.0, which is indistinguishable from a real zero
				 // coordinate.
				 _alert.setLatitude((_latt != null) ? Double.parseDouble(_latt) : 0.0d);
				 _alert.setLongitude((_long != null) ? Double.parseDouble(_long) : 0.0d);
				 _alert.setAddress(_address);
				 // Speed and heading are passed through as text with no numeric parsing.
				 _alert.setSpeed(_speed);
				 _alert.setHeading(_heading);
				 // A non-null timestamp is converted from XSD UTC date-time text via DateUtils; a
				 // missing one leaves the timestamp null.
				 _alert.setTimestamp((_timestamp != null) ? DateUtils.xsdUtcDateTimeToJavaDate(_timestamp) : null);
			 	 _alert.setDuration((_duration != null) ? Integer.parseInt(_duration) : 0);
				 // Boolean.parseBoolean yields true only for "true" in any letter case; any other
				 // text gives false.
				 _alert.setConfirmed((_isConfirmed != null) ? Boolean.parseBoolean(_isConfirmed) : false);
				 _alert.setComment(_comment);
                 // Unlike the fields above, an empty string is also treated as absent here, so
                 // <roadSpd></roadSpd> yields null instead of throwing; "42.5" yields 42.5f.
                 _alert.setRoadSpeed((_roadSpeed != null && _roadSpeed.length() > 0) ? Float.parseFloat(_roadSpeed) : null);
                 _alert.setPostedSpeed((_postedSpeed != null && _postedSpeed.length() > 0) ? Float.parseFloat(_postedSpeed) : null);
				 // The same _alert object is added once, and the next Alert start tag replaces the
				 // reference with a fresh instance.
				 _alertList.add(_alert);
				 
				 // Clearing every field keeps an element missing from the next alert from
				 // inheriting this alert's value.
				 _alertID = _vehicleID = _vehicleLabel = _alertName = _alertType = _poiID = _description = null;
				 _latt = _long = _speed = _heading = _timestamp = _duration = _isConfirmed = _comment = null;
				 _address = _postedSpeed = _roadSpeed = null;
			}
		}
		
				
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void characters(char[] chars, int start, int length)
				throws SAXException {
			buffer.append(chars, start, length);
		}
		
		
		/**
		 * Null when no ArrayOfAlert element was seen; empty when the root held no Alert elements.
		 */
		public List<CAlert> GetResult(){		  		
			return _alertList;
		}		
    }
}
