/*
 * Parses an XML list of nearby vehicles into CNearVehicle objects with a SAX parser. The Handler
 * keeps one raw string per vehicle field, set as each leaf element closes, converts them all when
 * the mnrveh element closes, appends the vehicle to the list created at ArrayOfmnrveh, and then
 * clears every field. parse returns that list, or null after logging if parsing fails at any
 * point.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CNearVehicle;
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

public class PrsNearestVehicles extends AParser<List<CNearVehicle>>
{
	private static final String ARRAY_OF_VEHICLE = "ArrayOfmnrveh";
	private static final String VEHICLE = "mnrveh";
	private static final String VEHICLE_OBJ_ID = "void";
	private static final String LATT = "lt";
	private static final String LONG = "ln";
	private static final String LABEL = "lb";
	private static final String REG = "rg";
	private static final String DESCRIPTION = "dc";
	private static final String LAST_REPORT_TIME = "dt";
	private static final String DRIVING_DISTANCE = "dist";
	private static final String DRIVER_NAME = "dn";
	private static final String DRIVER_CONTACT_NUMBER = "dcn";
	private static final String EVENT = "ev";
	private static final String HEADING = "hd";
	
	/**
	 * Obtained once in the constructor and reused by every parse call.
	 */
	CLogger logger = null;
	public PrsNearestVehicles(Context creatorContext)
	{
		this.logger = CLogger.getInstance(creatorContext);
	}

	public List<CNearVehicle> parse(String content)
	{		
		// Stays null unless the whole document parses, so a partly built list is never returned.
		List<CNearVehicle> result = null;
		StringReader reader = new StringReader(content);
		try
		{			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource inputSource = new InputSource(reader);
			xr.parse(inputSource);
			result = handler.getNearestVehicleList();
		}
		catch (Exception e)
		{
			// Also reached when a numeric field fails to parse inside the Handler, since that
			// exception propagates out of xr.parse.
			logger.logError("Parse exception", e);
		}
		finally
		{
			reader.close();			
		}
		return result;
	}

	private class Handler extends DefaultHandler
	{		
		/**
		 * Created when ArrayOfmnrveh starts, so vehicle elements must appear inside it.
		 */
		List<CNearVehicle> results;
		CNearVehicle veh;
		private String id = null;
		private String latitude = null;
		private String longitude = null;
		private String label = null;
		private String registration = null;
		private String description = null;
		private String lastReportTime = null;
		private String drivingDistance = null;
		private String driverName = null;
		private String driverContactNumber = null;
		private String event = null;
		private String heading = null;
		private StringBuffer buffer = new StringBuffer();
		private boolean isNilValue = false;

		public void characters(char[] ch, int start, int length) throws SAXException
		{
			buffer.append(ch, start, length);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
		{
			// Clearing the buffer at each start tag leaves it holding only the closing leaf's text
			// at its end tag; chunks from characters are appended.
			buffer.setLength(0);
			String nils = getAttributeValue("nil", atts);
			// Only nil="true" marks the value as absent; the flag is replaced at every start tag,
			// so it belongs to the leaf being closed.
			isNilValue = (nils != null) && (nils.equals("true"));
			if (localName.equals(ARRAY_OF_VEHICLE))
			{
				results = new ArrayList<CNearVehicle>();
			}
			else
			{
				if (localName.equals(VEHICLE))
				{
					// Raw field strings are not reset here; they were cleared when the previous
					// vehicle closed.
					veh = new CNearVehicle();
				}
			}
		}

		public void endDocument() throws SAXException
		{
			super.endDocument();
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if (localName.equals(ARRAY_OF_VEHICLE))
			{

			}
			else if (localName.equals(VEHICLE))
			{
				// Defaults differ per field: id and event fall back to 0, while latitude,
				// longitude, report time and driving distance stay null when absent, nil or empty.
				// For example <lt>-33.9</lt> gives -33.9f and <lt/> gives null. Text fields are
				// passed through unchanged, including empty strings.
				veh.setId(id != null && id.length() > 0 ? Integer.parseInt(id) : 0);
				veh.setLabel(label);
				veh.setLatitude(latitude != null && latitude.length() > 0 ? Float.parseFloat(latitude) : null);
				veh.setLongitude(longitude != null && longitude.length() > 0 ? Float.parseFloat(longitude) : null);
				veh.setDescription(description);
				// DateUtils turns the report time into a UTC Calendar.
				veh.setLastReportTime(lastReportTime != null && lastReportTime.length() > 0 ? DateUtils.xsdUtcDateTimeToJavaUtcCalendar(lastReportTime) : null);
				veh.setDrivingDistanceMeter(drivingDistance != null && drivingDistance.length() > 0 ? Double.parseDouble(drivingDistance) : null);
				veh.setDriverName(driverName);
				veh.setDriverContactNumber(driverContactNumber);
				veh.setRegistration(registration);
				veh.setEvent(event != null && event.length() > 0 ? Integer.parseInt(event) : 0);
				veh.setHeading(heading);
				
				results.add(veh);
				// Reset CNearVehicle
				id = null;
				label = null;
				latitude = null;
				longitude = null;
				registration = null;
				description = null;
				lastReportTime = null;
				drivingDistance = null;
				driverName = null;
				driverContactNumber = null;
				event = null;
				heading = null;
				veh = null;
			}
			else if (localName.equals(VEHICLE_OBJ_ID))
			{
				// Each leaf stores null when marked nil, otherwise the buffered text exactly as
				// received, with no trimming.
				id = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(LATT))
			{
				latitude = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(LONG))
			{
				longitude = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(LABEL))
			{
				label = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(REG))
			{
				registration = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(DESCRIPTION))
			{
				description = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(LAST_REPORT_TIME))
			{
				lastReportTime = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(DRIVING_DISTANCE))
			{
				drivingDistance = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(DRIVER_NAME))
			{
				driverName = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(DRIVER_CONTACT_NUMBER))
			{
				driverContactNumber = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(EVENT))
			{
				event = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(HEADING))
			{
				heading = isNilValue ? null : buffer.toString();
			}
		}

		public void startDocument() throws SAXException
		{
			super.startDocument();
		}

		public List<CNearVehicle> getNearestVehicleList()
		{
			return results;
		}
	}
}
