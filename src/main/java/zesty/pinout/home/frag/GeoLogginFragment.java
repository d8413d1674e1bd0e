/*
 * Shows a map for geo-logging. A record button toggles PinoutGeoLog.gIsEnableGpsRecording and
 * stores start and end position records. A broadcast receiver keeps the camera on the current
 * position and, during a recording, draws route lines between successive positions. When the map
 * becomes ready, it takes the map type chosen in a popup menu, centres on the current position and
 * replays the positions stored since the recording started. mLastLatLng, shared by the button,
 * receiver and replay, is the point every new line starts from. The location receiver is
 * registered in onResume, kept through onPause while recording, and released in onDestroy.
 */
package zesty.pinout.home.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutGpsInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.GPSLocation;
import zesty.pinout.common.CommonFragment;
import zesty.pinout.common.LeftDrawerListViewMgr;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.common.StatusBar;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.PinoutGeoLog;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.home.LogHistoryActivity;
import zesty.pinout.home.adapter.PopupWindowMenuListViewAdapter;

public class GeoLogginFragment extends CommonFragment implements GoogleMap.OnMarkerClickListener {
    private ImageView mIbMenu;
    private PopupWindow mPopupWindowMenu;
    private ListView mPopupWindowMenuListView;
    /**
     * Menu row positions, in the same order as the titles built in showPopupWindowMenu. Standard
     * to Hybrid are map types; Help and History are actions.
     */
    private final int mItemIndex_Help = 0;
    private final int mItemIndex_Standard = 1;
    private final int mItemIndex_Satellite = 2;
    private final int mItemIndex_Hybrid = 3;
    private final int mItemIndex_History = 4;

    /**
     * Check marks shown by the menu adapter. selectPopupWindowMenuItem sets one map type at a time
     * and setGoogleMapType reads the marks, so Hybrid is the map type until the user picks
     * another.
     */
    private Boolean[] mItemsStatus = new Boolean[]{
            false,  // mItemIndex_Help
            false,  // mItemIndex_Standard
            false,  // mItemIndex_Satellite
            true,   // mItemIndex_Hybrid
            false   // mItemIndex_History
    };

    private GoogleMap mMap;

    private SupportMapFragment mMapFragment;
    private Button mRecordBtn;
    private LatLng mLastLatLng = null;

    /**
     * Runs when the map is delivered. It applies the selected map type and routes marker clicks to
     * onMarkerClick. If a position is known, it centres there before replaying any running
     * recording.
     */
    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            if (BlePinoutInfoMgr.gGPSLocation != null) {
                mMap.setLocationSource(BlePinoutInfoMgr.gGPSLocation);
            }

            setGoogleMapType();

            mMap.setMyLocationEnabled(true);

            mMap.setOnMarkerClickListener(GeoLogginFragment.this);

