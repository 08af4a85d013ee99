/*
 * Converts an XML string of vehicles into a list of CVehicle objects using a SAX parser. parse
 * sets up the reader, runs the inner Handler over the string and returns its list, or null when
 * parsing throws. The handler keeps one pending field per vehicle property, filled as each leaf
 * element closes. When a vehicle element closes, these fields are copied into a new CVehicle, the
 * vehicle is added to the list, and the fields are reset.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CVehicle;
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

public class PrsVehicles extends AParser<List<CVehicle>>
{

	private static final String CVEHICLE = "vehicle";

	private static final String ARRAY_OF_CVehicle = "ArrayOfvehicle";

	private static final String VEHICLE_ID = "id";
	
	private static final String VEHICLE_LABEL = "lab";

	private static final String DRIVER_NAME = "drvName";
	
	private static final String DRIVER_ID = "drvId";
	
	private static final String DRIVER_CONTACT_NUMBER = "dcn";
	
	private static final String HAS_GARMIN = "hg";
	
	private static final String DRIVER_EMAIL = "dem";
	
	private Context _context;

	public PrsVehicles(Context context) {
		_context=context;
	}

	@Override
	public List<CVehicle> parse(String inData) {

		// Left null if any step throws; the error is logged and null is returned instead of a
		// partial list.
		List<CVehicle> retList = null;
		StringReader inStream = new StringReader(inData);
		try {
			SAXParserFactory sf = SAXParserFactory.newInstance();
			SAXParser saxParser = sf.newSAXParser();
			XMLReader xr = saxParser.getXMLReader();
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Handler hand = new Handler();
			xr.setContentHandler(hand);
			InputSource inputSource = new InputSource(inStream);
			xr.parse(inputSource);
			retList = hand.GetResult();
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PrsVehicles.Parse ", e);
		}
		finally
		{
			inStream.close();
		}

		return retList;
	}


	private class Handler extends DefaultHandler {

		/**
		 * Created only at the ArrayOfvehicle start tag, so GetResult returns null for a document
		 * without that wrapper.
		 */
		private List<CVehicle> _vehicles  =  null;
		private CVehicle _vehicle = null;
		private String _vehicleID = null;
		private String _label = null;
		private String _driverName = null;
		private String _driverId = null;
		private StringBuffer buffer = new StringBuffer();
		private String _driverContactNumber = null;
		/**
		 * Holds the default used when a vehicle has no hg element, and the value it is reset to
		 * after each vehicle.
		 */
		private boolean _hasGarmin = false;
		private String _driverEmail = null;
		private boolean isNilValue = false;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) throws SAXException {
			buffer.setLength(0);  	// clear buffer
			
			// check for nil
			String nil =PrsVehicles.this.getAttributeValue("nil",atts);
			// Applies to the element whose start tag was just read, which for a leaf element is
			// the one handled at its end tag.
			isNilValue= (nil != null && nil.equals("true"));
			
			if (name.equals(ARRAY_OF_CVehicle)) _vehicles = new ArrayList<CVehicle>();
			else if (name.equals(CVEHICLE)) 	_vehicle = new CVehicle();
		}

		@Override
		public void endElement(String uri, String name, String qName)
		throws SAXException {
			if(name.equals(ARRAY_OF_CVehicle)) {
			} else if(name.equals(CVEHICLE)) {
				// A missing or empty id becomes 0. A non-numeric id throws; parse catches the
				// exception and returns null for the whole document.
				_vehicle.setId((_vehicleID != null && _vehicleID.length() > 0 ) ? Integer.parseInt(_vehicleID) : 0);
				_vehicle.setLabel(_label);
				_vehicle.setDriverId(_driverId);
				_vehicle.setDriverName(_driverName);
				_vehicle.setDriverContactNumber(_driverContactNumber);
				_vehicle.setHasGarmin(_hasGarmin);
				_vehicle.setDriverEmail(_driverEmail);
				_vehicles.add(_vehicle);
				// Every pending field is reset here; without the reset, a vehicle that omits an
				// element would inherit the previous vehicle's value.
				_vehicleID = null;
				_label = null;
				_driverId = null;
				_driverName = null;
				_driverContactNumber = null;
				_hasGarmin = false;
				_driverEmail = null;
			} else if (name.equals(VEHICLE_ID)) {
				_vehicleID = isNilValue ? null : buffer.toString();
			} else if(name.equals(VEHICLE_LABEL)) {
				_label = isNilValue ? null : buffer.toString();
			} else if(name.equals(DRIVER_ID)) {
				_driverId= isNilValue ? null : buffer.toString();
			} else if(name.equals(DRIVER_NAME)) {
				_driverName = isNilValue ? null : buffer.toString(); 
			} else if(name.equals(DRIVER_CONTACT_NUMBER)) {
				_driverContactNumber = isNilValue ? null : buffer.toString();  
			} else if(name.equals(DRIVER_EMAIL)) {
				_driverEmail = isNilValue ? null : buffer.toString();  
			} else if(name.equals(HAS_GARMIN)) {
				String buf = buffer.toString();
				
				// Nil or empty text gives false. Otherwise Boolean.parseBoolean returns true only
				// for "true" in any letter case, so "1" or "yes" also give false.
				if ( isNilValue || buf == null || buf.length() <= 0 )	
					_hasGarmin = false;
				else
					_hasGarmin = Boolean.parseBoolean(buf);  
			}
			
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {

			// The buffer is cleared at each start tag, so for a leaf element it holds only that
			// element's text when its end tag arrives.
			buffer.append(ch, start, length); // append to buffer
		}

		public List<CVehicle> GetResult() {

			return _vehicles;
		}
	}
}
