package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CUser;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a login response into a CUser. Values are gathered from child elements and copied into
 * the user only when loginresp closes.
 */
public class PrsUser extends AParser<CUser> {
	
	private static final String LOGINRESP = "loginresp";
	private static final String LOGIN = "login";
	private static final String SPEED_UNIT = "sunit";
	private static final String NAME = "name";
	private static final String DATE_FORMAT = "datef";
	private static final String CURRENCY_UNIT = "cunit";
	private static final String KM2MILE = "km2mil";
	private static final String TIMEZONE_NAME = "tzonename";
	private static final String DISTANCE_UNIT = "dunit";
	private static final String CCODE = "ccode";
	private static final String RESULT = "result";
	private static final String BISCUIT = "biscuit";
	private static final String GUID = "guid";
	private static final String UTC = "utc";
	private static final String DST = "dst";
		
	/**
	 * Looked up once in the constructor. The report parsers instead look up the logger when an
	 * error occurs.
	 */
	private ILogger logger = null;
    
	public PrsUser(Context context)
	{
		logger = CLogger.getInstance(context);
	}
	
	/**
	 * Returns null when there is no loginresp element or when parsing throws. The exception is
	 * logged.
	 */
	@Override
    public CUser parse(String contents) {
		CUser user = null;
		StringReader sr = new StringReader(contents);
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			//do not resolve external entities
			try {
				// Turning off external entities stops outside content from being loaded. A reader
				// that rejects these features keeps its defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException notSupported) {
				//the reader does not know these features
			}
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource is = new InputSource(sr);
			xr.parse(is);
			user = handler.getResult();
		}
	    catch(Exception e)
	    {
	    	logger.logError("PrsUser.parse() ", e);
	    }
	    finally {
	      sr.close();
	    }
	    
	    return user;
    }
	
	private class Handler extends DefaultHandler {
		private CUser user = null;
		private String login;
		private String name;
		private String dateFormat;
		private String currencyUnit;
		private String speedUnit;
		private float km2Mile;
		private String timezoneName;
		private String distanceUnit;
		private String countryCode;
		private String result;
		private String biscuit;
		private String guid;
		private Date serverUtcTime;
		private int dst;

		/**
		 * Emptied at every start tag, so an end tag sees only that element's own text.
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
			// Only the exact text "true" counts as nil, for the element whose end tag comes next.
			isNilValue = nil != null && nil.equals("true");
			
			// The CUser exists only from this start tag on, so loginresp must enclose its fields.
			if (localName.equals(LOGINRESP)) {
				user = new CUser();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			//--------------------------------
			// End content tag
			//-------------------------------
			
			if (localName.equals(LOGINRESP)) {
				// Every field is copied, so an element that never appeared leaves its type
				// default: null for strings and the date, 0 for km2Mile and dst. An absent dst
				// element therefore gives 0, while a dst element that is nil or empty gives 1.
				user.setLogin(login);
				user.setName(name);
				user.setDateFormat(dateFormat);
				user.setCurrencyUnit(currencyUnit);
				user.setSpeedUnit(speedUnit);
				user.setKm2Mile(km2Mile);
				user.setTimezoneName(timezoneName);
				user.setDistanceUnit(distanceUnit);
				user.setCountryCode(countryCode);
				user.setResult(result);
				user.setBiscuit(biscuit);
				user.setGuid(guid);
				user.setServerUtcTime(serverUtcTime);
				user.setDst(dst);
			}
			else if (localName.equals(LOGIN)) {
				//If the field is 'Nil' then set the value to null
				login = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(NAME)) {
				//If the field is 'Nil' then set the value to null
				name = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(DATE_FORMAT)) {
				//If the field is 'Nil' then set the value to null
				dateFormat = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(CURRENCY_UNIT)) {
				//If the field is 'Nil' then set the value to null
				currencyUnit = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(SPEED_UNIT)) {
				//If the field is 'Nil' then set the value to null
				speedUnit = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(KM2MILE)) {
				// Text that is not a number throws NumberFormatException, and parse then returns
				// null. For example, "0.5" gives 0.5f.
				km2Mile = isNilValue ? 0f : Float.parseFloat(buffer.toString());
			}
			else if (localName.equals(TIMEZONE_NAME)) {
				//If the field is 'Nil' then set the value to null
				timezoneName = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(DISTANCE_UNIT)) {
				//If the field is 'Nil' then set the value to null
				distanceUnit = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(RESULT)) {
				//If the field is 'Nil' then set the value to null
				result = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(CCODE)) {
				//If the field is 'Nil' then set the value to null
				countryCode = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(BISCUIT)) {
				//If the field is 'Nil' then set the value to null
				biscuit = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(GUID)) {
				//If the field is 'Nil' then set the value to null
				guid = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(UTC)) {
				//If the field is 'Nil' then set the value to null
				serverUtcTime = isNilValue ? null : DateUtils.xsdUtcDateTimeToJavaDate(buffer.toString());
			}
			else if (localName.equals(DST)) {
				//a missing or empty value defaults to 1
				dst = isNilValue || buffer == null || buffer.length() <= 0 ? 1 : Integer.parseInt(buffer.toString());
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
		
		/**
		 * Null until a loginresp start tag has been seen.
		 */
		public CUser getResult()
		{
			return user;
		}
	}
	
}
