/*
 * Drives the app's places screens end to end under Robolectric: signing in, downloading and
 * re-syncing the places database, listing, searching, filtering by type, marking favourites, and
 * adding a place through address search, the last known location or a long press on the map. A
 * shadow replaces the platform geocoder with one that knows a single address, so lookups give
 * fixed answers. Helpers follow each screen's started intent into the next activity and read back
 * list rows, dialog messages and map points. Most tests begin with home(), which signs in and lets
 * the places download finish before Home is built.
 */
package com.ralvovex.android.spritezero.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralvovex.android.spritezero.AppTestBase;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.service.SvcGetPOIs;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.DateUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Installs DeviceGeocoder as the shadow of every Geocoder the app creates during these tests, so
 * no real geocoding service is reached.
 */
@Config(shadows = PlacesTest.DeviceGeocoder.class)
public class PlacesTest extends AppTestBase
{
	/**
	 * Runs before each test so that later reads of the server, such as getAddedPois(), see only
	 * what the current test sent.
	 */
	@Before
	public void resetServer() throws Exception
	{
		server.reset();
	}

	/** The device's geocoder: knows one address, found by a word of it or by its position. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder
	{
		/**
		 * Builds a new Address on each call, so callers never share one instance; both lookups
		 * compare against its address line and coordinates.
		 */
		static Address known()
		{
			Address a = new Address(Locale.UK);
			a.setFeatureName("12");
			a.setThoroughfare("Abbey Road");
			a.setLocality("London");
			a.setPostalCode("NW10 7SJ");
			a.setAddressLine(0, "12 Abbey Road, London NW10 7SJ");
			a.setLatitude(51.5311);
			a.setLongitude(-0.2804);
			return a;
		}

