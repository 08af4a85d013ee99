package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.model.CReportItemHighSpeed;

import org.w3c.dom.Node;

public class PrsScoreCardHighSpeed extends PrsReportItem<Tuple3<Integer, Integer, Integer>, CReportItemHighSpeed>
{
	public PrsScoreCardHighSpeed(Context context)
	{
		super(context);
	}

	@Override
	protected CReportItemHighSpeed createInstance()
	{
		return new CReportItemHighSpeed();
	}

	@Override
	protected String getItemTag()
	{
		return "RepItmHiSpd";
	}

	@Override
	protected Tuple3<Integer, Integer, Integer> parseValue(Node node)
	{
		return parseTripleValue(node);
	}
}
