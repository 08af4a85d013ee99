package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.model.CReportItemSpeedSeverity;

import org.w3c.dom.Node;

public class PrsScoreCardSpeedSeverity extends PrsReportItem<Tuple3<Integer, Integer, Integer>, CReportItemSpeedSeverity>
{
	public PrsScoreCardSpeedSeverity(Context context)
	{
		super(context);
	}

	@Override
	protected CReportItemSpeedSeverity createInstance()
	{
		return new CReportItemSpeedSeverity();
	}

	@Override
	protected String getItemTag()
	{
		return "RepItmSpdSvr";
	}

	@Override
	protected Tuple3<Integer, Integer, Integer> parseValue(Node node)
	{
		return parseTripleValue(node);
	}
}
