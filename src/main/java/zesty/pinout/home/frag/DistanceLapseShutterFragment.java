/*
 * Shows a distance-lapse shutter as a live map. Starting an exposure first loads the map, then
 * shutterDown either starts GPSLocation.DistanceLapse with the saved gap or, if a lapse is already
 * running, replays its recorded points as markers joined by blue lines. While exposing, a
 * broadcast receiver adds one marker and one line segment per distance-lapse message, and
 * mLastLatLng carries the previous point between messages. The map callback, the receiver and the
 * camera helper share mMap, mLastLatLng and mBeginMapZoom, and shutterDown needs mMap to be set,
 * which startExposure ensures by going through getMapAsync first. Stopping ends the lapse, drops
 * the receiver and hides the map.
 */
package zesty.pinout.home.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutGpsInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.ble.GPSLocation;
import zesty.pinout.common.DateUtils;
import zesty.pinout.common.PinoutAssert;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.common.ShutterFragment;
import zesty.pinout.database.AppStatusMgr;

public class DistanceLapseShutterFragment extends ShutterFragment {
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private LatLng mLastLatLng = null;

    /**
     * Runs once the map fragment delivers its map. startExposure only requests the map after
     * checking that GPSLocation.gCurrentLocation is non-null, and the camera move here relies on
     * that. shutterDown comes last, so the receiver is registered and points are drawn only on a
     * ready map.
     */
    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            if (BlePinoutInfoMgr.gGPSLocation != null) {
                mMap.setLocationSource(BlePinoutInfoMgr.gGPSLocation);
            }

