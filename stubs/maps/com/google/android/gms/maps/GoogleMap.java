// Stand-in for the Google Maps renderer (no registry here serves it): it draws nothing and keeps what it
// is given, the camera's target, the markers and the polylines, so that a user or a test can read what the
// map would show. clear() drops the markers and polylines.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		markers.add(options);
		return new Marker();
	}

	public Polyline addPolyline(PolylineOptions options) {
		polylines.add(options);
		return new Polyline();
	}
}
