/*
 * Reads speed violation items: each RepItmSpdVl element becomes a CReportItemSpeedViolations whose
 * value is the integer in its v child, parsed through the shared base logic.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.spritezero.model.CReportItemSpeedViolations;

import org.w3c.dom.Node;

public class PrsReportItemSpeedViolations extends PrsReportItem<Integer, CReportItemSpeedViolations>
{
	public PrsReportItemSpeedViolations(Context context)
	{
		super(context);
	}

	@Override
	protected CReportItemSpeedViolations createInstance()
	{
		return new CReportItemSpeedViolations();
	}

	@Override
	protected String getItemTag()
	{
		return "RepItmSpdVl";
	}

	@Override
	protected Integer parseValue(Node node)
	{
		return parseIntValue(node);
	}
}
