/*
 * Turns a geocoding XML response into a CGeocodeResponse with latitude, longitude and address.
 * parse runs a SAX pass over the string with a fresh Handler. The handler creates the response at
 * the geo start tag and fills it as the lt, ln and addr elements close, using the text gathered
 * since each element opened. Errors are logged and make parse return null.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CGeocodeResponse;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsGeocodeResponse extends AParser<CGeocodeResponse> {

	private static final String GEORESPONSE = "geo";
	private static final String ADDRESS = "addr";
	private static final String LATT = "lt";
	private static final String LONG = "ln";
	/**
	 * Looked up once from the context in the constructor and reused for every parse error.
	 */
	private ILogger logger = null;

	public PrsGeocodeResponse(final Context context) {
		this.logger = CLogger.getInstance(context);
	}

	@Override
	public CGeocodeResponse parse(final String xml) {
		final StringReader reader = new StringReader(xml);
		CGeocodeResponse geocodeResponse = null;
		try {
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			final SAXParser sp = spf.newSAXParser();
			final XMLReader xr = sp.getXMLReader();

			// External entities resolve to empty content instead of being fetched
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			final Handler _handler = new Handler();
			xr.setContentHandler(_handler);

			final InputSource inputSource = new InputSource(reader);

			xr.parse(inputSource);
			// Null when no geo element was seen.
			geocodeResponse = _handler.getResult();

		} catch (Exception e) {
			this.logger.logError("Exception caught", e);
		} finally {
			reader.close();
		}
		return geocodeResponse;
	}

	private class Handler extends DefaultHandler {

		private CGeocodeResponse geocodeResponse = null;
		private StringBuffer buffer = new StringBuffer();
		/**
		 * Reflects the nil attribute of the element opened most recently, which for the leaf lt,
		 * ln and addr elements is the one now closing.
		 */
		private boolean isNilValue = false;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			this.buffer.setLength(0);

			// The attribute lookup comes from the enclosing parser, reached through
			// PrsGeocodeResponse.this.
			String nilValue = PrsGeocodeResponse.this.getAttributeValue("nil", attributes);
			this.isNilValue = (nilValue != null ? nilValue.equals("true") : false);

			if (localName.equals(GEORESPONSE)) {
				this.geocodeResponse = new CGeocodeResponse();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			double value = 0;

			if (localName.equals(GEORESPONSE)) {
				// Nothing to do when the root element closes
			} else if (localName.equals(LATT)) {
				// Nil or empty text becomes 0. Text such as "52.37" parses to 52.37, and
				// non-numeric text throws, which fails the whole parse.
				value = (this.isNilValue ? 0 : (this.buffer.toString().length() > 0 ? Double.parseDouble(this.buffer
						.toString()) : 0));
				// A leaf outside a geo element finds geocodeResponse null here, and the resulting
				// exception makes parse return null.
				this.geocodeResponse.setLatitude(value);
			} else if (localName.equals(LONG)) {
				value = (this.isNilValue ? 0 : (this.buffer.toString().length() > 0 ? Double.parseDouble(this.buffer
						.toString()) : 0));
				this.geocodeResponse.setLongitude(value);
			} else if (localName.equals(ADDRESS)) {
				// A nil address becomes null, while an empty one is stored as an empty string.
				this.geocodeResponse.setAddress((!this.isNilValue ? this.buffer.toString() : null));
			}

		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void characters(char[] chars, int start, int length) throws SAXException {
			this.buffer.append(chars, start, length);
		}

		public CGeocodeResponse getResult() {
			return this.geocodeResponse;
		}
	}
}
