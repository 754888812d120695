package org.dormevel.pathfinder;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import placeserver.PlaceServer;

/**
 * The start command (see README): starts the place server stand-in, launches PathFinder as Android does,
 * gives it the location fix -Dlat, -Dlon, waits for the places and prints what the user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		HttpServer server = PlaceServer.start(80);
		try {
			PathFinder app = Robolectric.buildActivity(PathFinder.class).setup().get();
			locate(app, Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
			System.out.println("Text view:\n" + text(app));
			GoogleMap map = map(app);
			System.out.println("Map centred on " + map.getCameraPosition().target.latitude + "," + map.getCameraPosition().target.longitude);
			for (MarkerOptions marker : map.markers) {
				System.out.println("Marker: " + marker.title + " | " + marker.snippet + " | " + marker.position.latitude + "," + marker.position.longitude);
			}
			for (PolylineOptions path : map.polylines) {
				LatLng first = path.points.get(0);
				System.out.printf("Path: colour #%06X, %d points from %.4f,%.4f%n", path.color & 0xFFFFFF, path.points.size(), first.latitude, first.longitude);
			}
		} finally {
			server.stop(0);
		}
	}

	/** Gives the app a location fix, as the GPS does, and waits until its places are fetched and shown. */
	static void locate(PathFinder app, double lat, double lon) throws InterruptedException {
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(lat, lon));
		awaitPlaces();
	}

	static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	/** Waits for the places being fetched, then lets the main thread show them. */
	static void awaitPlaces() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getSimpleName().equals("MapUpdate")) {
				thread.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(PathFinder app) {
		return ((TextView) app.findViewById(R.id.textview)).getText().toString();
	}

	static GoogleMap map(PathFinder app) {
		return ((MapFragment) app.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}
}
