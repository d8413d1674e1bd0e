package zesty.pinout.common;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A fixed position with a bearing (degrees), saved with the app status. The coordinates are kept
 * as doubles since LatLng is not Serializable.
 */
public class PinoutLocation implements Serializable {

    private double mLatitude;
    private double mLongitude;
    private float mBearing;

    public PinoutLocation(LatLng latLng, float bearing) {
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
        mBearing = bearing;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    public float getBearing() {
        return mBearing;
    }

    public void setBearing(float bearing) {
        mBearing = bearing;
    }

    /**
     * A Location at this position and bearing, stamped with the current time.
     */
    public Location getLocation() {
        Location location = new Location("fixed");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        location.setBearing(mBearing);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
