package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CCompanyParameters;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a CoPara XML element into a single CCompanyParameters using SAX. The Handler converts
 * each known child element to its typed value as soon as it closes, then copies all values onto
 * the result object when CoPara itself closes. Nil elements take a per-field default, while absent
 * elements keep the Handler's field initial value, so the two cases can differ. Any parsing error,
 * including an empty non-nil numeric element, is logged and parse returns null.
 */
public class PrsCompanyParameters extends AParser<CCompanyParameters>
{
	private static final String COMPANY_PARAMETERS = "CoPara";
	private static final String NORMAL_WORKING_DAY_START = "NWD_s";
	private static final String NORMAL_WORKING_DAY_END = "NWD_e";
	private static final String EXCESSIVE_TIME_AT_LOCATION = "ETL";
	private static final String EXCESSIVE_IDLING_TIME = "EIT";
	private static final String EXCESSIVE_DAILY_HOURS = "EDH";
	private static final String EXCESSIVE_IDLING_PER_DAY = "IPH";
	private static final String EXCESSIVE_DAILY_MILEAGE = "EDM";
	private static final String EXCESSIVE_ENGINE_ON = "EOT";
	private static final String POIS_ENABLED = "PoisEnabled";
	private static final String ENABLED_STRING = "Enabled";
	private static final String AVERAGE_NO_OF_STOP = "AvgNoStop";
	private static final String AVERAGE_SPEED = "AvgSpd";
	private static final String DISPLAY_DRIVER_AS = "DspDrv";
	private static final String REPORT_THRESHOLD = "RptThreshold";
	private static final String USE_ROAD_SPEED = "UseRoadSpeed";
	private static final String SPEEDING_THRESHOLD = "SpdThreshold";    
    private static final String EXCESSIVE_SPEED_VIOLATIONS = "ESV";
    private static final String DRIVER_SAFETY_BENCHMARK = "DSB";
	
	Context _context;
	
	public PrsCompanyParameters(Context context)
	{
		_context = context;
	}
	
