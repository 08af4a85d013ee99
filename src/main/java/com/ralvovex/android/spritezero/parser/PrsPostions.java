/*
 * Parses an XML array of vehicle positions into a list of CPosition with a SAX parser. The Handler
 * keeps each leaf element's text as a raw string while a position element is open, gathers the
 * string children of a ptos element into a list, and converts everything when the position element
 * closes before adding it to the list created at ArrayOfposition. Raw values are reset at the
 * start of each position. Any parsing or conversion failure is logged and parse returns null.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CPosition;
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

public class PrsPostions extends AParser<List<CPosition>>
{	
	private static final String ARRAY_OF_CPOSITION = "ArrayOfposition";
	private static final String CPOSITION = "position";
	private static final String POSITION_VEHICLE = "vid";
	private static final String POSITION_EVENT = "event";
	private static final String POSITION_TIME = "lpt";
	private static final String POSITION_LATITUDE = "la";
	private static final String POSITION_LONGITUDE = "lo";
	private static final String POSITION_ADDRESS = "add";
	private static final String POSITION_SPEED = "spd";
	private static final String POSITION_HEADING = "head";
	private static final String POSITION_PTOs = "ptos";
	private static final String POSITION_PTO = "string";
	private static final String POSITION_ROAD_SPEED = "roadSpd";
	private static final String POSITION_POSTED_SPEED = "pstSpd";
	private static final String POSITION_CLOSEST_PLACE = "place";

	/**
	 * Kept so the logger is fetched only when a parse fails.
	 */
	private Context context;
	
	public PrsPostions(Context creatorContext)
	{
		this.context = creatorContext;
	}

	public List<CPosition> parse(String content)
	{		
		// Stays null unless the whole document parses, so a partly built list is never returned.
		List<CPosition> result = null;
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
			result = handler.GetResult();
		}
		catch (Exception e)
		{
			CLogger.getInstance(context).logError("PrsPostions.Parse ", e);
		}
		finally
		{
			reader.close();
		}
		return result;
	}

	private class Handler extends DefaultHandler
	{		
		private List<CPosition> _positions = null;		
		private CPosition _position = null;
		private String _vehicle = null;
		private String _event = null;
		private String _time = null;
		private String _latitude = null;
		private String _longitude = null;
		private String _address = null;
		private String _speed = null;
		private String _heading = null;
		/**
		 * Stays null for a position without a ptos element, so setPTOs then receives null rather
		 * than an empty list.
		 */
		private List<String> _ptos = null;
		private String _postedSpeed = null;
		private String _roadSpeed = null;
		private String _closestPlace = null;
		private StringBuffer buffer = new StringBuffer();
		private boolean isNilValue = false;

		public void startDocument() throws SAXException
		{
			super.startDocument();
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
		{
			// Clearing the buffer at each start tag leaves it holding only the closing leaf's
			// text; chunks from characters are appended.
			buffer.setLength(0);	
			String nils = getAttributeValue("nil", atts);
			// Only nil="true" marks the value as absent; the flag is replaced at each start tag,
			// so it belongs to the leaf being closed.
			isNilValue = (nils != null) && (nils.equals("true"));
			if (localName.equals(ARRAY_OF_CPOSITION))
			{
				_positions = new ArrayList<CPosition>();				
			}
			else
			{
				if (localName.equals(CPOSITION))
				{
					_position = new CPosition();
					// Resetting every raw value, and the PTO list below, stops a field missing
					// from this position from inheriting the previous position's value.
					_vehicle = _event = _time = _latitude = _longitude = _address = null;
					_speed = _heading = _postedSpeed = _roadSpeed = _closestPlace = null;
					_ptos = null;
				}
				else if (localName.equals(POSITION_PTOs))
				{
					// A fresh list for each ptos element; each of its string children is added as
					// it closes.
					_ptos = new ArrayList<String>();
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if (localName.equals(ARRAY_OF_CPOSITION))
			{
				// don't do anything
			}
			else if (localName.equals(CPOSITION))
			{
				// Vehicle id, event, latitude, longitude and speed fall back to 0 when absent, nil
				// or empty, while road and posted speed stay null; for example <spd>42.5</spd>
				// gives 42.5f and <roadSpd/> gives null.
				_position.setVehicleID(_vehicle != null && _vehicle.length() > 0 ? Integer.parseInt(_vehicle) : 0);
				_position.setEvent(_event != null && _event.length() > 0  ? Integer.parseInt(_event) : 0);
				// A nil or missing time element gives a null date; any other text goes to
				// DateUtils.
				_position.setTime(_time != null ? DateUtils.xsdUtcDateTimeToJavaDate(_time) : null);
				_position.setLatitude(_latitude != null && _latitude.length() > 0  ? Float.parseFloat(_latitude) : 0);
				_position.setLongitude(_longitude != null && _longitude.length() > 0  ? Float.parseFloat(_longitude) : 0);				
				_position.setAddress(_address);
				_position.setSpeed(_speed != null && _speed.length() > 0  ? Float.parseFloat(_speed) : 0);
				// Heading is the only value trimmed; the other text values are kept exactly as
				// received.
				_position.setHeading(_heading != null ? _heading.trim() : null);
				_position.setPTOs(_ptos);
				_position.setRoadSpeed(_roadSpeed != null && _roadSpeed.length() > 0  ? Float.parseFloat(_roadSpeed) : null);
				_position.setPostedSpeed(_postedSpeed != null && _postedSpeed.length() > 0 ? Float.parseFloat(_postedSpeed) : null);
				_position.setClosestPlace(_closestPlace);				
				_positions.add(_position);
			}
			else if (localName.equals(POSITION_VEHICLE))
			{
				_vehicle = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_EVENT))
			{
				_event = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_TIME))
			{
				_time = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_LATITUDE))
			{
				_latitude = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_LONGITUDE))
			{
				_longitude = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_ADDRESS))
			{
				_address = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_SPEED))
			{
				_speed = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_HEADING))
			{
				_heading = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_POSTED_SPEED))
			{
				_postedSpeed = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_ROAD_SPEED))
			{
				_roadSpeed = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(POSITION_CLOSEST_PLACE))
			{
				_closestPlace = isNilValue ? null : buffer.toString();
			}
			else if (!localName.equals(POSITION_PTOs) && localName.equals(POSITION_PTO))
			{
				// Nil strings are skipped, and a string element met before this position's ptos
				// element starts is dropped because _ptos is still null.
				if (_ptos != null && !isNilValue)
				{
					_ptos.add(buffer.toString());
				}
			}
		}

		public void endDocument() throws SAXException
		{
			super.endDocument();
		}

		public void characters(char[] ch, int start, int length) throws SAXException
		{
			buffer.append(ch, start, length);
		}

		public List<CPosition> GetResult()
		{
			return _positions;
		}
	}
}
