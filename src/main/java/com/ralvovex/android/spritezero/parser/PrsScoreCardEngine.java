/*
 * Streams the reply through SAX and builds one engine on/off item from the child values recorded
 * before the item's end tag. The handler clears a shared text buffer at every start tag and, at
 * each end tag, keeps that text in the field named by the tag. When a RepItmEOnOff end tag arrives
 * and no item exists yet, those kept strings are converted into the item. Child values therefore
 * have to close before their item's end tag to count.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CReportItemEngineOnOff;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser for the engine on/off score card: the first RepItmEOnOff item. Missing or unreadable
 * periods mark it as not available.
 */
public class PrsScoreCardEngine extends AParser<CReportItemEngineOnOff>
{
	private static final String ENGINEONOFF = "RepItmEOnOff";
	private static final String ONPERIOD = "on";
	private static final String OFFPERIOD = "off";
	private static final String VEHICLE = "lab";
	private static final String RANK = "rank";
	private static final String PERCENT = "pct";
	private static final String NOT_AVAILABLE = "na";

	private Context _context;

	public PrsScoreCardEngine(Context context)
	{
		_context = context;
	}

	@Override
	public CReportItemEngineOnOff parse(String xml)
	{
		StringReader reader = new StringReader(xml);
		CReportItemEngineOnOff result = null;
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// The same external-entity settings as PrsString.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(reader));
			// Null when no RepItmEOnOff end tag was seen; parse failures are logged and also give
			// null.
			result = handler._item;
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PrsScoreCardEngine.Parse ", e);
		} finally {
			reader.close();
		}
		return result;
	}

	private class Handler extends DefaultHandler
	{
		/**
		 * One buffer for all elements, cleared only at start tags. For <on>120</on> it holds "120"
		 * at the end tag, but text after a nested child adds to the child's text.
		 */
		private StringBuffer buffer = new StringBuffer();
		private CReportItemEngineOnOff _item;
		private String _on;
		private String _off;
		private String _vehicle;
		private String _rank;
		private String _percent;
		private String _notAvailable;
		/**
		 * Follows the nil attribute of the most recent start tag, which for leaf values such as on
		 * and off is their own.
		 */
		private boolean isNilValue = false;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			buffer.append(ch, start, length);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			buffer.setLength(0);
			String nil = getAttributeValue("nil", attributes);
			isNilValue = (nil != null && nil.equals("true"));
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// A nil element yields null rather than the empty buffer text.
			String value = isNilValue ? null : buffer.toString();
			// Only the first item is built; later RepItmEOnOff elements do not replace it.
			if (localName.equals(ENGINEONOFF) && _item == null) {
				_item = new CReportItemEngineOnOff();
				_item.VehicleLabel = _vehicle;
				// parseBoolean(null) is false, so a missing na means available unless a number
				// fails below.
				_item.DataNotAvailable = Boolean.parseBoolean(_notAvailable);
				try {
					// Rank and percent default to 0 when absent, but on and off are required,
					// since parseInt(null) throws NumberFormatException. Example: on "120" with
					// off absent gives EngineOnPeriod 120 and DataNotAvailable true.
					_item.EngineOnOffRank = (_rank != null ? Integer.parseInt(_rank) : 0);
					_item.EngineOnPercent = (_percent != null ? Float.parseFloat(_percent) : 0);
					_item.EngineOnPeriod = Integer.parseInt(_on);
					_item.EngineOffPeriod = Integer.parseInt(_off);
				} catch (NumberFormatException e) {
					_item.DataNotAvailable = true;
				}
			} else if (localName.equals(ONPERIOD)) {
				_on = value;
			} else if (localName.equals(OFFPERIOD)) {
				_off = value;
			} else if (localName.equals(VEHICLE)) {
				_vehicle = value;
			} else if (localName.equals(RANK)) {
				_rank = value;
			} else if (localName.equals(PERCENT)) {
				_percent = value;
			} else if (localName.equals(NOT_AVAILABLE)) {
				_notAvailable = value;
			}
		}
	}
}
