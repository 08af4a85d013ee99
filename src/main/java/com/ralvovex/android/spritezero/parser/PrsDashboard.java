package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.extensions.NodeListExt;
import com.ralvovex.android.common.parser.CDOMParser;
import com.ralvovex.android.spritezero.model.CDashboard;
import com.ralvovex.android.spritezero.model.CReportItem;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A generic DOM base for dashboard parsers: subclasses supply the element tags, how to read the
 * total, a report-item parser and a factory for the dashboard object. parse(String) builds a DOM
 * with external entities and external DTD loading turned off where supported, finds the item
 * element and hands it to parse(Node). That method fills the total and vehicle count from children
 * of the node, and the items from the whole owning document through the report parser.
 * parse(String) logs any exception and returns null, while the Node and Document overloads let
 * exceptions propagate.
 */
public abstract class PrsDashboard<TValue, TReport extends CReportItem<TValue>, TReportParser extends PrsReportItem<TValue, TReport>, 		
		TDashboard extends CDashboard<TValue, TReport>> extends CDOMParser<TDashboard>
{
	private Context _context;
	
	public PrsDashboard(Context context)
	{
		_context = context;
	}
	
	protected abstract TDashboard createInstance();
		
	protected abstract TReportParser createParser(Context context);
	
	protected abstract String getItemTag();
	
	protected abstract String getTotalTag();
	
	protected abstract String getVehicleCountTag();
	
	protected abstract TValue parseTotalValue(Node node);
	
	protected TValue getTotal(Node container)
	{
		// The subclass's parseTotalValue decides how a missing or nil total node is handled.
		Node node = NodeListExt.selectSingleNode(container, getTotalTag());
		return parseTotalValue(node);		
	}
	
	protected Integer getVehicleCount(Node container)
	{
		Node node = NodeListExt.selectSingleNode(container, getVehicleCountTag());
		// Null when NodeListExt.isElementNullOrNil reports the node as null or nil; otherwise the
		// inner text must parse as an int or NumberFormatException propagates.
		return (!NodeListExt.isElementNullOrNil(node)) ? Integer.valueOf(Integer.parseInt(NodeListExt.getInnerText(node))) : null;
	}
	
	protected List<TReport> getItems(Document document)
	{
		// A new report parser is made per call, built with the Context given to this parser.
		TReportParser parser = createParser(_context);
		return parser.parse(document);
	}
	
	@Override
	public TDashboard parse(Node node)
	{
		TDashboard dashboard = createInstance();
		dashboard.setTotal(getTotal(node));		
		dashboard.setVehicleCount(getVehicleCount(node));
		// Items come from the entire owner document, not from the node's subtree, so each
		// dashboard built from one document receives the same full item list.
		dashboard.setItems(getItems(node.getOwnerDocument()));
			
		return dashboard;
	}

	@Override
	public List<TDashboard> parse(Document doc)
	{
		List<TDashboard> result = new ArrayList<TDashboard>();

		// One dashboard is produced per matching element, in document order; an empty list results
		// when none match.
		NodeList list = doc.getElementsByTagName(getItemTag());
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			result.add(parse(node));
		}
		return result;
	}
	
	@Override
	public TDashboard parse(String xml)
	{
		TDashboard dashboard = null;
		
		try {			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded and each external-entity or external-DTD
			// feature is disabled, so parsing does not fetch outside resources referenced by the
			// XML.
			docFactory.setExpandEntityReferences(false);
			trySetFeature(docFactory, "http://xml.org/sax/features/external-general-entities", false);
			trySetFeature(docFactory, "http://xml.org/sax/features/external-parameter-entities", false);
			trySetFeature(docFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	
			Document doc = docBuilder.parse(new InputSource(new StringReader(xml)));
	
			// Only the first matching item element is parsed; any later ones are ignored by this
			// overload.
			Node node = NodeListExt.selectSingleNode(doc, getItemTag());
			dashboard = parse(node);
	
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PrsDashboard.Parse ", e);
		}
		
		return dashboard;
	}

	private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value)
	{
		try {
			// Feature names vary between parser implementations, so an unsupported one is skipped
			// and the remaining settings still apply.
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser implementation.
		}
	}
}
