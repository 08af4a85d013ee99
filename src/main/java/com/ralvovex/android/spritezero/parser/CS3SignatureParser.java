package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.PrsString;

/**
 * Returns the URL-encoded S3 signature, the text of the root element (a WCF string).
 */
public class CS3SignatureParser extends PrsString
{
	public CS3SignatureParser(Context context)
	{
		super(context);
	}
}
