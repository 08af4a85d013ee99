/*
 * Checks the find-near flow. A fake GPS fix places the device, a tap on the map hides the location
 * balloon's button and a long press brings it back, and that button then lists nearby vehicles,
 * whose rows open vehicle info or the map. locate is static and package-level because SendStopTest
 * uses it to place the device too.
 */
package com.ralvovex.android.spritezero.ui.near;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleInfo;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleMap;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FindNearTest extends AppTestBase
{
	/** Puts the device's last GPS fix at the given place. */
	static void locate(double lat, double lng)
	{
		// Setting this on the location manager's shadow makes it the last known fix the GPS
		// provider reports to the app.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void findsTheVehiclesNearestAPlace() throws Exception
	{
		locate(51.5054, -0.0235);
		AtvHome home = next(signIn("demo", "demo123"));
		tap(home.findViewById(R.id.page_home_near));
		AtvFindNear find = next(home);
		View map = ((ViewGroup)find.findViewById(R.id.page_find_near_center)).getChildAt(0);
		View action = find.findViewById(R.id.ctrl_near_location_balloon_button);
		assertTrue(action.isShown());
		// A plain tap on the map hides the balloon's button.
		tap(map);
		assertFalse(action.isShown());

		// Down and up at the same point, one second apart with the looper advanced by that second
		// in between, form a long press that shows the button again.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(action.isShown());
		action.performClick();
		idle();
		AtvNearVehicle near = next(find);
		String text = screenText(near.getWindow().getDecorView());
		assertTrue(text, text.contains("vehicles within 25 km\nkm\n") && text.contains("\nVan 4\n(Frank Black)\nWhitechapel Road, London E1\n"
				+ near.getString(R.string.vehicle_position_status_shutdown)));

		// Tapping the first nearby vehicle starts the info screen, and the switch button starts
		// the map screen.
		shadowOf((ListView)near.findViewById(R.id.page_near_vehicle_list)).performItemClick(0);
		assertEquals(AtvVehicleInfo.class.getName(), shadowOf(near).getNextStartedActivity().getComponent().getClassName());
		near.findViewById(R.id.page_near_vehicle_switch_map).performClick();
		assertEquals(AtvVehicleMap.class.getName(), shadowOf(near).getNextStartedActivity().getComponent().getClassName());
	}
}
