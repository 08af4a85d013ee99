package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CSummaryReport;
import com.ralvovex.android.spritezero.model.CSummaryReportVehicle;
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
 * Parses a summary report document into a CSummaryReport, with one CSummaryReportVehicle for each
 * sumrepveh element. Every value is kept as the raw element text and is not converted to a number.
 */
public class PrsSummaryReport extends AParser<CSummaryReport> {
	
	private static final String SUMMARY_REPORT_VEHICLE_DRIVING = "drv";
	private Context _context;
	
	public PrsSummaryReport(Context context)
	{
		_context = context;
	}
	
	/**
	 * Returns null when the document has no sumrep element or when anything throws during parsing.
	 * The exception is logged and no partial report is returned.
	 */
	@Override
    public CSummaryReport parse(String contents) {
		CSummaryReport courseCorrections = null;
		StringReader sr = new StringReader(contents);
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			//do not resolve external entities
			try {
				// Turning off external entities stops the parser from loading outside content
				// named in the document. A reader that rejects these features still parses, using
				// its defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException notSupported) {
				//the reader does not know these features
			}
			// A new handler for each call keeps values from one document out of the next.
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource is = new InputSource(sr);
			xr.parse(is);
			courseCorrections = handler.GetResult();
		}
	    catch(Exception e)
	    {
	    	CLogger.getInstance( _context).logError("PrsSummaryReport.Parse ", e);
	    }
	    finally {
	      // Runs on both success and failure.
	      sr.close();
	    }
	    
