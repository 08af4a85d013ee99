/*
 * Reads a distance matrix XML response into a list of distances in meters, one entry per element
 * tag in document order. The top-level status must read OK for a list to be created. Each element
 * then contributes its distance value when its own status is OK, and null otherwise. The Handler
 * writes straight into the outer result field, and parse returns that field, or null after a
 * logged exception.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsDistanceMatrix extends AParser<List<Integer>> {

	/**
	 * Handler assigns and fills this field directly while parsing. parse returns null when an
	 * exception has stopped parsing.
	 */
	private List<Integer> result = null;
	private Context context;

	public PrsDistanceMatrix(Context context) {
		this.context = context;
	}

	@Override
	public List<Integer> parse(String xml) {
		StringReader reader = new StringReader(xml);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// External entities resolve to empty content instead of being fetched
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			Handler handler = new Handler();
			xr.setContentHandler(handler);

			InputSource inputSource = new InputSource(reader);
			xr.parse(inputSource);
			// Null when the top-level status was missing or not OK.
			this.result = handler.GetResult();
		} catch (Exception e) {
			CLogger.getInstance(this.context).logError("PrsDriverStatus.Parse ", e);
			this.result = null;
		} finally {
			reader.close();
		}
		return result;
	}

	private class Handler extends DefaultHandler {

		private StringBuffer buffer = new StringBuffer();
		/**
		 * Tells a row status inside an element apart from the top-level status, which closes
		 * outside any element.
		 */
		private boolean inElementElement = false;
		/**
		 * Restricts value reads to the distance block, so the value of any other block inside the
		 * same element is ignored.
		 */
		private boolean inDistanceElement = false;
		private boolean rowStatusOk = false;
		private int valueMeters = 0;

		@Override
		public void characters(char[] chars, int start, int length) throws SAXException {
			this.buffer.append(chars, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			this.buffer.setLength(0);
			if (localName.equals("element")) {
				this.inElementElement = true;
			} else if (localName.equals("distance")) {
				this.inDistanceElement = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals("distance")) {
				this.inDistanceElement = false;
			} else if (localName.equals("status")) {
				if (!this.inElementElement) {
					// Elements that close while result is null are dropped, so this top-level
					// status must come before them.
					String temp = this.buffer.toString();
					if (temp != null && temp.equals("OK")) {
						result = new ArrayList<Integer>();
					} else {
						result = null;
					}
				} else if (this.inElementElement) {
					String temp = this.buffer.toString();
					this.rowStatusOk = (temp != null && temp.equals("OK"));
				}
			} else if (this.inDistanceElement && localName.equals("value")) {
				String temp = this.buffer.toString();
				// Empty value text is stored as -1.
				this.valueMeters = (temp != null && temp.length() > 0 ? Integer.parseInt(temp) : -1);
			} else if (localName.equals("element")) {
				if (result != null) {
					// An element whose status is OK and whose distance value is 1532 adds 1532.
					// One with any other status adds null, which keeps list positions aligned with
					// elements.
					result.add((this.rowStatusOk ? this.valueMeters : null));
				}
				this.inElementElement = false;
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		public List<Integer> GetResult() {
			return result;
		}
	}
}
