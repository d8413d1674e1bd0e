// Stand-in for Google Maps' PolylineOptions: what GoogleMap.addPolyline makes a line from; nothing is drawn, so none of it is kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
