/*
 * Checks that the score-card parsers and the places-database status parser turn single XML
 * elements into their model objects under Robolectric, with the application as context. Each test
 * passes literal XML strings straight to a parser's parse method and checks the fields that come
 * back, including how a missing or non-numeric value marks an item as having no data.
 */
package com.ralvovex.android.spritezero.parser;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.model.CPoiDbStatus;
import com.ralvovex.android.spritezero.model.CReportItemDistanceTravelled;
import com.ralvovex.android.spritezero.model.CReportItemEngineOnOff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestBase.Runner.class)
public class ScoreCardParsersTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void scoreCardValueRankPercentAndNotAvailable() {
		PrsScoreCardDistance parser = new PrsScoreCardDistance(ctx);
		CReportItemDistanceTravelled item = parser.parse(
				"<RepItmDistTrav><lab>Van 1</lab><v>182</v><rank>3</rank><pct>0.62</pct><na>false</na></RepItmDistTrav>");
		assertEquals(Integer.valueOf(182), item.getItemValue());
		assertEquals(3, item.getRank());
		assertEquals(0.62f, item.getPercent(), 1e-6f);
		assertFalse(item.getDataNotAvailable());

		// A na element of true is enough to flag the item, even though every other value reads as
		// zero.
		assertTrue(parser.parse("<RepItmDistTrav><lab>Van 1</lab><v>0</v><rank>0</rank><pct>0</pct><na>true</na></RepItmDistTrav>")
				.getDataNotAvailable());
		// A value that is not a number, here n/a, also flags the item as not available although na
		// says false, and it leaves the item value null rather than zero.
		item = parser.parse("<RepItmDistTrav><lab>Van 1</lab><v>n/a</v><rank>0</rank><pct>0</pct><na>false</na></RepItmDistTrav>");
		assertTrue(item.getDataNotAvailable());
		assertNull(item.getItemValue());
		// An element that is never closed yields null rather than a half-filled item.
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
		// An empty off element flags the item as not available, even though the on, rank and
		// percent values are all present.
		assertTrue(parser.parse("<RepItmEOnOff><lab>Van 1</lab><on>310</on><off/><rank>2</rank><pct>0.21</pct><na>false</na></RepItmEOnOff>")
				.DataNotAvailable);
	}

	@Test
	public void placesDatabaseStatusReadsIndentedXml() {
		// The whitespace between elements must not leak into the values read from them.
		CPoiDbStatus status = new PoiDbStatusParser(ctx).parse(
				"<PoiDbStatus>\n  <AmazonBucket>places</AmazonBucket>\n  <FileName>poi.db</FileName>\n  <status>AVAILABLE</status>\n</PoiDbStatus>");
		assertEquals("AVAILABLE", status.getStatus());
		assertEquals("places", status.getAmazonBucket());
		assertEquals("poi.db", status.getFileName());
	}
}
