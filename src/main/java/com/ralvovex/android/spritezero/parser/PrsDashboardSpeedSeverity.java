/*
 * Fills in the PrsDashboard hooks for a CDashboardSpeedSeverity: the DshSpdSvr item tag, the
 * "cnts" total and "nv" vehicle-count tags, PrsScoreCardSpeedSeverity as the item parser, and a
 * total made of three integer counts.
 */
package com.ralvovex.android.spritezero.parser;

import android.content.Context;

import com.ralvovex.android.common.extensions.NodeListExt;
import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.model.CDashboardSpeedSeverity;
import com.ralvovex.android.spritezero.model.CReportItemSpeedSeverity;

import org.w3c.dom.Node;

public class PrsDashboardSpeedSeverity
    extends
        PrsDashboard<Tuple3<Integer, Integer, Integer>, CReportItemSpeedSeverity, PrsScoreCardSpeedSeverity, CDashboardSpeedSeverity> {

    public PrsDashboardSpeedSeverity(final Context context) {
        super(context);
    }

    @Override
    protected String getItemTag() {
        return "DshSpdSvr";
    }

    @Override
    protected String getTotalTag() {
        return "cnts";
    }

    @Override
    protected String getVehicleCountTag() {
        return "nv";
    }

    @Override
    protected Tuple3<Integer, Integer, Integer> parseTotalValue(final Node node) {

        Tuple3<Integer, Integer, Integer> ret = null;

        try {

            // The three counts come, in order, from the children a:m_Item1, a:m_Item2 and
            // a:m_Item3 of the total node. Children holding "6", "2" and "1" give a Tuple3 of 6, 2
            // and 1.
            String str1 = NodeListExt.getInnerText(NodeListExt.selectSingleNode(node, "a:m_Item1"));
            String str2 = NodeListExt.getInnerText(NodeListExt.selectSingleNode(node, "a:m_Item2"));
            String str3 = NodeListExt.getInnerText(NodeListExt.selectSingleNode(node, "a:m_Item3"));
            // The Tuple3 is built only after all three values parse, so a partial result is never
            // returned.
            ret = new Tuple3<Integer, Integer, Integer>(Integer.parseInt(str1), Integer.parseInt(str2), Integer.parseInt(str3));
        } catch (final Exception e) {
            // Missing or malformed counts leave the result null
        }

        return ret;
    }

    @Override
    protected PrsScoreCardSpeedSeverity createParser(final Context context) {
        return new PrsScoreCardSpeedSeverity(context);
    }

    @Override
    protected CDashboardSpeedSeverity createInstance() {
        return new CDashboardSpeedSeverity();
    }
}
