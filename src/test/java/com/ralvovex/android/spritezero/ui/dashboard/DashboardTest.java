/*
 * Checks the dashboard gauges under Robolectric against the stub server's fleet data. Each gauge
 * is opened from the hub, its update service is run and its broadcast is delivered to the gauge.
 * The gauge's portrait figures, landscape bar pages, bar popup and swipe paging are then read as
 * screen text. Further tests cover reusing data loaded less than ten minutes ago, a load that
 * finishes while the gauge is paused, and a load that fails.
 */
package com.ralvovex.android.spritezero.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.ui.home.AtvHome;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

public class DashboardTest extends AppTestBase
{
	// Per gauge: hub button, portrait figures, landscape bars (first page), popup of the first bar. From stubs/fleet.data's
	// last 24 hours: 125 vehicles drove; HGV 1 drove 290 min, 115 km, idled 53 min, sped 3 times (by 6, 19 and 36 km/h, over
	// 110, 130 and 145 km/h once each) and braked twice and cornered once harshly.
	private static final String[][] GAUGES = {
			{ "Engine On", "0m\n12h 00m\nAverage engine-on time per vehicle\n1h 31m\n8h 00m\nBenchmark\n",
					"Bottom 10\nHGV 1\nVan 1\nTruck 200\nTruck 201\nTruck 202\n4h 50m\n19h 10m\n",
					"HGV 1\nTravel time\n4h 50m\nStop time\n19h 10m\nHours worked\n24h 00m\n" },
			{ "Distance", "0 km\n450 km\nAverage distance per vehicle\n36.6 km\n300 km\nBenchmark\n",
					"Bottom 10\nHGV 1\nVan 1\nTruck 200\nTruck 201\nTruck 202\n115 km\n46 km\n",
					"HGV 1\nAllowed\n300 km\nExcess\n0 km\nTotal\n115 km\n" },
			{ "Idling", "0m\n1h 30m\nAverage idling per vehicle\n21m\n1h 00m\nBenchmark\n",
					"Bottom 10\nHGV 1\nVan 1\nVan 2\nVan 3\nVan 4\n53m\n40m\n29m\n23m\n20m\n",
					"HGV 1\nAllowed\n1h 00m\nExcess\n0m\nTotal\n53m\n" },
			{ "Speed Violations", "0\n7.5\nAverage violations per vehicle\n0\n5\nBenchmark\n",
					"Bottom 10\nHGV 1\nVan 1\nVan 2\nVan 3\nVan 4\n3\n2\n1\n1\n1\n", "HGV 1\nAllowed\n5\nExcess\n0\nTotal\n3\n" },
			{ "Speed Severity", "0-10 km/h\n0\n11-25 km/h\n0\n26+ km/h\nEvents per vehicle yesterday in three bands: 0-10 km/h, 11-25 km/h and 26+ km/h, as set for Acme Fleet Ltd.\n",
					"Bottom 10\n0-10 km/h\n11-25 km/h\n26+ km/h\nHGV 1\nVan 1\nVan 2\nVan 3\nVan 4\n1\n1\n1\n",
					"HGV 1\n0-10 km/h\n1\n11-25 km/h\n1\n26+ km/h\n1\nTotal\n3\n" },
			{ "Harsh Driving", "Average incidents per vehicle\n0\n0\nHarsh braking\n0\nHarsh cornering\n0\nQuick starts\n",
					"Bottom 10\nHarsh braking\nHarsh cornering\nQuick starts\nHGV 1\nVan 1\nVan 2\nVan 3\nVan 4\n2\n1\n",
					"HGV 1\nHarsh braking\n2\nHarsh cornering\n1\nQuick starts\n0\nTotal\n3\n" },
			{ "Driver Safety", "0\n100\nAverage safety score\n99\n70\nBenchmark\n125 vehicles had an average safety score of 99 yesterday.\n",
					"Bottom 10\n", "Benchmark\n70\nActual\n" },
			{ "High Speed", "110 km/h\n0\n130 km/h\n0\n145 km/h\nEvents per vehicle yesterday in three bands: 110 km/h, 130 km/h and 145 km/h, as set for Acme Fleet Ltd.\n",
					"Bottom 10\n110 km/h\n130 km/h\n145 km/h\nHGV 1\nVan 1\nVan 2\nVan 3\nVan 4\n1\n1\n1\n0\n",
					"HGV 1\n110 km/h\n1\n130 km/h\n1\n145 km/h\n1\nTotal\n3\n" } };

