/*
 * Reads distance travelled items: each RepItmDistTrav element becomes a
 * CReportItemDistanceTravelled whose value is the integer in its v child, parsed through the
 * shared base logic.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.spritezero.model.CReportItemDistanceTravelled;

import org.w3c.dom.Node;

public class PrsScoreCardDistance extends PrsReportItem<Integer, CReportItemDistanceTravelled>
{
	public PrsScoreCardDistance(Context context)
	{
		super(context);
	}

	@Override
	protected CReportItemDistanceTravelled createInstance()
	{
		return new CReportItemDistanceTravelled();
	}

	@Override
	protected String getItemTag()
	{
		return "RepItmDistTrav";
	}

	@Override
	protected Integer parseValue(Node node)
	{
		return parseIntValue(node);
	}
}