		/**
		 * Shadows the listener form of forward geocoding: it matches when the whole searched name,
		 * ignoring case, is a substring of the known address line. It answers through onGeocode in
		 * every case, with an empty list when nothing matches. The max count and bounding box
		 * arguments are ignored. A keyword found nowhere in the line gives the empty list that the
		 * add screen turns into its not-found dialog.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double a, double b, double c, double d, Geocoder.GeocodeListener l)
		{
			List<Address> r = new ArrayList<>();
			if (known().getAddressLine(0).toLowerCase().contains(name.toLowerCase()))
				r.add(known());
			l.onGeocode(r);
		}

		/**
		 * Reverse geocoding matches only within 0.001 degrees of the known latitude and longitude
		 * on both axes. For example, 51.5311, -0.2804 differs by zero and returns the address,
		 * while a point 0.002 degrees away returns an empty list.
		 */
		@Implementation
		protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener l)
		{
			List<Address> r = new ArrayList<>();
			if (Math.abs(lat - known().getLatitude()) < 0.001 && Math.abs(lng - known().getLongitude()) < 0.001)
				r.add(known());
			l.onGeocode(r);
		}
	}

	/**
	 * Every downloaded place name in alphabetical order, each followed by a comma. This is the
	 * exact format names() builds, so a whole list compares with one string and single names can
	 * be cut out with replace.
	 */
	private static final String ALL = "Canary Wharf Offices,Croydon Retail Park,Heathrow Fuel Stop,Luton Distribution,Oxford Street Store,"
			+ "Park Royal Depot,Reading Warehouse,Watford Supplies,Wembley Yard,";

	/**
	 * Before the download has run, the places tile shows the not-synced dialog; once the download
	 * has written the database, the same screen lists every place.
	 */
	@Test
	public void signInDownloadsThePlacesDatabase() throws Exception
	{
		AtvLogin login = signIn("demo", "demo123");
		AtvHome home = next(login);
		tap(home.findViewById(R.id.page_home_pois));
		assertEquals(home.getString(R.string.page_home_poi_not_synced), dialogMessage());

		downloadPlaces();
		assertEquals(ALL, names(places(home).get()));
	}

	@Test
	public void signInSyncsChanges() throws Exception
	{
		home();
		// home() leaves the full database in place; renaming the place and setting the sync time a
		// day back means its correct name has to come back through the sync that the second
		// sign-in runs.
		makeWembleyYardStale();
		// Signing in again syncs the changes since the database's time
		AtvHome home = next(signIn("demo", "demo123"));
		assertTrue(names(places(home).get()).contains("Wembley Yard"));
	}

	/**
	 * One long scenario on the list screen: favouriting moves a place to the top of a rebuilt
	 * list, the keyword filters by name, a chosen type narrows the list, closing the type keeps
	 * the keyword, and the detail screen shows the place and centres its map on it.
	 */
	@Test
	public void placesListShowsFavouritesFirstSearchesFiltersByTypeAndOpensDetail() throws Exception
	{
		AtvHome home = home();
		AtvPOI places = places(home).get();
		quickAction(places, "Wembley Yard", R.id.page_poi_item_action_favourite);
		assertEquals("Wembley Yard", CDataManager.getInstance(places).getfavouritePOIs().get(0).getName());

		// The list is opened again so the favourite's new order is read from a freshly built
		// screen rather than the one where the star was tapped.
		ActivityController<AtvPOI> c = places(home);
		places = c.get();
		// Expected order is the favourite first, then ALL with that name cut out, so the rest
		// stays alphabetical: Wembley Yard,Canary Wharf Offices,... ending at Watford Supplies,.
		assertEquals("Wembley Yard," + ALL.replace("Wembley Yard,", ""), names(places));
		((TextView)places.findViewById(R.id.page_poi_search_keyword)).setText("park");
		// The keyword park matches, regardless of case, only the two names containing Park.
		assertEquals("Croydon Retail Park,Park Royal Depot,", names(places));

		((TextView)places.findViewById(R.id.page_poi_search_keyword)).setText("");
		places.findViewById(R.id.control_action_bar_button1).performClick();
		AtvPOIType types = next(places);
		ListView list = (ListView)types.findViewById(R.id.page_poi_type_center);
		assertEquals("Depot\nCustomer\nFuel\nSupplier\n", screenText(list));
		// Position 1 of the listed types Depot, Customer, Fuel, Supplier is Customer.
		list.performItemClick(null, 1, 1);
		// No result is handed back from the type screen; pausing and resuming the list screen runs
		// its resume path, and idle lets the posted work finish before the chosen type and
		// filtered rows are read.
		c.pause().resume();
		idle();
		assertEquals("Customer", ((TextView)places.findViewById(R.id.page_poi_type_text)).getText().toString());
		// Customer places only: four names, kept in the same alphabetical order as ALL.
		assertEquals("Canary Wharf Offices,Croydon Retail Park,Luton Distribution,Oxford Street Store,", names(places));
		// Closing the type keeps the keyword's filter
		((TextView)places.findViewById(R.id.page_poi_search_keyword)).setText("park");
		places.findViewById(R.id.page_poi_type_close).performClick();
		assertEquals("Croydon Retail Park,Park Royal Depot,", names(places));
		((TextView)places.findViewById(R.id.page_poi_search_keyword)).setText("");

		quickAction(places, "Oxford Street Store", R.id.page_poi_item_action_detail);
		AtvPOIDetail detail = next(places);
		String shown = screenText(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Oxford Street Store\nCustomer\nOxford Street, London W1C 1DX\n"));
		MapView map = (MapView)((ViewGroup)detail.findViewById(R.id.page_poi_detail_center)).getChildAt(0);
		// Map centre in microdegrees as e6() formats it: latitude 51515200 and longitude -141900.
		assertEquals("51515200,-141900", e6(map.getMapCenter()));
	}

	/**
	 * Vehicles are favourited straight through CDataManager, stopping once 12 are stored, so
	 * tapping the place's star meets the shared limit: the limit dialog appears and no favourite
	 * place is stored.
	 */
	@Test
	public void favouritePlacesShareTheLimitOfTwelveWithVehicles() throws Exception
	{
		AtvPOI places = places(home()).get();
		CDataManager data = CDataManager.getInstance(places);
		for (CVehicle v : data.getVehicles())
			if (data.getfavouriteVehicles().size() < 12)
				data.addFavouriteVehicle(v);
		quickAction(places, "Wembley Yard", R.id.page_poi_item_action_favourite);
		assertEquals(places.getString(R.string.page_poi_exceed_favourite_limit), dialogMessage());
		assertTrue(data.getfavouritePOIs().isEmpty());
	}

	@Test
	public void addsAPlaceAtASearchedAddress() throws Exception
	{
		AtvPOI places = places(home()).get();
		places.findViewById(R.id.control_action_bar_button2).performClick();
		// The add screen is built from the intent the list screen started, and its controller is
		// kept so the search-result handoff below can pause and resume it.
		ActivityController<AtvPOIAdd> c = Robolectric.buildActivity(AtvPOIAdd.class, shadowOf(places).getNextStartedActivity()).setup();
		AtvPOIAdd add = c.get();
		// A keyword the geocoder shadow cannot find gives an empty result and the not-found
		// dialog.
		search(add, "Nowhere Lane");
		assertEquals(add.getString(R.string.page_poi_address_not_found), dialogMessage());

		// A lower-case keyword still matches because the shadow compares in lower case; the add
		// screen then starts the search-result screen, read here from its started intent.
		search(add, "abbey road");
		Intent asked = shadowOf(add).getNextStartedActivity();
		AtvPOISearchResult results = Robolectric.buildActivity(AtvPOISearchResult.class, asked).setup().get();
		((ListView)results.findViewById(R.id.page_poi_search_result_center)).performItemClick(null, 0, 0);
		// Imitates Android's order for returning a result: the caller is paused, receives the
		// result code the result screen set when its first row was clicked, and is then resumed.
		// The data intent is passed as null.
		c.pause();
		shadowOf(add).receiveResult(asked, shadowOf(results).getResultCode(), null);
		c.resume();
		idle();
		// After the result, the location balloon's add button must be visible; tapping it opens
		// the add-detail screen.
		View addButton = add.findViewById(R.id.control_poi_loaction_balloon_add);
		assertTrue(addButton.isShown());
		addButton.performClick();

		AtvPOIAddDetail detail = next(add);
		// The detail text puts a comma before the postcode, unlike the geocoder's address line.
		assertEquals("12 Abbey Road, London, NW10 7SJ", text(detail, R.id.page_poi_add_detail_address));
		((Spinner)detail.findViewById(R.id.page_poi_add_detail_poitype)).setSelection(1);
		((TextView)detail.findViewById(R.id.page_poi_add_detail_poiname)).setText("Abbey Road Yard");
		((TextView)detail.findViewById(R.id.page_poi_add_detail_poinote)).setText("Side gate");
		// Saving sends the place to the server; idle lets the request and its success dialog
		// complete before the server's first recorded place is read.
		detail.findViewById(R.id.page_poi_add_detail_save).performClick();
		idle();
		assertEquals("Place added successfully", dialogMessage());
		Map<String, String> sent = server.getAddedPois().get(0);
		assertEquals("Abbey Road Yard", sent.get("name"));
		assertEquals("Side gate", sent.get("note"));
		// The new place came back with the sync that followed
		places = next(detail);
		assertEquals("Abbey Road Yard," + ALL, names(places));
		assertEquals("Depot", ((CPoi)list(places).getAdapter().getItem(0)).getPoiType().getName());
	}

	/**
	 * The last known GPS position is set to the shadow's known point, so Find me resolves to
	 * 51531100, -280400 in microdegrees (51.5311 and -0.2804 times one million) and to the known
	 * address.
	 */
	@Test
	public void picksThePointByFindMeOrByALongPress() throws Exception
	{
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5311);
		here.setLongitude(-0.2804);
		shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AtvPOI places = places(home()).get();
		places.findViewById(R.id.control_action_bar_button2).performClick();
		AtvPOIAdd add = next(places);
		AppUIShareData shared = (AppUIShareData)add.getApplication();
		// Tapping add before any press on the map uses the last known location.
		add.findViewById(R.id.control_poi_loaction_balloon_add).performClick();
		assertEquals("51531100,-280400", e6(shared.getSelectedGeoPoint()));
		assertEquals("12 Abbey Road, London NW10 7SJ", shared.getPoiAddress().getAddressLine(0));

		MapView map = (MapView)((ViewGroup)add.findViewById(R.id.page_poi_add_center)).getChildAt(0);
		// The expected point comes from the map's own projection for pixel 100,100, so the check
		// does not depend on the map's zoom or centre.
		GeoPoint pressed = map.getProjection().fromPixels(100, 100);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Advancing the main looper one second between down and up lets the map's long-press
		// timing run; the up event is stamped 1000 ms after the down event to match.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(add.findViewById(R.id.control_poi_loaction_balloon_add).isShown());
		add.findViewById(R.id.control_poi_loaction_balloon_add).performClick();
		assertEquals(e6(pressed), e6(shared.getSelectedGeoPoint()));
		assertEquals("12 Abbey Road, London NW10 7SJ", shared.getPoiAddress().getAddressLine(0));
	}

	/**
	 * Save is refused three times in order: no name, a name with disallowed characters, then an
	 * accepted name with a note ending in a question mark. Each refusal shows its own dialog, and
	 * the server records no added place.
	 */
	@Test
	public void newPlaceNeedsANameAndAllowedCharacters() throws Exception
	{
		AtvPOIAddDetail detail = addDetailAt(new GeoPoint(51531100, -280400));
		View save = detail.findViewById(R.id.page_poi_add_detail_save);
		save.performClick();
		assertEquals(detail.getString(R.string.page_poi_name_not_provided), dialogMessage());
		((TextView)detail.findViewById(R.id.page_poi_add_detail_poiname)).setText("Bob's <yard>");
		save.performClick();
		assertEquals(detail.getString(R.string.page_poi_invalid_characters_entered), dialogMessage());
		((TextView)detail.findViewById(R.id.page_poi_add_detail_poiname)).setText("Bob yard");
		((TextView)detail.findViewById(R.id.page_poi_add_detail_poinote)).setText("door?");
		save.performClick();
		assertEquals(detail.getString(R.string.page_poi_invalid_characters_entered), dialogMessage());
		assertTrue(server.getAddedPois().isEmpty());
	}

	/** Signs in, lets the places database download, and returns Home. */
	private AtvHome home() throws Exception
	{
		AtvLogin login = signIn("demo", "demo123");
		// Runs before next(login), so the database is complete by the time Home is built.
		downloadPlaces();
		return next(login);
	}

	/** Runs the SvcGetPOIs that sign-in started until it has written the flag file. */
	private static void downloadPlaces() throws Exception
	{
		// Drains every service start queued so far and keeps the last SvcGetPOIs one, so later
		// reads of the queue see only newer starts.
		Intent started = null, i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(SvcGetPOIs.class.getName()))
				started = i;
		assertNotNull("SvcGetPOIs not started", started);
		// Only create() is called. The loop then waits in real time, polling every 50 ms for up to
		// 20 000 ms, for the flag file that marks a finished download. destroy() runs either way,
		// and the assertion after it fails on a timeout.
		ServiceController<SvcGetPOIs> service = Robolectric.buildService(SvcGetPOIs.class, started).create();
		File flag = new File(CDataManager.getInstance(RuntimeEnvironment.getApplication()).getDatabaseFlagFile());
		for (long end = System.currentTimeMillis() + 20000; !flag.exists() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		service.destroy();
		assertTrue("places database not downloaded", flag.exists());
	}

	/** Renames Wembley Yard in the downloaded database and sets its sync time a day back. */
	private static void makeWembleyYardStale()
	{
		// Opens the app's poi.db file directly for writing, outside CDataManager, and closes it
		// before returning.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("poi.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE POI SET name = ? WHERE name = ?", new Object[] { "Wembley (old)", "Wembley Yard" });
		// The new sync time is the local calendar's current time minus 86 400 000 ms, exactly one
		// day, written through DateUtils.dateToUtcTimeStamp.
		db.execSQL("UPDATE LAST_POI_SYNC SET timestamp = ?", new Object[] { DateUtils.dateToUtcTimeStamp(new Date(DateUtils.getLocalCalendar(RuntimeEnvironment.getApplication()).getTimeInMillis() - 86400000L)) });
		db.close();
	}

	/**
	 * Taps Home's places tile and builds the list screen from the intent Home started; setup()
	 * takes it through create, start and resume, and idle() lets posted loading finish. The
	 * controller is returned so tests can pause and resume the screen.
	 */
	private static ActivityController<AtvPOI> places(AtvHome home)
	{
		tap(home.findViewById(R.id.page_home_pois));
		ActivityController<AtvPOI> c = Robolectric.buildActivity(AtvPOI.class, shadowOf(home).getNextStartedActivity()).setup();
		idle();
		return c;
	}

	/**
	 * The point is put in the application's shared data, not an intent, because the detail screen
	 * is built here without one.
	 */
	private AtvPOIAddDetail addDetailAt(GeoPoint point) throws Exception
	{
		AtvPOI places = places(home()).get();
		((AppUIShareData)places.getApplication()).setSelectedGeoPoint(point);
		return Robolectric.buildActivity(AtvPOIAddDetail.class).setup().get();
	}

	private static void search(AtvPOIAdd add, String keyword)
	{
		((TextView)add.findViewById(R.id.page_poi_add_search_keyword)).setText(keyword);
		add.findViewById(R.id.page_poi_add_search_button).performClick();
		// Idles after the click so the geocoder answer and any dialog it causes are in place
		// before the caller checks.
		idle();
	}

	/** Taps a place's row and then the quick action's button. */
	private static void quickAction(AtvPOI places, String name, int button)
	{
		// Scans the adapter for the first row whose CPoi has exactly that name; the name has to be
		// listed.
		ListView list = list(places);
		int i = 0;
		while (!((CPoi)list.getAdapter().getItem(i)).getName().equals(name))
			i++;
		quickAction(list, i, button);
		// Advances the main looper's clock two seconds so work the quick action posted with a
		// delay has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static ListView list(Activity places)
	{
		return (ListView)places.findViewById(R.id.page_poi_center);
	}

	/**
	 * Joins each row's name followed by a comma; two rows A and B give A,B, and an empty list
	 * gives an empty string.
	 */
	private static String names(Activity places)
	{
		ListView list = list(places);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(((CPoi)list.getAdapter().getItem(i)).getName()).append(',');
		return sb.toString();
	}

	/**
	 * Formats a point as latitude,longitude in microdegrees; 51.5311, -0.2804 becomes
	 * 51531100,-280400.
	 */
	private static String e6(GeoPoint p)
	{
		return p.getLatitudeE6() + "," + p.getLongitudeE6();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the message of the most recently shown alert dialog, which is an earlier one if the
	 * last action showed none.
	 */
	private static String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
