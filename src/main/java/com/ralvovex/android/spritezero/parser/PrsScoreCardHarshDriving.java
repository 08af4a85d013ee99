package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.model.CReportItemHarshDriving;

import org.w3c.dom.Node;

public class PrsScoreCardHarshDriving extends PrsReportItem<Tuple3<Integer, Integer, Integer>, CReportItemHarshDriving>
{
	public PrsScoreCardHarshDriving(Context context)
	{
		super(context);
	}

	@Override
	protected CReportItemHarshDriving createInstance()
	{
		return new CReportItemHarshDriving();
	}

	@Override
	protected String getItemTag()
	{
		return "RepItmHarshDrv";
	}

	@Override
	protected Tuple3<Integer, Integer, Integer> parseValue(Node node)
	{
		return parseTripleValue(node);
	}
}