	/**
	 * Builds a fresh SAX reader and Handler per call, so no values leak from one payload to the
	 * next.
	 */
	@Override
	public CCompanyParameters parse(String buffer)
	{
		CCompanyParameters param = null;
		StringReader str = new StringReader(buffer);
	
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			Handler handler = new Handler();
			reader.setContentHandler(handler);
			InputSource inputSource = new InputSource(str);
			reader.parse(inputSource);
		
			// Null when no CoPara element appeared, and also whenever reader.parse threw first.
			param = handler.GetResult();		
		}
		catch(Exception e)
		{
			CLogger.getInstance(_context).logError("PrsCompanyParameters.parse", e);
		}
		finally
		{
			str.close();
		}
		return param;
	}
	
	private class Handler extends DefaultHandler
	{
  	  	
    	/**
    	 * Each value is parsed immediately at its end tag and held here until the CoPara end tag
    	 * copies it onto _para.
    	 */
    	private int _normalWorkingDayStart = 0;
    	private int _normalWorkingDayEnd = 0;
    	private int _excessiveTimeAtLocation = 0;
    	private int _excessiveIdlingTime = 0;
    	private int _excessiveDailyHours = 0;
    	private int _excessiveIdlingPerDay = 0;
    	private float _excessiveDailyMileage = 0;
    	private int _excessivedEngineOn = 0;
    	private String _enabledString = null;
    	private int _averageNoOfStop = 0;
    	private float _averageSpeed = 0;    	
    	/**
    	 * Display-driver mode defaults to 1 whether the element is absent or nil.
    	 */
    	private int _displayDriverAs = 1; // default: 1
    	/**
    	 * Stays 0 when the element is absent, but a nil element sets 100, so the two cases produce
    	 * different thresholds.
    	 */
    	private int _reportThreshold = 0;
    	/**
    	 * Stored through setPoiCountWithinThreshold, not a field of the same name.
    	 */
    	private boolean _poisEnabled;
    	private boolean _useRoadSpeed = false;
    	private float _speedingThreshold;    	
    	private int _excessiveSpeedViolations;
    	private int _driverSafetyBenchmark;
    	
    	/**
    	 * Created at the CoPara start tag; values copied onto it only at its end tag, so children
    	 * closing after that end tag are not applied.
    	 */
    	private CCompanyParameters _para = null;
    	
    	/**
    	 * Taken from each element's own start tag, so at a leaf's end tag it describes that leaf.
    	 */
    	private boolean isNilValue = false;
    	private StringBuffer buffer = new StringBuffer();
    	  	   
		@Override
		public void startElement(String uri, String localName, String qName,	Attributes attributes) throws SAXException
		{		
			// Resetting at every start tag leaves the buffer holding only the current leaf's text
			// at its end tag.
			buffer.setLength(0);
			
	        String nil = getAttributeValue("nil", attributes);
	        // Only the exact text "true" counts as nil.
	        isNilValue = (nil != null && nil.equals("true"));
			
			if (localName.equals(COMPANY_PARAMETERS))
				_para = new CCompanyParameters();
		}
				
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Nil gives 0 for most numbers, 1 for DspDrv, 100 for RptThreshold, null for Enabled
			// and false for the booleans; non-nil text is parsed directly, so <EDM>12.5</EDM>
			// gives 12.5f, while an empty <ETL></ETL> throws NumberFormatException and aborts the
			// parse.
			if (localName.equals(NORMAL_WORKING_DAY_START))
				_normalWorkingDayStart = isNilValue ? 0 : Integer.parseInt(buffer.toString());
			else if (localName.equals(NORMAL_WORKING_DAY_END))
				_normalWorkingDayEnd = isNilValue ? 0 : Integer.parseInt(buffer.toString());
			else if (localName.equals(EXCESSIVE_TIME_AT_LOCATION))
				_excessiveTimeAtLocation = isNilValue ? 0 : Integer.parseInt(buffer.toString());		
			else if (localName.equals(EXCESSIVE_IDLING_TIME))
				_excessiveIdlingTime = isNilValue ? 0 : Integer.parseInt(buffer.toString());
			else if (localName.equals(EXCESSIVE_DAILY_HOURS))
				_excessiveDailyHours = isNilValue ? 0 : Integer.parseInt(buffer.toString());
			else if (localName.equals(EXCESSIVE_IDLING_PER_DAY))
				_excessiveIdlingPerDay = isNilValue ? 0 : Integer.parseInt(buffer.toString());
			else if (localName.equals(EXCESSIVE_DAILY_MILEAGE))
				_excessiveDailyMileage = isNilValue ? 0 : Float.parseFloat(buffer.toString());
			else if (localName.equals(EXCESSIVE_ENGINE_ON))
				_excessivedEngineOn = isNilValue ? 0 : Integer.parseInt(buffer.toString());	
            else if (localName.equals(EXCESSIVE_SPEED_VIOLATIONS))
                _excessiveSpeedViolations = isNilValue ? 0 : Integer.parseInt((buffer.toString()));
            else if (localName.equals(DRIVER_SAFETY_BENCHMARK))
                _driverSafetyBenchmark = isNilValue ? 0 : Integer.parseInt((buffer.toString()));
			else if (localName.equals(ENABLED_STRING))
				_enabledString = isNilValue ? null : buffer.toString();
			else if (localName.equals(AVERAGE_NO_OF_STOP))
				_averageNoOfStop = isNilValue ? 0 : Integer.parseInt(buffer.toString());
			else if (localName.equals(AVERAGE_SPEED))
				_averageSpeed = isNilValue ? 0 : Float.parseFloat(buffer.toString());
			else if (localName.equals(DISPLAY_DRIVER_AS))
				_displayDriverAs = isNilValue ? 1 : Integer.parseInt(buffer.toString());
			else if (localName.equals(REPORT_THRESHOLD))
				_reportThreshold = isNilValue ? 100 : Integer.parseInt(buffer.toString());
			else if (localName.equals(POIS_ENABLED))
				_poisEnabled = isNilValue ? false : Boolean.parseBoolean(buffer.toString());
            else if (localName.equals(USE_ROAD_SPEED))
            	_useRoadSpeed = isNilValue ? false : Boolean.parseBoolean(buffer.toString());
    		else if (localName.equals(SPEEDING_THRESHOLD))
    			_speedingThreshold = isNilValue ? 0 : Float.parseFloat(buffer.toString());
    		
			else if (localName.equals(COMPANY_PARAMETERS))
			{
			 	// This copy runs once per CoPara end tag; a NullPointerException here is
			 	// impossible only because the start tag created _para first.
			 	_para.NormalWorkingDayStart = _normalWorkingDayStart;
			 	_para.NormalWorkingDayEnd = _normalWorkingDayEnd;
			 	_para.ExcessiveTimeAtLocation = _excessiveTimeAtLocation;
			 	_para.ExcessiveIdlingTime = _excessiveIdlingTime;
			 	_para.ExcessiveDailyHours = _excessiveDailyHours;
			 	_para.ExcessiveIdlingPerDay = _excessiveIdlingPerDay;
			 	_para.ExcessiveDailyMileage = _excessiveDailyMileage;
			 	_para.ExcessivedEngineOn = _excessivedEngineOn;
			 	// The raw Enabled text is handed to the model as-is, and may be null.
			 	_para.SetEnableString(_enabledString);
			 	_para.AverageNoOfStop = _averageNoOfStop;
			 	_para.ExcessiveAverageSpeed = _averageSpeed;
			 	_para.DisplayDriverAs = _displayDriverAs;
			 	_para.ReportThreshold = _reportThreshold;
			 	_para.UseRoadSpeed = _useRoadSpeed;
			 	_para.SpeedingThreshold = _speedingThreshold;
			 	_para.ExcessiveSpeedViolations = _excessiveSpeedViolations;
			 	_para.DriverSafetyBenchmark = _driverSafetyBenchmark;
			 	// The PoisEnabled flag feeds this setter; a value of "True" parses as true because
			 	// parseBoolean ignores letter case.
			 	_para.setPoiCountWithinThreshold(_poisEnabled);
			 	// Only this value is cleared after copying; the numeric and boolean fields keep
			 	// their values, so a second CoPara in the same document would inherit any it
			 	// omits.
			 	_enabledString = null;
			}
		}
		
		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
		}
		
		@Override
		public void endDocument() throws SAXException
		{
			super.endDocument();
		}

		@Override
		public void characters(char[] chars, int start, int length) throws SAXException
		{
			buffer.append(chars, start, length);
		}
		
		/**
		 * Returns null when no CoPara element was seen.
		 */
		public CCompanyParameters GetResult()
		{
			return (_para);
		}
    }

}
