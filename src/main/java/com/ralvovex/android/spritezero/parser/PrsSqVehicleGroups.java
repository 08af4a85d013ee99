package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CSqVehicle;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the vehicle group tree: vgroup (id, name, vids/int, subgroups/vgroup). Returns the
 * outermost group; every group gets a subgroup list.
 */
public class PrsSqVehicleGroups extends AParser<CSqVehicleGroup> {

	private static final String CGROUP = "vgroup";

	private static final String ARRAY_OF_VEHICLE_ID = "vids";

	private static final String VEHICLE_ID = "int";

	private static final String GROUP_ID = "id";

	private static final String GROUP_NAME = "name";

	private Context _context;

	public PrsSqVehicleGroups(Context context) {
		_context = context;
	}

	@Override
	public CSqVehicleGroup parse(String inData) {
		CSqVehicleGroup result = null;
		StringReader inStream = new StringReader(inData);
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Handler hand = new Handler();
			xr.setContentHandler(hand);
			xr.parse(new InputSource(inStream));
			result = hand._root;
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PrsSqVehicleGroups.Parse ", e);
		} finally {
			inStream.close();
		}
		return result;
	}

	private class Handler extends DefaultHandler {

		private Stack<CSqVehicleGroup> _groups = new Stack<CSqVehicleGroup>();
		private CSqVehicleGroup _root = null;
		private StringBuffer buffer = new StringBuffer();
		private boolean isNilValue = false;

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
			buffer.setLength(0);
			String nil = getAttributeValue("nil", atts);
			isNilValue = (nil != null && nil.equals("true"));

			if (name.equals(CGROUP)) {
				CSqVehicleGroup group = new CSqVehicleGroup();
				group.setSubGroups(new ArrayList<CSqVehicleGroup>());
				// A nested group joins the group it sits in
				if (!_groups.isEmpty()) _groups.peek().getSubGroups().add(group);
				_groups.push(group);
			} else if (name.equals(ARRAY_OF_VEHICLE_ID)) {
				_groups.peek().setVehicles(new ArrayList<CSqVehicle>());
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException {
			String value = isNilValue ? null : buffer.toString();
			if (name.equals(GROUP_ID)) {
				_groups.peek().setId((value != null && value.length() > 0) ? Integer.parseInt(value) : 0);
			} else if (name.equals(GROUP_NAME)) {
				_groups.peek().setName(value);
			} else if (name.equals(VEHICLE_ID)) {
				// Nil or empty entries are skipped
				if (value != null && value.length() > 0) {
					CSqVehicle vehicle = new CSqVehicle();
					vehicle.setId(Integer.parseInt(value));
					_groups.peek().getVehicles().add(vehicle);
				}
			} else if (name.equals(CGROUP)) {
				// The outermost group is closed last
				_root = _groups.pop();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			buffer.append(ch, start, length);
		}
	}
}
