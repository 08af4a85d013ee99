/*
 * Fills in the PrsDashboard hooks for a CDashboardVehicleIdling: the DshVehIdl item tag, the
 * VehIdlVehIdl total and VehIdlVehMount vehicle-count tags, a single Integer total, and
 * PrsScoreCardIdling as the item parser.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.extensions.NodeListExt;
import com.ralvovex.android.spritezero.model.CDashboardVehicleIdling;
import com.ralvovex.android.spritezero.model.CReportItemVehicleIdling;

import org.w3c.dom.Node;

public class PrsDashboardIdling
    extends
        PrsDashboard<Integer, CReportItemVehicleIdling, PrsScoreCardIdling, CDashboardVehicleIdling> {

    public PrsDashboardIdling(final Context context) {
        super(context);
    }

    @Override
    protected String getItemTag() {
        return "DshVehIdl";
    }

    @Override
    protected String getTotalTag() {
        return "VehIdlVehIdl";
    }

    @Override
    protected String getVehicleCountTag() {
        return "VehIdlVehMount";
    }

    @Override
    protected Integer parseTotalValue(final Node node) {

        // A null or nil total node gives null rather than zero. Otherwise its text must be a plain
        // integer such as "3", since Integer.parseInt throws on anything else and nothing here
        // catches it.
        Integer value = null;

        if (!NodeListExt.isElementNullOrNil(node)) {
            value = Integer.parseInt(NodeListExt.getInnerText(node));
        }

        return value;
    }

    @Override
    protected PrsScoreCardIdling createParser(final Context context) {
        return new PrsScoreCardIdling(context);
    }

    @Override
    protected CDashboardVehicleIdling createInstance() {
        return new CDashboardVehicleIdling();
    }
}
