// Stand-in for Google Maps' Polyline (no registry here serves it): a line added to the map.
package com.google.android.gms.maps.model;

public final class Polyline {
}
