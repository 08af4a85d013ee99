package com.ralvovex.android.common.parser;

import android.content.Context;

/**
 * Reads a WCF boolean reply: the root element's text, true or false; null on failure or nil.
 */
public class PrsBoolean extends AParser<Boolean> {

	private PrsString _text;

	public PrsBoolean(Context context) {
		_text = new PrsString(context);
	}

	@Override
	public Boolean parse(String xml) {
		String text = _text.parse(xml);
		return text == null ? null : Boolean.valueOf(Boolean.parseBoolean(text));
	}
}