            mMap.setMyLocationEnabled(true);

            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            moveCamera(new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude()));

            shutterDown();
        }
    };

    /**
     * Each message is one distance-lapse point at the current position. The camera follows it, and
     * it gets a marker titled with its coordinates and stamped with the formatted time and
     * timezone. A line joins it to the previous point unless it is the first point since
     * shutterDown cleared mLastLatLng.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("zesty.pinout.ble.GPSLocation.MsgDistanceLapseShutter")) {
                // Messages that arrive before the map is ready are dropped, not queued.
                if (mMap != null) {
                    LatLng currentLatLng = new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude());
                    moveCamera(currentLatLng);

                    mMap.addMarker(getLocationMarker(currentLatLng,
                            BlePinoutGpsInfo.LatLng2MarkerString(currentLatLng),
                            DateUtils.formatGMTUnixTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + " " + DateUtils.getTimezoneData()));

                    if (mLastLatLng != null) {
                        drawRouteLine(mLastLatLng, currentLatLng);
                    }

                    mLastLatLng = currentLatLng;
                }
            }
        }
    };

    /**
     * Zoom for the first camera move on each new map; moveCamera sets it to 0 afterwards as a
     * "used" flag.
     */
    private float mBeginMapZoom = (float) 18.0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        mMapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.map_container, mMapFragment).commit();
        // A new view gets a new map fragment, so its map is asked for again and zoomed in anew.
        mMap = null;
        mBeginMapZoom = (float) 18.0;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapFragment.setUserVisibleHint(false);

        // A lapse that is still running redraws its track through startExposure(false); otherwise
        // the map stays hidden until an exposure starts.
        if (!GPSLocation.DistanceLapse.IsRunning()) {
            mMapFragment.getView().setVisibility(View.GONE);
        } else {
            startExposure(false);
        }
    }

    @Override
    protected void startExposure(boolean isOnlyUpdateUI) {
        // The exposure needs both a known position and location permission; without them it does
        // not start and only a short message is shown.
        if (GPSLocation.gCurrentLocation != null && PinoutPermissionRequester.IsLocationPermissionEnable(getActivity())) {
            setView4DistanceLapseExposure(true);
            mMapFragment.getView().setVisibility(View.VISIBLE);

            // The first exposure on a view waits for the map asynchronously; later exposures call
            // shutterDown directly.
            if (mMap == null) {
                mMapFragment.getMapAsync(onMapReadyCallback);
            } else {
                shutterDown();
            }
        } else {
            Toast.makeText(getContext(), "Can not get position information", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        // Stop GPSLocation.DistanceLapse
        if(!isOnlyUpdateUI) {
            // When isOnlyUpdateUI is true, the lapse keeps running and only the screen is reset.
            GPSLocation.DistanceLapse.Stop();
        }

        // unregisterReceiver mBroadcastReceiver
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is ignored, so stopping twice, or stopping before any shutterDown, does not fail.
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch(java.lang.IllegalArgumentException ignored){}

        // Hide MapFragment
        mMapFragment.getView().setVisibility(View.GONE);

        // Enable user to set
        setView4DistanceLapseExposure(false);

        return true;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        PinoutAssert.ASSERT(mMap != null);

        // Clearing the map and the previous point means the track is rebuilt from scratch on each
        // call, so markers are not drawn twice.
        mMap.clear();
        mLastLatLng = null;

        // registerReceiver mBroadcastReceiver
        getActivity().registerReceiver(mBroadcastReceiver, mIntentFilter());

        if (!GPSLocation.DistanceLapse.IsRunning()) {
            // A new lapse draws nothing yet; its points arrive through the receiver.
            GPSLocation.DistanceLapse.Start(AppStatusMgr.gDistanceLapseGap);
        } else {
            // Replays a running lapse. Each record gets a marker with its own time, consecutive
            // records are joined, and the last record becomes mLastLatLng so the next live point
            // continues the line. Example: records A, B, C give markers A, B, C, lines A-B and
            // B-C, and the camera moves to C.
            List<GPSLocation.DistanceLapse.Record> recordList = GPSLocation.DistanceLapse.GetRecords();
            if (recordList != null) {
                GPSLocation.DistanceLapse.Record lastRecord = null;
                for(GPSLocation.DistanceLapse.Record r : recordList) {
                    LatLng latLng = r.getLatLng();

                    mMap.addMarker(getLocationMarker(latLng,
                            BlePinoutGpsInfo.LatLng2MarkerString(latLng),
                            DateUtils.formatGMTUnixTime(r.time, "yyyy-MM-dd HH:mm:ss") + " " + DateUtils.getTimezoneData()));

                    if(lastRecord != null) {
                        drawRouteLine(lastRecord.getLatLng(), latLng);
                    }

                    lastRecord = r;
                }

                if(lastRecord != null) {
                    mLastLatLng = lastRecord.getLatLng();
                    moveCamera(mLastLatLng);
                }
            }
        }

        return null;
    }

    @Override
    public void startProgressAnimation() {
    }

    /**
     * Builds a filter for the single action the receiver handles; a new filter is made on each
     * registration.
     */
    private static final IntentFilter mIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zesty.pinout.ble.GPSLocation.MsgDistanceLapseShutter");

        return  intentFilter;
    }

    /**
     * Builds a fixed marker with the default icon; the title and snippet are the texts of its info
     * window.
     */
    private MarkerOptions getLocationMarker(LatLng latLng, String title, String message) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.draggable(false);
        markerOptions.visible(true);

        markerOptions.title(title);
        markerOptions.snippet(message);

        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());

        return markerOptions;
    }

    private void drawRouteLine(LatLng preLatLng, LatLng nowLatLng) {
        // Does nothing if the map is not ready or either end point is missing.
        if (mMap != null && preLatLng != null && nowLatLng != null) {
            PolylineOptions lineOptions = new PolylineOptions();

            lineOptions.width(5F).color(Color.BLUE);
            lineOptions.add(preLatLng);
            lineOptions.add(nowLatLng);

            mMap.addPolyline(lineOptions);
        }
    }

    private void moveCamera(LatLng latLng) {
        CameraUpdate cameraUpdate;

        // Example: the first call on a new view zooms to 18 and sets the field to 0. If the user
        // then zooms out to 15, later calls recentre at 15. Every call needs mMap to be set.
        if (mBeginMapZoom != 0) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mBeginMapZoom);

            // Initial zoom is applied only once; afterwards keep the user's zoom
            mBeginMapZoom = 0;
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom);
        }

        mMap.moveCamera(cameraUpdate);
    }
}
