/*
 * Drives PathFinder through Robolectric the way a user would. Each test first clears the
 * activity's static state, starts the local PlaceServer on port 80 and launches the activity,
 * sometimes with a GPS fix. It then checks the text view, the recording GoogleMap stub, dialogs,
 * the radar canvas or the WebView's last URL. The helpers feed sensor events, press menu items and
 * buttons, and wait through Start.awaitPlaces for the background place fetch before the map is
 * read.
 */
package org.dormevel.pathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import placeserver.PlaceServer;

@RunWith(RobolectricTestRunner.class)
public class PathFinderTest {
	/**
	 * UK_LAT/UK_LON lies inside the box the app treats as the UK and ALPS_LAT/ALPS_LON outside it,
	 * so hills, route planner and details page differ between the two fixes.
	 */
	static final double UK_LAT = 54.45, UK_LON = -3.05, ALPS_LAT = 45.92, ALPS_LON = 6.87;
	/**
	 * A test that restarts the server reassigns this field, so stopServer stops whichever server
	 * is still running and port 80 is free for the next test.
	 */
	HttpServer server;

	@Before
	public void newProcess() throws Exception {
		// PathFinder keeps its state in static fields: start each test with them empty, as a new process does.
		for (Field field : PathFinder.class.getDeclaredFields()) {
			// Field.set(null, null) throws on a primitive field and on a static final one, so both
			// are skipped; primitive statics keep their values from earlier tests.
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		// MyXMLHandler's sites list is set through its own static call and is not among
		// PathFinder's fields, so it is cleared separately.
		MyXMLHandler.setSitesList(null);
		server = PlaceServer.start(80);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static SensorManager sensors() {
		return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	}

	/**
	 * A sensor counts only if it is added before the activity is built: a first launch without one
	 * shows "No Compass!", and a later launch with an orientation sensor waits for a location.
	 */
	static Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors()).addSensor(sensor);
		return sensor;
	}

