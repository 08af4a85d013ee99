package com.ralvovex.android.spritezero.parser;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.model.CDashboardHarshDriving;
import com.ralvovex.android.spritezero.model.CReportItemDistanceTravelled;
import com.ralvovex.android.spritezero.model.CReportItemEngineOnOff;
import com.ralvovex.android.spritezero.model.CReportItemHarshDriving;
import com.ralvovex.android.spritezero.model.CSqVehicle;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.utility.sq.SqVehicleGroupUtility;

import java.net.URLDecoder;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestBase.Runner.class)
public class ReportItemAndGroupParsersTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static String triple(int a, int b, int c) {
		return "<cnts><a:m_Item1>" + a + "</a:m_Item1><a:m_Item2>" + b + "</a:m_Item2><a:m_Item3>" + c + "</a:m_Item3></cnts>";
	}

	@Test
	public void dashboardDocumentGivesEveryTripleItem() {
		CDashboardHarshDriving dash = new PrsDashboardHarshDriving(ctx).parse(
				"<DshHarshDrv xmlns:a=\"http://schemas.datacontract.org/2004/07/System\">" + triple(5, 2, 1) + "<nv>12</nv><items>"
				+ "<RepItmHarshDrv><lab>Van 1</lab>" + triple(2, 1, 0) + "<rank>1</rank><pct>0.3</pct><na>false</na></RepItmHarshDrv>"
				+ "<RepItmHarshDrv><lab>Van 2</lab>" + triple(3, 1, 1) + "<rank>0</rank><pct>1</pct><na>false</na></RepItmHarshDrv>"
				+ "</items></DshHarshDrv>");
		assertEquals(Integer.valueOf(5), dash.getTotal().Item1);
		assertEquals(2, dash.getItems().size());
		CReportItemHarshDriving item = dash.getItems().get(0);
		assertEquals("Van 1", item.getVehicleLabel());
		assertEquals(2, item.getItemValue().Item1.intValue());
		assertEquals(1, item.getItemValue().Item2.intValue());
		assertEquals(0, item.getItemValue().Item3.intValue());
		assertEquals(1, item.getRank());
		assertEquals(0.3f, item.getPercent(), 1e-6f);
		assertFalse(item.getDataNotAvailable());
		assertEquals(3, dash.getItems().get(1).getItemValue().Item1.intValue());
	}

	@Test
	public void scoreCardValueRankPercentAndNotAvailable() {
		PrsScoreCardDistance parser = new PrsScoreCardDistance(ctx);
		CReportItemDistanceTravelled item = parser.parse(
				"<RepItmDistTrav><lab>Van 1</lab><v>182</v><rank>3</rank><pct>0.62</pct><na>false</na></RepItmDistTrav>");
		assertEquals(Integer.valueOf(182), item.getItemValue());
		assertEquals(3, item.getRank());
		assertEquals(0.62f, item.getPercent(), 1e-6f);
		assertFalse(item.getDataNotAvailable());

		assertTrue(parser.parse("<RepItmDistTrav><lab>Van 1</lab><v>0</v><rank>0</rank><pct>0</pct><na>true</na></RepItmDistTrav>")
				.getDataNotAvailable());
		item = parser.parse("<RepItmDistTrav><lab>Van 1</lab><v>n/a</v><rank>0</rank><pct>0</pct><na>false</na></RepItmDistTrav>");
		assertTrue(item.getDataNotAvailable());
		assertNull(item.getItemValue());
		assertNull(parser.parse("<RepItmDistTrav>"));
	}

	@Test
	public void engineScoreCard() {
		PrsScoreCardEngine parser = new PrsScoreCardEngine(ctx);
		CReportItemEngineOnOff item = parser.parse(
				"<RepItmEOnOff><lab>Van 1</lab><on>310</on><off>1130</off><rank>2</rank><pct>0.21</pct><na>false</na></RepItmEOnOff>");
		assertEquals("Van 1", item.VehicleLabel);
		assertEquals(310, item.EngineOnPeriod);
		assertEquals(1130, item.EngineOffPeriod);
		assertEquals(2, item.EngineOnOffRank);
		assertEquals(0.21f, item.EngineOnPercent, 1e-6f);
		assertFalse(item.DataNotAvailable);
		assertTrue(parser.parse("<RepItmEOnOff><lab>Van 1</lab><on>310</on><off/><rank>2</rank><pct>0.21</pct><na>false</na></RepItmEOnOff>")
				.DataNotAvailable);
	}

	@Test
	public void vehicleGroupTree() {
		CSqVehicleGroup root = new PrsSqVehicleGroups(ctx).parse(
				"<vgroup><id>1</id><name>All vehicles</name><vids><int>101</int></vids><subgroups>"
				+ "<vgroup><id>7</id><name>North</name><vids><int>102</int></vids><subgroups>"
				+ "<vgroup><id>8</id><name>Leeds</name><vids><int>103</int><int>101</int></vids><subgroups/></vgroup></subgroups></vgroup>"
				+ "<vgroup><id>9</id><name>South</name><vids/><subgroups/></vgroup></subgroups></vgroup>");
		assertEquals(1, root.getId());
		assertEquals("All vehicles", root.getName());
		assertEquals(2, root.getSubGroups().size());
		CSqVehicleGroup north = root.getSubGroups().get(0);
		assertEquals("North", north.getName());
		assertEquals(102, north.getVehicles().get(0).getId());
		CSqVehicleGroup leeds = north.getSubGroups().get(0);
		assertEquals(8, leeds.getId());
		assertTrue(leeds.getSubGroups().isEmpty());
		assertTrue(root.getSubGroups().get(1).getVehicles().isEmpty());
		TreeSet<CSqVehicle> all = new TreeSet<CSqVehicle>();
		SqVehicleGroupUtility.getAllSubVehiclesForGroup(north, all);
		assertEquals(3, all.size());
	}

	@Test
	public void keyAndUrlEncodedSignature() {
		String ns = " xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\"";
		assertEquals("AKIAEXAMPLE", new CAmazonKeyParser(ctx).parse("<string" + ns + ">AKIAEXAMPLE</string>"));
		String sig = new CS3SignatureParser(ctx).parse("<string" + ns + ">ab%2Bc%2Fd%3D</string>");
		assertEquals("ab%2Bc%2Fd%3D", sig);
		assertEquals("ab+c/d=", URLDecoder.decode(sig));
	}
}
