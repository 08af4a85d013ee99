/*
 * Turns report XML into typed items. parse(String) builds a DOM and reads the first item-tag node;
 * parse(Document) reads every item-tag node in document order; both go through parse(Node).
 * Subclasses supply the item instance, the tag name and how the value is read. The static helpers
 * read child text through NodeListExt and give null for absent or nil children.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.extensions.NodeListExt;
import com.ralvovex.android.common.parser.CDOMParser;
import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.model.CReportItem;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base for the report item parsers: one item (lab, value, rank, pct, na) per item tag. A missing or
 * unreadable value marks the item as not available.
 */
public abstract class PrsReportItem<TValue, TReport extends CReportItem<TValue>> extends CDOMParser<TReport>
{
	private Context _context;

	public PrsReportItem(Context context)
	{
		_context = context;
	}

	protected abstract TReport createInstance();

	protected abstract String getItemTag();

	protected abstract TValue parseValue(Node node);

	protected static String getText(Node parent, String tag)
	{
		Node node = NodeListExt.selectSingleNode(parent, tag);
		// Null for an absent or nil child; callers either default that null or let the parse
		// throw.
		return (!NodeListExt.isElementNullOrNil(node)) ? NodeListExt.getInnerText(node) : null;
	}

	protected static Integer parseIntValue(Node node)
	{
		// A null or non-numeric "v" text throws NumberFormatException, which parse(Node) catches.
		return Integer.valueOf(Integer.parseInt(getText(node, "v")));
	}

	protected static Tuple3<Integer, Integer, Integer> parseTripleValue(Node node)
	{
		Node counts = NodeListExt.selectSingleNode(node, "cnts");
		// Reads the three counts from the m_Item1, m_Item2 and m_Item3 children of cnts, in order.
		// Any of them missing or non-numeric throws, and the item becomes not available.
		return new Tuple3<Integer, Integer, Integer>(Integer.parseInt(getText(counts, "a:m_Item1")),
				Integer.parseInt(getText(counts, "a:m_Item2")), Integer.parseInt(getText(counts, "a:m_Item3")));
	}

	@Override
	public TReport parse(Node node)
	{
		TReport item = createInstance();
		try {
			// Steps run in order, so values set before a failure are kept while later ones stay at
			// their defaults.
			item.setVehicleLabel(getText(node, "lab"));
			String rank = getText(node, "rank");
			// An absent rank or percent defaults to 0, but non-numeric text throws and marks the
			// item not available.
			item.setRank(rank != null ? Integer.parseInt(rank) : 0);
			String percent = getText(node, "pct");
			item.setPercent(percent != null ? Float.parseFloat(percent) : 0);
			// parseBoolean(null) is false, so a missing na tag means available unless the value
			// read below fails.
			item.setDataNotAvailable(Boolean.parseBoolean(getText(node, "na")));
			item.setItemValue(parseValue(node));
		} catch (Exception e) {
			// The value is missing or not a number
			item.setDataNotAvailable(true);
		}
		return item;
	}

	@Override
	public List<TReport> parse(Document document)
	{
		List<TReport> result = new ArrayList<TReport>();
		NodeList list = document.getElementsByTagName(getItemTag());
		for (int i = 0; i < list.getLength(); i++)
		{
			// One failing node yields an item marked not available rather than stopping the loop,
			// so the list has one entry per matching element.
			result.add(parse(list.item(i)));
		}
		return result;
	}

	@Override
	public TReport parse(String xml)
	{
		TReport item = null;
		try {
			// The factory is not namespace aware by default, so lookups use full prefixed names
			// such as "a:m_Item1".
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			item = parse(NodeListExt.selectSingleNode(doc, getItemTag()));
		} catch (Exception e) {
			// A malformed document is logged, and null is returned instead of an item.
			CLogger.getInstance(_context).logError("PrsReportItem.Parse ", e);
		}
		return item;
	}
}
