/*
 * Parses an XML string with SAX and returns the text directly inside the root element. It returns
 * null when the root carries nil="true" or parsing fails; failures are logged, not thrown. The
 * inner Handler tracks element depth, takes the nil flag from the root only and collects
 * characters only at depth one, so text inside child elements is left out.
 */
package com.ralvovex.android.common.parser;

import android.content.Context;

import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsString extends AParser<String> {

	private Context _context;

	public PrsString(Context context) {
		_context = context;
	}

	@Override
	public String parse(String xml) {
		String result = null;
		StringReader inStream = new StringReader(xml);
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// With external entities disabled, the parser never loads outside resources named in
			// the document.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Handler hand = new Handler();
			xr.setContentHandler(hand);
			xr.parse(new InputSource(inStream));
			// Without nil, a root with no text yields an empty string rather than null.
			if (!hand._isNil) {
				result = hand._buffer.toString();
			}
		} catch (Exception e) {
			// Any setup or parse error is logged here and leaves result null.
			CLogger.getInstance(_context).logError("PrsString.parse ", e);
		} finally {
			inStream.close();
		}
		return result;
	}

	private class Handler extends DefaultHandler {

		private StringBuffer _buffer = new StringBuffer();
		private boolean _isNil = false;
		private int _depth = 0;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Post-increment means only the root element sees depth 0, so nil attributes on
			// children are ignored.
			if (_depth++ == 0) {
				_isNil = "true".equals(getAttributeValue("nil", atts));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			_depth--;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Depth 1 is inside the root but outside any child: for <r>a<c>b</c>c</r> the buffer
			// ends as "ac".
			if (_depth == 1) {
				_buffer.append(ch, start, length);
			}
		}
	}
}
