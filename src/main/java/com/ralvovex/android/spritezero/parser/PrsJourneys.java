/*
 * Turns an XML document of journeys into a list of CJourney objects with a SAX parser. parse feeds
 * the string to the inner Handler, which gathers each leaf element's text, keeps it as a raw
 * string when the element closes, and converts those strings into a CJourney when the enclosing
 * journey element closes. The list exists only once the ArrayOfjourney element has started, so
 * journeys must sit inside it. Any failure while parsing, including a bad number in a field, is
 * logged and parse returns null.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CJourney;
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

public class PrsJourneys extends AParser<List<CJourney>>
{		
	/**
	 * Element names compared with each SAX localName; one journey is built from the start, stop,
	 * dur, dst and idl children.
	 */
	private static final String ARRAY_OF_JOURNEY = "ArrayOfjourney";	
	private static final String JOURNEY = "journey";
	private static final String JOURNEY_STARTTIME = "start";
	private static final String JOURNEY_STOPTIME = "stop";
	private static final String JOURNEY_DURATION = "dur";
	private static final String JOURNEY_DISTANCE = "dst";
	private static final String JOURNEY_IDLING = "idl";

	private Context context;
	
	public PrsJourneys(Context creatorContext)
	{
		this.context = creatorContext;
	}

	@Override
	public List<CJourney> parse(String content)
	{		
		// Stays null unless the whole document parses, so a partly built list is never returned.
		List<CJourney> result = null;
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
			// Exceptions thrown inside the Handler callbacks, such as NumberFormatException from a
			// numeric field, propagate out of xr.parse and are caught here.
			CLogger.getInstance(context).logError("PrsHistories.Parse ", e);
		}
		finally
		{
			reader.close();
		}
		return result;
	}

	private class Handler extends DefaultHandler
	{		
		private List<CJourney> _histories = null;		
		private CJourney _journey = null;
		private String _startTime = null;
		private String _stopTime = null;
		private String _duration = null;
		private String _distance = null;
		private String _idling = null;
		private StringBuffer buffer = new StringBuffer();
		private boolean isNilValue = false;

		public void startDocument() throws SAXException
		{
			super.startDocument();
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
		{
			// Clearing the buffer at every start tag means that at the matching end tag it holds
			// only that leaf element's text; characters may arrive in several chunks, which is why
			// they are appended.
			buffer.setLength(0);	
			String nils = getAttributeValue("nil", atts);
			// Only a nil attribute equal to "true" marks the value as absent; the flag is
			// overwritten at the next start tag, so at a leaf's end tag it belongs to that leaf.
			isNilValue = (nils != null) && (nils.equals("true"));
			if (localName.equals(ARRAY_OF_JOURNEY))
			{
				_histories = new ArrayList<CJourney>();				
			}
			else
			{
				if (localName.equals(JOURNEY))
				{
					_journey = new CJourney();
					// Resetting the raw values stops a field missing from this journey from
					// inheriting the previous journey's value.
					_startTime = null;
					_stopTime = null;
					_duration = null;
					_distance = null;
					_idling = null;
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if (localName.equals(ARRAY_OF_JOURNEY))
			{
				// don't do anything
			}
			else if (localName.equals(JOURNEY))
			{
				// A nil or missing start or stop element leaves the raw string null and gives a
				// null date.
				_journey.setStartTime(_startTime != null ? DateUtils.xsdUtcDateTimeToJavaDate(_startTime) : null);
				_journey.setStopTime(_stopTime != null ? DateUtils.xsdUtcDateTimeToJavaDate(_stopTime) : null);
				// Absent, nil or empty numbers fall back to 0; for example <dur>125</dur> gives
				// 125 and <dst/> gives 0.0.
				_journey.setDuration(_duration != null && _duration.length() > 0  ? Integer.parseInt(_duration) : 0);
				_journey.setDistance(_distance != null && _distance.length() > 0  ? Float.parseFloat(_distance) : 0);
				_journey.setIdling(_idling != null && _idling.length() > 0  ? Integer.parseInt(_idling) : 0);
				_histories.add(_journey);
			}
			else if (localName.equals(JOURNEY_STARTTIME))
			{
				_startTime = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_STOPTIME))
			{
				_stopTime = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_DURATION))
			{
				_duration = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_DISTANCE))
			{
				_distance = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_IDLING))
			{
				_idling = isNilValue ? null : buffer.toString();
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

		public List<CJourney> GetResult()
		{
			return _histories;
		}
	}
}
