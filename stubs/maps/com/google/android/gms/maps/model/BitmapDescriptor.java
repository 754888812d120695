// Stand-in for Google Maps' BitmapDescriptor (no registry here serves it): the image a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
