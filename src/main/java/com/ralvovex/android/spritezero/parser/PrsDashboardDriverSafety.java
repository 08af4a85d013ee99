/*
 * Fills in the hooks that PrsDashboard calls to build a CDashboardDriverSafety: the DshDrvSafety
 * item tag, the "v" total and "nv" vehicle-count tags, a single Integer total, and
 * PrsReportItemDriverSafety as the parser for report items.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.extensions.NodeListExt;
import com.ralvovex.android.spritezero.model.CDashboardDriverSafety;
import com.ralvovex.android.spritezero.model.CReportItemDriverSafety;

import org.w3c.dom.Node;

public class PrsDashboardDriverSafety extends PrsDashboard<Integer, CReportItemDriverSafety, PrsReportItemDriverSafety, CDashboardDriverSafety> {

    public PrsDashboardDriverSafety(final Context context) {
        super(context);
    }

    @Override
    protected String getItemTag() {
        return "DshDrvSafety";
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

        // A null or nil total node gives null, not zero. Any other node must hold plain integer
        // text such as "14", because Integer.parseInt throws on anything else and nothing here
        // catches it.
        Integer value = null;

        if (!NodeListExt.isElementNullOrNil(node)) {
            value = Integer.parseInt(NodeListExt.getInnerText(node));
        }

        return value;
    }

    @Override
    protected PrsReportItemDriverSafety createParser(final Context context) {
        return new PrsReportItemDriverSafety(context);
    }

    @Override
    protected CDashboardDriverSafety createInstance() {
        return new CDashboardDriverSafety();
    }
}
