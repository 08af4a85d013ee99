/*
 * Adds DOM entry points: one node gives one T, and a whole document gives a list of T.
 */
package com.ralvovex.android.common.parser;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface IDOMParser<T> extends IParse<T> {

	T parse(Node node);
	
	List<T> parse(Document document);
}
