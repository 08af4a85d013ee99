/*
 * Parses an XML document of point-of-interest changes into one CPoiChanges holding a timestamp and
 * a list of CPoi. The root poichanges element creates the result and its empty list; each Poi
 * element creates a CPoi that its child elements fill directly as they close, and the CPoi is
 * appended when Poi closes. An id inside a type element is resolved to a POI type through the
 * injected IPoiTypeFactory, while any other id is the POI's own id. Any failure, including a bad
 * number or timestamp, is logged and parse returns null.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPoiChanges;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsPoiChanges extends AParser<CPoiChanges>
{	
	// Main
	private static final String POICHANGES = "poichanges";
	private static final String TIMESTAMP = "timestamp";
	
	// Individual poi
	private static final String POI = "Poi";
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String LATT = "lt";
	private static final String LONG = "ln";
	private static final String NAME = "name";
	private static final String ADDRESS = "addr";
	private static final String CONTACT_NAME = "cname";
	private static final String CONTACT_NUMBER = "cnum";
	private static final String NOTE = "note";
	private static final String ACTION = "action";
	private static final String POLYGON = "polygon";
	private static final String OBJECT_ID = "oid";
	
	private ILogger logger = null;
	/**
	 * Supplied by the caller and used to turn a numeric POI type id into a type object.
	 */
	private IPoiTypeFactory poiTypeFactory = null;
	
	public PrsPoiChanges(Context creatorContext, IPoiTypeFactory poiTypeFactory)
	{
		logger = CLogger.getInstance(creatorContext);
		this.poiTypeFactory = poiTypeFactory;
	}

	public CPoiChanges parse(String content)
	{	
		// Stays null unless the whole document parses, so a partial change set is never returned.
		CPoiChanges result = null;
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
			result = handler.getResult();
		}
		catch (Exception e)
		{
			logger.logError("Exception caught", e);
		}
		finally
		{
			reader.close();
		}
		return result;
	}

	private class Handler extends DefaultHandler
	{
		private CPoiChanges poiChanges = null;
		private CPoi poi = null;
		private StringBuffer buffer = new StringBuffer();
		private boolean isNilValue = false;
		/**
		 * True between the start and end of a type element, so that an id tag inside it is read as
		 * the type id rather than the POI id.
		 */
		private boolean inPoiTypeElement = false;
		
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
			isNilValue = (nils != null) && (nils.equals("true"));
			if (localName.equals(POICHANGES))
			{
				// Create a new CPoiChanges and a new pois list
				poiChanges = new CPoiChanges();
				// The list is created only here, so Poi elements must come after the root start
				// tag.
				poiChanges.setPois(new ArrayList<CPoi>());
			}
			else
			{
				if (localName.equals(POI))
				{
					// Unlike the other parsers, no raw strings are kept; each child element writes
					// straight into this CPoi when it closes.
					poi = new CPoi();
				}
				else
				{
					if (localName.equals(TYPE))
					{
						inPoiTypeElement = true;
					}
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			if (localName.equals(POICHANGES))
			{
				// Top level tag, finish up if needed
			}
			else if (localName.equals(POI))
			{
				// Poi subtree is complete, just store the completed Poi in the poi list
				poiChanges.getPois().add(poi);
			}
			else if(localName.equals(TYPE))
			{
				inPoiTypeElement = false;
			}
			else if (localName.equals(ID))
			{
				if(inPoiTypeElement)
				{
					// Don't do anything if the tag is null
					if ( ! isNilValue && buffer != null && buffer.toString().length() > 0)
					{
						// A nil or empty type id leaves the POI type unset; otherwise, for
						// example, <type><id>3</id></type> passes 3 to getById.
						int poiTypeId = Integer.parseInt(this.buffer.toString());
						poi.setPoiType(poiTypeFactory.getById(poiTypeId));
					}
				}
				else
				{
					// This id must belong to the Poi element, so don't test the inPoiTypeElement
					poi.setId(isNilValue || buffer == null || buffer.toString().length() == 0 ? -1 : 
						Integer.parseInt(this.buffer.toString()));
				}
			}
			else if (localName.equals(LATT))
			{				
				// Latitude and longitude fall back to 0.0 when nil or empty.
				poi.setLatitude(isNilValue || buffer == null || buffer.toString().length() == 0 ? 0.0 : Double.parseDouble(this.buffer.toString()));
			}
			else if (localName.equals(LONG))
			{
				poi.setLongitude(isNilValue || buffer == null || buffer.toString().length() == 0 ? 0.0 : Double.parseDouble(this.buffer.toString()));
			}
			else if (localName.equals(NAME))
			{
				// Text fields become null only when nil; an empty element yields an empty string.
				poi.setName(isNilValue ? null : this.buffer.toString());
			}
			else if (localName.equals(ADDRESS))
			{
				poi.setAddress(isNilValue ? null : this.buffer.toString());
			}
			else if (localName.equals(CONTACT_NAME))
			{
				poi.setContactName(isNilValue ? null : this.buffer.toString());
			}
			else if (localName.equals(CONTACT_NUMBER))
			{
				poi.setContactNumber(isNilValue ? null : this.buffer.toString());
			}
			else if (localName.equals(NOTE))
			{
				poi.setNote(isNilValue ? null : this.buffer.toString());
			}
			else if (localName.equals(ACTION))
			{
				// Action falls back to -1 when nil or empty, otherwise it is parsed as an int.
				poi.setAction(isNilValue || buffer == null || buffer.toString().length() == 0 ? -1 : 
					Integer.parseInt(this.buffer.toString()));
			}
			else if(localName.equals(POLYGON))
			{
				poi.setPolygon(isNilValue ? null : this.buffer.toString());
			}
			else if(localName.equals(OBJECT_ID))
			{
				// Object id falls back to -1 when nil or empty.
				poi.setObjectId(isNilValue || (buffer == null | buffer.toString().length() <= 0) ? -1 : Integer.parseInt(this.buffer.toString()));
			}
			else if (localName.equals(TIMESTAMP))
			{
				// The timestamp can be found in the root of the xml, so put it under that tag
				// And set it to null if the timestamp tag isnil.
				try
				{
					// An empty timestamp also yields null; a conversion failure aborts the whole
					// parse, so POIs already collected are discarded.
					poiChanges.setTimestamp(isNilValue || (buffer == null | buffer.toString().length() <= 0) ? null : 
						DateUtils.xsdUtcDateTimeToJavaDate(buffer.toString()) );
				}
				catch (Exception e)
				{
					// Throw the exception up to the main Try to handle
					throw new SAXException(e);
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

		public CPoiChanges getResult()
		{
			return this.poiChanges;
		}
	}
}
