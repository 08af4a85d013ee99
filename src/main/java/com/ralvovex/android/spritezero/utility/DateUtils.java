/*
 * Converts between xsd:dateTime text, compact yyyyMMddHHmmss timestamps, Date and Calendar values,
 * and formats dates, times and durations for display. Parsing and timestamp conversions work in
 * UTC. Display methods read the current user from CDataManager and use that user's zone and
 * patterns, falling back to the device's default zone and formats when no user or zone is set.
 */
package com.ralvovex.android.spritezero.utility;

import android.content.Context;

import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CUser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {

	private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Groups 1 to 6 are the date and time fields, 7 the optional fraction with its dot, 8 the
	 * whole zone, 9 the offset sign and 10 to 11 the offset hours and minutes; group 9 is null for
	 * Z or for no zone.
	 */
	private static final Pattern XSD_DATE_TIME = Pattern.compile(
			"(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?(Z|([+-])(\\d\\d):(\\d\\d))?");
	/**
	 * Maps a few Windows-style zone names to IANA IDs; getJavaTimeZoneName passes any name not
	 * listed through unchanged.
	 */
	private static final Map<String, String> WINDOWS_ZONES = new HashMap<String, String>();

	static {
		WINDOWS_ZONES.put("GMT Standard Time", "Europe/London");
		WINDOWS_ZONES.put("W. Europe Standard Time", "Europe/Berlin");
		WINDOWS_ZONES.put("Eastern Standard Time", "America/New_York");
		WINDOWS_ZONES.put("Central Standard Time", "America/Chicago");
		WINDOWS_ZONES.put("Mountain Standard Time", "America/Denver");
		WINDOWS_ZONES.put("Pacific Standard Time", "America/Los_Angeles");
	}

	public static Calendar xsdUtcDateTimeToJavaUtcCalendar(String xsdDateTime) {
		Matcher m = XSD_DATE_TIME.matcher(xsdDateTime.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid xsd:dateTime: " + xsdDateTime);
		}
		Calendar cal = new GregorianCalendar(UTC);
		// Clearing zeroes every field first, so milliseconds stay 0 when the input has no
		// fraction.
		cal.clear();
		// Calendar months are zero-based, hence the minus one; a default lenient GregorianCalendar
		// rolls out-of-range values such as month 13 over instead of failing.
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		if (m.group(7) != null) {
			// The fraction is padded or cut to three digits: ".5" gives "500" and ".123456" gives
			// "123".
			cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7).substring(1) + "00").substring(0, 3)));
		}
		if (m.group(9) != null) {
			int offset = Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11));
			// Shifts local time back to UTC: 10:00+02:00 has offset 120, so 120 minutes are
			// subtracted, giving 08:00 UTC; a minus sign adds instead.
			cal.add(Calendar.MINUTE, m.group(9).equals("-") ? offset : -offset);
		}
		return cal;
	}

	public static Date xsdUtcDateTimeToJavaDate(String xsdDateTime) {
		return xsdUtcDateTimeToJavaUtcCalendar(xsdDateTime).getTime();
	}

	public static String getJavaTimeZoneName(String serverTimeZoneName) {
		String javaName = WINDOWS_ZONES.get(serverTimeZoneName);
		return javaName != null ? javaName : serverTimeZoneName;
	}

	public static long getLocalUtcTimeMillseconds() {
		return System.currentTimeMillis();
	}

	public static Calendar getLocalCalendar(Context context) {
		CUser user = CDataManager.getInstance(context).getUser();
		Calendar cal = new GregorianCalendar(getUserTimeZone(user));
		// Adds the user's stored server-clock delta so the result follows server time; without a
		// user the device clock is used unchanged.
		cal.setTimeInMillis(System.currentTimeMillis() + (user != null ? user.getServerUtcTimeDeltaMs() : 0));
		return cal;
	}

	public static String getTimeStampFromCalendar(Calendar cal) {
		return format(TIMESTAMP_FORMAT, cal.getTimeZone(), cal.getTime());
	}

	public static String getStartOfDayTimeStampFromCalendar(Calendar cal) {
		// The day is taken in the calendar's own zone and given a fixed midnight suffix; the
		// end-of-day variant appends 235959, so its range stops at the last whole second.
		return format("yyyyMMdd", cal.getTimeZone(), cal.getTime()) + "000000";
	}

	public static String getEndOfDayTimeStampFromCalendar(Calendar cal) {
		return format("yyyyMMdd", cal.getTimeZone(), cal.getTime()) + "235959";
	}

	public static String dateToUtcTimeStamp(Date date) {
		return format(TIMESTAMP_FORMAT, UTC, date);
	}

	public static Date utcTimeStampToDate(String timeStamp) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
		sdf.setTimeZone(UTC);
		try {
			return sdf.parse(timeStamp);
		} catch (ParseException e) {
			// Wraps the checked ParseException so callers get an unchecked error naming the input.
			throw new IllegalArgumentException("Invalid timestamp: " + timeStamp, e);
		}
	}

	public static Calendar utcDateToCalendar(Date date) {
		Calendar cal = new GregorianCalendar(UTC);
		cal.setTime(date);
		return cal;
	}

	public static String calendarToXsdLocalDateAsString(Calendar cal) {
		return format("yyyy-MM-dd'T'HH:mm:ss", cal.getTimeZone(), cal.getTime());
	}

	public static String dateToFormattedDateString(Context context, Date date) {
		CUser user = CDataManager.getInstance(context).getUser();
		// A user's own pattern is used with the device's default locale; otherwise Android's
		// system date format for the context.
		DateFormat df = (user != null && user.getDateFormat() != null)
				? new SimpleDateFormat(user.getDateFormat()) : android.text.format.DateFormat.getDateFormat(context);
		df.setTimeZone(getUserTimeZone(user));
		return df.format(date);
	}

	public static String dateToLocallyFormattedDateString(Context context, Date date) {
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		df.setTimeZone(getUserTimeZone(CDataManager.getInstance(context).getUser()));
		return df.format(date);
	}

	public static String calendarToLocallyFormattedDateString(Context context, Calendar cal) {
		return dateToLocallyFormattedDateString(context, cal.getTime());
	}

	public static String dateToLocallyFormattedTimeString(Context context, Date date) {
		CUser user = CDataManager.getInstance(context).getUser();
		return format(user != null ? user.getTimeFormat() : "HH:mm", getUserTimeZone(user), date);
	}

	public static String absoluteMinutesToFormattedString(int minutes) {
		// 125 gives "2h 05m", 60 gives "1h 00m" and 45 gives "45m".
		return minutes >= 60 ? String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60) : minutes + "m";
	}

	private static TimeZone getUserTimeZone(CUser user) {
		// TimeZone.getTimeZone returns GMT for an unrecognised ID, so a bad stored name yields GMT
		// rather than the default zone.
		return (user != null && user.getJavaTimezoneName() != null) ? TimeZone.getTimeZone(user.getJavaTimezoneName()) : TimeZone.getDefault();
	}

	private static String format(String pattern, TimeZone zone, Date date) {
		// A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
		// digits and month names fixed whatever the device language.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(zone);
		return sdf.format(date);
	}
}
