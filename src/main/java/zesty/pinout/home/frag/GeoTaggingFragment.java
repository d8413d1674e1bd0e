/*
 * Shows a Google map centered on the phone's current GPS fix and lets the user pin a fixed
 * location and heading, by dragging a marker or rotating the map. When the pinout-GPS switch is
 * on, the resulting position is pushed to all pinouts over BLE. State lives partly in static
 * fields of AppStatusMgr (switch state, fixed-mode flag, fixed location) and partly in
 * mItemsStatus, which holds both the popup menu's check marks and the fixed-location toggle. The
 * map arrives asynchronously, and onMapReady installs this fragment as drag, my-location and
 * camera listener. Redraws go through setFixedLocationMode or setNormalLocationMode, each of which
 * clears the map, adds markers and resends GPS info when allowed.
 */
package zesty.pinout.home.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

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

import java.lang.reflect.Field;
import java.util.Locale;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutGpsInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.GPSLocation;
import zesty.pinout.common.CloudLog;
import zesty.pinout.common.CommonFragment;
import zesty.pinout.common.PinoutLocation;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.common.StatusBar;
import zesty.pinout.common.SwitchView;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.adapter.PopupWindowMenuListViewAdapter;

public class GeoTaggingFragment extends CommonFragment implements GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnCameraChangeListener {
    /**
     * Zoom used when the map first appears in normal mode and when a stored fixed location is
     * restored; later redraws keep the user's current zoom.
     */
    private static final float DefaultMapZoom = 18f;
    private SwitchView mSwitch;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    private LocationChangeReceiver mLocationChangeReceiver;

    private ImageView mIbMenu;
    private PopupWindow mPopupWindowMenu;
    private ListView mPopupWindowMenuListView;
    /**
     * Positions in the popup menu; they must match the order of titles built in
     * showPopupWindowMenu and the slots of mItemsStatus.
     */
    private final int mItemIndex_Help = 0;
    private final int mItemIndex_Standard = 1;
    private final int mItemIndex_Satellite = 2;
    private final int mItemIndex_Hybrid = 3;
    private final int mItemIndex_FixedLocation = 4;
    /**
     * One flag per menu item: slots 1 to 3 are the map types (hybrid by default), slot 4 says
     * whether fixed-location mode is chosen, and slot 0 (help) is never set true.
     */
    private Boolean[] mItemsStatus = {false, false, false, true, false};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses a map fragment already held by the child manager and only creates and commits a
        // new one when none is found.
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, mMapFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is registered on each resume and unregistered in onPause, so location
        // broadcasts only redraw the map while the fragment is in the foreground.
        mLocationChangeReceiver = new LocationChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zesty.pinout.ble.GPSLocation.MsgLocationChange");
        getActivity().registerReceiver(mLocationChangeReceiver, intentFilter);
        // The map is requested only once, and not without location permission, because onMapReady
        // turns on the my-location layer; a later resume retries once permission is granted.
        if (mMap == null && PinoutPermissionRequester.IsLocationPermissionEnable(getActivity())) {
            mMapFragment.getMapAsync(onMapReadyCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_geo_tagging, container, false);
        mSwitch = (SwitchView) rootView.findViewById(R.id.switch_gps);
        mSwitch.setOpened(AppStatusMgr.gIsEnablePinoutGps);
        mSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                // The switch is shown on first and turned back off if the permission request
                // reports false or the geotagging feature is unavailable.
                mSwitch.toggleSwitch(true);
                if (!PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.GPS,
                        getActivity())) {
                    mSwitch.toggleSwitch(false);
                    return;
                }

