/*
 * Reads driver safety items: each RepItmDrvSafety element becomes a CReportItemDriverSafety whose
 * value is the integer in its v child, parsed through the shared base logic.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.spritezero.model.CReportItemDriverSafety;

import org.w3c.dom.Node;

public class PrsReportItemDriverSafety extends PrsReportItem<Integer, CReportItemDriverSafety>
{
	public PrsReportItemDriverSafety(Context context)
	{
		super(context);
	}

	@Override
	protected CReportItemDriverSafety createInstance()
	{
		return new CReportItemDriverSafety();
	}

	@Override
	protected String getItemTag()
	{
		return "RepItmDrvSafety";
	}

	@Override
	protected Integer parseValue(Node node)
	{
		return parseIntValue(node);
	}
}
