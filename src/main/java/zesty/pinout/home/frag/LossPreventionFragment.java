/*
 * Shows the device list next to a Google map that marks each device. Devices that are connecting,
 * authenticating or authenticated are placed at the phone's current location, and the others at
 * their stored loss position. The map arrives through getMapAsync, requested on resume when
 * location permission is granted or on a location broadcast. refreshMarkers fills the map in the
 * order of the adapter's list, which lets a list tap center the matching marker. A receiver
 * registered in onResume and unregistered in onPause refreshes markers and list on connection,
 * authentication, loss-info and location broadcasts.
 */
package zesty.pinout.home.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.GPSLocation;
import zesty.pinout.common.CommonFragment;
import zesty.pinout.common.DateUtils;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.home.adapter.LossPreventionListViewAdapter;

public class LossPreventionFragment extends CommonFragment
        implements GoogleMap.OnMarkerClickListener{
    /**
     * Its mPinoutInfoList is read by refreshMarkers, so marker i belongs to entry i of that list.
     */
    private LossPreventionListViewAdapter mAdapter;
    private GoogleMap mMap;
    /**
     * Rebuilt on each refreshMarkers; stays empty until the map and a location fix are both
     * present.
     */
    private List<Marker> mMapMarkers = new ArrayList<>();
    private SupportMapFragment mMapFragment;

    /**
     * A new receiver is made on every resume; onPause unregisters the one from the latest resume.
     */
    private LocationChangeReceiver mLocationChangeReceiver;

    /**
     * The map is kept only with a location fix. Without one, the camera, the my-location layer and
     * the markers wait until the map is asked for again by a later onResume or location broadcast.
     */
    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            // Feeds the app's own GPS location to the map's my-location layer when that source
            // exists.
            if(BlePinoutInfoMgr.gGPSLocation != null) {
                mMap.setLocationSource(BlePinoutInfoMgr.gGPSLocation);
            }
            if (GPSLocation.gCurrentLocation != null) {
                LatLng pos = new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude());
                // Zoom 18 with no tilt gives a close, top-down view around the phone.
                CameraPosition cameraPosition = CameraPosition.builder().
                        target(pos).
                        zoom(18).
                        tilt(0).
                        build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                mMap.setMyLocationEnabled(true);
                // Marker taps come back to onMarkerClick.
                mMap.setOnMarkerClickListener(LossPreventionFragment.this);

                refreshMarkers();
            } else {
                // Dropping the map lets onResume or the next location broadcast call getMapAsync
                // again.
                mMap = null;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Looks first for a map fragment already held by the child manager, so a second one is not
        // added on top.
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, mMapFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_loss_prevention, container, false);
        ListView lvLoss = (ListView) rootView.findViewById(R.id.lv_loss);
        mAdapter = new LossPreventionListViewAdapter(getContext());
        lvLoss.setAdapter(mAdapter);
        lvLoss.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Markers may be fewer than rows, or absent before the map is ready, so positions
                // past the marker list are ignored.
                if (position < mMapMarkers.size()) {
                    Marker marker = mMapMarkers.get(position);
                    marker.setVisible(true);
                    marker.showInfoWindow();
                    // newLatLng moves only the camera target and keeps the current zoom level.
                    CameraUpdate center = CameraUpdateFactory.newLatLng(marker.getPosition());
                    mMap.moveCamera(center);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without location permission the map is not requested here; with a map already kept, only
        // the markers are rebuilt.
        if (mMap== null) {
            if(PinoutPermissionRequester.IsLocationPermissionEnable(getActivity()))
                mMapFragment.getMapAsync(onMapReadyCallback);
        }
        else {
            refreshMarkers();
        }
        // Paired with the unregister in onPause.
        registerBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mLocationChangeReceiver);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default handling, which opens the info window and
        // centers the marker.
        return false;
    }

    private void registerBroadcast() {
        mLocationChangeReceiver = new LocationChangeReceiver();
        // GATT connect and disconnect, authentication, loss-info update and location change
        // actions all lead to a refresh.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zesty.pinout.bluetooth.le.ActionGattConnected");
        filter.addAction("com.zesty.pinout.bluetooth.le.ActionGattDisconnected");
        filter.addAction("com.zesty.pinout.bluetooth.le.ActionPinoutAuthenticated");
        filter.addAction("com.zesty.pinout.bluetooth.le.ActionAccessedDeviceLossInfoUpdate");
        filter.addAction("zesty.pinout.ble.GPSLocation.MsgLocationChange");

        getActivity().registerReceiver(mLocationChangeReceiver, filter);
    }

    public class LocationChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked again against the same five actions as the filter.
            if (action.equals("com.zesty.pinout.bluetooth.le.ActionGattConnected") ||
                action.equals("com.zesty.pinout.bluetooth.le.ActionGattDisconnected") ||
                action.equals("com.zesty.pinout.bluetooth.le.ActionPinoutAuthenticated") ||
                action.equals("com.zesty.pinout.bluetooth.le.ActionAccessedDeviceLossInfoUpdate") ||
                action.equals("zesty.pinout.ble.GPSLocation.MsgLocationChange")) {

                // A fix comes only with location permission, so the map may be asked for now.
                if (mMap == null && action.equals("zesty.pinout.ble.GPSLocation.MsgLocationChange")) {
                    mMapFragment.getMapAsync(onMapReadyCallback);
                }
                // Markers are rebuilt from the list before the list view is told to redraw.
                refreshMarkers();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A fixed, visible, default-pin marker titled with the device name, carrying the status text
     * as its snippet.
     */
    private MarkerOptions getLocationMarker(LatLng latLng, String title, String message){
        MarkerOptions markerPinout = new MarkerOptions();

        markerPinout.position(latLng);
        markerPinout.draggable(false);
        markerPinout.visible(true);
        markerPinout.title(title);
        markerPinout.snippet(message);
        markerPinout.icon(BitmapDescriptorFactory.defaultMarker());
        return markerPinout;
    }

    /**
     * Every marker's timestamp is the time of this refresh, not of any device event.
     */
    private void refreshMarkers() {
        // the map may not be ready yet when a broadcast arrives
        if(GPSLocation.gCurrentLocation != null && mMap != null) {
            // Both are emptied together so marker indexes stay aligned with the adapter entries.
            mMapMarkers.clear();
            mMap.clear();

            for (BlePinoutInfo info : mAdapter.mPinoutInfoList) {
                // Connecting or authenticating devices are placed at the phone's current position,
                // labelled Connecting.
                if (info.isConnecting() || info.isAuthenticating()) {
                    LatLng selfPos = new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude());
                    mMapMarkers.add(mMap.addMarker(getLocationMarker(selfPos, info.mDevInfo.mName, "Connecting " +
                            DateUtils.formatGMTUnixTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
                            + " " + DateUtils.getTimezoneData())));
                } else if (info.isAuthenticated()) {
                    // Authenticated devices also sit at the phone's position, labelled Found.
                    LatLng selfPos = new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude());
                    mMapMarkers.add(mMap.addMarker(getLocationMarker(selfPos, info.mDevInfo.mName, "Found " +
                            DateUtils.formatGMTUnixTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
                            + " " + DateUtils.getTimezoneData())));
                } else {
                    // Any other device is drawn at the latitude and longitude kept in its loss
                    // info, labelled Not Found.
                    LatLng pos = new LatLng(info.mLossInfo.mLatitude, info.mLossInfo.mLongitude);
                    mMapMarkers.add(mMap.addMarker(getLocationMarker(pos, info.mDevInfo.mName, "Not Found " +
                            DateUtils.formatGMTUnixTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
                            + " " + DateUtils.getTimezoneData())));
                }
            }
        }
    }
}
