package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.extensions.NodeListExt;
import com.ralvovex.android.spritezero.model.CDashboardDistanceTravelled;
import com.ralvovex.android.spritezero.model.CReportItemDistanceTravelled;

import org.w3c.dom.Node;

/**
 * Configures the generic dashboard parser for distance travelled, with integer totals. It supplies
 * the three element tags and reads the total as an int or null. Report items are parsed by
 * PrsScoreCardDistance, and the results go into CDashboardDistanceTravelled.
 */
public class PrsDashboardDistance
		extends
		PrsDashboard<Integer, CReportItemDistanceTravelled, PrsScoreCardDistance, CDashboardDistanceTravelled>
{

	public PrsDashboardDistance(Context context)
	{
		super(context);
	}

	@Override
	protected String getItemTag()
	{
		return "DshDistTrav";
	}

	@Override
	protected String getTotalTag()
	{
		return "DistTravDistTrav";
	}

	@Override
	protected String getVehicleCountTag()
	{
		return "DistTravVehMount";
	}

	@Override
	protected Integer parseTotalValue(Node node)
	{
		// The same rule applies as for the vehicle count: a null or nil node gives null, otherwise
		// the text must be an integer, so "1250" gives 1250 and "12.5" throws.
		return (!NodeListExt.isElementNullOrNil(node)) ? Integer.valueOf(Integer.parseInt(NodeListExt.getInnerText(node))) : null;
	}

	@Override
	protected PrsScoreCardDistance createParser(Context context)
	{
		return new PrsScoreCardDistance(context);
	}

	@Override
	protected CDashboardDistanceTravelled createInstance()
	{
		return new CDashboardDistanceTravelled();
	}

}
