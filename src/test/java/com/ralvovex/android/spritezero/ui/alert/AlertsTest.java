/*
 * Drives the alert screens end to end under Robolectric against the stub server. The tests sign in
 * and open the alert list from Home, from a vehicle's info screen or from a notification, filter
 * it by keyword and by type, load older alerts, confirm alerts one at a time or several at once,
 * and receive new alerts by polling or by push. The helpers read the list straight from its
 * adapter, drain Robolectric's queue of started services to find and run the ones the app asked
 * for, and pause and resume Home to read its badge. Each test starts from a reset server, so every
 * test sees the same alerts in the same confirmed state.
 */
package com.ralvovex.android.spritezero.ui.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CAlert;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.parser.PrsAlerts;
import com.ralvovex.android.spritezero.pushnotification.AlertNotificationReceiver;
import com.ralvovex.android.spritezero.service.SvcCheckAlert;
import com.ralvovex.android.spritezero.service.SvcGetAlert;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleInfo;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlertsTest extends AppTestBase
{
	// The stub's alerts of the last day, newest first (two more are older)
	private static final List<String> LAST_DAY = Arrays.asList("Left Park Royal Depot", "Tail lift sensor", "Speeding M1", "Excess idling",
			"Speeding M4", "Harsh braking", "Arrived Croydon Retail Park", "Speeding Purley Way");

	/**
	 * Home's controller, set by openHome so that badge() can pause and resume that same screen
	 * later; it stays null until openHome runs.
	 */
	private ActivityController<AtvHome> _home;

	@Before
	public void resetServer() throws Exception
	{
		server.reset();
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static CDataManager data()
	{
		return CDataManager.getInstance(app());
	}

	/**
	 * Signs in, taps Home's Alerts button and builds the list from the intent Home started, so the
	 * list gets the same extras a real tap would give it.
	 */
	private ActivityController<AtvAlert> openAlerts() throws Exception
	{
		openHome();
		tap(_home.get().findViewById(R.id.page_home_alerts));
		ActivityController<AtvAlert> c = Robolectric.buildActivity(AtvAlert.class, shadowOf(_home.get()).getNextStartedActivity()).setup();
		idle();
		return c;
	}

	private void openHome()
	{
		_home = Robolectric.buildActivity(AtvHome.class, shadowOf(signIn("demo", "demo123")).getNextStartedActivity()).setup();
		idle();
	}

	private static ListView list(Activity a)
	{
		return (ListView)a.findViewById(R.id.page_alert_center);
	}

	/**
	 * Builds a fresh row view through the adapter for the first alert with exactly that name, so
	 * the row reflects the adapter's current data rather than what the ListView has laid out;
	 * fails the test when no alert has that name.
	 */
	private static View row(Activity a, String name)
	{
		ListView list = list(a);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CAlert)list.getAdapter().getItem(i)).getAlertName().equals(name))
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Each adapter alert name is followed by a comma, so eight alerts give eight commas and an
	 * empty list gives an empty string; join builds the same format from the expected names.
	 */
	private static String names(Activity a)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			sb.append(((CAlert)list(a).getAdapter().getItem(i)).getAlertName()).append(',');
		return sb.toString();
	}

	private static String join(List<String> names)
	{
		return String.join(",", names) + ",";
	}

	/** Taps an alert's row and then the quick action's button. */
	private static void quickAction(AtvAlert alerts, String name, int button)
	{
		ListView list = list(alerts);
		int i = 0;
		// Walks to the first row with that name; the overload then acts on that position.
		while (!((CAlert)list.getAdapter().getItem(i)).getAlertName().equals(name))
			i++;
		quickAction(list, i, button);
	}

	/**
	 * Clicks the positive button of the most recent dialog, then runs pending tasks so that
	 * whatever the confirmation triggers has happened before the next assertion.
	 */
	private static void confirmDialog()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Each call takes intents off Robolectric's queue of started services, so services started
	 * before the match are dropped and a later call finds only later starts; returns null once the
	 * queue is empty.
	 */
	private static Intent startedService(Class<?> cls)
	{
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	/**
	 * Checks the condition every 50 ms for up to 10 seconds of wall-clock time, then runs pending
	 * main-looper tasks and asserts once more. A condition that never turns true therefore fails
	 * after about 10 seconds instead of hanging.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		idle();
		assertTrue(done.call());
	}

	/** Runs the SvcGetAlert the app asked for to its end, its broadcast delivered. */
	private static void runGetAlert() throws Exception
	{
		// Fails when no SvcGetAlert start is left in the queue, and that includes a start already
		// drained by an earlier startedService call.
		Intent started = startedService(SvcGetAlert.class);
		assertNotNull("SvcGetAlert not started", started);
		runService(started);
	}

	/** Runs the push receiver service for the intent the C2DM broadcast handed it. */
	private static void runPushReceiver(Callable<Boolean> done) throws Exception
	{
		Intent started = startedService(AlertNotificationReceiver.class);
		assertNotNull("AlertNotificationReceiver not started", started);
		// The service is created and given one start command, and waitFor gives its work time to
		// finish before the service is destroyed.
		ServiceController<AlertNotificationReceiver> service = Robolectric.buildService(AlertNotificationReceiver.class, started).create().startCommand(0, 1);
		waitFor(done);
		service.destroy();
	}

	private static String notificationText()
	{
		List<Notification> all = shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Reads the text of the first posted notification only, or null when no notification is
		// posted.
		return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The unconfirmed count on Home's Alerts button when the user comes back to Home. */
	private String badge()
	{
		// Pausing and resuming Home makes it read the unconfirmed count again; a count that is not
		// visible reads as an empty string.
		_home.pause().resume();
		idle();
		TextView count = (TextView)_home.get().findViewById(R.id.control_home_alert_button_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void homeListsAllAlertsNewestFirstAndSearches() throws Exception
	{
		AtvAlert alerts = openAlerts().get();
		// The list opens with the eight alerts of the last day in order, and the two older alerts
		// are left out.
		assertEquals(join(LAST_DAY), names(alerts));
		assertNull("the list clears the notification posted at sign-in", notificationText());
		String m1 = screenText(row(alerts, "Speeding M1"));
		// A row's text starts with the alert name, then the vehicle label.
		assertTrue(m1, m1.startsWith("Speeding M1\nHGV 1\n"));
		ImageView type = (ImageView)row(alerts, "Speeding M1").findViewById(R.id.page_alert_item_type);
		assertEquals(R.drawable.ico_alert_speeding, shadowOf(type.getDrawable()).getCreatedFromResId());
		// The checkbox is visible for Speeding M1, which the detail test later confirms and then
		// finds invisible, and invisible for Excess idling.
		assertEquals(View.VISIBLE, row(alerts, "Speeding M1").findViewById(R.id.page_alert_item_checkbox).getVisibility());
		assertEquals(View.INVISIBLE, row(alerts, "Excess idling").findViewById(R.id.page_alert_item_checkbox).getVisibility());

		((EditText)alerts.findViewById(R.id.page_alert_search_keyword)).setText("speeding");
		// The keyword matches alert names: three of the eight contain speeding.
		assertEquals("Speeding M1,Speeding M4,Speeding Purley Way,", names(alerts));
		((EditText)alerts.findViewById(R.id.page_alert_search_keyword)).setText("van 1");
		// No alert name contains van 1, yet the two alerts of vehicle Van 1 are listed despite the
		// lower case, so the search also covers vehicle labels and ignores case.
		assertEquals("Left Park Royal Depot,Speeding Purley Way,", names(alerts));
		((EditText)alerts.findViewById(R.id.page_alert_search_keyword)).setText("nothing like it");
		// A keyword that matches nothing shows the no-alerts view.
		assertEquals(View.VISIBLE, alerts.findViewById(R.id.page_alert_no_alerts).getVisibility());
	}

	@Test
	public void notificationOpensAllAlerts() throws Exception
	{
		// Sign-in posts exactly one notification, and its content intent, opened as an activity,
		// must show the same full list as Home's button.
		signIn("demo", "demo123");
		List<Notification> all = shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		Intent intent = shadowOf(all.get(0).contentIntent).getSavedIntent();
		AtvAlert alerts = Robolectric.buildActivity(AtvAlert.class, intent).setup().get();
		idle();
		assertEquals(join(LAST_DAY), names(alerts));
	}

	@Test
	public void vehicleInfoListsThatVehiclesAlerts() throws Exception
	{
		next(signIn("demo", "demo123"));
		// Van 1 chosen, as the vehicle list or its map balloon hands it to the info screen
		for (CVehicle v : data().getVehicles())
			if (v.getLabel().equals("Van 1"))
				((AppUIShareData)app()).setSelectedVehicles(Arrays.asList(v));
		// The info screen is built without extras and picks up the vehicle set above through
		// AppUIShareData.
		AtvVehicleInfo info = Robolectric.buildActivity(AtvVehicleInfo.class).setup().get();
		idle();
		tap(info.findViewById(R.id.page_vehicle_info_alerts));
		AtvAlert alerts = next(info);
		// Only Van 1's two alerts are listed.
		assertEquals("Left Park Royal Depot,Speeding Purley Way,", names(alerts));
	}

	@Test
	public void typeFilterComesFromAlertTypeAndClears() throws Exception
	{
		ActivityController<AtvAlert> c = openAlerts();
		AtvAlert alerts = c.get();
		// The action bar's first button opens the type picker for a result.
		alerts.findViewById(R.id.control_action_bar_button1).performClick();
		Intent forResult = shadowOf(alerts).getNextStartedActivityForResult().intent;
		assertEquals(AtvAlertType.class.getName(), forResult.getComponent().getClassName());
		// The list is paused while the picker is in front, as on a device, so the list gets the
		// result and the resume that follows in the real order.
		c.pause();
		AtvAlertType types = Robolectric.buildActivity(AtvAlertType.class, forResult).setup().get();
		ListView typeList = (ListView)types.findViewById(R.id.page_alert_type_center);
		typeList.performItemClick(null, 7, 7); // the 8th entry is speeding (8)
		assertTrue(types.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(types).getResultCode());
		// Handing the picker's result back and then resuming makes the list apply the Speeding
		// filter.
		shadowOf(alerts).receiveResult(forResult, Activity.RESULT_OK, null);
		c.resume();
		idle();
		assertEquals("Speeding M1,Speeding M4,Speeding Purley Way,", names(alerts));
		assertEquals(View.VISIBLE, alerts.findViewById(R.id.page_alert_type).getVisibility());
		assertEquals("Speeding", ((TextView)alerts.findViewById(R.id.page_alert_type_text)).getText().toString());

		// Closing the type bar drops the filter and hides the bar at once, with no round trip
		// through the picker.
		alerts.findViewById(R.id.page_alert_type_close).performClick();
		assertEquals(join(LAST_DAY), names(alerts));
		assertEquals(View.GONE, alerts.findViewById(R.id.page_alert_type).getVisibility());
	}

	@Test
	public void loadMoreAddsAWeekWhileUnderThirtyDaysAndTheLimit() throws Exception
	{
		AtvAlert alerts = openAlerts().get();
		runGetAlert(); // the refresh the list asks for when it opens
		View more = alerts.findViewById(R.id.page_alert_footer_loadmore);
		assertEquals(View.VISIBLE, more.getVisibility());
		// With a limit of 8 and eight alerts listed, the footer hides; setting an empty keyword
		// next redraws the list, which makes the footer read the limit again.
		PreferenceConfig.getInstance(app()).setMaxAlertsToDownload(8);
		((EditText)alerts.findViewById(R.id.page_alert_search_keyword)).setText("");
		assertEquals("8 alerts reach the limit of 8", View.GONE, more.getVisibility());
		PreferenceConfig.getInstance(app()).setMaxAlertsToDownload(100);

		// Each tap widens the alert window by seven days, starting from one day: 1+7=8, then 15,
		// 22, 29 and 36. The footer stays while the window is under thirty days, so it still shows
		// at 29 and is gone after the tap that reaches 36. After every load the list holds ten
		// alerts: the eight of the last day and the two older ones.
		for (int days : new int[] { 8, 15, 22, 29, 36 })
		{
			((EditText)alerts.findViewById(R.id.page_alert_search_keyword)).setText("");
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			assertEquals("Loading…", ((TextView)more).getText().toString());
			assertEquals(days, data().getAlertDuration());
			runGetAlert();
			assertEquals(10, list(alerts).getAdapter().getCount());
		}
		// The tenth alert, the oldest, is in the last row.
		assertEquals("Speeding Commercial Road", ((CAlert)list(alerts).getAdapter().getItem(9)).getAlertName());
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void detailConfirmsAnAlertAndTheBadgeGoesDown() throws Exception
	{
		ActivityController<AtvAlert> c = openAlerts();
		// Seven of the ten alerts start out unconfirmed.
		assertEquals("7", badge());
		// Opens the detail screen through the row's quick action, and the list is then paused so
		// the detail screen is in front.
		quickAction(c.get(), "Speeding M1", R.id.page_alert_item_action_detail);
		c.pause();
		AtvAlertDetail detail = next(c.get());
		assertEquals("HGV 1", ((TextView)detail.findViewById(R.id.page_alert_detail_vehicle)).getText().toString());
		detail.findViewById(R.id.page_alert_detail_unconfirmed_bt_confirm).performClick();
		confirmDialog();
		// The server records the confirmation, and the local unconfirmed count drops from 7 to 6
		// without a reload.
		assertTrue(server.isAlertConfirmed(563));
		assertEquals(6, data().getCountUnconfirmedAlerts());
		assertEquals(View.GONE, detail.findViewById(R.id.page_alert_detail_unconfirmed_bt_confirm).getVisibility());

		// back on the list, the reset refresh time fetches the alerts again
		startedService(SvcGetAlert.class);
		// The call just above drains the SvcGetAlert start that was already queued, so runGetAlert
		// picks up the start this resume triggers.
		c.resume();
		runGetAlert();
		assertEquals(View.INVISIBLE, row(c.get(), "Speeding M1").findViewById(R.id.page_alert_item_checkbox).getVisibility());
		assertEquals("6", badge());
	}

	@Test
	public void mapShowsTheChosenAlert() throws Exception
	{
		AtvAlert alerts = openAlerts().get();
		quickAction(alerts, "Harsh braking", R.id.page_alert_item_action_map);
		AtvAlertMap map = next(alerts);
		// The map reads the chosen alert from AppUIShareData, where the quick action stored it.
		assertEquals("Harsh braking", ((AppUIShareData)app()).getSelectedAlerts().get(0).getAlertName());
		assertFalse(map.isFinishing());
	}

	@Test
	public void severalAlertsAreConfirmedAtOnce() throws Exception
	{
		AtvAlert alerts = openAlerts().get();
		TextView confirm = (TextView)alerts.findViewById(R.id.page_alert_bottom);
		// The bottom bar stays hidden until a checkbox is ticked, and its text counts the ticked
		// alerts, in the singular for one.
		assertEquals(View.GONE, confirm.getVisibility());
		((CheckBox)row(alerts, "Speeding M4").findViewById(R.id.page_alert_item_checkbox)).setChecked(true);
		assertEquals("Confirm 1 alert", confirm.getText().toString());
		((CheckBox)row(alerts, "Harsh braking").findViewById(R.id.page_alert_item_checkbox)).setChecked(true);
		assertEquals("Confirm 2 alerts", confirm.getText().toString());
		confirm.performClick();
		assertEquals("Confirm these alerts?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Both ticked alerts are confirmed in one step, which takes the unconfirmed count from 7
		// to 5 and hides the bar again.
		confirmDialog();
		assertTrue(server.isAlertConfirmed(557));
		assertTrue(server.isAlertConfirmed(560));
		assertEquals(5, data().getCountUnconfirmedAlerts());
		assertEquals(View.GONE, confirm.getVisibility());
		assertEquals(View.INVISIBLE, row(alerts, "Harsh braking").findViewById(R.id.page_alert_item_checkbox).getVisibility());
	}

	@Test
	public void pollingFindsANewUnconfirmedAlert() throws Exception
	{
		next(signIn("demo", "demo123"));
		// This test sets no account or device id, and with none set Home polls with SvcCheckAlert.
		Intent started = startedService(SvcCheckAlert.class);
		assertNotNull("Home starts polling when push is unsupported", started);
		((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// the app last saw alerts of a day ago (server time); the stub's newest unconfirmed one is 19 minutes old
		data().setLatestAlertTimeStamp(new Date(DateUtils.getLocalCalendar(app()).getTimeInMillis() - 86400000L));
		// Only onCreate runs, with no start command; the sign-in notification was cancelled above,
		// so the text waited for can only come from this check.
		ServiceController<SvcCheckAlert> service = Robolectric.buildService(SvcCheckAlert.class, started).create();
		waitFor(() -> notificationText() != null);
		service.destroy();
		assertEquals("You have a new alert", notificationText());
		// A new alert found by polling also starts SvcGetAlert to fetch the list.
		assertNotNull(startedService(SvcGetAlert.class));
	}

	@Test
	public void pushRegistersWithTheServerAndRaisesTheBadge() throws Exception
	{
		// This test adds an account, a device id and the phone-state permission to the polling
		// test's setup, and with them Home sends a push registration request instead of starting
		// SvcCheckAlert.
		shadowOf(AccountManager.get(app())).addAccount(new Account("fleet.manager@gmail.com", "com.google"));
		shadowOf((TelephonyManager)app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		openHome();
		Intent register = shadowOf(app()).getNextStartedService();
		// Skips any other services Home started until it reaches the registration request.
		while (!"com.google.android.c2dm.intent.REGISTER".equals(register.getAction()))
			register = shadowOf(app()).getNextStartedService();
		assertEquals("push-sender@mobile.example", register.getStringExtra("sender"));
		assertNull("no polling with push", startedService(SvcCheckAlert.class));

		// The registration reply is broadcast to the app's package; its receiver then starts
		// AlertNotificationReceiver, which must pass the id on to the server.
		Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app().getPackageName())
				.putExtra("registration_id", "APA91-stub-reg");
		app().sendBroadcast(reply);
		idle();
		runPushReceiver(() -> !server.getPushRegistrations().isEmpty());
		assertEquals("APA91-stub-reg", server.getPushRegistrations().get(0).get("regid"));

		// A pushed message carrying 3 under #A must end as a notification of three new alerts and
		// a badge of 3.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra("#A", "3"));
		idle();
		runPushReceiver(() -> "You have 3 new alerts".equals(notificationText()));
		assertEquals("3", badge());
	}

	@Test
	public void eachParsedAlertStartsFromCleanFields() throws Exception
	{
		// The second Alert lacks the address and speed elements that the first one has, so any
		// value carried over from the first element would show up here as non-null.
		String xml = "<ArrayOfAlert><Alert><aid>1</aid><add>M25 J10</add><time>2024-01-02T07:55:00Z</time><pstSpd>70</pstSpd><roadSpd>70</roadSpd></Alert>"
				+ "<Alert><aid>2</aid><time>2024-01-02T08:00:00Z</time></Alert></ArrayOfAlert>";
		List<CAlert> alerts = new PrsAlerts(app()).parse(xml);
		assertEquals("M25 J10", alerts.get(0).getAddress());
		assertNull(alerts.get(1).getAddress());
		assertNull(alerts.get(1).getPostedSpeed());
		assertNull(alerts.get(1).getRoadSpeed());
	}
}
