/*
 * Runs the two reports under Robolectric. Travel and Stops is reached by picking a vehicle through
 * a group and a keyword, and Fleet Summary by picking a group. The tests check rows, totals and
 * no-data states against the test server's journeys, and re-request reports through the period
 * picker. They also check that a company's vehicle-day limit refuses a report, either before it
 * opens or once a wider period is picked. Helpers follow each screen's started intent, click rows
 * by leading text, and keep activity controllers where a report must be paused and resumed.
 */
package com.ralvovex.android.spritezero.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.report.journey.AtvTravelAndStopsReport;
import com.ralvovex.android.spritezero.ui.report.journey.AtvTravelAndStopsVehicle;
import com.ralvovex.android.spritezero.ui.report.summaryreport.AtvSummaryReport;
import com.ralvovex.android.spritezero.ui.vehicle.AtvSqVehicleGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReportsTest extends AppTestBase
{
	/**
	 * Extra key on the intent that opens the group picker; each report sets its own value, checked
	 * below as 3 and 4.
	 */
	private static final String GROUP_INTENT = "com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent";

	/**
	 * Refusal text for a report over the limit, compared whole with the latest dialog's message.
	 */
	private static final String TOO_BIG = "This report is too big (more than 5 vehicle-days). Please choose a smaller group or a shorter period.";

	private static AtvReport openReports(String user, String password) throws Exception
	{
		AtvHome home = next(signIn(user, password));
		tap(home.findViewById(R.id.page_home_report));
		return next(home);
	}

	private static ListView list(Activity a, int id)
	{
		return (ListView)a.findViewById(id);
	}

	/**
	 * Concatenates every row's text; each row already ends in a newline, so the rows run together
	 * as lines, e.g. Last 24 Hours\nLast Week\n.
	 */
	private static String rows(ListView l)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			sb.append(row(l, i));
		return sb.toString();
	}

	private static void click(ListView l, String text)
	{
		// Clicks the first row whose text starts with the given text, passing a freshly made view
		// for that row, then idles; throws AssertionError if no row matches.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (row(l, i).startsWith(text))
			{
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				idle();
				return;
			}
		throw new AssertionError(text + " not listed");
	}

	/**
	 * Builds the activity the given screen started last, takes it through setup, and returns its
	 * controller so the test can later pause and resume it.
	 */
	private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls)
	{
		ActivityController<T> c = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup();
		idle();
		return c;
	}

	/** Opens the group picker's top row and taps the named group under it. */
	private static Activity pickGroup(AtvSqVehicleGroup top, String group) throws Exception
	{
		// The top row's view is built fresh to reach its expand icon; clicking it starts a second
		// picker that lists the groups, where the named group is clicked. The second picker is
		// returned because it is the screen that started what follows.
		top.getListAdapter().getView(0, null, top.getListView()).findViewById(R.id.page_sq_group_expand_icon).performClick();
		AtvSqVehicleGroup all = next(top);
		click(all.getListView(), group);
		return all;
	}

	/** Refines the period of a shown report through the period picker and comes back to it. */
	private static void refine(ActivityController<?> report, String period) throws Exception
	{
		report.get().findViewById(R.id.control_action_bar_button1).performClick();
		AtvReportPeriod picker = next(report.get());
		// The picker must offer exactly these three periods, in this order.
		assertEquals("Last 24 Hours\nLast Week\nLast 5 Working Days\n", rows(list(picker, R.id.page_report_period_center)));
		click(list(picker, R.id.page_report_period_center), period);
		assertTrue(picker.isFinishing());
		// After the picker finishes, the report is paused and resumed, where the tests expect the
		// new period to take effect, and idle lets the new request finish.
		report.pause().resume();
		idle();
	}

	private static String dialog()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	@Test
	public void travelAndStopsShowsJourneysOfAVehiclePickedByGroupAndSearch() throws Exception
	{
		AtvReport reports = openReports("demo", "demo123");
		assertEquals("Travel and Stops Report\nFleet Summary Report\n", rows(list(reports, R.id.page_report_center)));
		click(list(reports, R.id.page_report_center), "Travel and Stops");
		AtvTravelAndStopsVehicle pick = next(reports);
		pick.findViewById(R.id.control_action_bar_button1).performClick();
		// peek leaves the started intent queued, so next(pick) can still follow it to the group
		// picker.
		assertEquals(3, shadowOf(pick).peekNextStartedActivity().getIntExtra(GROUP_INTENT, 0));
		// After the group is picked, the vehicle list screen opens again, showing that group's
		// four vans.
		pick = next(pickGroup(next(pick), "London vans"));
		assertEquals("London vans", text(pick, R.id.page_journey_vehicle_group_text));
		ListView vehicles = list(pick, R.id.page_journey_vehicle_center);
		assertEquals("Van 1\n(Bob Smith)\nVan 2\n(Alice Jones)\nVan 3\n(Carl Brown)\nVan 4\n(Frank Black)\n", rows(vehicles));
		((EditText)pick.findViewById(R.id.page_journey_vehicle_search_keyword)).setText("alice");
		assertEquals("Van 2\n(Alice Jones)\n", rows(vehicles));
		click(vehicles, "Van 2");

		AtvTravelAndStopsReport report = next(pick);
		assertEquals("Van 2 (Alice Jones)", text(report, R.id.page_journey_report_vehicle));
		assertEquals("Last 24 Hours", text(report, R.id.page_journey_report_date));
		assertEquals(View.VISIBLE, report.findViewById(R.id.page_journey_report_summary).getVisibility());
		ListView journeys = list(report, R.id.page_journey_report_center);
		assertEquals(2, journeys.getAdapter().getCount());
		// Row 0 is a finished journey: start time, start place and address, end time, end place
		// and address, distance in km and a 45m duration. Row 1 is still under way, so -- follows
		// its place and the next line.
		String done = row(journeys, 0), ongoing = row(journeys, 1);
		assertTrue(done, done.matches("(?s)\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\n\\[Park Royal Depot\\]\nAbbey Road, Park Royal, London NW10 7SJ\n"
				+ "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\n\\[Oxford Street Store\\]\nOxford Street, London W1C 1DX\n[\\d.]+ km\n45m\n"));
		assertTrue(ongoing, ongoing.matches("(?s).*\\[Oxford Street Store\\]\n.*\n--\n.*"));
	}

	@Test
	public void fleetSummaryShowsTotalsAndEachVehicleOfThePickedGroup() throws Exception
	{
		AtvReport reports = openReports("demo", "demo123");
		click(list(reports, R.id.page_report_center), "Fleet Summary");
		// Fleet Summary opens the group picker directly from the report list, with extra value 4.
		assertEquals(4, shadowOf(reports).peekNextStartedActivity().getIntExtra(GROUP_INTENT, 0));
		AtvSqVehicleGroup top = next(reports);
		assertEquals("Top\nAll vehicles\n", screenText(top.getWindow().getDecorView()));
		ActivityController<AtvSummaryReport> c = start(pickGroup(top, "London vans"), AtvSummaryReport.class);
		AtvSummaryReport report = c.get();
		assertEquals("London vans", text(report, R.id.page_summary_report_user));
		assertEquals("Last 24 Hours", text(report, R.id.page_summary_report_date));
		// The group has seven stops in the last 24 hours; after refining to Last Week, the same
		// total reads 18.
		assertEquals("7", text(report, R.id.page_summary_report_summary_stops));
		ListView vehicles = list(report, R.id.page_summary_report_center);
		assertEquals(4, vehicles.getAdapter().getCount());
		assertTrue(row(vehicles, 0), row(vehicles, 0).matches("(?s)Van 1\n\\(Bob Smith\\)\nDriving\n.*\nStops\n2\n.*Distance\n[\\d.]+ km\nMax speed\n\\d+ km/h\n"));

		refine(c, "Last Week");
		assertEquals("Last Week", text(report, R.id.page_summary_report_date));
		assertEquals("18", text(report, R.id.page_summary_report_summary_stops));
	}

	@Test
	public void refiningThePeriodAsksForTheReportAgain() throws Exception
	{
		AtvReport reports = openReports("demo", "demo123");
		click(list(reports, R.id.page_report_center), "Travel and Stops");
		AtvTravelAndStopsVehicle pick = next(reports);
		click(list(pick, R.id.page_journey_vehicle_center), "Car 1");
		ActivityController<AtvTravelAndStopsReport> c = start(pick, AtvTravelAndStopsReport.class);
		Activity report = c.get();
		// Car 1 has no journey in the last 24 hours, so the no-data notice shows and the summary
		// is hidden.
		assertEquals(View.VISIBLE, report.findViewById(R.id.page_journey_report_no_data_available).getVisibility());
		assertEquals(View.GONE, report.findViewById(R.id.page_journey_report_summary).getVisibility());

		refine(c, "Last Week");
		assertEquals("Last Week", text(report, R.id.page_journey_report_date));
		assertEquals(View.VISIBLE, report.findViewById(R.id.page_journey_report_summary).getVisibility());
		ListView journeys = list(report, R.id.page_journey_report_center);
		assertEquals(1, journeys.getAdapter().getCount());
		Calendar day = Calendar.getInstance();
		// The first ten characters of the row are its start date in dd/MM/yyyy; whether that day
		// is a Saturday or Sunday decides what Last 5 Working Days should hold.
		day.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(row(journeys, 0).substring(0, 10)));
		boolean weekend = day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

		refine(c, "Last 5 Working Days");
		assertEquals("Last 5 Working Days", text(report, R.id.page_journey_report_date));
		// A weekend journey falls outside working days, giving no rows and the no-data notice; a
		// weekday journey stays as the single row.
		assertEquals(weekend ? 0 : 1, journeys.getAdapter().getCount());
		assertEquals(weekend ? View.VISIBLE : View.GONE, report.findViewById(R.id.page_journey_report_no_data_available).getVisibility());
	}

	@Test
	public void aReportOverTheCompanysThresholdIsRefused() throws Exception
	{
		// depot's company allows reports of 5 vehicle-days at most
		AtvReport reports = openReports("depot", "depot123");
		click(list(reports, R.id.page_report_center), "Fleet Summary");
		AtvSqVehicleGroup top = next(reports);
		// Picking all vehicles is refused before any report screen starts, shown by the empty
		// queue of started activities.
		click(top.getListView(), "All vehicles");
		assertNull(shadowOf(top).peekNextStartedActivity());
		assertEquals(TOO_BIG, dialog());

		ActivityController<AtvSummaryReport> c = start(pickGroup(top, "London vans"), AtvSummaryReport.class);
		// London vans pass for 24 hours, but the wider Last Week is refused and the report keeps
		// its previous period.
		refine(c, "Last Week");
		assertEquals(TOO_BIG, dialog());
		assertEquals("Last 24 Hours", text(c.get(), R.id.page_summary_report_date));
	}
}
