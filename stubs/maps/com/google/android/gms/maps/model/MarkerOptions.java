// Stand-in for Google Maps' MarkerOptions (no registry here serves it): keeps the marker's title, snippet
// and position.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	public String title;
	public String snippet;
	public LatLng position;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