            if (GPSLocation.gCurrentLocation != null) {
                moveCamera(new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude()));
            }

            redrawAllRecord();
        }
    };

    /**
     * Map-type rows change the check marks and the map type at once. For Help and History the
     * marks stay as they are, so setGoogleMapType just reapplies the current type.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectPopupWindowMenuItem(position);
            setGoogleMapType();

            if(position == mItemIndex_Help) {
                UserHelpInfo.ShowHelpInfo(AppStatusMgr.gViewIndex, getContext());
            }
            else if(position == mItemIndex_History) {
                mPopupWindowMenu.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), LogHistoryActivity.class);
                startActivity(intent);
                // After opening the history list, the map is cleared unless a recording is in
                // progress, so the live track is kept only while recording.
                if(!PinoutGeoLog.gIsEnableGpsRecording && (mMap != null)) {
                    mMap.clear();
                }
            }
        }
    };

    private LocationChangeReceiver mLocationChangeReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // A map fragment already attached to map_container is reused rather than adding a second
        // one.
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if(mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, mMapFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is requested only while none has been delivered, and only with location
        // permission, which onMapReady needs for setMyLocationEnabled.
        if(mMap == null) {
            if (PinoutPermissionRequester.IsLocationPermissionEnable(getActivity())) {
                mMapFragment.getMapAsync(onMapReadyCallback);
            }
        }

        // A receiver that a pause kept for a recording is replaced, not doubled.
        if (mLocationChangeReceiver != null) {
            getActivity().unregisterReceiver(mLocationChangeReceiver);
        }
        mLocationChangeReceiver = new LocationChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zesty.pinout.ble.GPSLocation.MsgLocationChange");
        getActivity().registerReceiver(mLocationChangeReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_geo_logging, container, false);

        mRecordBtn = (Button) rootView.findViewById(R.id.btn_record);
        // The title and button follow the global recording flag, so a recording started earlier
        // shows as running when the view is recreated.
        if (PinoutGeoLog.gIsEnableGpsRecording) {
            ((HomeActivity) getActivity()).setTitle(getString(R.string.geo_logging_tittle_recording));
            setRecordBtn(R.string.geo_logging_btn_stop_record, android.R.color.white, R.drawable.background_cricle_red);
        } else {
            ((HomeActivity) getActivity()).setTitle(LeftDrawerListViewMgr.GetItemTittle(getContext(), AppStatusMgr.gViewIndex));
            setRecordBtn(R.string.geo_logging_btn_start_record, android.R.color.holo_red_light, R.drawable.background_circle_white);
        }

        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording only toggles when the account has the geo-logging feature; otherwise
                // an upgrade check runs on the UI thread.
                if(UserMgr.gFeatures != null && UserMgr.gFeatures.mFeature_GeoLogging == 1) {
                    // status is the requested new state: true starts a recording, false ends it.
                    boolean status = !PinoutGeoLog.gIsEnableGpsRecording;

                    StatusBar.SetStatusBar(StatusBar.IconID.Icon_GpsLogSwitchStatus, status);

                    if (status) {
                        ((HomeActivity) getActivity()).setTitle(getString(R.string.geo_logging_tittle_recording));
                        setRecordBtn(R.string.geo_logging_btn_stop_record, android.R.color.white, R.drawable.background_cricle_red);
                    } else {
                        ((HomeActivity) getActivity()).setTitle(LeftDrawerListViewMgr.GetItemTittle(getContext(), AppStatusMgr.gViewIndex));
                        setRecordBtn(R.string.geo_logging_btn_start_record, android.R.color.holo_red_light, R.drawable.background_circle_white);
                    }

                    // Without a known position only the flag flips; no marker is drawn and no
                    // start or end record is stored.
                    if (GPSLocation.gCurrentLocation == null) {
                        PinoutGeoLog.gIsEnableGpsRecording = status;
                    } else {
                        LatLng latLng = new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude());

                        if (status) {
                            // Without location permission the map never loads; the record is
                            // still stored.
                            if (mMap != null) {
                                mMap.clear();
                            }
                            // The start record is written before the flag is set. mLastLatLng
                            // becomes the start point, so the receiver's first route line begins
                            // there.
                            drawMarker(latLng, PinoutGeoLog.RecordEvent_Start);
                            PinoutGeoLog.AddPositionRecord(GPSLocation.gCurrentLocation, PinoutGeoLog.RecordEvent_Start, getContext());
                            mLastLatLng = latLng;
                        } else {
                            // Ending draws an end marker and closes the record at the current
                            // position; mLastLatLng is left unchanged.
                            drawMarker(latLng, PinoutGeoLog.RecordEvent_End);
                            PinoutGeoLog.EndPositionRecord(GPSLocation.gCurrentLocation, getContext());
                        }

                        // The flag is set last, after the records have been written.
                        PinoutGeoLog.gIsEnableGpsRecording = status;
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Feature_ID_GeoLogging
                            UserMgr.CheckFeatureAndUpgrade(-1, getActivity(), 103, -1);
                        }
                    });
                }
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
        super.onPause();

        // While recording, the receiver stays registered and keeps updating the map and
        // mLastLatLng; onResume replaces it and onDestroy removes it.
        if(!PinoutGeoLog.gIsEnableGpsRecording && (mLocationChangeReceiver != null)) {
            getActivity().unregisterReceiver(mLocationChangeReceiver);
            mLocationChangeReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // The receiver a recording kept past onPause goes with the fragment.
        if (mLocationChangeReceiver != null) {
            getActivity().unregisterReceiver(mLocationChangeReceiver);
            mLocationChangeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click behaviour of showing the info
        // window and centring on the marker.
        return false;
    }

    private void setRecordBtn(int text, int textColor, int background) {
        mRecordBtn.setText(text);
        mRecordBtn.setTextColor(getResources().getColor(textColor));
        mRecordBtn.setBackgroundResource(background);
    }

    private void showPopupWindowMenu() {
        // Builds a new list and popup each time the menu opens.
        String[] itemTitles = { getString(R.string.geo_map_menu_list_help),
                getString(R.string.geo_map_menu_list_standard),
                getString(R.string.geo_map_menu_list_satellite),
                getString(R.string.geo_map_menu_list_hybrid),
                getString(R.string.geo_map_menu_list_history)
        };

        PopupWindowMenuListViewAdapter popupWindowMenuListViewAdapter = new PopupWindowMenuListViewAdapter(getContext(), itemTitles, mItemsStatus);

        mPopupWindowMenuListView = new ListView(getContext());
        mPopupWindowMenuListView.setAdapter(popupWindowMenuListViewAdapter);
        mPopupWindowMenuListView.setOnItemClickListener(onItemClickListener);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The popup is half the screen width. Its right edge sits at the icon's centre and its top
        // is four icon heights above the icon's top. Example: screen 1080 wide, icon at x 900, y
        // 1700, size 80 by 80 gives width 540, x = 900 - 540 + 40 = 400 and y = 1700 - 320 = 1380.
        int width = wm.getDefaultDisplay().getWidth();

        mPopupWindowMenu = new PopupWindow(mPopupWindowMenuListView, width / 2, LayoutParams.WRAP_CONTENT);
        mPopupWindowMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupwindow_background_radiuscorner_white));
        mPopupWindowMenu.setOutsideTouchable(true);
        mPopupWindowMenu.setFocusable(true);

        int[] popupLocation = new int[2];
        mIbMenu.getLocationOnScreen(popupLocation);
        mPopupWindowMenu.showAtLocation(mIbMenu, Gravity.NO_GRAVITY,
                popupLocation[0] - mPopupWindowMenu.getWidth() + mIbMenu.getWidth() / 2,
                popupLocation[1] - mIbMenu.getHeight() * 4);
    }

    private void selectPopupWindowMenuItem(int position) {
        // Only map-type rows 1 to 3 change the marks; Help, History and out-of-range positions are
        // ignored. The loop clears rows 0 to 3, leaving History's mark alone, then marks the
        // chosen row, so choosing Satellite gives false, false, true, false, false. It uses the
        // list built by showPopupWindowMenu, which exists whenever a row has been clicked.
        if(position >= 0 && position < mItemsStatus.length && position != mItemIndex_Help && position != mItemIndex_History) {
            for (int i = 0; i < mItemsStatus.length - 1; i++) {
                mItemsStatus[i] = false;
            }

            mItemsStatus[position] = true;

            PopupWindowMenuListViewAdapter popupWindowMenuListViewAdapter =
                    (PopupWindowMenuListViewAdapter) mPopupWindowMenuListView.getAdapter();
            popupWindowMenuListViewAdapter.notifyDataSetChanged();
        }
    }

    private void setGoogleMapType() {
        if (mMap != null) {
            // Nothing selected leaves the index past the map type items
            int index = mItemIndex_History;
            // The first checked map-type row wins. With none checked, index stays at History and
            // the switch matches no case, so the map type is left unchanged.
            for(int i = mItemIndex_Standard; i <= mItemIndex_Hybrid; i++) {
                if(mItemsStatus[i]) {
                    index = i;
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
    }

    /**
     * Zoom for the first camera move. moveCamera sets it to 0 afterwards as a used flag, and
     * nothing here resets it, so it applies once per fragment instance: the first centring uses
     * 18, later ones keep whatever zoom the user left.
     */
    private float mBeginMapZoom = (float) 18.0;
    private void moveCamera(LatLng latLng) {
        CameraUpdate cameraUpdate;

        if (mBeginMapZoom != 0) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mBeginMapZoom);

            // Initial zoom is applied only once; afterwards keep the user's zoom
            mBeginMapZoom = 0;
        }
        else {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom);
        }

        mMap.moveCamera(cameraUpdate);
    }

    private void drawMarker(LatLng latLng, int event) {
        // The event value is passed to PinoutGeoLog.DrawMarker together with the coordinate string
        // used as the title.
        PinoutGeoLog.DrawMarker(mMap, latLng, event, BlePinoutGpsInfo.LatLng2MarkerString(latLng), getContext());
    }

    private void redrawAllRecord() {
        // Replays a running recording only while no point is tracked yet and a start time exists.
        // Every row with a timestamp at or after gRecordStartTime gets a marker for its stored
        // event, consecutive rows are joined, and the last row becomes mLastLatLng so live updates
        // continue the line. Example: rows A (start), B and C give three markers, lines A-B and
        // B-C, and mLastLatLng = C.
        if(mLastLatLng == null && PinoutGeoLog.gIsEnableGpsRecording && PinoutGeoLog.gRecordStartTime != 0) {
            PinoutGeoLog pinoutGeoLog = new PinoutGeoLog(getContext());
            SQLiteDatabase db = pinoutGeoLog.getReadableDatabase();

            Cursor cursor = db.query("pinout_geo_log_position", null,
                    "timestamp >= ?", new String[]{String.valueOf(PinoutGeoLog.gRecordStartTime)},
                    null, null, null);
            cursor.move(-1);
            while(cursor.moveToNext()) {
                LatLng latLng = new LatLng(cursor.getFloat(PinoutGeoLog.CI_TbPosition_Latitude), cursor.getFloat(PinoutGeoLog.CI_TbPosition_Longitude));
                drawMarker(latLng, cursor.getInt(PinoutGeoLog.CI_TbPosition_Event));

                if (mLastLatLng != null) {
                    PinoutGeoLog.DrawRouteLine(mMap, mLastLatLng, latLng);
                }

                mLastLatLng = latLng;
            }

            cursor.close();
            pinoutGeoLog.close();
        }
    }

    /**
     * Follows every position change with the camera, even when not recording. It draws a segment
     * only while recording and once a previous point exists.
     */
    public class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("zesty.pinout.ble.GPSLocation.MsgLocationChange")) {
                if (mMap != null && GPSLocation.gCurrentLocation != null) {
                    LatLng latLng = new LatLng(GPSLocation.gCurrentLocation.getLatitude(), GPSLocation.gCurrentLocation.getLongitude());
                    moveCamera(latLng);

                    if (PinoutGeoLog.gIsEnableGpsRecording && mLastLatLng != null) {
                        PinoutGeoLog.DrawRouteLine(mMap, mLastLatLng, latLng);
                    }

                    // Updated whether or not a recording runs, so after the first update
                    // redrawAllRecord no longer replays stored rows.
                    mLastLatLng = latLng;
                }
            }
        }
    }
}
