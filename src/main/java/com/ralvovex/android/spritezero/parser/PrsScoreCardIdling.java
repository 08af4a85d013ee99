package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.spritezero.model.CReportItemVehicleIdling;

import org.w3c.dom.Node;

public class PrsScoreCardIdling extends PrsReportItem<Integer, CReportItemVehicleIdling>
{
	public PrsScoreCardIdling(Context context)
	{
		super(context);
	}

	@Override
	protected CReportItemVehicleIdling createInstance()
	{
		return new CReportItemVehicleIdling();
	}

	@Override
	protected String getItemTag()
	{
		return "RepItmVehIdl";
	}

	@Override
	protected Integer parseValue(Node node)
	{
		return parseIntValue(node);
	}
}
