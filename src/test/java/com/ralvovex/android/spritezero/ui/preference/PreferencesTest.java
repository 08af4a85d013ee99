/*
 * Exercises the Preferences screen under Robolectric after a sign-in. It covers each setting's
 * choice dialog, stored value and row text, a page size reaching the vehicle list, and
 * company-settings and places syncs against the test server. It also checks the about dialog,
 * log-file upload, and the problem dialog shown after an exception broadcast. Rows are found by
 * their label's text, dialogs as the latest alert dialog shown, and choices by index in the
 * dialog's radio group. Most actions are a tap followed by a choose or press, each one idling the
 * main looper.
 */
package com.ralvovex.android.spritezero.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CUser;
import com.ralvovex.android.spritezero.service.SvcGetPOIs;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicle;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

// S3 uploads need the HTTP library outside the sandbox, as the places download does
public class PreferencesTest extends AppTestBase
{
	/**
	 * Fixed path of the app's log folder as on a device; the log-upload test lists it to learn
	 * which files the upload had to send.
	 */
	private static final File LOG_DIR = new File("/data/data/com.ralvovex.android.spritezero/log");

	/**
	 * Home screen from the latest openPreferences() call, kept so a test can go back to Home's
	 * tiles after changing a setting.
	 */
	private AtvHome _home;