                // Enabling requires a loaded feature set with geotagging equal to 1; then the
                // global flag is set, the status bar icon lit, current GPS info sent to every
                // pinout and a cloud log entry added.
                if (UserMgr.gFeatures != null && UserMgr.gFeatures.mFeature_GeoTagging == 1) {
                    AppStatusMgr.gIsEnablePinoutGps = true;
                    StatusBar.SetStatusBar(StatusBar.IconID.Icon_PinoutGpsSwitchStatus, true);
                    BlePinoutGpsInfo blePinoutGpsInfo = new BlePinoutGpsInfo();
                    blePinoutGpsInfo.send2AllPinout();
                    ////add log
                    CloudLog.AddGpsLog();
                } else {
                    // Without the feature, the upgrade prompt is posted to the UI thread and the
                    // switch reverts.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UserMgr.CheckFeatureAndUpgrade(-1, getActivity(), 103, -1);
                        }
                    });
                    mSwitch.toggleSwitch(false);
                }
            }

            @Override
            public void toggleToOff(View view) {
                mSwitch.toggleSwitch(false);
                // The global flag is cleared first, which also stops later redraws from sending
                // GPS info, and then all pinouts are told to stop.
                AppStatusMgr.gIsEnablePinoutGps = false;
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_PinoutGpsSwitchStatus, false);
                BlePinoutGpsInfo.stopAllPinoutGps();
            }
        });

        mIbMenu = (ImageView) rootView.findViewById(R.id.ib_menu);
        mIbMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindowMenu();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mLocationChangeReceiver);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the support Fragment's private mChildFragmentManager field to null by
            // reflection after detaching; if the field is missing or inaccessible, detaching fails
            // with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (marker == null)
            return;
        // Dropping the marker pins its new position with the map's current rotation as bearing;
        // this stores it globally, enters fixed mode and redraws.
        setFixedLocationMode(marker.getPosition(), mMap.getCameraPosition().bearing);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // Starting a drag marks fixed-location mode at once, so location broadcasts arriving
        // during the drag do not redraw the map at the live fix.
        mItemsStatus[mItemIndex_FixedLocation] = true;
        marker.hideInfoWindow();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returns to following the live fix at the current zoom and clears the fixed flag;
        // returning false lets the map also do its default centering on the my-location point.
        setNormalLocationMode(mMap.getCameraPosition().zoom);
        mItemsStatus[mItemIndex_FixedLocation] = false;
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // In fixed mode each camera move copies the map's bearing into the stored fixed location
        // and redraws, so rotating the map sets the heading sent to pinouts; otherwise camera
        // moves are ignored.
        if (!mItemsStatus[mItemIndex_FixedLocation])
            return;
        setFixedLocationMode(cameraPosition.bearing);
    }

    public class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws only when the map is ready and no fixed location is chosen, so a pinned
            // marker stays put.
            if (intent.getAction().equals("zesty.pinout.ble.GPSLocation.MsgLocationChange") &&
                    mMap != null && !mItemsStatus[mItemIndex_FixedLocation]) {
                setNormalLocationMode(mMap.getCameraPosition().zoom);
            }
        }
    }

    private void showPopupWindowMenu() {
        // Title order must match the mItemIndex constants, since click positions are compared with
        // them.
        String[] itemsTitle = {
                getString(R.string.geo_map_menu_list_help),
                getString(R.string.geo_map_menu_list_standard),
                getString(R.string.geo_map_menu_list_satellite),
                getString(R.string.geo_map_menu_list_hybrid),
                getString(R.string.geo_map_menu_list_fixed_location)};
        PopupWindowMenuListViewAdapter popupWindowMenuListViewAdapter =
                new PopupWindowMenuListViewAdapter(getContext(), itemsTitle, mItemsStatus);

        mPopupWindowMenuListView = new ListView(getContext());
        mPopupWindowMenuListView.setAdapter(popupWindowMenuListViewAdapter);
        mPopupWindowMenuListView.setOnItemClickListener(onItemClickListener);
        // The popup is half the display width.
        @SuppressWarnings("deprecation")
        int width = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth() / 2;
        mPopupWindowMenu = new PopupWindow(mPopupWindowMenuListView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindowMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupwindow_background_radiuscorner_white));
        mPopupWindowMenu.setOutsideTouchable(true);
        mPopupWindowMenu.setFocusable(true);
        int[] menuButtonLocation = new int[2];
        mIbMenu.getLocationOnScreen(menuButtonLocation);
        // Places the popup's right edge at the button's horizontal center and its top four button
        // heights above the button; e.g. a button at (900, 1500), 100 wide and 80 high, with a 540
        // popup gives x = 900 - 540 + 50 = 410 and y = 1500 - 320 = 1180.
        mPopupWindowMenu.showAtLocation(mIbMenu, Gravity.NO_GRAVITY,
                menuButtonLocation[0] - mPopupWindowMenu.getWidth() + mIbMenu.getWidth() / 2,
                menuButtonLocation[1] - mIbMenu.getHeight() * 4);
    }

    private void selectPopupWindowMenuItem(int position) {
        // Out-of-range positions and the help item leave every flag unchanged.
        if (position < 0 || position >= mItemsStatus.length)
            return;
        if (position == mItemIndex_Help) {
            return;
        }

        PopupWindowMenuListViewAdapter adapter = (PopupWindowMenuListViewAdapter) mPopupWindowMenuListView
                .getAdapter();
        // Fixed location toggles on its own, independent of the map type.
        if (position == mItemIndex_FixedLocation) {
            mItemsStatus[position] = mItemsStatus[position] ? false : true;
            adapter.notifyDataSetChanged();
        } else {
            // The loop stops before the last slot, so picking a map type clears the other types
            // and help but keeps the fixed-location flag.
            for (int i = 0; i < mItemsStatus.length - 1; i++) {
                mItemsStatus[i] = false;
            }
            mItemsStatus[position] = true;
            adapter.notifyDataSetChanged();
        }
    }

    private void setGoogleMapType()
    {
        if (mMap == null) {
            return;
        }

        // Finds the first set flag among standard, satellite and hybrid; if none is set, the index
        // runs past hybrid and the switch leaves the map type as it is.
        int index = mItemIndex_Standard;
        for (; index <= mItemIndex_Hybrid; index++) {
            if (mItemsStatus[index]) {
                break;
            }
        }
        switch (index) {
            case mItemIndex_Standard:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case mItemIndex_Satellite:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case mItemIndex_Hybrid:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
    }

    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            // When the BLE GPS source exists, it becomes the location source for the map's
            // my-location layer.
            if (BlePinoutInfoMgr.gGPSLocation != null) {
                mMap.setLocationSource(BlePinoutInfoMgr.gGPSLocation);
            }

            // Applies a map type that may have been picked from the menu before the map was ready.
            setGoogleMapType();

            mMap.setMyLocationEnabled(true);
            mMap.setOnMarkerDragListener(GeoTaggingFragment.this);
            mMap.setOnMyLocationButtonClickListener(GeoTaggingFragment.this);
            mMap.setOnCameraChangeListener(GeoTaggingFragment.this);
            // Restores a fixed location already stored globally: the menu flag is set, markers are
            // drawn, and the camera is placed at zoom 18, tilt 0 and the stored bearing.
            if (AppStatusMgr.gIsPinoutGpsFixedMode && AppStatusMgr.gPinoutGpsFixedLocation != null) {
                mItemsStatus[mItemIndex_FixedLocation] = true;
                setFixedLocationMode();

                LatLng latLng = AppStatusMgr.gPinoutGpsFixedLocation.getLatLng();
                CameraPosition cameraPosition = new CameraPosition(
                        latLng,
                        DefaultMapZoom, 0.0f, AppStatusMgr.gPinoutGpsFixedLocation.getBearing());
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                mMap.moveCamera(cameraUpdate);
            } else {
                // Otherwise the map starts on the live fix at the default zoom.
                setNormalLocationMode(DefaultMapZoom);
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectPopupWindowMenuItem(position);
            // Runs for every item, including help, and does nothing while the map is not ready.
            setGoogleMapType();

            if (position == mItemIndex_Help) {
                UserHelpInfo.ShowHelpInfo(AppStatusMgr.gViewIndex, GeoTaggingFragment.this.getContext());
            } else if (position == mItemIndex_FixedLocation) {
                mPopupWindowMenu.dismiss();
                // Without a live fix or a ready map nothing is redrawn, though the toggled flag
                // still stands.
                if (GPSLocation.gCurrentLocation == null || mMap == null) {
                    return;
                }
                // The flag has already been flipped: if it is now on, the live fix is pinned with
                // the current map bearing; if off, the map goes back to following the live fix at
                // the current zoom.
                if (mItemsStatus[mItemIndex_FixedLocation]) {
                    LatLng latLng = new LatLng(
                            GPSLocation.gCurrentLocation.getLatitude(),
                            GPSLocation.gCurrentLocation.getLongitude());
                    setFixedLocationMode(latLng, mMap.getCameraPosition().bearing);
                } else {
                    setNormalLocationMode(mMap.getCameraPosition().zoom);
                }
            }
        }
    };

    /**
     * Builds the draggable location marker; its info window shows the coordinates plus the
     * bearing, and a negative bearing leaves the bearing out.
     */
    private MarkerOptions getLocationMarker(LatLng latLng, float bearing, float color) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.draggable(true);
        markerOptions.visible(true);

        markerOptions.title(getString(R.string.geo_map_msg_tag_drag));
        // Locale.US keeps a dot as decimal separator; e.g. bearing 45.5 gives "45.50°CW", while
        // normal mode passes -1 and shows only the coordinates.
        String strBearing = String.format(Locale.US, "%.2f", bearing);
        if (bearing >= 0)
            markerOptions.snippet(BlePinoutGpsInfo.LatLng2MarkerString(latLng) + " " +
                    strBearing + "°CW");
        else
            markerOptions.snippet(BlePinoutGpsInfo.LatLng2MarkerString(latLng) + " ");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(color));
        return markerOptions;
    }

    /**
     * Non-draggable heading icon drawn in fixed mode at the same spot as the location marker.
     */
    private MarkerOptions getCameraMarker(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.draggable(false);
        markerOptions.visible(true);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.heading_angle_medium));
        return markerOptions;
    }

    /**
     * Stores a new fixed location with its bearing in the shared globals, enters fixed mode and
     * redraws; a null position changes nothing.
     */
    private void setFixedLocationMode(LatLng latLng, float bearing) {
        if (latLng == null)
            return;
        AppStatusMgr.gPinoutGpsFixedLocation = new PinoutLocation(latLng, bearing);
        AppStatusMgr.gIsPinoutGpsFixedMode = true;
        setFixedLocationMode();
    }

    /**
     * Updates only the bearing of an already stored fixed location; without fixed mode or a stored
     * location it does nothing.
     */
    private void setFixedLocationMode(float bearing) {
        if (!AppStatusMgr.gIsPinoutGpsFixedMode ||
                AppStatusMgr.gPinoutGpsFixedLocation == null)
            return;
        AppStatusMgr.gPinoutGpsFixedLocation.setBearing(bearing);
        setFixedLocationMode();
    }

    /**
     * Needs mMap to be non-null; each caller runs only after the map is ready. It redraws from the
     * stored globals: clear removes earlier markers, then the heading icon and the cyan location
     * marker with its info window are added.
     */
    private void setFixedLocationMode() {
        if (!AppStatusMgr.gIsPinoutGpsFixedMode ||
                AppStatusMgr.gPinoutGpsFixedLocation == null)
            return;
        LatLng latLng = AppStatusMgr.gPinoutGpsFixedLocation.getLatLng();
        mMap.clear();
        mMap.addMarker(getCameraMarker(latLng));
        mMap.addMarker(getLocationMarker(latLng,
                AppStatusMgr.gPinoutGpsFixedLocation.getBearing(), BitmapDescriptorFactory.HUE_CYAN))
                .showInfoWindow();

        // GPS info goes to the pinouts only when the switch is on and the BLE service exists; the
        // map is redrawn either way.
        if (!AppStatusMgr.gIsEnablePinoutGps || BlePinoutInfoMgr.gBleService == null) {
            return;
        }
        BlePinoutGpsInfo blePinoutGpsInfo = new BlePinoutGpsInfo();
        blePinoutGpsInfo.send2AllPinout();
    }

    private void setNormalLocationMode(float zoomLevel) {
        // The fixed flag is cleared before the null check, so leaving fixed mode holds even when
        // there is no live fix yet and nothing is redrawn.
        AppStatusMgr.gIsPinoutGpsFixedMode = false;
        if (GPSLocation.gCurrentLocation == null)
            return;
        LatLng latLng = new LatLng(GPSLocation.gCurrentLocation.getLatitude(),
                GPSLocation.gCurrentLocation.getLongitude());
        mMap.clear();
        // Red marker with no bearing; the camera then centers on the fix at the requested zoom.
        mMap.addMarker(getLocationMarker(latLng, -1, BitmapDescriptorFactory.HUE_RED)).showInfoWindow();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
        mMap.moveCamera(cameraUpdate);

        if (!AppStatusMgr.gIsEnablePinoutGps || BlePinoutInfoMgr.gBleService == null) {
            return;
        }
        BlePinoutGpsInfo blePinoutGpsInfo = new BlePinoutGpsInfo();
        blePinoutGpsInfo.send2AllPinout();
    }
}