	@Before
	public void resetFleet() throws Exception
	{
		// the figures count from the data's times, which count from the server's (re)start
		server.reset();
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Signs in and taps Home's Dashboard button. */
	private static AtvDashboard openHub() throws Exception
	{
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_dashboard));
		return next(home);
	}

	/** The hub's button with the given label. */
	private static View button(View v, String label)
	{
		// Searches the view tree depth first for a label view with that text and returns its
		// parent, the clickable button; returns null when no label matches.
		if (v.getId() == R.id.control_dashboard_button_label && label.equals(((TextView)v).getText().toString()))
			return (View)v.getParent();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
		{
			View b = button(((ViewGroup)v).getChildAt(i), label);
			if (b != null)
				return b;
		}
		return null;
	}

	/** The next dashboard update service the app started, or null when it started none. */
	private static Intent startedUpdateService()
	{
		// Discards every queued service start that is not the dashboard update service, so starts
		// queued before it are lost; returns null once the queue is empty.
		Intent started;
		while ((started = shadowOf(app()).getNextStartedService()) != null && !started.getComponent().getClassName().contains("SvcUpdateDashboard"));
		return started;
	}

	/** Taps a hub button and starts the gauge; returns whether the gauge started its update service, which then runs. */
	private static boolean open(AtvDashboard hub, String label, Activity[] gauge) throws Exception
	{
		button(hub.getWindow().getDecorView(), label).performClick();
		gauge[0] = next(hub);
		// A null start means the gauge reused data it already had and asked for no load.
		Intent started = startedUpdateService();
		if (started == null)
			return false;
		runService(started);
		// Android hands a receiver an activity registered the activity as context; Robolectric hands it the sender's
		Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		// Every registered receiver whose filter matches the action gets the broadcast with the
		// gauge as its context, not just the gauge's own receiver.
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
			if (w.intentFilter.matchAction(sent.getAction()))
				w.broadcastReceiver.onReceive(gauge[0], sent);
		idle();
		return true;
	}

	private static void rotate(Activity a, String qualifiers)
	{
		// Switching qualifiers and calling onConfigurationChanged on the same instance makes the
		// gauge redraw for the new orientation in place.
		RuntimeEnvironment.setQualifiers(qualifiers);
		a.onConfigurationChanged(a.getResources().getConfiguration());
		idle();
	}

	private static String text(Activity a)
	{
		return screenText(a.getWindow().getDecorView());
	}

	private static void assertShows(String expected, String screen)
	{
		// Checks containment rather than equality, so the screen may hold more text around the
		// expected block, and the failure message prints both.
		assertTrue("expected\n" + expected + "in\n" + screen, screen.contains(expected));
	}

	@Test
	public void gaugesShowTheFleetAgainstItsBenchmarkAndTheirVehicles() throws Exception
	{
		AtvDashboard hub = openHub();
		Activity[] g = new Activity[1];
		for (String[] gauge : GAUGES)
		{
			// Each gauge must start its update service when it is first opened in this test.
			assertTrue(gauge[0], open(hub, gauge[0], g));
			assertShows(gauge[0], text(g[0]));
			assertShows(gauge[1], text(g[0]));
			assertShows("125 active vehicles yesterday\n", text(g[0]));
			rotate(g[0], "+land");
			String page1 = text(g[0]);
			assertShows(gauge[2], page1);
			View firstBar = ((ViewGroup)g[0].findViewById(R.id.page_dashboard_center_page1_bar_area)).getChildAt(0);
			tap(firstBar);
			assertShows(gauge[3], screenText(shadowOf(app()).getLatestPopupWindow().getContentView()));
			long t = SystemClock.uptimeMillis();
			// A press at y 100 and a release at y 0, 50 ms later, make an upward swipe on the
			// first bar, which must page to the next five vehicles.
			firstBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 100, 0));
			firstBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 0, 0));
			idle();
			assertNotEquals("a swipe up shows the next five vehicles", page1, text(g[0]));
			// Rotating back to portrait before finishing makes the next gauge start in portrait.
			rotate(g[0], "+port");
			g[0].finish();
		}
		// No gauge swallowed an exception (screens left open by earlier test classes may still tick)
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if ("com.ralvovex.android.spritezero.ExceptionCaught".equals(i.getAction()))
				assertFalse(String.valueOf(i.getExtras()), i.getStringExtra("com.ralvovex.android.spritezero.ExceptionCaught.Message").contains(".ui.dashboard."));
	}

	@Test
	public void gaugeReloadsOnlyDataOlderThanTenMinutes() throws Exception
	{
		AtvDashboard hub = openHub();
		Activity[] g = new Activity[1];
		assertTrue(open(hub, "Distance", g));
		g[0].finish();
		// A second open within ten minutes starts no load, yet it still shows the same portrait
		// figures.
		assertTrue("fresh data is drawn without a reload", !open(hub, "Distance", g));
		assertShows(GAUGES[1][1], text(g[0]));
		Calendar old = Calendar.getInstance();
		old.add(Calendar.MINUTE, -11);
		// Moving the last refresh 11 minutes back, past the ten-minute limit, makes the next open
		// load again.
		CDataManager.getInstance(app()).setLastRefreshDistanceTravelled(old);
		assertTrue(open(hub, "Distance", g));
	}

	@Test
	public void gaugeLoadedWhilePausedIsDrawnOnResume() throws Exception
	{
		AtvDashboard hub = openHub();
		button(hub.getWindow().getDecorView(), "Distance").performClick();
		ActivityController<AtvDashboardDistance> gauge = Robolectric.buildActivity(AtvDashboardDistance.class, shadowOf(hub).getNextStartedActivity()).setup();
		// The user leaves the gauge while its figures load
		gauge.pause();
		// The update service runs and finishes while the gauge is still paused.
		runService(startedUpdateService());
		gauge.resume();
		idle();
		// On resume the progress spinner is hidden and the figures are drawn from the data loaded
		// while paused.
		assertEquals(View.INVISIBLE, gauge.get().findViewById(R.id.control_action_bar_progress).getVisibility());
		assertShows(GAUGES[1][1], text(gauge.get()));
	}

	@Test
	public void failedLoadShowsItsError() throws Exception
	{
		AtvDashboard hub = openHub();
		server.stop();
		Activity[] g = new Activity[1];
		// With the server stopped the load fails, but open still returns true because the update
		// service was started and run.
		assertTrue(open(hub, "Idling", g));
		assertEquals(app().getString(R.string.report_data_load_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.INVISIBLE, g[0].findViewById(R.id.control_action_bar_progress).getVisibility());
		assertEquals("", ((TextView)g[0].findViewById(R.id.page_dashboard_average_value)).getText().toString());
		// After the failure the error dialog shows, the progress spinner stops, the average stays
		// empty and the idling refresh time stays unset.
		assertNull(CDataManager.getInstance(app()).getLastRefreshVehicleIdling());
	}
}
