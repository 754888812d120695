// Stand-in for Google Maps' Marker (no registry here serves it): a marker added to the map.
package com.google.android.gms.maps.model;

public final class Marker {
}
