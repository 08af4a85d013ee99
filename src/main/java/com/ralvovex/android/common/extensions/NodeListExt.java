/*
 * DOM helpers for XML parsing that find a direct child by name, read attributes, gather the joined
 * text beneath a node and test for nil elements.
 */
package com.ralvovex.android.common.extensions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListExt {

	/**
	 * Searches only direct children and returns the first one whose node name matches, or null.
	 */
	public static Node selectSingleNode(Node parent, String nodeName) {
		NodeList children = parent.getChildNodes();
		Node n = null;
		for(int i = 0; i < children.getLength(); i++)
		{
			n = children.item(i);
			if(n.getNodeName().equals(nodeName))
			{
				return n;
			}
		}
		return null;
	}
	
	public static String getAttributeValue(Node node, String attrib) 
	{
		// Returns null for a null node or when the attribute is absent.
		String ret = null;
		
		if(node!=null)
		{
			NamedNodeMap map = node.getAttributes();
			Node attr = map.getNamedItem(attrib);
			
			if(attr !=null)
			{
				ret = attr.getNodeValue();
			}
		}
		return ret;
	}
	
	private static String getInnerTextInternal(Node node)
	{
		String ret = null;
		
		// A node with children yields their combined text, and a childless text node yields its
		// value. Any other childless node, such as an empty element, yields null rather than an
		// empty string.
		if (node.hasChildNodes()) {
			ret = getInnerText(node.getChildNodes());
		} else if (node.getNodeType() == Node.TEXT_NODE) {
			ret = node.getNodeValue();
		}
		
		return ret;
	}
	
	private static String getInnerText(NodeList childNodes) 
    {
		String ret = null;
		StringBuilder sb = new StringBuilder();
		
		// Walks depth first and appends text in document order, so <a>x<b>y</b>z</a> gives "xyz";
		// childless nodes that are not text add nothing.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			
			//If this node has childNodes then append inner text from there
			if(n.hasChildNodes())  {
				sb.append(getInnerText(n.getChildNodes()));
				continue;
			}
			
			String value = getInnerTextInternal(n);
			if(value!=null) {
				sb.append(value);				
			}
		}
		
		ret = sb.toString();
		return ret;
    }
		
	public static String getInnerText(Node node) {
		return getInnerTextInternal(node);
	}
	
	public static boolean isElementNullOrNil(Node node) {
		boolean retVal = false;
		if(node == null) {
			retVal = true;
		} else {
			String nil = getAttributeValue(node, "nil");
			// An absent nil attribute gives false; otherwise only "true", in any letter case,
			// counts as nil.
			retVal = nil == null ? false : Boolean.parseBoolean(nil);
		}
		return retVal;
	}
}
