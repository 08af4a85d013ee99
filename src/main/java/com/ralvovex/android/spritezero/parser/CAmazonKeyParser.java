package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.parser.PrsString;

/**
 * Returns the AWS access key id, the text of the root element (a WCF string).
 */
public class CAmazonKeyParser extends PrsString
{
	public CAmazonKeyParser(Context context)
	{
		super(context);
	}
}
