/*
 * Tracks the phone's position through Google Play services fused location. It requests a fix about
 * once a second, only after the phone has moved 10 metres, and stores the latest fix in the static
 * gCurrentLocation. Each fix goes to the distance-lapse logic, the pinouts, the geo log, an
 * attached map and a broadcast. onConnected also adds an NMEA listener and a receiver that logs
 * the position whenever a shutter command goes to a pinout; unRegister removes them. DistanceLapse
 * is a static state holder whose Start and Stop are driven by callers, while its UpdateLocation is
 * driven by each new fix.
 */
package zesty.pinout.ble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.PinoutGeoLog;

public class GPSLocation implements GoogleApiClient.ConnectionCallbacks,
                                    GoogleApiClient.OnConnectionFailedListener,
                                    LocationSource {

    /**
     * Latest fix, shared with DistanceLapse and the shutter receiver; seeded at construction from
     * the last known fix, then replaced on each update.
     */
    public static Location gCurrentLocation = null;

    private GoogleApiClient mGoogleApiClient;
    private LocationManager mLocationManager;
    private LocationRequest mLocationRequest;
    private OnLocationChangedListener mLocationSourceListener = null;       // for google map

    private String mHdop;
    private String mVdop;

    // Set while the NMEA listener and the receiver that onConnected adds are registered
    private boolean mIsRegistered = false;

    private Activity mContext;

    // Constructor
    public GPSLocation(Activity activity) {
        // The client is built and connect is started here; onConnected runs later and registers
        // the listeners.
        this.mContext = activity;

        initGPSLocationTools();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        setGoogleApiClient(mGoogleApiClient);

        // Gives a position before the first fused update arrives; it can still be null if no
        // provider has a cached fix.
        gCurrentLocation = getLastKnownLocation();
    }

    /**
     * Undoes what onConnected set up, if it ran. The receiver is registered only there.
     */
    public void unRegister() {
        // Removal happens only if onConnected completed, since the NMEA listener and the receiver
        // exist only then; disconnect is always called.
        if (mIsRegistered) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            mLocationManager.removeNmeaListener(mNmeaListener);
            mContext.unregisterReceiver(mBroadcastReceiver);
            mIsRegistered = false;
        }
        mGoogleApiClient.disconnect();
    }


    // ------------ call back of Google LocationServices ---------

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        //noinspection MissingPermission
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
        // A reconnect after a suspension: the NMEA listener and the receiver are still registered
        if (mIsRegistered) return;

        // 获取地理位置精度
        Criteria mCriteria = new Criteria();
        // Set on a local Criteria object that the rest of this method does not read.
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        //noinspection MissingPermission
        mLocationManager.addNmeaListener(mNmeaListener);

        // Register broadcast
        mContext.registerReceiver(mBroadcastReceiver, mIntentFilter());
        mIsRegistered = true;
    }

    /**
     * Logs every NMEA sentence and passes it on for DOP parsing.
     */
    private final GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener() {

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {

            Log.e("onNmeaReceived", nmea + " " + timestamp);

            getHdopAndVdop(nmea);
        }
    };

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; the resulting onConnected asks for updates again but, because
        // mIsRegistered is still set, does not register again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    // --------------------------------------------

    public final static String MsgLocationChange = "zesty.pinout.ble.GPSLocation.MsgLocationChange";
    public final static String MsgDistanceLapseShutter = "zesty.pinout.ble.GPSLocation.MsgDistanceLapseShutter";

    /**
     * Matches only the shutter-command action that mBroadcastReceiver handles.
     */
    private static IntentFilter mIntentFilter(){    //广播过滤器
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionSendShutterCmd2Pinout");
        return intentFilter;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zesty.pinout.bluetooth.le.ActionSendShutterCmd2Pinout".equals(action)) {
                // -1 is the default for a missing frame number, and then nothing is logged; the
                // position logged is the last stored fix, not a fresh one.
                int nFrameNum = intent.getIntExtra("com.zesty.pinout.bluetooth.le.ActionExtraData", -1);
                if (nFrameNum != -1) {
                    PinoutGeoLog.AddPositionRecord(gCurrentLocation, nFrameNum, mContext);
                }
            }
        }
    };


    // 精度1秒
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (location == null) {
                return;
            }

            //处理当前位置
            Log.d("PINOUT", "New Location: " + location.toString());

            // Logs the distance moved from the previous fix before that fix is replaced.
            if (gCurrentLocation != null) {
                Log.d("PINOUT", "Distance:" + gCurrentLocation.distanceTo(location));
            }

            // Must be stored before DistanceLapse.UpdateLocation, which reads the static field
            // rather than taking the fix as an argument.
            gCurrentLocation = location;

            // 距离延时摄影(DistanceLapse)判断处理
            DistanceLapse.UpdateLocation();

            // 使能GPS信息传递到Pinout 且非固定模式 自动根据当前位置更新
            if (AppStatusMgr.gIsEnablePinoutGps && !AppStatusMgr.gIsPinoutGpsFixedMode) {
                // Sent only when pinout GPS is enabled and not in fixed mode, so a fixed position
                // is not overwritten by movement.
                BlePinoutGpsInfo gps = new BlePinoutGpsInfo();
                gps.send2AllPinout();
            }

            // GPS记录相关
            if (PinoutGeoLog.gIsEnableGpsRecording) {
                PinoutGeoLog.AddPositionRecord(location, PinoutGeoLog.RecordEvent_Move, mContext);
            }

            // 使Google Map更新位置
            if (mLocationSourceListener != null) {
                mLocationSourceListener.onLocationChanged(location);
            }

            // 向地图更新当前位置
            if (BlePinoutInfoMgr.gBleService != null) {
                // Empty broadcast; receivers read gCurrentLocation themselves.
                Intent intent = new Intent(MsgLocationChange);
                BlePinoutInfoMgr.gBleService.sendBroadcast(intent);
            }

        }
    };


    /**
     * 功能：获取水平精度和垂直精度变化，通过获取GPGSA语句，将精度实时转出;
     */

    private void getHdopAndVdop(String nmea) {
        // Reads the last three comma-separated fields by walking back from the final comma: for a
        // GPGSA sentence ending ",a,b,c*hh", mVdop gets b and mHdop gets a.
        if (nmea.contains("$GPGSA")) {

            int indexSingle = nmea.lastIndexOf(",");
            String nmeaStr = nmea.substring(0, indexSingle);
            int lastIndex = nmeaStr.lastIndexOf(",");
            mVdop = nmea.substring(lastIndex + 1, indexSingle);

            int indexHdop = nmeaStr.substring(0, lastIndex).lastIndexOf(",");
            mHdop = nmea.substring(indexHdop + 1, lastIndex);

        }
    }


    private void initGPSLocationTools() {

//        GoogleAPIClient => LocationReuquest => LocationManager => FusedLocationProviderApi
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // This object serves as both connection callback and failure listener, which is how
        // onConnected and onConnectionSuspended are invoked.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Create the location request
        mLocationRequest = new LocationRequest();
        // Updates at most once per second, at high accuracy, and only after at least 10 metres of
        // movement since the last delivered fix.
        mLocationRequest.setInterval(1000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setSmallestDisplacement(10f);
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
        this.mGoogleApiClient = mGoogleApiClient;
    }

    /**
     * Picks the cached fix with the smallest accuracy radius across enabled providers; for example
     * a 5 m GPS fix beats a 30 m network fix.
     */
    private Location getLastKnownLocation() {
        if ( mLocationManager == null ){
            return null;
        }
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if ( l == null ) {
                continue;
            }
            if ( bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy() ) {
                bestLocation = l;
            }
        }
        if ( bestLocation == null ) {
            return null;
        }
        return bestLocation;
    }


    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener)
    {
        // A non-null current fix is pushed at once so the map can place the marker; otherwise the
        // first fix arrives through mLocationListener.
        mLocationSourceListener = onLocationChangedListener;

        // 激活Map时 定位 (==null时 定位在LocationListener中处理)
        if (mLocationSourceListener != null && gCurrentLocation != null) {
            mLocationSourceListener.onLocationChanged(gCurrentLocation);
        }
    }

    @Override
    public void deactivate()
    {
        // Once null, mLocationListener stops forwarding fixes to the map.
        mLocationSourceListener = null;
    }



    //-------- 延时摄影(DistanceLapse)类 ---------------------------------------------------
    // 当前地址移动必须满足条件再加入列表，然后Send

    public static class DistanceLapse {

        /**
         * Static state for one distance-based shooting session at a time, shared by Start,
         * UpdateLocation and Stop.
         */
        private static boolean _isRunning = false;
        private static double _distance;
        /**
         * Copy of the fix at the last shot; the distance is measured from here, so small moves add
         * up: with a 50 m threshold, three 20 m steps trigger on the third.
         */
        private static Location _lastLocation;
        private static List<Record> _recordList;


        public static boolean IsRunning() { return _isRunning ; }
        public static List<Record> GetRecords() { return _recordList; }


        /**
         * Without a fix it returns null but stays running with no last location, so the first
         * later fix becomes the first record and fires a shot.
         */
        public static BlePinoutRunningInfo Start(double distance) {
            _isRunning = true;
            _distance = distance;

            _recordList = new ArrayList<Record>();
            if (GPSLocation.gCurrentLocation == null) {
                _lastLocation = null;
                return null;                // GPS定位未完成
            }

            _recordList.add(new Record(System.currentTimeMillis(),
                    GPSLocation.gCurrentLocation.getLatitude(),
                    GPSLocation.gCurrentLocation.getLongitude()));
            _lastLocation = new Location( GPSLocation.gCurrentLocation);

            // The UI notification goes out before the service is told to start.
            SendShutterNotify();

            return BlePinoutInfoMgr.gBleService.shutterStart_DistanceLapse_Start();
        }

        private static void UpdateLocation() {
            if (!_isRunning || GPSLocation.gCurrentLocation == null) {
                return;
            }

            // A fix closer than _distance to the last shot is ignored; when _lastLocation is null
            // the check is skipped and the shot fires.
            if (_lastLocation != null && GPSLocation.gCurrentLocation.distanceTo( _lastLocation) < _distance) {
                return;
            }

            if (_recordList != null) {
                _recordList.add(new Record(System.currentTimeMillis(),
                        GPSLocation.gCurrentLocation.getLatitude(),
                        GPSLocation.gCurrentLocation.getLongitude()));
            }
            _lastLocation = new Location(GPSLocation.gCurrentLocation);

            SendShutterNotify();

            // Runs after the record, the last-location update and the UI notification, so
            // listeners see the new record already in the list.
            BlePinoutInfoMgr.gBleService.shutterStart_DistanceLapse_Shutter();
        }

        /**
         * Needs a preceding Start, since _recordList is created only there.
         */
        public static void Stop() {
            _isRunning = false;

            // After Stop, GetRecords returns null until the next Start.
            _recordList.clear();
            _recordList = null;

            BlePinoutInfoMgr.gBleService.shutterStart_DistanceLapse_Stop();
        }

        private static void SendShutterNotify() {
            // Lets the UI react to a shot; nothing is sent while the service is unset.
            if (BlePinoutInfoMgr.gBleService != null) {
                Intent intent = new Intent(MsgDistanceLapseShutter);
                BlePinoutInfoMgr.gBleService.sendBroadcast(intent);
            }
        }

        /**
         * One shot position; time is wall-clock milliseconds taken when the shot was recorded.
         */
        public static class Record {
            public final double latitude;
            public final double longitude;
            public final long time;
            public Record(long time, double latitude, double longitude) {
                this.latitude = latitude;
                this.time = time;
                this.longitude = longitude;
            }

            /**
             * Converts to the map library's coordinate type, for drawing the recorded path.
             */
            public LatLng getLatLng() {
                return new LatLng(latitude, longitude);
            }
        }
    }
    // EOF DistanceLapse class
    //-------------------------------------------------------------------------------------------------

}
