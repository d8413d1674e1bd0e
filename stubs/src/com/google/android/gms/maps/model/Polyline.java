// Stand-in for Google Maps' Polyline: a line on the stand-in GoogleMap; nothing is drawn, so it keeps no points.
package com.google.android.gms.maps.model;

public final class Polyline {
    public Polyline(PolylineOptions options) {
    }
}
