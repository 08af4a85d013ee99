/*
 * Sends a stop to a vehicle. chooseVehicle resets the server, fixes the device location, opens the
 * stop finder from Home and confirms the point. A tap on the near list or vehicleFromAll then
 * picks the vehicle, and send fills in the description and submits it. Results are checked both in
 * the alert message and in the stops the stub server recorded, each as a map of string fields.
 */
package com.ralvovex.android.spritezero.ui.near;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.ui.garmin.AtvChooseVehicle;
import com.ralvovex.android.spritezero.ui.garmin.AtvFindStop;
import com.ralvovex.android.spritezero.ui.garmin.AtvSendStop;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.poi.PlacesTest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class SendStopTest extends AppTestBase
{
	private AtvChooseVehicle chooseVehicle(double lat, double lng) throws Exception
	{
		server.reset();
		FindNearTest.locate(lat, lng);
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_garmin));
		AtvFindStop find = next(home);
		// No broadcast of the app's exception action may have been sent while the finder opened.
		for (Intent i : shadowOf(find.getApplication()).getBroadcastIntents())
			assertNotEquals("a point without an address is shown all the same", "com.ralvovex.android.spritezero.ExceptionCaught", i.getAction());
		// Go confirms the located point and leads to the vehicle chooser.
		find.findViewById(R.id.page_find_stop_go).performClick();
		idle();
		return next(find);
	}

	/** Picks the vehicle from the list of all vehicles by its label, as the send stop screen's choice. */
	private static AtvSendStop vehicleFromAll(AtvChooseVehicle choose, String label) throws Exception
	{
		// Switches to the all-vehicles list, filters it by label and takes the first match.
		choose.findViewById(R.id.page_choose_vehicle_switch_all).performClick();
		((TextView)choose.findViewById(R.id.page_choose_vehicle_search_keyword)).setText(label);
		shadowOf((ListView)choose.findViewById(R.id.page_choose_vehicle_center)).performItemClick(0);
		idle();
		return next(choose);
	}

	private static String send(AtvSendStop screen, String description)
	{
		((TextView)screen.findViewById(R.id.page_send_stop_description)).setText(description);
		screen.findViewById(R.id.page_send_stop_send).performClick();
		idle();
		// Returns the message of the alert that the send raised, whether it reports success or a
		// refusal.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void sendsAStopToANearVehicle() throws Exception
	{
		AtvChooseVehicle choose = chooseVehicle(51.5054, -0.0235);
		String near = screenText(choose.findViewById(R.id.page_choose_vehicle_near_center));
		// The near list shows each vehicle's distance in km, and Van 4 must be 2.84 away.
		assertTrue(near, near.contains("km\n2.84\nVan 4\n"));
		shadowOf((ListView)choose.findViewById(R.id.page_choose_vehicle_near_center)).performItemClick(0);
		idle();
		AtvSendStop send = next(choose);
		assertTrue(screenText(send.getWindow().getDecorView()).startsWith("Send Stop\nVan 4\n"));
		assertEquals(send.getString(R.string.page_send_stop_succ), send(send, "Deliver pallets"));
		Map<String, String> stop = server.getStops().get(0);
		// The recorded stop's void, dc, lt and ln fields are joined with spaces. lt and ln must
		// equal the coordinates passed to locate.
		assertEquals("106 Deliver pallets 51.5054 -0.0235", stop.get("void") + " " + stop.get("dc") + " " + stop.get("lt") + " " + stop.get("ln"));
	}

	@Test
	public void refusesAStopWithoutDescription() throws Exception
	{
		AtvSendStop send = vehicleFromAll(chooseVehicle(51.5054, -0.0235), "Van 2");
		assertTrue(screenText(send.getWindow().getDecorView()).startsWith("Send Stop\nVan 2\n"));
		assertEquals(send.getString(R.string.page_send_stop_empty), send(send, ""));
		// An empty description is refused in the app, and no stop reaches the server.
		assertTrue(server.getStops().isEmpty());
	}

	/**
	 * PlacesTest.DeviceGeocoder stands in for the platform geocoder here. The address it yields
	 * must be shown and sent as a single line with no empty parts between its pieces.
	 */
	@Test
	@Config(shadows = PlacesTest.DeviceGeocoder.class)
	public void sendsAOneLineAddressWithoutEmptyParts() throws Exception
	{
		AtvSendStop send = vehicleFromAll(chooseVehicle(51.5311, -0.2804), "Van 2");
		assertEquals("12 Abbey Road, London NW10 7SJ", ((TextView)send.findViewById(R.id.page_send_stop_stop_location)).getText().toString());
		assertEquals(send.getString(R.string.page_send_stop_succ), send(send, "Collect returns"));
		assertEquals("12 Abbey Road, London NW10 7SJ", server.getStops().get(0).get("ad"));
	}
}
