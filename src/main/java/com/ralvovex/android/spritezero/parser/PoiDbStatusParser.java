/*
 * Parses an XML status document into one CPoiDbStatus using a SAX parser built fresh on each call
 * to parse. The Handler fills its status object as element end tags arrive, then parse takes the
 * result from it. Handler.startDocument must run before any text arrives because it creates both
 * the buffer and the status object; the SAX reader always calls it first. Any parse or handler
 * exception is logged and parse returns null instead of a partial object.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CPoiDbStatus;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PoiDbStatusParser extends AParser<CPoiDbStatus> {

	/**
	 * The field is static, so every constructor call replaces it and all instances log through the
	 * logger of the most recently supplied Context.
	 */
	private static CLogger logger = null;

	public PoiDbStatusParser(Context context) {
		logger = CLogger.getInstance(context);
	}

	@Override
	public CPoiDbStatus parse(String content) {

		CPoiDbStatus result = null;
		StringReader str = new StringReader(content);

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// A new Handler per call means no text or status carries over from an earlier parse.
			Handler handler = new Handler();
			reader.setContentHandler(handler);
			InputSource inputSource = new InputSource(str);
			reader.parse(inputSource);

			// This step is skipped when reader.parse throws, so result stays null on malformed
			// input.
			result = handler.getPoiDbStatus();

		} catch (Exception e) {
			logger.logError("Parse exception", e);
		} finally {
			str.close();
		}

		return result;
	}

	private class Handler extends DefaultHandler {

		static final String AMAZON_BUCKET = "AmazonBucket";
		static final String STATUS = "status";
		static final String FILE_NAME = "FileName";

		private CPoiDbStatus poiDbStatus = null;
		private StringBuffer buffer = null;

		public CPoiDbStatus getPoiDbStatus() {
			return poiDbStatus;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			// Text can arrive in several chunks for one element, so chunks are appended rather
			// than assigned.
			buffer.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);

			// Element names are matched case-insensitively, so "status" and "Status" both set the
			// status; any other element is ignored apart from clearing the buffer below.
			if (localName.equalsIgnoreCase(AMAZON_BUCKET)) {
				poiDbStatus.setAmazonBucket(buffer.toString());
			} else if (localName.equalsIgnoreCase(STATUS)) {
				poiDbStatus.setStatus(buffer.toString());
			} else if (localName.equalsIgnoreCase(FILE_NAME)) {
				poiDbStatus.setFileName(buffer.toString());
			}

			// Clearing here drops the text of the element that just closed, so whitespace between
			// tags is not prepended to the next value.
			buffer.setLength(0);
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			// Clearing at each start tag means the buffer at a leaf's end tag holds only that
			// leaf's own text.
			buffer.setLength(0);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();

			buffer = new StringBuffer();
			poiDbStatus = new CPoiDbStatus();
		}

	}

}
