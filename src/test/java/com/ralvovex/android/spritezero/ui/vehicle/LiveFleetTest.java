/*
 * Robolectric tests that drive the vehicle screens end to end. Each test signs in as the demo
 * account, opens the live fleet list from the home screen, and works through one feature: search,
 * group filtering, paging, the background refresh service, favourites, multi-select, the live map,
 * vehicle info or the score card. Small helpers find list rows by their text, type into the search
 * box and look vehicles up by label in CDataManager, so the tests check both what a screen shows
 * and the model behind it. Two tests wait in real time, sleeping in a loop until a deadline: one
 * for the refresh service's broadcast and one for the map's next position.
 */
package com.ralvovex.android.spritezero.ui.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.ralvovex.android.common.tuple.Tuple3;
import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.service.SvcUpdateVehicles;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.history.AtvHistory;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LiveFleetTest extends AppTestBase
{
	/**
	 * Signs in, taps the home screen's vehicles entry and returns the screen that tap opened;
	 * every test starts from here.
	 */
	private AtvVehicle openLiveFleet() throws Exception
	{
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_vehicles));
		return next(home);
	}

	/**
	 * The list is looked up on the activity passed in, so the same helper serves both the plain
	 * fleet screen and a group-filtered one.
	 */
	private static ListView list(Activity a)
	{
		return (ListView)a.findViewById(R.id.page_vehicle_center);
	}

	/**
	 * Returns the first adapter index whose row text contains the given text, checking every index
	 * up to the adapter's count. Because the match is by substring, "Van 1" would also match a
	 * "Van 10" row, and the first match wins. A miss throws AssertionError naming the text, so the
	 * test fails with a readable message.
	 */
	private static int position(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (row(list, i).contains(text))
				return i;
		throw new AssertionError(text + " not listed");
	}

	/**
	 * Calls idle() after setting the text so that work posted by the text change has run before
	 * the caller reads the list; an empty keyword clears the filter.
	 */
	private static void search(Activity a, String keyword)
	{
		((EditText)a.findViewById(R.id.page_vehicle_search_keyword)).setText(keyword);
		idle();
	}

	/** Taps a vehicle's row and then the quick action's button. */
	private static void quickAction(AtvVehicle fleet, String label, int button)
	{
		ListView list = list(fleet);
		// The label is resolved to its current adapter index first, so callers can name a vehicle
		// even after a search has filtered or reordered the rows.
		quickAction(list, position(list, label), button);
	}

	/**
	 * Finds a vehicle by exact label in the data manager so tests can check model state such as
	 * position or favourite flag. Returns null when no label matches, and a chained getPosition()
	 * on that null throws NullPointerException.
	 */
	private static CVehicle vehicle(String label)
	{
		for (CVehicle v : CDataManager.getInstance(RuntimeEnvironment.getApplication()).getVehicles())
			if (v.getLabel().equals(label))
				return v;
		return null;
	}

	@Test
	public void liveFleetShowsEachVehicleSearchesAndFiltersByGroup() throws Exception
	{
		AtvVehicle fleet = openLiveFleet();
		search(fleet, "van");
		// The keyword "van" leaves four rows. Each row's text begins with the label and then the
		// driver in parentheses on the next line.
		assertEquals(4, list(fleet).getAdapter().getCount());
		String van1 = row(list(fleet), 0);
		assertTrue(van1, van1.startsWith("Van 1\n(Bob Smith)\n"));
		// The status line must name one of the three event kinds and never show the unknown-status
		// text.
		assertTrue(van1, van1.contains("Position") || van1.contains("Startup") || van1.contains("Shutdown"));
		assertFalse(van1, van1.contains(fleet.getString(R.string.page_vehicle_item_status_unknow)));
		// An empty address on the model is shown as the unknown-address text, so the expected
		// string is chosen from the model's own address.
		String address = vehicle("Van 1").getPosition().getAddress();
		assertTrue(van1, van1.contains(address.isEmpty() ? fleet.getString(R.string.page_vehicle_item_address_unknow) : address));
		// Searching "alice" must put Van 2 first, so the search matches more than the label text.
		search(fleet, "alice");
		assertEquals("Van 2", row(list(fleet), 0).split("\n")[0]);
		// An empty keyword restores the unfiltered list before the group picker is opened.
		search(fleet, "");

		// Action bar button 1 opens the vehicle group picker. The started intent must carry
		// invoking-intent extra 1; the default of 0 makes a missing extra fail the check.
		fleet.findViewById(R.id.control_action_bar_button1).performClick();
		assertEquals(1, shadowOf(fleet).peekNextStartedActivity().getIntExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 0));
		AtvSqVehicleGroup top = next(fleet);
		// A search typed and cleared again leaves the screen's own rows
		String rows = screenText(top.getListView());
		((EditText)top.findViewById(R.id.page_sq_vehicle_vehicle_search_keyword)).setText("van");
		((EditText)top.findViewById(R.id.page_sq_vehicle_vehicle_search_keyword)).setText("");
		idle();
		assertEquals(rows, screenText(top.getListView()));
		// Clicking the expand icon on the first row, not the row itself, drills into that row's
		// groups and opens a second picker.
		top.getListAdapter().getView(0, null, top.getListView()).findViewById(R.id.page_sq_group_expand_icon).performClick();
		AtvSqVehicleGroup groups = next(top);
		// The group row is found by name and clicked with its index passed as both the position
		// and the id.
		int i = position(groups.getListView(), "London vans");
		groups.getListView().performItemClick(null, i, i);
		// Choosing a group opens a new AtvVehicle limited to it: its header shows the group name,
		// and its list holds four vans with Van 4 last.
		AtvVehicle grouped = next(groups);
		assertEquals("London vans", ((TextView)grouped.findViewById(R.id.page_vehicle_group_text)).getText().toString());
		assertEquals(4, list(grouped).getAdapter().getCount());
		assertEquals("Van 4", row(list(grouped), 3).split("\n")[0]);

		// A key other than back leaves the shared vehicle group set; back clears it in
		// AppUIShareData.
		grouped.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(((AppUIShareData)grouped.getApplication()).getVehicleGroup());
		grouped.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(((AppUIShareData)grouped.getApplication()).getVehicleGroup());
	}

	@Test
	public void pagingShowsOnePageAndFetchesItsPositions() throws Exception
	{
		AtvVehicle fleet = openLiveFleet();
		// The page size is 100 and the demo fleet has 126 vehicles, so page 1 shows 100 rows and
		// page 2 the other 26.
		assertEquals(100, PreferenceConfig.getInstance(fleet).getLiveFleetPageSize());
		assertEquals(100, list(fleet).getAdapter().getCount());
		View pagination = fleet.findViewById(R.id.page_vehicle_pagination);
		// The Previous and Next labels are stripped out so that only the two summary lines are
		// compared.
		assertEquals("Page 1 of 2\nVehicles 1–100 of 126\n", screenText(pagination).replace("Previous\n", "").replace("Next\n", ""));
		assertFalse(pagination.findViewById(R.id.control_pagination_prev).isEnabled());
		// Only vehicles on the shown page have positions fetched. Truck 297 is on page 1 and has a
		// position; Van 1 is on page 2 and gets one only after that page is shown.
		assertNotNull(vehicle("Truck 297").getPosition());
		assertNull(vehicle("Van 1").getPosition());

		pagination.findViewById(R.id.control_pagination_next).performClick();
		idle();
		assertEquals(26, list(fleet).getAdapter().getCount());
		assertTrue(screenText(pagination).contains("Page 2 of 2"));
		assertEquals("Van 4", row(list(fleet), 25).split("\n")[0]);
		assertNotNull(vehicle("Van 1").getPosition());
		// On the last page Next is disabled, just as Previous is on the first page.
		assertFalse(pagination.findViewById(R.id.control_pagination_next).isEnabled());
	}

	@Test
	public void backgroundRefreshBroadcastReloadsTheList() throws Exception
	{
		AtvVehicle fleet = openLiveFleet();
		// Skips any other services started during sign-in until it reaches the SvcUpdateVehicles
		// intent. If none was started, getNextStartedService returns null and the loop throws.
		Intent started;
		do
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!started.getComponent().getClassName().equals(SvcUpdateVehicles.class.getName()));
		CPosition before = vehicle("Car 1").getPosition();
		assertNotNull(before);

		// The service is built from the exact intent the screen started, so it runs with that
		// intent's extras; startCommand(0, 1) passes flags 0 and start id 1.
		ServiceController<SvcUpdateVehicles> service = Robolectric.buildService(SvcUpdateVehicles.class, started).create().startCommand(0, 1);
		Intent done = null;
		// Polls the sent broadcasts every 50 ms, for up to 10 seconds, for one whose action is the
		// service's class name; the last match in the list wins. If none arrives, done stays null
		// and the next line throws.
		for (long end = System.currentTimeMillis() + 10000; done == null && System.currentTimeMillis() < end; Thread.sleep(50))
			for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				done = broadcast.getAction().equals(SvcUpdateVehicles.class.getName()) ? broadcast : done;
		// The outcome is read before the service is destroyed and asserted only afterwards, so the
		// service is destroyed even when the refresh failed.
		boolean refreshed = done.getBooleanExtra(SvcUpdateVehicles.class.getName() + ".IsSuccess", false);
		service.destroy();
		assertTrue(refreshed);
		idle();
		// While paging the service drops the position cache and the list fetches its page again
		assertNotSame(before, vehicle("Car 1").getPosition());
		// After the reload the list still holds one page of 100 rows.
		assertEquals(100, list(fleet).getAdapter().getCount());
	}

	@Test
	public void favouritesShareTheLimitOfTwelve() throws Exception
	{
		AtvVehicle fleet = openLiveFleet();
		search(fleet, "van");
		// The favourite quick action on Van 2 sets the model flag, adds the vehicle to the data
		// manager's favourites and shows the star on its row, index 1 in the "van" results.
		quickAction(fleet, "Van 2", R.id.page_vehicle_item_action_favourite);
		CDataManager data = CDataManager.getInstance(fleet);
		assertTrue(vehicle("Van 2").isFavourite());
		assertTrue(data.getfavouriteVehicles().contains(vehicle("Van 2")));
		assertEquals(View.VISIBLE, list(fleet).getAdapter().getView(1, null, list(fleet)).findViewById(R.id.page_vehicle_item_favourite).getVisibility());
		// A freshly built home screen shows Van 2 in its page_home_page2_line1 view, so the
		// favourite also reaches the home screen.
		assertTrue(screenText(Robolectric.buildActivity(AtvHome.class).setup().get().findViewById(R.id.page_home_page2_line1)).contains("Van 2"));

		// Adds trucks from Truck 200 upward directly through the data manager until favourite
		// vehicles and POIs together reach 12. For example, with Van 2 the only favourite so far
		// and no favourite POIs, this adds 11 trucks.
		for (int n = 200; data.getfavouriteVehicles().size() + data.getfavouritePOIs().size() < 12; n++)
			data.addFavouriteVehicle(vehicle("Truck " + n));
		// With all 12 places taken, the next favourite is refused: Van 3 stays unflagged and the
		// alert shows the limit message.
		quickAction(fleet, "Van 3", R.id.page_vehicle_item_action_favourite);
		assertFalse(vehicle("Van 3").isFavourite());
		assertEquals(fleet.getString(R.string.page_vehicle_exceed_favourite_limit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void multiSelectTakesAtMostTenVehiclesToTheMap() throws Exception
	{
		AtvVehicle fleet = openLiveFleet();
		// Action bar button 2 switches the list to multi-select, where item clicks select rows.
		fleet.findViewById(R.id.control_action_bar_button2).performClick();
		ListView list = list(fleet);
		// Clicks rows 0 to 10. The eleventh click passes the limit of ten and raises the alert,
		// whose [NUMBER] placeholder is filled with 10.
		for (int i = 0; i < 11; i++)
			list.performItemClick(null, i, i);
		assertEquals(fleet.getString(R.string.page_vehicle_mulit_select_limit).replace("[NUMBER]", "10"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TextView toMap = (TextView)fleet.findViewById(R.id.page_vehicle_bottom);
		// Only ten vehicles stay selected, as the bottom button's label shows.
		assertEquals("Show 10 vehicles on the map", toMap.getText().toString());
		toMap.performClick();
		AtvVehicleMap map = next(fleet);
		// The balloon's Info shows the vehicle tapped, not the first, and leaves the map its vehicles
		CVehicle second = ((AppUIShareData)fleet.getApplication()).getSelectedVehicles().get(1);
		MapView mapView = mapView(map, R.id.page_vehicle_map_center);
		// The tap point is the second vehicle's own position, converted from degrees to the
		// microdegrees GeoPoint takes and truncated; for example, 51.5 becomes 51500000.
		markers(mapView).onTap(new GeoPoint((int)(second.getPosition().getLatitude() * 1e6), (int)(second.getPosition().getLongitude() * 1e6)), mapView);
		idle();
		mapView.findViewById(R.id.control_map_vehicle_info).performClick();
		AtvVehicleInfo info = next(map);
		assertEquals(second.getLabel(), ((TextView)info.findViewById(R.id.page_vehicle_info_vehicle_name)).getText().toString());
		assertEquals(10, ((AppUIShareData)fleet.getApplication()).getSelectedVehicles().size());
	}

	/**
	 * Returns the last ItemizedOverlay among the map's overlays, or null if there is none, in
	 * which case the caller fails with NullPointerException.
	 */
	private static ItemizedOverlay<?> markers(MapView mapView)
	{
		ItemizedOverlay<?> markers = null;
		for (Overlay o : mapView.getOverlays())
			markers = o instanceof ItemizedOverlay ? (ItemizedOverlay<?>)o : markers;
		return markers;
	}

	/**
	 * The MapView is the first child of the given container; the cast fails if the layout puts any
	 * other view first.
	 */
	private static MapView mapView(Activity map, int center)
	{
		return (MapView)((ViewGroup)map.findViewById(center)).getChildAt(0);
	}

	/** Opens the live map of Van 1 from the list's quick action and taps its marker. */
	private AtvVehicleMap openVan1Map(int refreshSeconds) throws Exception
	{
		AtvVehicle fleet = openLiveFleet();
		// The refresh interval, in seconds, is set before the map is opened so that it is already
		// in place when the map screen starts.
		PreferenceConfig.getInstance(fleet).setMapRefreshInterval(refreshSeconds);
		search(fleet, "van");
		quickAction(fleet, "Van 1", R.id.page_vehicle_item_action_map);
		AtvVehicleMap map = next(fleet);
		MapView mapView = mapView(map, R.id.page_vehicle_map_center);
		// getCenter returns the first marker's point; Van 1 is the only vehicle shown, so tapping
		// there hits its marker and opens the balloon.
		markers(mapView).onTap(markers(mapView).getCenter(), mapView);
		idle();
		return map;
	}

	@Test
	public void liveMapShowsTheVehicleItsBalloonAndRefreshesOnTime() throws Exception
	{
		// A 2-second interval lets the wait below see at least one refresh before its 6-second
		// deadline.
		AtvVehicleMap map = openVan1Map(2);
		MapView mapView = mapView(map, R.id.page_vehicle_map_center);
		assertEquals(1, markers(mapView).size());
		String balloon = screenText(mapView);
		String address = vehicle("Van 1").getPosition().getAddress();
		// The balloon must begin with the label and the model's address, and that address must be
		// a resolved one rather than the unknown-address text.
		assertTrue(balloon, balloon.startsWith("Van 1\n" + address + "\n") && !address.equals(map.getString(R.string.address_unknow)));

		View label = map.findViewById(R.id.page_vehicle_map_showlabel), follow = map.findViewById(R.id.page_vehicle_map_followme);
		// Follow-me starts on. The label button turns labels on, and a click on follow-me turns it
		// off; each state is identified by the drawable resource its background came from.
		label.performClick();
		assertEquals(R.drawable.btn_map_labelon, shadowOf(label.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_map_followon, shadowOf(follow.getBackground()).getCreatedFromResId());
		follow.performClick();
		assertEquals(R.drawable.btn_map_followoff, shadowOf(follow.getBackground()).getCreatedFromResId());
		// Action bar button 1 switches the MapView to satellite.
		map.findViewById(R.id.control_action_bar_button1).performClick();
		assertTrue(mapView.isSatellite());

		CPosition before = vehicle("Van 1").getPosition();
		// Waits up to 6 seconds, sleeping 100 ms and calling idle() each round, for Van 1's
		// position to be replaced. The check compares object identity, not equality.
		long end = System.currentTimeMillis() + 6000;
		while (vehicle("Van 1").getPosition() == before && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			idle();
		}
		assertNotSame(before, vehicle("Van 1").getPosition());
		// The countdown reads, for example, Next update in 2", with a double quote after the
		// seconds.
		assertTrue(((TextView)map.findViewById(R.id.page_vehicle_map_nextupdate)).getText().toString().matches("Next update in \\d+\""));

		mapView.findViewById(R.id.control_map_vehicle_info).performClick();
		// peekNextStartedActivity leaves the intent in the queue instead of taking it out.
		assertEquals(AtvVehicleInfo.class.getName(), shadowOf(map).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void vehicleInfoShowsDetailsAndOffersItsActions() throws Exception
	{
		AtvVehicleMap map = openVan1Map(30);
		mapView(map, R.id.page_vehicle_map_center).findViewById(R.id.control_map_vehicle_info).performClick();
		AtvVehicleInfo info = next(map);
		// Reads all text under the window's decor view, so details anywhere on the screen count.
		String text = screenText(info.getWindow().getDecorView());
		assertTrue(text, text.contains("Van 1\n(Bob Smith)\n"));
		assertTrue(text, text.contains("\n" + vehicle("Van 1").getPosition().getAddress() + "\n"));

		tap(info.findViewById(R.id.page_vehicle_info_navigate_to));
		assertTrue(shadowOf(info).getNextStartedActivity().getData().toString().startsWith("google.navigation:q=51."));
		tap(info.findViewById(R.id.page_vehicle_info_sms_driver));
		// The driver's number is sent as an smsto: URI, and email goes through a chooser intent.
		assertEquals("smsto:+447700900101", shadowOf(info).getNextStartedActivity().getData().toString());
		tap(info.findViewById(R.id.page_vehicle_info_email_driver));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(info).getNextStartedActivity().getAction());
		// getNextStartedActivity removes each intent from the queue as it is read, so each check
		// sees the intent its own tap started.
		tap(info.findViewById(R.id.page_vehicle_info_replay));
		assertEquals(AtvHistory.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		tap(info.findViewById(R.id.page_vehicle_info_map));
		assertEquals(AtvVehicleMap.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Narrows the list to vans, then opens the score card through Van 1's summary quick action.
	 */
	private AtvVehicleScoreCard openVan1ScoreCard() throws Exception
	{
		AtvVehicle fleet = openLiveFleet();
		search(fleet, "van");
		quickAction(fleet, "Van 1", R.id.page_vehicle_item_action_summary);
		return next(fleet);
	}

	@Test
	public void scoreCardLoadsEachFigureAndOpensItsPopup() throws Exception
	{
		AtvVehicleScoreCard card = openVan1ScoreCard();
		ListView rows = (ListView)card.findViewById(R.id.page_vhicle_report2_center);
		// Eight figures are shown, and at least one row's text contains "2nd".
		assertEquals(8, rows.getAdapter().getCount());
		assertTrue(screenText(rows), screenText(rows).contains("2nd"));
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			// Building the row's view and then calling idle() lets any loading the view starts
			// finish before the row text is read.
			rows.getAdapter().getView(i, null, rows);
			idle();
			String row = row(rows, i);
			assertFalse(row, row.contains(card.getString(R.string.scorecard_not_available)));
			// Each row opens an AtvVehicleReport screen that must show at least one digit; (?s)
			// lets the dot match newlines across the whole screen text.
			rows.performItemClick(null, i, i);
			Activity popup = next(card);
			assertTrue(popup.getClass().getSimpleName().startsWith("AtvVehicleReport"));
			String text = screenText(popup.getWindow().getDecorView());
			assertTrue(popup.getClass().getSimpleName() + ": " + text, text.matches("(?s).*\\d.*"));
		}
	}

	@Test
	public void scoreCardHarshDrivingWithoutBrakesHasNoBrakeBar() throws Exception
	{
		AtvVehicleScoreCard card = openVan1ScoreCard();
		ListView rows = (ListView)card.findViewById(R.id.page_vhicle_report2_center);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			rows.getAdapter().getView(i, null, rows);
			idle();
			// Skips every row until the harsh driving one, building each row and calling idle()
			// first as in the test above.
			if (!row(rows, i).startsWith(card.getString(R.string.page_vehicle_report_harsh_driving)))
				continue;
			// One cornering and one quick start, no harsh braking
			((AppUIShareData)card.getApplication()).getVehicleReport().HarshDriving.setItemValue(new Tuple3<Integer, Integer, Integer>(0, 1, 1));
			// The row is built again after the values change so that it reads the new tuple.
			View row = rows.getAdapter().getView(i, null, rows);
			// With a braking count of zero the first bar gets width 0, while the second bar, for a
			// non-zero count, is wider than 0.
			assertEquals(0, row.findViewById(R.id.page_vehicle_report_item_bar1).getLayoutParams().width);
			assertTrue(row.findViewById(R.id.page_vehicle_report_item_bar2).getLayoutParams().width > 0);
			return;
		}
		// Reached only if no row started with the harsh driving label.
		throw new AssertionError("no harsh driving row");
	}
}