	    return courseCorrections;
    }
	
	private static final String SUMMARY_REPORT_VEHICLE_ENGINE = "eng";
	private static final String SUMMARY_REPORT_VEHICLE_IDLING = "idl";
	private static final String SUMMARY_REPORT_VEHICLE_STOP = "stop";
	private static final String SUMMARY_REPORT_VEHICLE_STANDING = "std";
	private static final String SUMMARY_REPORT_VEHICLE_DISTANCE = "dis";
	private static final String SUMMARY_REPORT_VEHICLE_DRIVER = "driver";
	private static final String SUMMARY_REPORT_VEHICLE_DRIVER_ID = "driverId";
	private static final String TOTAL_STOP = "tot_stop";
	private static final String TOTAL_IDLING = "tot_idl";
	private static final String TOTAL_DRIVING = "tot_drv";
	private static final String TOTAL_STANDING = "tot_std";
	private static final String TOTAL_DISTANCE = "tot_dis";
	private static final String TOTAL_ENGINE = "tot_eng";
	private static final String SUMMARY_REPORT_VEHICLE_MAX_SPEED = "spd";
	
	private static final String ARRAY_OF_SUMMARY_REPORT_VEHICLE = "sumrepvehs";
	private static final String SUMMARY_REPORT_VEHICLE = "sumrepveh";
	private static final String SUMMARY_REPORT_VEHICLE_LABEL = "lab";
	private static final String SUMMARY_REPORT = "sumrep";
	
	/**
	 * Element names are matched by local name only, whatever their nesting depth. A field element
	 * anywhere in the document overwrites the pending value of that name. Totals and vehicle
	 * fields are held here until their enclosing element closes.
	 */
	private class Handler extends DefaultHandler {
		private CSummaryReport _summaryReport = null;
		private String _totalIdling = null;
		private String _totalDriving = null;
		private String _totalStop = null;
		private String _totalStanding = null;
		private String _totalDistance = null;
		private String _totalEngine = null;

		private List<CSummaryReportVehicle> _summaryReportVehicles = null;

		private CSummaryReportVehicle _summaryReportVehicle;
		private String _vehicleLabel = null;
		private String _vehicleEngine = null;
		private String _vehicleDriving = null;
		private String _vehicleIdling = null;
		private String _vehicleStanding = null;
		private String _vehicleDistance = null;
		private String _vehicleMaxSpeed = null;
		private String _vehicleStop = null;
		private String _vehicleDriver = null;
		private String _vehicleDriverId = null;

		/**
		 * Holds only the text of the current element. It is emptied at each start tag and added to
		 * by characters, which the parser may call several times for one run of text.
		 */
		private StringBuffer buffer = new StringBuffer();
		private boolean isNilValue = false;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			//empty the string buffer
			buffer.setLength(0) ;	
			
			//check if this field has a null value
			String nil = getAttributeValue("nil", atts);
			// Only the exact text "true" marks the element as nil. The flag is reset at every
			// start tag, so it applies to the element whose end tag comes next.
			isNilValue = nil != null && nil.equals("true");
			
			if (localName.equals(SUMMARY_REPORT)) {
				_summaryReport = new CSummaryReport();
			}
			
			if (localName.equals(ARRAY_OF_SUMMARY_REPORT_VEHICLE)) {
				// Each sumrepvehs start tag makes a fresh list, so a second array element replaces
				// the earlier list.
				_summaryReportVehicles = new ArrayList<CSummaryReportVehicle>();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE)) {
    			_summaryReportVehicle = new CSummaryReportVehicle();
    		}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			//--------------------------------
			// End content tag
			//-------------------------------
			
			if (localName.equals(TOTAL_IDLING)) {
				//If the field is 'Nil' then set the value to null
				_totalIdling = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(TOTAL_DRIVING)) {
				//If the field is 'Nil' then set the value to null
				_totalDriving = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(TOTAL_STOP)) {
				//If the field is 'Nil' then set the value to null
				_totalStop = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(TOTAL_STANDING)) {
				//If the field is 'Nil' then set the value to null
				_totalStanding = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(TOTAL_DISTANCE)) {
				//If the field is 'Nil' then set the value to null
				_totalDistance = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(TOTAL_ENGINE)) {
				//If the field is 'Nil' then set the value to null
				_totalEngine = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT)) {
				// Totals are copied only here, so they must come before sumrep closes. A total
				// that never appeared stays null.
				_summaryReport.TotalIdling = _totalIdling;
				_summaryReport.TotalDriving = _totalDriving;
				_summaryReport.TotalStops = _totalStop;
				_summaryReport.TotalStanding = _totalStanding;
				_summaryReport.TotalDistance = _totalDistance;
				_summaryReport.TotalEngineOn = _totalEngine;
				_summaryReport.SummaryReportVehicles = _summaryReportVehicles;
				
				// Cleared so a later sumrep in the same document does not inherit these values.
				_totalIdling = null;
				_totalDriving = null;
				_totalStop = null;
				_totalStanding = null;
				_totalDistance = null;
				_totalEngine = null;
				_summaryReportVehicles = null;
			}
			else if (localName.equals(ARRAY_OF_SUMMARY_REPORT_VEHICLE)) {
				
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_LABEL)) {
				//If the field is 'Nil' then set the value to null
				_vehicleLabel = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_ENGINE)) {
				//If the field is 'Nil' then set the value to null
				_vehicleEngine = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_DRIVING)) {
				//If the field is 'Nil' then set the value to null
				_vehicleDriving = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_IDLING)) {
				//If the field is 'Nil' then set the value to null
				_vehicleIdling = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_STANDING)) {
				//If the field is 'Nil' then set the value to null
				_vehicleStanding = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_DISTANCE)) {
				//If the field is 'Nil' then set the value to null
				_vehicleDistance = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_MAX_SPEED)) {
				//If the field is 'Nil' then set the value to null
				_vehicleMaxSpeed = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_STOP)) {
				//If the field is 'Nil' then set the value to null
				_vehicleStop = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE_DRIVER)) {
				//If the field is 'Nil' then set the value to null
				_vehicleDriver = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals("driverId")) {
				//If the field is 'Nil' then set the value to null
				_vehicleDriverId = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SUMMARY_REPORT_VEHICLE)) {
				
				// Any field the vehicle element did not contain is passed as null.
				_summaryReportVehicle.setLabel(_vehicleLabel);
				_summaryReportVehicle.setEngineOn(_vehicleEngine);
				_summaryReportVehicle.setDriving(_vehicleDriving);
				_summaryReportVehicle.setIdling(_vehicleIdling);
				_summaryReportVehicle.setStanding(_vehicleStanding);
				_summaryReportVehicle.setDistance(_vehicleDistance);
				_summaryReportVehicle.setMaxSpeed(_vehicleMaxSpeed);
				_summaryReportVehicle.setStops(_vehicleStop);
				_summaryReportVehicle.setDriver(_vehicleDriver);
				_summaryReportVehicle.setDriverId(_vehicleDriverId);

				// Needs the list created by an enclosing sumrepvehs start tag.
				_summaryReportVehicles.add(_summaryReportVehicle);

				_summaryReportVehicle = null;

                // Cleared so values cannot carry over into the next vehicle.
                _vehicleLabel = null;
                _vehicleEngine = null;
                _vehicleDriving = null;
                _vehicleIdling = null;
                _vehicleStanding = null;
                _vehicleDistance = null;
                _vehicleMaxSpeed = null;
                _vehicleStop = null;
                _vehicleDriver = null;
                _vehicleDriverId = null;

			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			//--------------------------
			// Add content to buffer
			//-------------------------
			buffer.append(ch, start, length);
		}
		
		public CSummaryReport GetResult()
		{
			return _summaryReport;
		}
	}
}
