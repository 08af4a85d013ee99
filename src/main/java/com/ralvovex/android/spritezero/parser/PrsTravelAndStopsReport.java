package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReport;
import com.ralvovex.android.spritezero.model.CTravelAndStopsReportDetail;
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

/**
 * Parses a travel-and-stops report into a CTravelAndStopsReport. Unlike the summary parser, totals
 * and detail fields are converted to numbers and dates when their enclosing element closes.
 */
public class PrsTravelAndStopsReport extends AParser<CTravelAndStopsReport> {

	 private Context context;
	 
	 
	public PrsTravelAndStopsReport(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns null if there is no jourrep element or if anything throws, including a
	 * NumberFormatException from a malformed number. The error is logged under the
	 * PrsJourneyReport tag.
	 */
	@Override
    public CTravelAndStopsReport parse(String contents) {
		CTravelAndStopsReport journeyReport = null;
		StringReader sr = new StringReader(contents);
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			//do not resolve external entities
			try {
				// Turning off external entities stops the parser from loading outside content. A
				// reader that rejects these features keeps its defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException notSupported) {
				//the reader does not know these features
			}
			// A new handler for each call keeps field values from one document out of the next.
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource is = new InputSource(sr);
			xr.parse(is);
			journeyReport = handler.GetResult();
		}
	    catch(Exception e)
	    {
	    	CLogger.getInstance( 
	    		context).logError("PrsJourneyReport.Parse ", e);
	    }
	    finally {
	      sr.close();
	    }
	    
	    return journeyReport;
    }

	private static final String JOURNEY_REPORT_DETAIL_START_TIME = "str_time";
	private static final String JOURNEY_REPORT_DETAIL_START_LATT = "str_latt";
	private static final String JOURNEY_REPORT_DETAIL_START_LONG = "str_long";
	private static final String JOURNEY_REPORT_DETAIL_START_ADDRESS = "str_add";
	private static final String JOURNEY_REPORT_DETAIL_START_POI = "str_poi";
	private static final String JOURNEY_REPORT_DETAIL_END_TIME = "end_time";
	private static final String JOURNEY_REPORT_DETAIL_END_LATT = "end_latt";
	private static final String JOURNEY_REPORT_DETAIL_END_LONG = "end_long";
	private static final String JOURNEY_REPORT_DETAIL_END_ADDRESS = "end_add";
	private static final String JOURNEY_REPORT_DETAIL_END_POI = "end_poi";
	/**
	 * Matched by local name wherever it appears. The totals use tot_dis, so this name only feeds
	 * the current detail.
	 */
	private static final String JOURNEY_REPORT_DETAIL_DISTANCE = "dis";
	private static final String JOURNEY_REPORT_DETAIL_DURATION = "dur";
	
	private static final String JOURNEY_REPORT_IDLING = "tot_idl";
	private static final String JOURNEY_REPORT_DRIVING = "tot_drv";
	private static final String JOURNEY_REPORT_DISTANCE = "tot_dis";
	private static final String JOURNEY_REPORT_STANDING = "tot_std";
	
	private static final String ARRAY_OF_JOURNEY_REPORT_DETAIL = "jourrepdets";
	private static final String JOURNEY_REPORT = "jourrep";
	private static final String JOURNEY_REPORT_DETAIL = "jourrepdet";

	private class Handler extends DefaultHandler {
		private CTravelAndStopsReport _journeyReport = null;
		private String _totalIdling = null;
		private String _totalDriving = null;
		private String _totalDistance = null;
		private String _totalStanding = null;

		private List<CTravelAndStopsReportDetail> _journeyReportDetails = null;
		private CTravelAndStopsReportDetail _journeyReportDetail = null;
		private String _startTime = null;
		private String _startLatt = null;
		private String _startLong = null;
		private String _startAddress = null;
		private String _startPOI = null;
		private String _endTime = null;
		private String _endLatt = null;
		private String _endLong = null;
		private String _endAddress = null;
		private String _endPOI = null;
		private String _distance = null;
		private String _duration = null;

