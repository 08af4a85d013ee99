/*
 * Abstract base that redeclares all three parse methods as abstract, leaving string, node and
 * document parsing to subclasses.
 */
package com.ralvovex.android.common.parser;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class CDOMParser<T> implements IDOMParser<T> {

	@Override
	public abstract T parse(String xml);
	
	@Override
	public abstract T parse(Node node);
	
	@Override
	public abstract List<T> parse(Document document);
}
