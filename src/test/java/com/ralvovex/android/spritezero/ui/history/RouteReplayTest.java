/*
 * Drives the route replay screens against the stub server's demo fleet: picking a vehicle by
 * keyword or by group, listing its journeys under day headers, refining the date range, replaying
 * one journey on the map and listing its positions. The helpers chain together. openJourneys signs
 * in, walks from Home to the vehicle list and opens the first match's journeys. rows and row read
 * the journey list's children back as text. quickAction and pickDate drive the popup and the date
 * dialog, and each ends with idle() so queued UI work has run before the next assertion. The map
 * and detail tests read the journey and its positions from the application's share data to build
 * their expected values.
 */
package com.ralvovex.android.spritezero.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.control.CtrlPOIItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlPositionItemizedOverlay;
import com.ralvovex.android.spritezero.ui.control.CtrlPositionOverlayItem;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.vehicle.AtvSqVehicleGroup;
import com.ralvovex.android.spritezero.utility.DateUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RouteReplayTest extends AppTestBase
{
	/**
	 * The vehicle picker's list. The same id serves both the keyword screen and the screen reached
	 * from a group, so the first test uses this helper on both.
	 */
	private static ListView vehicles(Activity a)
	{
		return (ListView)a.findViewById(R.id.page_history_vehicle_center);
	}

	/**
	 * Reads a TextView's text as a String. A missing id ends in a NullPointerException on getText,
	 * and a view of another type ends in a ClassCastException.
	 */
	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** Home's Route Replay, then the first vehicle the keyword finds. */
	private AtvHistory openJourneys(String keyword) throws Exception
	{
		// Every caller signs in with the demo account, so openJourneys always searches the full
		// demo fleet.
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_replay));
		AtvHistoryVehicle pick = next(home);
		((EditText)pick.findViewById(R.id.page_history_vehicle_search_keyword)).setText(keyword);
		// The keyword filters the list as soon as it is set, with no idle in between (the first
		// test sees 126 drop to 4 this way), so position 0 is the first matching vehicle.
		vehicles(pick).performItemClick(null, 0, 0);
		// idle lets the click's queued work start the journeys screen before next reads it.
		idle();
		return next(pick);
	}

	/** Journey rows as the day header over each, e.g. "14/12/2026 04:52 45 min(s) 9.5 km". */
	private static List<String> rows(AtvHistory history)
	{
		List<String> rows = new ArrayList<String>();
		ViewGroup center = (ViewGroup)history.findViewById(R.id.page_history_center);
		// A child that holds the group date view is a day header and replaces day. Every other
		// child is a journey and is prefixed with the latest header, so only journeys land in
		// rows, each carrying its day. For example, a row reading "04:52\n45 min(s)\n9.5 km" under
		// header D becomes "D 04:52 45 min(s) 9.5 km". day stays null until the first header is
		// seen.
		String day = null;
		for (int i = 0; i < center.getChildCount(); i++)
		{
			View v = center.getChildAt(i);
			if (v.findViewById(R.id.page_history_group_date) != null)
				day = screenText(v).trim();
			else
				rows.add(day + " " + screenText(v).trim().replace('\n', ' '));
		}
		return rows;
	}

	/**
	 * Returns the first child whose on-screen text contains text. Because this is a substring
	 * match, "45 min(s)" picks the earliest such journey in list order. When nothing matches, the
	 * test fails with an AssertionError.
	 */
	private static View row(AtvHistory history, String text)
	{
		ViewGroup center = (ViewGroup)history.findViewById(R.id.page_history_center);
		for (int i = 0; i < center.getChildCount(); i++)
			if (screenText(center.getChildAt(i)).contains(text))
				return center.getChildAt(i);
		throw new AssertionError(text + " not listed");
	}

	/** Taps the journey's row, then the quick action's button. */
	private static void quickAction(AtvHistory history, String text, int button)
	{
		row(history, text).performClick();
		// Clicking a row opens a popup window, and the shadow application keeps it as the latest
		// popup, which is how its content view is reached.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup must list exactly Replay then Detail before a button is pressed, so any change
		// to its labels or their order fails here.
		assertEquals("Replay\nDetail\n", screenText(popup.getContentView()));
		popup.getContentView().findViewById(button).performClick();
		idle();
	}

	/**
	 * Formats a date the way the summary fields do, so expected values follow the app's own locale
	 * formatting rather than a fixed pattern.
	 */
	private static String day(Activity a, Calendar cal)
	{
		return DateUtils.calendarToLocallyFormattedDateString(a, cal);
	}

	private static Calendar daysAgo(Activity a, int days)
	{
		// Starts from now in the app's local calendar and moves back by whole days, keeping the
		// time of day. daysAgo(a, 0) is now.
		Calendar cal = DateUtils.getLocalCalendar(a);
		cal.add(Calendar.DATE, -days);
		return cal;
	}

	private static void pickDate(AtvHistory history, int field, Calendar date)
	{
		history.findViewById(field).performClick();
		// The field's click shows a DatePickerDialog, which is taken as the latest dialog, set to
		// the date's year, month and day, and then confirmed. Calendar months count from 0, as
		// DatePicker expects, so the month field is passed on unchanged.
		DatePickerDialog picker = (DatePickerDialog)ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void pickVehicleBySearchOrGroupOpensItsLastDaysJourneys() throws Exception
	{
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_replay));
		AtvHistoryVehicle pick = next(home);
		// The demo fleet lists 126 vehicles before any keyword is entered, and "van" narrows the
		// same list to 4.
		assertEquals(126, vehicles(pick).getAdapter().getCount());
		assertEquals("Car 1\n(Emma White)\n", row(vehicles(pick), 0));
		((EditText)pick.findViewById(R.id.page_history_vehicle_search_keyword)).setText("van");
		assertEquals(4, vehicles(pick).getAdapter().getCount());

		pick.findViewById(R.id.control_action_bar_button1).performClick();
		// peekNextStartedActivity leaves the intent queued, so next(pick) can still start the
		// group screen after its extra is checked for the value 2.
		assertEquals(2, shadowOf(pick).peekNextStartedActivity().getIntExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 0));
		AtvSqVehicleGroup top = next(pick);
		// Expanding the first top-level group opens another group screen. The loop then clicks
		// every row there whose text contains "London vans".
		top.getListAdapter().getView(0, null, top.getListView()).findViewById(R.id.page_sq_group_expand_icon).performClick();
		AtvSqVehicleGroup groups = next(top);
		for (int i = 0; i < groups.getListAdapter().getCount(); i++)
			if (screenText(groups.getListAdapter().getView(i, null, groups.getListView())).contains("London vans"))
				groups.getListView().performItemClick(null, i, i);
		AtvHistoryVehicle grouped = next(groups);
		assertEquals("London vans", text(grouped, R.id.page_history_vehicle_group_text));
		assertEquals(4, vehicles(grouped).getAdapter().getCount());

		// Position 1 is the group's second vehicle. Its summary must span from two days ago to
		// today.
		vehicles(grouped).performItemClick(null, 1, 1);
		idle();
		AtvHistory history = next(grouped);
		assertEquals("Van 2", text(history, R.id.page_history_summary_vehicle));
		assertEquals("(Alice Jones)", text(history, R.id.page_history_summary_driver));
		assertEquals(day(history, daysAgo(history, 2)), text(history, R.id.page_history_summary_startdate));
		assertEquals(day(history, daysAgo(history, 0)), text(history, R.id.page_history_summary_enddate));
		// Its trips to Heathrow and back, then into town; the one that started 10 minutes ago is not over
		List<String> rows = rows(history);
		// endsWith skips the day and start-time prefix, which moves with the current date, and
		// checks only the duration and distance of the last three rows.
		assertTrue(rows.toString(), rows.get(rows.size() - 3).endsWith(" 50 min(s) 13.8 km"));
		assertTrue(rows.toString(), rows.get(rows.size() - 2).endsWith(" 50 min(s) 13.8 km"));
		assertTrue(rows.toString(), rows.get(rows.size() - 1).endsWith(" 45 min(s) 9.5 km"));
	}

	@Test
	public void journeysListByDayAndRefineToOtherDays() throws Exception
	{
		AtvHistory history = openJourneys("Van 1");
		// Van 1's trips of the last three days, each under the day it started (company time); the one that
		// started 20 minutes ago is still on the road
		List<String> rows = rows(history);
		// The share data's journey list is in the same order as the rows. So row i must start with
		// journey i's start time in London time, because the header's dd/MM/yyyy, a space and the
		// row's HH:mm form the same string as this pattern.
		List<CJourney> journeys = ((AppUIShareData)history.getApplication()).getJourneys();
		SimpleDateFormat local = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		local.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		// substring(0, 10) keeps "dd/MM/yyyy" and drops " HH:mm", giving yesterday's header text.
		String yesterday = local.format(daysAgo(history, 1).getTime()).substring(0, 10);
		// Equal sizes mean every journey has a row and no header was counted as one.
		assertEquals(journeys.size(), rows.size());
		for (int i = 0; i < rows.size(); i++)
			assertTrue(rows.get(i), rows.get(i).startsWith(local.format(journeys.get(i).getStartTime()) + " "));
		String all = rows.toString();
		for (String trip : new String[] { "45 min(s) 9.5 km", "40 min(s) 9.5 km", "60 min(s) 21 km" })
			assertTrue(all, all.contains(trip));
		// Only the last row is tied to a particular trip. The other three trips may appear
		// anywhere in the list.
		assertTrue(all, rows.get(rows.size() - 1).endsWith(" 55 min(s) 21 km"));

		// The first action bar button shows the refine panel. OK hides it again once the chosen
		// dates pass the checks.
		history.findViewById(R.id.control_action_bar_button1).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.page_history_refine).getVisibility());
		// The test expects no journeys for this vehicle from nine to eight days ago. Even so, the
		// summary must take the new range.
		pickDate(history, R.id.page_history_refine_startdate, daysAgo(history, 9));
		pickDate(history, R.id.page_history_refine_enddate, daysAgo(history, 8));
		history.findViewById(R.id.page_history_refine_ok).performClick();
		idle();
		assertEquals(View.GONE, history.findViewById(R.id.page_history_refine).getVisibility());
		assertEquals(day(history, daysAgo(history, 9)), text(history, R.id.page_history_summary_startdate));
		assertEquals(day(history, daysAgo(history, 8)), text(history, R.id.page_history_summary_enddate));
		assertTrue(rows(history).isEmpty());

		history.findViewById(R.id.control_action_bar_button1).performClick();
		// A one-day range covering yesterday must list at least one journey, and each of them must
		// sit under yesterday's header.
		pickDate(history, R.id.page_history_refine_startdate, daysAgo(history, 1));
		pickDate(history, R.id.page_history_refine_enddate, daysAgo(history, 1));
		history.findViewById(R.id.page_history_refine_ok).performClick();
		idle();
		assertFalse(rows(history).isEmpty());
		for (String row : rows(history))
			assertTrue(row, row.startsWith(yesterday + " "));
	}

	@Test
	public void refineChecksTheDates() throws Exception
	{
		AtvHistory history = openJourneys("Van 1");
		history.findViewById(R.id.control_action_bar_button1).performClick();
		// Each case holds the start's days ago, the end's days ago and the expected message. {3,
		// 0} runs from three days back to today and exceeds the maximum span. {0, -1} ends
		// tomorrow. {-1, 0} starts tomorrow. {0, 1} ends yesterday, before a start of today.
		int[][] cases = { { 3, 0, R.string.page_history_excess_max_days }, { 0, -1, R.string.page_history_end_date_in_future },
				{ -1, 0, R.string.page_history_start_date_in_future }, { 0, 1, R.string.page_history_end_date_before_start_date } };
		// the app checks the dates against the device's clock, days ahead of the server's on Saturday to Monday
		for (int[] c : cases)
		{
			// Both dates are rebuilt from the current time for each case, so one case's add calls
			// never shift the next.
			Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
			start.add(Calendar.DATE, -c[0]);
			end.add(Calendar.DATE, -c[1]);
			pickDate(history, R.id.page_history_refine_startdate, start);
			pickDate(history, R.id.page_history_refine_enddate, end);
			history.findViewById(R.id.page_history_refine_ok).performClick();
			idle();
			assertEquals(history.getString(c[2]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Each refused case shows an alert with the case's message. Dismissing it leaves the
			// refine panel open for the next case.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// After four refused cases the panel is still open, and the summary still shows the
		// opening range from two days ago.
		assertEquals(View.VISIBLE, history.findViewById(R.id.page_history_refine).getVisibility());
		assertEquals(day(history, daysAgo(history, 2)), text(history, R.id.page_history_summary_startdate));
	}

	@Test
	public void replayPlaysTheJourneyOnTheMap() throws Exception
	{
		AtvHistory history = openJourneys("Van 1");
		quickAction(history, "45 min(s)", R.id.page_history_item_action_map);
		AtvHistoryMap map = next(history);
		// track holds the replayed journey's positions from share data. Seek bar progress indexes
		// straight into it.
		List<CPosition> track = ((AppUIShareData)map.getApplication()).getHistory().getPositions();
		MapView mv = (MapView)((ViewGroup)map.findViewById(R.id.page_history_map_center)).getChildAt(0);
		SeekBar seek = (SeekBar)map.findViewById(R.id.page_history_map_bottom_progress);
		assertEquals("Van 1", text(map, R.id.page_history_map_vehicle));
		// A max of 8 gives positions 0 to 8, nine in all, the same count the detail test lists for
		// this journey.
		assertEquals(8, seek.getMax());
		// The first overlay's marker count is checked at progress 0 (2 items) and again after
		// seeking to 4 (5 items).
		assertEquals(2, ((ItemizedOverlay<?>)mv.getOverlays().get(0)).size());

		// Seek to the point where it drove 42 in a 40 zone
		seek.setProgress(4);
		idle();
		// The replay time is the date and the locally formatted time of track[4], joined by a
		// space. This shows that progress 4 maps to index 4.
		String when = DateUtils.dateToFormattedDateString(map, track.get(4).getTime()) + " " + DateUtils.dateToLocallyFormattedTimeString(map, track.get(4).getTime());
		assertEquals(when, text(map, R.id.page_history_map_replay_time));
		assertEquals("42 km/h", text(map, R.id.page_history_map_replay_speed));
		// A speed above the posted limit, 42 against 40, is drawn in red.
		assertEquals(Color.RED, ((TextView)map.findViewById(R.id.page_history_map_replay_speed)).getCurrentTextColor());
		assertEquals("40\n", screenText(map.findViewById(R.id.page_history_map_replay_postedspeed_ctrl)));
		assertEquals(5, ((ItemizedOverlay<?>)mv.getOverlays().get(0)).size());
		// Builds a separate overlay over the first three positions, converting degrees to integer
		// microdegrees for GeoPoint. The int cast truncates, so 51.5054 becomes 51505400, computed
		// the same way as the centre check below.
		List<CtrlPositionOverlayItem> items = new ArrayList<CtrlPositionOverlayItem>();
		for (CPosition p : track.subList(0, 3))
			items.add(new CtrlPositionOverlayItem(new GeoPoint((int)(p.getLatitude() * 1E6), (int)(p.getLongitude() * 1E6)), p));
		final int[] drawn = { 0 };
		// The canvas subclass counts save() calls, and the assertion treats each one as a marker
		// drawn. A count of 3 therefore means all three items were drawn on the very first draw.
		new CtrlPositionItemizedOverlay(items, map).draw(new android.graphics.Canvas() {
			@Override
			public int save()
			{
				drawn[0]++;
				return super.save();
			}
		}, mv, false);
		assertEquals("each position's marker shows from the first draw", 3, drawn[0]);

		// Follow-me keeps the map on the current point, so seeking to 2 must move the centre to
		// track[2]'s microdegree coordinates.
		map.findViewById(R.id.page_history_map_followme).performClick();
		seek.setProgress(2);
		idle();
		assertEquals((int)(track.get(2).getLatitude() * 1E6), mv.getMapCenter().getLatitudeE6());
		assertEquals((int)(track.get(2).getLongitude() * 1E6), mv.getMapCenter().getLongitudeE6());
		assertEquals("20 km/h", text(map, R.id.page_history_map_replay_speed));

		// The first action bar button toggles satellite view, so two clicks return the map to its
		// starting state.
		map.findViewById(R.id.control_action_bar_button1).performClick();
		assertTrue(mv.isSatellite());
		map.findViewById(R.id.control_action_bar_button1).performClick();
		assertFalse(mv.isSatellite());

		// Places show only when zoomed in close
		assertEquals(View.INVISIBLE, map.findViewById(R.id.page_history_map_showpoi).getVisibility());
		// Draws the map once at maximum zoom, with idle running what the draw posted, and then
		// expects the places button to become visible.
		mv.getController().setZoom(mv.getMaxZoomLevel());
		mv.draw(new android.graphics.Canvas());
		idle();
		assertEquals(View.VISIBLE, map.findViewById(R.id.page_history_map_showpoi).getVisibility());
		map.findViewById(R.id.page_history_map_showpoi).performClick();
		idle();
		// Tapping the places button must add the places overlay as the last overlay.
		assertTrue(mv.getOverlays().get(mv.getOverlays().size() - 1) instanceof CtrlPOIItemizedOverlay);

		// Play moves one position a second until paused
		map.findViewById(R.id.page_history_map_bottom_action).performClick();
		// Play advances the seek bar from another thread. The loop idles the main looper every 20
		// ms until progress reaches 3 or five seconds pass, so the posted updates reach the bar.
		for (long end = System.currentTimeMillis() + 5000; seek.getProgress() < 3 && System.currentTimeMillis() < end; Thread.sleep(20))
			idle();
		// The player thread is read through reflection before the second click pauses it, so the
		// test can wait for that thread to end.
		Field f = AtvHistoryMap.class.getDeclaredField("_threadHistoryPlay");
		f.setAccessible(true);
		Thread player = (Thread)f.get(map);
		map.findViewById(R.id.page_history_map_bottom_action).performClick();
		// join waits up to three seconds, so the progress read after it no longer moves. It must
		// have reached 3 but stopped short of the last index, 8.
		player.join(3000);
		idle();
		int at = seek.getProgress();
		assertTrue("stopped at " + at, at >= 3 && at < 8);
		assertEquals(DateUtils.dateToFormattedDateString(map, track.get(at).getTime()) + " " + DateUtils.dateToLocallyFormattedTimeString(map, track.get(at).getTime()),
				text(map, R.id.page_history_map_replay_time));

		map.findViewById(R.id.page_history_map_bottom_detail).performClick();
		// Only the started intent's target class is checked. The info screen itself is not opened
		// here.
		assertEquals(AtvHistoryInfo.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailListsEveryPositionOfTheJourney() throws Exception
	{
		AtvHistory history = openJourneys("Van 1");
		// The row's text is kept before the quick action. Its first line, the start time, must
		// also head the first position in the detail list.
		String journey = screenText(row(history, "45 min(s)"));
		quickAction(history, "45 min(s)", R.id.page_history_item_action_detail);
		AtvHistoryInfo info = next(history);
		assertTrue(screenText(info.getWindow().getDecorView()).contains("Van 1\n(Bob Smith)\n"));
		assertEquals("9.5 km", text(info, R.id.page_history_info_summary_distance));
		assertEquals("45 Min(s)", text(info, R.id.page_history_info_summary_duration));
		ListView list = (ListView)info.findViewById(R.id.page_history_info_center);
		// The detail list shows nine positions, the same count as the replay's seek range of 0 to
		// 8.
		assertEquals(9, list.getAdapter().getCount());
		// Startup at the depot when the journey started, then 42 km/h in a 40 zone on Finchley Road
		assertEquals(journey.split("\n")[0] + "\nAbbey Road, Park Royal, London NW10 7SJ\nStartup\n", row(list, 0));
		// getView(4) builds row 4 straight from the adapter, the same index as the replay test's
		// speeding point.
		View speeding = list.getAdapter().getView(4, null, list);
		assertTrue(screenText(speeding), screenText(speeding).endsWith("\nFinchley Road, London NW3\n42 km/h\n40\n"));
		assertEquals(Color.RED, ((TextView)speeding.findViewById(R.id.page_history_info_item_status_speed)).getCurrentTextColor());
	}
}
