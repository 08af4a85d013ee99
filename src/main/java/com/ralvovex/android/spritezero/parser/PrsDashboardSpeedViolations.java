/*
 * Fills in the PrsDashboard hooks for a CDashboardSpeedViolations: the DshSpdVl item tag, the "v"
 * total and "nv" vehicle-count tags, a single Integer total, and PrsReportItemSpeedViolations as
 * the parser for report items.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.extensions.NodeListExt;
import com.ralvovex.android.spritezero.model.CDashboardSpeedViolations;
import com.ralvovex.android.spritezero.model.CReportItemSpeedViolations;

import org.w3c.dom.Node;

public class PrsDashboardSpeedViolations
        extends PrsDashboard<Integer, CReportItemSpeedViolations, PrsReportItemSpeedViolations, CDashboardSpeedViolations> {

    public PrsDashboardSpeedViolations(final Context context) {
        super(context);
    }

    @Override
    protected String getItemTag() {
        return "DshSpdVl";
    }

    @Override
    protected String getTotalTag() {
        return "v";
    }

    @Override
    protected String getVehicleCountTag() {
        return "nv";
    }

    @Override
    protected Integer parseTotalValue(final Node node) {

        // A null or nil total node gives null rather than zero. Any other node must hold plain
        // integer text such as "9", since Integer.parseInt throws on anything else and nothing
        // here catches it.
        Integer value = null;

        if (!NodeListExt.isElementNullOrNil(node)) {
            value = Integer.parseInt(NodeListExt.getInnerText(node));
        }

        return value;
    }

    @Override
    protected PrsReportItemSpeedViolations createParser(final Context context) {
        return new PrsReportItemSpeedViolations(context);
    }

    @Override
    protected CDashboardSpeedViolations createInstance() {
        return new CDashboardSpeedViolations();
    }
}