	/**
	 * Runs before each test so the server's stored uploads and requests start from a reset state.
	 */
	@Before
	public void freshApp() throws Exception
	{
		server.reset();
		// The app's data folder as a device has it, so CLogger's own folder can be made in it
		LOG_DIR.getParentFile().mkdirs();
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Signs in and picks Preferences from Home's options menu. */
	private AtvPreference openPreferences() throws Exception
	{
		_home = next(signIn("demo", "demo123"));
		// Home's options menu is inflated into a RoboMenu, and the Preferences item, found by its
		// title string, is passed to onOptionsItemSelected as a tap would; next() then follows the
		// screen Home started.
		RoboMenu menu = new RoboMenu(_home);
		_home.onCreateOptionsMenu(menu);
		_home.onOptionsItemSelected(menu.findMenuItem(_home.getString(R.string.page_home_button_preferences)));
		return next(_home);
	}

	private static ListView list(AtvPreference p)
	{
		return (ListView)p.findViewById(R.id.page_preference_center);
	}

	/** The position of the (non-title) row showing the label. */
	private static int position(AtvPreference p, int label)
	{
		ListView list = list(p);
		// Disabled rows are skipped so section titles never match, and the label plus a newline
		// must begin the row, so a label that is only a prefix of a longer one does not match.
		// Throws AssertionError when no row fits.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().isEnabled(i) && row(list, i).startsWith(p.getString(label) + "\n"))
				return i;
		throw new AssertionError(p.getString(label) + " not listed");
	}

	private static String row(AtvPreference p, int label)
	{
		return row(list(p), position(p, label));
	}

	/** Taps the row showing the label and returns the dialog it opens. */
	private static AlertDialog tap(AtvPreference p, int label)
	{
		// The list itself is passed as the clicked view. After idling, the latest alert dialog is
		// returned, which is this tap's dialog only when the row opens one.
		int i = position(p, label);
		list(p).performItemClick(list(p), i, i);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the dialog's choice at the index and confirms it. */
	private static void choose(AlertDialog d, int choice)
	{
		// The dialog's custom view holds the radio group as its first child; the choice index
		// counts its buttons from zero.
		RadioGroup group = (RadioGroup)((ViewGroup)shadowOf(d).getView()).getChildAt(0);
		group.getChildAt(choice).performClick();
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static void press(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		idle();
	}

	private static String message(AlertDialog d)
	{
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void eachSettingIsStoredAndShownInItsRow() throws Exception
	{
		AtvPreference p = openPreferences();
		choose(tap(p, R.string.page_preference_live_fleet_page_size), 2);
		choose(tap(p, R.string.page_preference_map_refresh_interval), 1);
		choose(tap(p, R.string.page_preference_alert_pulling_interval), 2);
		choose(tap(p, R.string.page_preference_maximum_alerts_to_download), 0);
		choose(tap(p, R.string.page_preference_history_default_period), 1);
		AlertDialog radius = tap(p, R.string.page_preference_find_nearest_radius);
		// The radius group's option at index 1 reads 50 km, the same index that choose picks next;
		// the row later shows it without the space.
		assertEquals("50 km\n", screenText(((ViewGroup)((ViewGroup)shadowOf(radius).getView()).getChildAt(0)).getChildAt(1)));
		choose(radius, 1);
		// The notification row is tapped without using the returned dialog; afterwards its row
		// reads Off and the stored flag is false.
		tap(p, R.string.page_preference_notification);

		// Each row shows its label on one line and the chosen value's text on the next.
		assertEquals("Live fleet page size\n500 vehicles\n", row(p, R.string.page_preference_live_fleet_page_size));
		assertEquals("Map refresh interval\n60 seconds\n", row(p, R.string.page_preference_map_refresh_interval));
		assertEquals("Alert check interval\n15 minutes\n", row(p, R.string.page_preference_alert_pulling_interval));
		assertEquals("Maximum alerts to download\n50 alerts\n", row(p, R.string.page_preference_maximum_alerts_to_download));
		assertEquals("Default history period\n2 day(s)\n", row(p, R.string.page_preference_history_default_period));
		assertEquals("Find nearest radius\n50km\n", row(p, R.string.page_preference_find_nearest_radius));
		assertEquals("Alert notifications\nOff\n", row(p, R.string.page_preference_notification));

		PreferenceConfig stored = new PreferenceConfig(app());
		// Stored numbers in row order: page size 500, refresh 60, alert interval 900 for the 15
		// minutes shown (15 × 60 seconds), 50 alerts, 2 days and radius 50.
		assertEquals(Arrays.asList(500, 60, 900, 50, 2, 50), Arrays.asList(stored.getLiveFleetPageSize(), stored.getMapRefreshInterval(),
				stored.getAlertPullingInterval(), stored.getMaxAlertsToDownload(), stored.getHistoryDefaultPeriod(), stored.getFindNearestRadius()));
		assertFalse(stored.getNotificationActive());
	}

	@Test
	public void pageSizeChosenReachesTheLiveFleet() throws Exception
	{
		AtvPreference p = openPreferences();
		choose(tap(p, R.string.page_preference_live_fleet_page_size), 1);
		View vehicles = _home.findViewById(R.id.page_home_vehicles);
		// Home's vehicles tile is driven by raw down and up touch events rather than performClick;
		// idle lets the touch handling start the fleet screen.
		vehicles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		vehicles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		AtvVehicle fleet = next(_home);
		// With page size choice 1, the fleet lists 126 rows on one screen and hides its pagination
		// bar.
		assertEquals(126, ((ListView)fleet.findViewById(R.id.page_vehicle_center)).getAdapter().getCount());
		assertEquals(View.GONE, fleet.findViewById(R.id.page_vehicle_pagination).getVisibility());
	}

	@Test
	public void companySettingsSyncFetchesParametersAndSignsInAgain() throws Exception
	{
		AtvPreference p = openPreferences();
		CUser before = CDataManager.getInstance(app()).getUser();
		// Removing the fm_co_paras file first means its presence afterwards shows that the sync
		// wrote it.
		app().deleteFile("fm_co_paras");
		AlertDialog question = tap(p, R.string.page_preference_company_setting_event);
		assertEquals(p.getString(R.string.page_preference_company_setting_question), message(question));
		press(question, DialogInterface.BUTTON_POSITIVE);

		assertEquals(p.getString(R.string.page_preference_company_setting_sync_success), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(app().getFileStreamPath("fm_co_paras").exists());
		CUser after = CDataManager.getInstance(app()).getUser();
		// A different CUser instance with the same login shows that the sync signed in again
		// rather than keeping the old object.
		assertNotSame(before, after);
		assertEquals("demo", after.getLogin());

		// A sign-in the server now refuses (the password changed since) leaves the signed-in user in place
		after.setPassword("changed");
		press(tap(p, R.string.page_preference_company_setting_event), DialogInterface.BUTTON_POSITIVE);
		assertEquals("demo", CDataManager.getInstance(app()).getUser().getLogin());
	}

	@Test
	public void placesSyncWaitsForTheDatabaseThenFetchesChanges() throws Exception
	{
		AtvPreference p = openPreferences();
		// The first tap comes before the sign-in's places download has run, so the screen answers
		// with the being-downloaded message instead of offering a sync.
		AlertDialog wait = tap(p, R.string.page_preference_poi_event);
		assertEquals(p.getString(R.string.page_preference_pois_being_download), message(wait));
		press(wait, DialogInterface.BUTTON_POSITIVE);

		// The download the sign-in started
		Intent started = null, i;
		// Drains every queued service start and keeps the last SvcGetPOIs intent, which is the
		// download the sign-in started.
		while ((i = shadowOf(app()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(SvcGetPOIs.class.getName()))
				started = i;
		ServiceController<SvcGetPOIs> download = Robolectric.buildService(SvcGetPOIs.class, started).create();
		// Waits in real time, up to 20 000 ms in 50 ms steps, for CDataManager to report that the
		// database exists.
		for (long end = System.currentTimeMillis() + 20000; !CDataManager.getInstance(app()).doesPoiDbExist(app()) && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		download.destroy();

		// Now that the database exists, the same row asks before syncing, and confirming reports
		// success.
		AlertDialog question = tap(p, R.string.page_preference_poi_event);
		assertEquals(p.getString(R.string.page_preference_poi_question), message(question));
		press(question, DialogInterface.BUTTON_POSITIVE);
		assertEquals(p.getString(R.string.page_preference_poi_sync_success), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception
	{
		AtvPreference p = openPreferences();
		AlertDialog about = tap(p, R.string.page_preference_about);
		assertEquals("About", shadowOf(about).getTitle().toString());
		// The about text, including its version line, is read from the dialog's custom view.
		assertEquals("Version 2.0\nCopyright. All rights reserved.\n", screenText(shadowOf(about).getView()));
	}

	@Test
	public void logUploadSendsEachLogFileToTheStore() throws Exception
	{
		AtvPreference p = openPreferences();
		AlertDialog confirm = tap(p, R.string.page_preference_log_upload);
		assertEquals(p.getString(R.string.page_preference_log_upload_dialog_text), message(confirm));
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		// Objects the server received, keyed by their store path.
		Map<String, byte[]> objects = server.getObjects();
		int logs = 0;
		for (String file : LOG_DIR.list())
		{
			// No file in the folder may start with an underscore once the upload has finished.
			assertFalse(file, file.startsWith("_"));
			// Only names ending in log are checked; other files in the folder are skipped.
			if (!file.endsWith("log"))
				continue;
			logs++;
			byte[] sent = null;
			for (Map.Entry<String, byte[]> o : objects.entrySet())
				if (o.getKey().matches("log\\.sprite\\.mobile\\.sage-quest\\.com/\\d{14}-demo-" + file.replace(".", "\\.")))
					sent = o.getValue();
			assertNotNull(file + " not in " + objects.keySet(), sent);
			// The copy holds CLogger's records (the file itself may have grown or rotated since)
			assertTrue(file, new String(sent, "UTF-8").matches("(?s)\\d{4}/\\d\\d/\\d\\d - \\d\\d\\.\\d\\d\\.\\d\\d [A-Z]+ .*"));
		}
		// Guards against a folder with no log files, where the loop would check nothing.
		assertTrue(logs > 0);
	}

	@Test
	public void caughtExceptionOffersTheLogUploadEachTime() throws Exception
	{
		// Preferences reopened before any sign-in (the process was restarted) goes to sign-in and closes
		AtvPreference p = Robolectric.buildActivity(AtvPreference.class).setup().get();
		idle();
		assertEquals(AtvLogin.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(p.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		p = openPreferences();
		// The broadcast names AtvPreference as the failing class; the dialog message must quote it
		// in square brackets, and its positive button offers Upload.
		AppUIUtils.sendExceptionBroadcast(p, true, AtvPreference.class.getName());
		idle();
		AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(problem.isShowing());
		assertEquals("Problem", shadowOf(problem).getTitle().toString());
		assertTrue(message(problem), message(problem).contains("[" + AtvPreference.class.getName() + "]"));
		assertEquals("Upload", problem.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button closes the dialog.
		press(problem, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(problem.isShowing());

		// Also after a dialog that went away with its screen rather than through a button
		for (int i = 0; i < 2; i++)
		{
			AppUIUtils.sendExceptionBroadcast(p, true, AtvPreference.class.getName());
			idle();
			// Each broadcast must show a new dialog, even though the previous one was dismissed
			// directly rather than by a button.
			assertNotSame(problem, ShadowAlertDialog.getLatestAlertDialog());
			problem = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(problem.isShowing());
			problem.dismiss();
		}
	}
}
