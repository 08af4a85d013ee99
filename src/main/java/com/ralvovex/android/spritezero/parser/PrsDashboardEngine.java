/*
 * Parses an engine on/off dashboard XML document with a SAX handler into a CDashboardEngineOnOff.
 * The result holds the vehicle amount, the engine-on total and a list of per-vehicle on/off
 * periods. Each call to parse builds a fresh reader and Handler, feeds the whole string through,
 * and returns whatever dashboard the handler built. The handler keeps the text of the latest
 * element in a buffer and the pending leaf values in fields; each closing container tag turns
 * those values into integers on the object it opened and clears them. Any exception is logged and
 * turns the result into null.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.AParser;
import com.ralvovex.android.spritezero.model.CDashboardEngineOnOff;
import com.ralvovex.android.spritezero.model.CReportItemEngineOnOff;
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

public class PrsDashboardEngine extends AParser<CDashboardEngineOnOff> {

    private static final String CDASHBOARD_ENGINEONOFF = "EOnOff";
    private static final String VEHILE_AMOUNT = "EOnOffVehMount";
    private static final String TOTAL = "EOnOffEOn";
    private static final String ARRAY_OF_ENGINEONOFF = "LstRepItmEOnOff";

    private static final String ENGINEONOFF = "RepItmEOnOff";
    private static final String ENGINEONOFF_ONPERIOD = "on";
    private static final String ENGINEONOFF_OFFPERIOD = "off";
    private static final String DISTANCETRAVELLED_VEHILCE = "lab";

    /**
     * Used only to reach the logger when parsing fails.
     */
    private Context _context;

    public PrsDashboardEngine(Context context) {
        this._context = context;
    }

    @Override
    public CDashboardEngineOnOff parse(final String xml) {
        final StringReader reader = new StringReader(xml);
        CDashboardEngineOnOff engionOnOff = null;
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

            // A new handler per call keeps the parse state of one document from leaking into the
            // next.
            Handler _handler = new Handler();
            xr.setContentHandler(_handler);

            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);
            // Null when the document never opened an EOnOff element.
            engionOnOff = _handler.GetResult();
        } catch (Exception e) {
            CLogger.getInstance(this._context).logError("PrsDashboardEngine.Parse ", e);
        } finally {
            reader.close();
        }
        return engionOnOff;
    }

    private class Handler extends DefaultHandler {

        private StringBuffer buffer = new StringBuffer();
        private CDashboardEngineOnOff _dashboardEngineOnOff;
        private CReportItemEngineOnOff _engineOnOff;
        private List<CReportItemEngineOnOff> _engineOnOffList;
        private String _amount;
        private String _total;
        private String _engineOnOff_OnPeriod;
        private String _engineOnOff_OffPeriod;
        private String _engineOnOff_Vehicle;
        /**
         * Set from the nil attribute at every start tag and read at the next end tag, so it
         * describes the leaf element being closed. A leaf has no child tag that could reset it in
         * between.
         */
        private boolean isNilValue = false;

        @Override
        public void characters(final char[] ch, final int start, final int length) throws SAXException {
            this.buffer.append(ch, start, length);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
            // Clearing the buffer at each start tag means it holds only the text after the most
            // recent opening tag, which for a leaf is exactly its value.
            this.buffer.setLength(0);

            String nilValue = getAttributeValue("nil", attributes);
            // Only the exact value "true" counts as nil; a missing attribute or "false" leaves the
            // element's text in use.
            isNilValue = (nilValue != null ? nilValue.equals("true") : false);

            if (localName.equals(PrsDashboardEngine.CDASHBOARD_ENGINEONOFF)) {
                this._dashboardEngineOnOff = new CDashboardEngineOnOff();
            } else if (localName.equals(PrsDashboardEngine.ARRAY_OF_ENGINEONOFF)) {
                this._engineOnOffList = new ArrayList<CReportItemEngineOnOff>();
            } else if (localName.equals(PrsDashboardEngine.ENGINEONOFF)) {
                this._engineOnOff = new CReportItemEngineOnOff();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            if (localName.equals(PrsDashboardEngine.CDASHBOARD_ENGINEONOFF)) {
                // Blank or nil counts fall back to zero. For example, a vehicle amount of "8" and
                // a nil engine-on total give VehicleAmount 8 and EngineOn 0.
                _dashboardEngineOnOff.VehicleAmount = (this._amount != null && this._amount.length() > 0 ? Integer.parseInt(this._amount) : 0);
                _dashboardEngineOnOff.EngineOn = (this._total != null && this._total.length() > 0 ? Integer.parseInt(this._total) : 0);
                this._amount = null;
                this._total = null;
            } else if (localName.equals(PrsDashboardEngine.ARRAY_OF_ENGINEONOFF)) {
                // The list is attached to the dashboard created at the EOnOff start tag, so the
                // list element must sit inside EOnOff or this dereferences null.
                _dashboardEngineOnOff.EngineOnOffList = _engineOnOffList;
                this._engineOnOffList = null;
            } else if (localName.equals(PrsDashboardEngine.ENGINEONOFF)) {
                _engineOnOff.EngineOnPeriod = (this._engineOnOff_OnPeriod != null && this._engineOnOff_OnPeriod.length() > 0 ? Integer
                        .parseInt(this._engineOnOff_OnPeriod) : 0);
                _engineOnOff.EngineOffPeriod = (this._engineOnOff_OffPeriod != null && this._engineOnOff_OffPeriod.length() > 0 ? Integer
                        .parseInt(this._engineOnOff_OffPeriod) : 0);
                _engineOnOff.VehicleLabel = _engineOnOff_Vehicle;
                // Each item joins the list opened by LstRepItmEOnOff, so items are only valid
                // inside that list element.
                this._engineOnOffList.add(this._engineOnOff);
                // Clearing the pending values stops a later item without on, off or lab children
                // from inheriting this item's numbers or label.
                this._engineOnOff_OnPeriod = null;
                this._engineOnOff_OffPeriod = null;
                this._engineOnOff_Vehicle = null;
            } else if (localName.equals(PrsDashboardEngine.ENGINEONOFF_ONPERIOD)) {
                // A nil period stays null here and becomes 0 when the enclosing item closes.
                this._engineOnOff_OnPeriod = (isNilValue ? null : this.buffer.toString());
            } else if (localName.equals(PrsDashboardEngine.ENGINEONOFF_OFFPERIOD)) {
                this._engineOnOff_OffPeriod = (!isNilValue ? this.buffer.toString() : null);
            } else if (localName.equals(PrsDashboardEngine.DISTANCETRAVELLED_VEHILCE)) {
                this._engineOnOff_Vehicle = (!isNilValue ? this.buffer.toString() : null);
            } else if (localName.equals(PrsDashboardEngine.VEHILE_AMOUNT)) {
                this._amount = (!isNilValue ? this.buffer.toString() : null);
            } else if (localName.equals(PrsDashboardEngine.TOTAL)) {
                this._total = (!isNilValue ? this.buffer.toString() : null);
            }
        }

        public CDashboardEngineOnOff GetResult() {
            return this._dashboardEngineOnOff;
        }
    }

}
