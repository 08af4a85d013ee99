/*
 * Checks DateUtils on fixed instants. The first test uses 08:30 UTC on 2 July 2024 in its xsd and
 * 14-digit forms, then reads the same instant through a London calendar. The second test checks
 * the screen date and time forms after signing in as a US user.
 */
package com.ralvovex.android.spritezero.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The date forms of the wire (xsd, 14-digit stamps) and of the screens, both ways. */
public class DateUtilsTest extends AppTestBase
{
	@Test
	public void serverDatesAndStampsConvertBothWays()
	{
		Date utc = DateUtils.xsdUtcDateTimeToJavaDate("2024-07-02T08:30:00Z");
		// A trailing Z, seven fractional digits with no zone, and an explicit +01:00 offset all
		// parse to the same instant, so a string with no zone is read as UTC.
		assertEquals(utc, DateUtils.xsdUtcDateTimeToJavaDate("2024-07-02T08:30:00.0000000"));
		assertEquals(utc, DateUtils.xsdUtcDateTimeToJavaDate("2024-07-02T09:30:00+01:00"));
		assertTrue(DateUtils.xsdUtcDateTimeToJavaDate("0001-01-01T00:00:00").before(DateUtils.utcTimeStampToDate("20000101000000")));
		assertEquals("20240702083000", DateUtils.dateToUtcTimeStamp(utc));
		assertEquals(utc, DateUtils.utcTimeStampToDate("20240702083000"));
		assertEquals("2024-07-02T08:30:00", DateUtils.calendarToXsdLocalDateAsString(DateUtils.utcDateToCalendar(utc)));

		Calendar london = new GregorianCalendar(TimeZone.getTimeZone("Europe/London"));
		london.setTime(utc);
		// London is on UTC+1 in July, so the stamp shows 09:30, and the start and end of day fall
		// on London's date.
		assertEquals("20240702093000", DateUtils.getTimeStampFromCalendar(london));
		assertEquals("20240702000000", DateUtils.getStartOfDayTimeStampFromCalendar(london));
		assertEquals("20240702235959", DateUtils.getEndOfDayTimeStampFromCalendar(london));
		// Minutes are shown as hours plus two-digit minutes: 125 becomes 2h 05m, while 0 gives 0m
		// with no hours part.
		assertEquals("0m", DateUtils.absoluteMinutesToFormattedString(0));
		assertEquals("2h 05m", DateUtils.absoluteMinutesToFormattedString(125));
	}

	@Test
	public void screensUseTheSignedInUsersZoneAndClock() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		AtvLogin login = Robolectric.buildActivity(AtvLogin.class).setup().get();
		idle();
		next(signIn(login, "usdemo", "usdemo123", 1));
		// After sign-in, the local calendar takes the account's zone.
		assertEquals("America/New_York", DateUtils.getLocalCalendar(app).getTimeZone().getID());
		Date utc = DateUtils.xsdUtcDateTimeToJavaDate("2024-07-02T18:05:00Z");
		assertEquals("07/02/2024", DateUtils.dateToFormattedDateString(app, utc));
		// 18:05 UTC is 14:05 in New York at UTC−4 in July, shown on a 12-hour clock.
		assertEquals("02:05 PM", DateUtils.dateToLocallyFormattedTimeString(app, utc));
	}
}
