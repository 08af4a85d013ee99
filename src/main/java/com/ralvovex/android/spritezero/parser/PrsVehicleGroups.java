/*
 * Converts an XML string of vehicle groups into a list of CVehicleGroup objects using a SAX
 * parser. parse sets up the reader, streams the string through the inner Handler and returns the
 * list the handler built, or null if anything throws. The handler holds the id, name, color and
 * vehicle id list of the group currently being read. At each closing vgroup tag these are copied
 * into that group and cleared, so each group's values must appear inside its own vgroup element.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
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

public class PrsVehicleGroups extends AParser<List<CVehicleGroup>> {

	private static final String CGROUP = "vgroup";

	private static final String ARRAY_OF_CVEHICLEGROUP = "ArrayOfvgroup";

	private static final String ARRAY_OF_VEHICLE_ID = "vids";  // List of VehicleIds

	private static final String VEHICLE_ID = "int";

	private static final String GROUP_ID ="id";
	
	private static final String GROUP_NAME = "name";

	private static final String GROUP_COLOR = "color";

	private Context _context;

	public PrsVehicleGroups(Context context) {
		_context=context;
	}

	@Override
	public List<CVehicleGroup> parse(String inData) {

		// Stays null if any step below throws, so callers see null rather than an empty list when
		// the input is malformed.
		List<CVehicleGroup> retList = null;
		StringReader inStream = new StringReader(inData);
		try {
			SAXParserFactory sf = SAXParserFactory.newInstance();
			SAXParser saxParser = sf.newSAXParser();
			XMLReader xr = saxParser.getXMLReader();
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Handler hand = new Handler();
			xr.setContentHandler(hand);
			InputSource inputSource = new InputSource(inStream);
			xr.parse(inputSource);
			// This is still null if the document has no ArrayOfvgroup element, because the list is
			// only created at that start tag.
			retList = hand.GetResult();
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PrsVehicleGroups.Parse ", e);
		}
		finally
		{
			inStream.close();
		}

		return retList;
	}


	/**
	 * Holds parsing state for one document; parse creates a new instance for each call, so no
	 * state carries over between calls.
	 */
	private class Handler extends DefaultHandler {


		private List<CVehicleGroup> _groupList  =  null;
		private CVehicleGroup _group = null;
		private String _groupId = null;
		private String _groupName = null;
		private String _groupColor = null;
		private List<Integer> _vehicleIdList = null;
		private String _vehicleId = null;
		/**
		 * Holds the text received since the most recent start tag. characters may deliver one
		 * element's text in several chunks, so the chunks are appended here.
		 */
		private StringBuffer buffer = new StringBuffer();
		private boolean isNilValue = false;

		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) throws SAXException {
			buffer.setLength(0);  	// clear buffer

			// check for nil
			String nil =PrsVehicleGroups.this.getAttributeValue("nil",atts);
			// Recomputed at every start tag, so when a leaf element's end tag arrives the flag
			// describes that element.
			isNilValue= (nil != null && nil.equals("true"));

			// The group list, the current group and the vehicle id list are created only at their
			// own start tags; end tags read before those start tags would find them null.
			if (name.equals(ARRAY_OF_CVEHICLEGROUP))  _groupList = new ArrayList<CVehicleGroup>();
			else if (name.equals(CGROUP)) 		_group = new CVehicleGroup();
			else if (name.equals(ARRAY_OF_VEHICLE_ID)) _vehicleIdList = new ArrayList<Integer>();
		}

		@Override
		public void endElement(String uri, String name, String qName)
		throws SAXException {


			if(name.equals(ARRAY_OF_CVEHICLEGROUP)) {
			} else if(name.equals(GROUP_ID)) {
				_groupId = isNilValue ? null : buffer.toString();
			} else if(name.equals(GROUP_NAME)) {
				_groupName = isNilValue ? null : buffer.toString(); 
			} else if(name.equals(GROUP_COLOR)) {
				_groupColor = isNilValue ? null : buffer.toString();  
			}else if(name.equals(VEHICLE_ID)) {
				_vehicleId = isNilValue ? null : buffer.toString();
				// Nil or empty int entries are skipped. A non-numeric value makes parseInt throw;
				// the exception reaches parse, which logs it and returns null.
				if ( _vehicleId != null && _vehicleId.length() > 0 )
					_vehicleIdList.add(Integer.parseInt(_vehicleId));
				_vehicleId = null; 	// reset value
			}else if(name.equals(ARRAY_OF_VEHICLE_ID)) {
			} else if(name.equals(CGROUP)) {
				_group.setGroupName(_groupName);
				_group.setGroupColour(_groupColor);
				// A missing or empty id becomes 0; for example, "" gives 0 and "12" gives 12.
				_group.setGroupId((_groupId != null && _groupId.length() > 0 ) ? Integer.parseInt(_groupId) : 0);
				_group.setVehicleIds(_vehicleIdList);
				_groupList.add(_group);

				// Cleared so the next group starts empty. The id list object now belongs to the
				// stored group, so a new list is created at the next vids start tag.
				_group =null;
				_groupName = null;
				_groupColor = null;
				_groupId = null;
				_vehicleIdList = null;

			} 

		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			buffer.append(ch, start, length); // append to buffer
		}

		public List<CVehicleGroup> GetResult() {
			return _groupList;
		}
	}
}