	/**
	 * Delivers one event to every listener of this sensor; for TYPE_ORIENTATION the first value is
	 * the azimuth, so sense(compass, 14, 0, 0) faces the user 14 degrees from north.
	 */
	static void sense(Sensor sensor, float... values) {
		shadowOf(sensors()).sendSensorEventToListeners(
		        SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1L).setValues(values).build(), sensor);
	}

	/** Starts PathFinder with a last known location, so the ready map fetches and shows its places. */
	static PathFinder launchAt(double lat, double lon) throws InterruptedException {
		// Set before the activity is built, so the fix is already there when setup() runs create,
		// start and resume.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
		        .setLastKnownLocation(LocationManager.GPS_PROVIDER, Start.location(lat, lon));
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		// The stub map is handed over by a post to the main looper and the places come from a
		// MapUpdate thread, so markers exist only after awaitPlaces has idled, joined and idled
		// again.
		Start.awaitPlaces();
		return app;
	}

	static boolean select(PathFinder app, int id) {
		// No menu is inflated: a RoboMenuItem carrying only the id goes straight to the handler,
		// whose result tells whether the id was handled.
		return app.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** Clicks the button that shows this text, as the user does. */
	static void click(PathFinder app, String text) {
		ArrayList<View> buttons = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case;
		// the first match is clicked, and with no match get(0) throws and fails the test.
		app.getWindow().getDecorView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
	}

	static String loadedUrl(PathFinder app) {
		// Valid only once a page is shown; tests expect R.id.webview to be null where no page
		// should load.
		return shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		// Titles keep the order the markers were added in, so an index here is also an index into
		// map.markers.
		for (MarkerOptions marker : map.markers) {
			titles.add(marker.title);
		}
		return titles;
	}

	@Test
	public void startShowsTheMainScreenAndAsksForGpsWithoutAKnownLocation() {
		ActivityController<PathFinder> controller = Robolectric.buildActivity(PathFinder.class).setup();
		PathFinder app = controller.get();
		ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
		assertEquals("No Compass!", Start.text(app));
		// The activity itself is the location listener: registered while resumed, removed on pause
		// and added back on resume.
		assertTrue(gps.getRequestLocationUpdateListeners().contains(app));
		controller.pause();
		assertFalse(gps.getRequestLocationUpdateListeners().contains(app));
		controller.resume();
		assertTrue(gps.getRequestLocationUpdateListeners().contains(app));

		// No reset runs before this second launch; only the added orientation sensor differs from
		// the first.
		addSensor(Sensor.TYPE_ORIENTATION);
		app = Robolectric.buildActivity(PathFinder.class).setup().get();
		assertEquals("Wait for Location to be found!", Start.text(app));
		assertFalse(shadowOf(sensors()).getListeners().isEmpty());
	}

	@Test
	public void findPlacesAsksTheServerForTheLocationsRegion() throws Exception {
		// With the server down the fetch fails; the watcher records which thread changed the text,
		// showing the error is put on the main thread rather than set from the fetch thread.
		server.stop(0);
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		final List<Thread> shownOn = new ArrayList<Thread>();
		((TextView) app.findViewById(R.id.textview)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shownOn.add(Thread.currentThread());
			}
		});
		Start.locate(app, UK_LAT, UK_LON);
		assertTrue(Start.text(app), Start.text(app).startsWith("Error - "));
		assertEquals(Looper.getMainLooper().getThread(), shownOn.get(0));

		server = PlaceServer.start(80);
		app = launchAt(UK_LAT, UK_LON);
		// PlaceServer returns only hills within RADIUS miles of the requested loc, so each fix
		// gets its own region's hills and none of the other's.
		assertTrue(titles(Start.map(app)).contains("Helvellyn"));
		assertFalse(titles(Start.map(app)).contains("Skiddaw"));

		app = launchAt(ALPS_LAT, ALPS_LON);
		assertTrue(titles(Start.map(app)).contains("Mont Blanc"));
		assertFalse(titles(Start.map(app)).contains("Helvellyn"));
	}

	@Test
	public void showPlacesPutsSitesAndPathsOnTheMap() throws Exception {
		GoogleMap map = Start.map(launchAt(UK_LAT, UK_LON));
		assertEquals(UK_LAT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(UK_LON, map.getCameraPosition().target.longitude, 1e-9);
		MarkerOptions helvellyn = map.markers.get(titles(map).indexOf("Helvellyn"));
		// The snippet joins the server's BEAR rounded to whole degrees, DIST in miles to two
		// decimals, and HEIGHT: 14, 5.52 and 950.
		assertEquals("14deg - 5.52m Height 950", helvellyn.snippet);
		assertEquals(54.5275, helvellyn.position.latitude, 1e-9);
		// A name with an entity reaches the parser in chunks; an empty height element stays empty.
		assertEquals("278deg - 2.93m Height ", map.markers.get(titles(map).indexOf("Pike o' Stickle")).snippet);

		// One polyline for each path PlaceServer sends for this grid, with colours checked in the
		// order the map received them.
		int[] colours = { Color.BLACK, Color.GREEN, Color.GRAY, Color.RED };
		assertEquals(colours.length, map.polylines.size());
		for (int i = 0; i < colours.length; i++) {
			assertEquals(colours[i], map.polylines.get(i).color);
		}
		// The server sends points as grid X/Y at 2901 units a degree around (250, 250):
		// 54.445,-3.055 goes out as X 235.5, Y 264.5, so these degrees hold only if the app
		// converts the grid back.
		List<LatLng> asphalt = map.polylines.get(0).points;
		assertEquals(54.445, asphalt.get(asphalt.size() - 1).latitude, 1e-3);
		assertEquals(-3.055, asphalt.get(asphalt.size() - 1).longitude, 1e-3);
	}

	@Test
	public void sitesAheadFollowTheCompassAndTheAccelerometer() throws Exception {
		Sensor compass = addSensor(Sensor.TYPE_ORIENTATION);
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		PathFinder app = launchAt(UK_LAT, UK_LON);

		sense(compass, 14, 0, 0);
		// Distances give miles, then kilometres: 5.52 miles is 8.88 km, shown as 8.9, and 3.84
		// miles is 6.2. Fairfield at bearing 32 is also listed for a heading of 14.
		String ahead = "Name : Helvellyn\nHeight : 950\nBearing : 14\nDistance : 5.52m 8.9km\n---\n"
		        + "Name : Fairfield\nHeight : 873\nBearing : 32\nDistance : 3.84m 6.2km\n---\n";
		// The heading comes first as a float, then one block per site, each ending in ---.
		assertEquals("14.0\n" + ahead, Start.text(app));

		sense(compass, 278, 0, 0);
		assertTrue(Start.text(app), Start.text(app).startsWith("278.0\nName : Pike o' Stickle\n"));

		// Turning five degrees, from 278 to 273, changes which site is listed first.
		sense(compass, 273, 0, 0);
		assertTrue(Start.text(app), Start.text(app).startsWith("273.0\nName : Scafell Pike\nHeight : 978\n"));

		((TextView) app.findViewById(R.id.textview)).setText("");
		// The text was just cleared, so the rewritten list shows that an accelerometer event alone
		// redraws it, using the last compass heading of 273.
		sense(accelerometer, 0, 20, 0);
		assertTrue(Start.text(app).startsWith("273.0\nName : Scafell Pike"));
	}

	@Test
	public void aboutShowsTheDescription() {
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		assertTrue(select(app, R.id.details));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Path Finder helps you to find paths"));
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void radarDrawsEverySiteAndATouchZooms() throws Exception {
		PathFinder app = launchAt(UK_LAT, UK_LON);
		// The radar view replaces the layout as the first child of the content view.
		assertTrue(select(app, R.id.radar));
		PathFinder.CustomDrawableView radar =
		        (PathFinder.CustomDrawableView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);

		// The canvas is 480 by 800, so the touch at (240, 400) below lands on its centre.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		radar.draw(canvas);
		ShadowCanvas drawn = Shadow.extract(canvas);
		// Text event 2 is Helvellyn's label, carrying the same 5.52 miles as the map snippet.
		assertEquals(1 + 6, drawn.getTextHistoryCount());
		assertEquals("Helvellyn / 950  Dist : 5.52m ", drawn.getDrawnTextEvent(2).text);
		float before = drawn.getDrawnTextEvent(2).y;

		radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		// Clearing the history makes event 2 refer to the same label in the second drawing; a y
		// that moves by more than 0.1 shows the touch changed the scale.
		drawn.resetCanvasHistory();
		radar.draw(canvas);
		assertNotEquals(before, drawn.getDrawnTextEvent(2).y, 0.1);
	}

	@Test
	public void hillsPageLoads() {
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		select(app, R.id.hills);
		// The hills page is a fixed URL and loads without any location fix.
		assertEquals("http://www.trailguide.example/Walk_Add.aspx", loadedUrl(app));
	}

	@Test
	public void routePlannerLoadsForTheLocation() throws Exception {
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		select(app, R.id.routes);
		// Without a fix the route planner opens no web view.
		assertNull(app.findViewById(R.id.webview));

		app = launchAt(UK_LAT, UK_LON);
		select(app, R.id.routes);
		// Inside the UK box the planner page takes lat and lon as separate parameters; outside it,
		// a different page takes loc=lat,lon.
		assertEquals("http://trailguide.example/osrouteplanner10.aspx?lat=54.45&lon=-3.05&size=600&grid=y", loadedUrl(app));

		app = launchAt(ALPS_LAT, ALPS_LON);
		select(app, R.id.routes);
		assertEquals("http://trailguide.example/mobilerouteplanner.aspx?loc=45.92,6.87&hills=y", loadedUrl(app));
	}

	@Test
	public void threeDMapLoadsForTheLocation() throws Exception {
		String url = "http://trailguide.example/osrouteplanner3d.aspx?lat=45.92&lon=6.87&size=600&grid=y";
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		click(app, "3D Map");
		// Without a fix the 3D Map button opens no web view either.
		assertNull(app.findViewById(R.id.webview));

		app = launchAt(ALPS_LAT, ALPS_LON);
		select(app, R.id.osmap);
		// The menu item and the button load the same osrouteplanner3d URL, and they do so outside
		// the UK box too.
		assertEquals(url, loadedUrl(app));

		app = launchAt(ALPS_LAT, ALPS_LON);
		click(app, "3D Map");
		assertEquals(url, loadedUrl(app));
	}

	@Test
	public void exitFinishes() {
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		select(app, R.id.exit);
		assertTrue(app.isFinishing());
	}

	@Test
	public void closeGoesBackToTheMapWithItsPlaces() throws Exception {
		PathFinder app = launchAt(UK_LAT, UK_LON);
		select(app, R.id.hills);
		click(app, "Close");
		// Close brings back the main layout, which shows the places again, so the test waits for
		// the fetch before reading the markers.
		shadowOf(Looper.getMainLooper()).idle();
		Start.awaitPlaces();
		assertNotNull(app.findViewById(R.id.textview));
		assertTrue(titles(Start.map(app)).contains("Helvellyn"));
	}

	@Test
	public void locateCentresTheNextShowingOnThePannedMap() throws Exception {
		PathFinder app = launchAt(UK_LAT, UK_LON);
		GoogleMap map = Start.map(app);
		// Panning changes only the recording map's camera. After Locate, the next showPlaces
		// centres on that panned target rather than on the fix.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(54.5, -3.0)));
		click(app, "Locate");
		app.showPlaces();
		assertEquals(54.5, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-3.0, map.getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void detailsPageLoadsOnlyOutsideTheUkBox() throws Exception {
		PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
		app.getDetails();
		// Without a fix no details page loads.
		assertNull(app.findViewById(R.id.webview));

		app = launchAt(ALPS_LAT, ALPS_LON);
		app.getDetails();
		// Outside the UK box the details come from a web page for the location. Inside it, the
		// text view gets a message instead, even though places were fetched.
		assertEquals("http://geoserver.example/Default.aspx?lat=45.92&lon=6.87&hills=y", loadedUrl(app));

		app = launchAt(UK_LAT, UK_LON);
		app.getDetails();
		assertEquals("No Places found - refresh your location and try again!", Start.text(app));
	}
}
