/*
 * Abstract base for parsers that turn an XML string into a T, adding a SAX attribute lookup that
 * ignores namespace prefixes.
 */
package com.ralvovex.android.common.parser;

import org.xml.sax.Attributes;

public abstract class AParser<T> implements IParse<T> {

	@Override
	public abstract T parse(String xml);

	protected String getAttributeValue(String name, Attributes attrs) {
		for (int i = 0; i < attrs.getLength(); i++) {
			String qName = attrs.getQName(i);
			// Matches the local name, the qualified name or any "prefix:name", so "i:nil" is found
			// as "nil". The first match wins, and null means absent.
			if (name.equals(attrs.getLocalName(i)) || name.equals(qName) || (qName != null && qName.endsWith(":" + name))) {
				return attrs.getValue(i);
			}
		}
		return null;
	}
}