		/**
		 * Emptied at each start tag, so at an end tag it holds only that element's text, even when
		 * characters delivers it in pieces.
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
			// Only the exact text "true" counts as nil. The flag belongs to the element whose end
			// tag comes next.
			isNilValue = nil != null && nil.equals("true");
			
			if (localName.equals(JOURNEY_REPORT)) {
				_journeyReport = new CTravelAndStopsReport();
			}

			if (localName.equals(ARRAY_OF_JOURNEY_REPORT_DETAIL)) {					
				// Each jourrepdets start tag replaces the list, and any details added before it
				// are dropped.
				_journeyReportDetails = new ArrayList<CTravelAndStopsReportDetail>();
			} 
			else if (localName.equals(JOURNEY_REPORT_DETAIL)) {
				_journeyReportDetail = new CTravelAndStopsReportDetail();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			//--------------------------------
			// End content tag
			//-------------------------------
			
			if (localName.equals(JOURNEY_REPORT_IDLING)) {
				//If the field is 'Nil' then set the value to null
				_totalIdling = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DRIVING)) {
				//If the field is 'Nil' then set the value to null
				_totalDriving = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DISTANCE)) {
				//If the field is 'Nil' then set the value to null
				_totalDistance = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_STANDING)) {
				//If the field is 'Nil' then set the value to null
				_totalStanding = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT)) {
				// Null or empty text becomes 0. Anything else must parse as the target type: "125"
				// gives 125, while "12.5" for an int total throws and the whole parse returns
				// null. Distance is a float, so "12.5" gives 12.5f.
				_journeyReport.TotalIdling = _totalIdling != null && _totalIdling.length() > 0 ? Integer.parseInt(_totalIdling) : 0;
				_journeyReport.TotalDriving = _totalDriving != null && _totalDriving.length() > 0 ? Integer.parseInt(_totalDriving) : 0;
				_journeyReport.TotalDistance = _totalDistance != null && _totalDistance.length() > 0 ? Float.parseFloat(_totalDistance) : 0f;
				_journeyReport.TotalStanding = _totalStanding != null && _totalStanding.length() > 0 ? Integer.parseInt(_totalStanding) : 0;
				
				_journeyReport.JourneyReportDetails = _journeyReportDetails;
				
				// Cleared so a later jourrep does not inherit these values.
				_totalIdling = null;
				_totalDriving = null;
				_totalDistance = null;
				_totalStanding = null;
				_journeyReportDetails = null;
			}
			else if (localName.equals(ARRAY_OF_JOURNEY_REPORT_DETAIL)) {
				
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_START_TIME)) {
				//If the field is 'Nil' then set the value to null
				_startTime = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_START_LATT)) {
				//If the field is 'Nil' then set the value to null
				_startLatt = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_START_LONG)) {
				//If the field is 'Nil' then set the value to null
				_startLong = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_START_ADDRESS)) {
				//If the field is 'Nil' then set the value to null
				_startAddress = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_START_POI)) {
				//If the field is 'Nil' then set the value to null
				_startPOI = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_END_TIME)) {
				//If the field is 'Nil' then set the value to null
				_endTime = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_END_LATT)) {
				//If the field is 'Nil' then set the value to null
				_endLatt = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_END_LONG)) {
				//If the field is 'Nil' then set the value to null
				_endLong = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_END_ADDRESS)) {
				//If the field is 'Nil' then set the value to null
				_endAddress = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_END_POI)) {
				//If the field is 'Nil' then set the value to null
				_endPOI = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_DISTANCE)) {
				//If the field is 'Nil' then set the value to null
				_distance = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL_DURATION)) {
				//If the field is 'Nil' then set the value to null
				_duration = isNilValue ? null : buffer.toString();
			}
			else if (localName.equals(JOURNEY_REPORT_DETAIL)) {
				
				// Dates skip only null. An empty string is still handed to DateUtils.
				_journeyReportDetail.StartTime = _startTime != null ? DateUtils
						.xsdUtcDateTimeToJavaDate(_startTime) : null;
				
				// Missing or empty coordinates become 0f, so a coordinate of 0 looks the same as
				// one that was not sent.
				_journeyReportDetail.StartLatt = _startLatt != null && _startLatt.length() > 0 ? Float.parseFloat(_startLatt) : 0f;
				_journeyReportDetail.StartLong = _startLong != null && _startLong.length() > 0 ? Float.parseFloat(_startLong) : 0f;
				_journeyReportDetail.StartAddress = _startAddress;
				_journeyReportDetail.StartPOI = _startPOI;
				_journeyReportDetail.EndTime = _endTime != null ? DateUtils.xsdUtcDateTimeToJavaDate(_endTime) : null;
				_journeyReportDetail.EndLatt = _endLatt != null && _endLatt.length() > 0 ? Float.parseFloat(_endLatt) : 0f;
				_journeyReportDetail.EndLong = _endLong != null && _endLong.length() > 0 ? Float.parseFloat(_endLong) : 0f;
				_journeyReportDetail.EndAddress = _endAddress;
				_journeyReportDetail.EndPOI = _endPOI;
				_journeyReportDetail.Distance = _distance != null && _distance.length() > 0 ? Float.parseFloat(_distance) : 0f;
				// Duration is parsed as an int: "90" gives 90, but "90.0" throws.
				_journeyReportDetail.Duration = _duration != null && _duration.length() > 0 ? Integer.parseInt(_duration) : 0;
				
				// Depends on the list created by an enclosing jourrepdets start tag.
				_journeyReportDetails.add(_journeyReportDetail);
				// Cleared so a field missing from the next detail reads as absent instead of
				// repeating this detail's value.
				_journeyReportDetail = null;
				_startTime = null;
				_startLatt = null;
				_startLong = null;
				_startAddress = null;
				_startPOI = null;
				_endTime = null;
				_endLatt = null;
				_endLong = null;
				_endAddress = null;
				_endPOI = null;
				_distance = null;
				_duration = null;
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
		
		public CTravelAndStopsReport GetResult()
		{
			return _journeyReport;
		}
	}

}
