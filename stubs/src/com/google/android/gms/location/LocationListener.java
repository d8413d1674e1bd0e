// Stand-in for Play services' location LocationListener: receives the fixes FusedLocationApi passes on from the platform.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
