/*
 * Builds a snapshot of the current position, or of the fixed location when fixed mode is on, and
 * turns it into NMEA-style field strings for pinout devices. The constructor fills the latitude,
 * longitude and speed/course fields right away. The sea-level field stays an empty placeholder
 * until the elevation task finishes. The send methods start an AltitudeRequesterAsyncTask, which
 * fetches the elevation from the Google elevation API. Its onPostExecute then hands this object to
 * the BLE service, either for one device or for all of them. Both send methods and the task share
 * the target stored in blePinoutInfo.
 */
package zesty.pinout.ble;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zesty.pinout.database.AppStatusMgr;

public class BlePinoutGpsInfo {
    /**
     * Null only when no location was available at construction; each send path checks this before
     * use.
     */
    private final Location mLocation;

    /**
     * True only when the constructor got a location and filled every field.
     */
    private boolean mIsDataValid = false;
    private String mLat_EE01 = null;
    private String mLong_EE02 = null;
    /**
     * Stays ",,," until onPostExecute gets a usable elevation.
     */
    private String mSeaVert_EE03 = null;
    /**
     * Speed in knots and course in degrees, joined by a comma; either part may be empty.
     */
    private String mSpeedCourse_EE04 = null;
    private String mHeading_EE05 = null; // Not used; the HDG sentence is built by getHCHDG()

    private static final boolean isForceGetElevationFromGoogle = true;

    /**
     * Fixed mode wins only when a fixed location is also set; otherwise the last location from
     * GPSLocation is used.
     */
    public BlePinoutGpsInfo() {
    	Location location;
    	if (AppStatusMgr.gIsPinoutGpsFixedMode && AppStatusMgr.gPinoutGpsFixedLocation != null) {
    		location = AppStatusMgr.gPinoutGpsFixedLocation.getLocation();
    	} else {
    		location = GPSLocation.gCurrentLocation;
    	}
    	
        if (location == null) {
            mIsDataValid = false;
            mLocation = null;
            return;
        }
        
        // The snapshot stays the same even if the shared location object is changed later.
        mLocation = new Location(location); // copy

        Log.d("BlePinoutGpsInfo", "getTime: " + mLocation.getTime() + "\n" +
        		                  "getLatitude: " + mLocation.getLatitude() + "\n" +
                                  "getLongitude: " + mLocation.getLongitude() + "\n" +
                                  "getAltitude: " + (mLocation.hasAltitude() ? mLocation.getAltitude() : "no Altitude") + "\n" +
        		                  "getSpeed: " + (mLocation.hasSpeed() ? mLocation.getSpeed() : "no Speed") + "\n" +
                                  "getBearing: " + (mLocation.hasBearing() ? mLocation.getBearing() : "no Bearing"));

        // For example, latitude 48.1173 gives d=48 and min=0.1173*60=7.038, so the field is
        // "4807.0380,N".
        mLat_EE01 = ConvertCoordinate2GpsString(mLocation.getLatitude(), true);
        mLong_EE02 = ConvertCoordinate2GpsString(mLocation.getLongitude(), false);
        // Empty fields that the elevation result fills in after the async request.
        mSeaVert_EE03 = ",,,";

        // For example, 10 m/s becomes 19.438 knots, written as "019.4,"; with no speed only the
        // comma is kept.
        if (mLocation.hasSpeed()) {
        	mSpeedCourse_EE04 = String.format(Locale.US, "%05.1f,",
        	                                  mLocation.getSpeed() * 1.9438); // m/s -> knots
        } else {
        	mSpeedCourse_EE04 = ",";
        }
        // For example, bearing 90 gives "090.0". With no bearing the field ends in a bare comma,
        // such as "019.4,".
        if (mLocation.hasBearing()) {
        	mSpeedCourse_EE04 += String.format(Locale.US, "%05.1f",
        			mLocation.getBearing()); // deg
        }
        
        mHeading_EE05 = ",";

        mIsDataValid = true;
    }

    public boolean isDataValid() {
        return mIsDataValid;
    }

    /**
     * Calls sendGpsData with false and no info object; onPostExecute makes the same call with
     * true.
     */
    public static void stopPinoutGps(BlePinoutInfo blePinoutInfo) {
        if (BlePinoutInfoMgr.gBleService != null)
            BlePinoutInfoMgr.gBleService.sendGpsData(blePinoutInfo, false, null);
    }
    public static void stopAllPinoutGps() {

        if (BlePinoutInfoMgr.gBleService != null)
            BlePinoutInfoMgr.gBleService.sendGpsData(false, null);
    }

    /**
     * Sends only when at least one device is connected. Clearing the target makes onPostExecute
     * use the all-devices overload.
     */
    public void send2AllPinout() {
        if (mLocation == null) {
            Log.e("BlePinoutGpsInfo", "mLocation is null");
        	return;
        }

        if (BlePinoutInfoMgr.GetAccessedListItemInfo().mConnectedNum == 0) {
            Log.d("BlePinoutGpsInfo", "connected list is null, do not send gps info to pinout");
            return;
        }

        // The elevation is requested from the Google elevation API before sending.
        blePinoutInfo = null;
        // The send happens later, in onPostExecute on the UI thread, after the network request
        // finishes.
        new AltitudeRequesterAsyncTask().execute(mLocation.getLatitude(), mLocation.getLongitude());
    }

    /**
     * The target is read when the task completes, so its value at that moment decides whether one
     * device or all devices get the data.
     */
    private BlePinoutInfo blePinoutInfo = null;
    public void send2Pinout(BlePinoutInfo blePinoutInfo) {
    	// Unlike send2AllPinout, this does not check the connected count before starting the
    	// request.
    	if (blePinoutInfo == null)
    		return;
    	
        if (mLocation == null) {
            Log.e("BlePinoutGpsInfo", "mLocation is null");
        	return;
        }
        
        this.blePinoutInfo = blePinoutInfo;
        
        // The elevation is requested from the Google elevation API before sending.
        new AltitudeRequesterAsyncTask().execute(mLocation.getLatitude(), mLocation.getLongitude());
    }

    public String getLat() {
        return mLat_EE01;
    }
    public String getLong() {
        return mLong_EE02;
    }
    public String getSeaVert() {
        return (mSeaVert_EE03 == null ? ",,," : mSeaVert_EE03);
    }
    public String getSpeedCourse() {
        return (mSpeedCourse_EE04 == null ? "," : mSpeedCourse_EE04);
    }
    public String getHeading() {
        return (mHeading_EE05 == null ? "," : mHeading_EE05);
    }

    /**
     * Returns null unless fixed mode is on with a fixed location and its bearing lies in 0..360.
     */
    public String getHCHDG() {
    	String hchdg = null;
    	
    	if (AppStatusMgr.gIsPinoutGpsFixedMode && AppStatusMgr.gPinoutGpsFixedLocation != null) {
    		float heading = AppStatusMgr.gPinoutGpsFixedLocation.getBearing();
    		// For example, bearing 45.5 gives the body "HCHDG,45.50,,,7.4,E".
    		if (!(heading < 0.0f) && !(heading > 360.0f)) {
    			hchdg = String.format(Locale.US, "HCHDG,%.2f,,,7.4,E", heading); // float
    			
            	// NMEA checksum: XOR of all characters between '$' and '*'
            	char checksum = 0;
    	        // XORs every character of the body, none of the framing.
    	        for (int i = 0; i < hchdg.length(); i++) {
    	        	checksum ^= hchdg.charAt(i);
    	        }
    	        // Wraps the body as "$body*XX\r\n". toUpperCase turns the hex checksum into
    	        // capitals, and the body is already upper case.
    	        hchdg = String.format(Locale.US, "$%s*%02x\r\n", hchdg, (int) checksum).toUpperCase();
    		}
    	}
    	return hchdg;
    }
    
    /**
     * For example, (25.5, -80.25) gives "25°30.0000'N 80°15.0000'W". The sign only picks the
     * hemisphere letter.
     */
    public static String LatLng2MarkerString(LatLng latLng) {
        String markerStr = "";

        int d = Math.abs((int)latLng.latitude);

        /* calculate for the dec min value */
        double min = (Math.abs(latLng.latitude) - d) * 60;
        markerStr += String.format(Locale.US, "%d°%07.4f'%s", d, min, (latLng.latitude < 0 ? "S" : "N"));

        d = Math.abs((int)latLng.longitude);
        min = (Math.abs(latLng.longitude) - d) * 60;
        markerStr += String.format(Locale.US, " %d°%07.4f'%s", d, min, (latLng.longitude < 0 ? "W" : "E"));

        return markerStr;
    }

    /**
     * Degrees and decimal minutes with no separator, then the hemisphere letter. For example,
     * -33.5 gives d=33 and min=30.0, so the result is "3330.0000,S".
     */
    private static String ConvertCoordinate2GpsString(double c, boolean isLat) {
        int d = Math.abs((int)c);

        /* calculate for the dec min value */
        double min = (Math.abs(c) - d) * 60;

        return (isLat ? String.format(Locale.US, "%d%07.4f,%s", d, min, (c < 0 ? "S" : "N"))
                      : String.format(Locale.US, "%d%07.4f,%s", d, min, (c < 0 ? "W" : "E")) );
    }

    /**
     * An inner class, so it reads and writes the enclosing object's fields; the elevation returns
     * as null on any failure.
     */
    public class AltitudeRequesterAsyncTask extends AsyncTask<Double, Void, Double> {
        @Override
        protected Double doInBackground(Double... params) {
            // params[0] is the latitude and params[1] the longitude, as passed by both send
            // methods.
            String urlString = "https://maps.googleapis.com/maps/api/elevation/json?locations=" + params[0] + "," + params[1];
            URL url;
            Double altitude = null;

            StringBuffer stringBuffer = new StringBuffer();
            HttpURLConnection httpURLConnection = null;
            try{
                url = new URL(urlString);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String temp = null;
                // Lines are joined without newlines, which does not matter for JSON parsing.
                while((temp = bufferedReader.readLine()) != null){
                    stringBuffer.append(temp);
                }
                bufferedReader.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A failed request returns null. The sea-level field then stays empty, but the
                // data is still sent.
                return altitude;
            } catch (IOException e) {
                e.printStackTrace();
                return altitude;
            } finally {
                // Also on a failed read: disconnecting releases the connection and its response stream
                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }

            try {
                JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                if (jsonObject == null) {
                    return altitude;
                }

                JSONArray jsonArrayResult = jsonObject.getJSONArray("results");
                if (jsonArrayResult == null) {
                    return altitude;
                }

                // An empty results array throws JSONException, which is caught below and gives
                // null.
                JSONObject jsonObjectResult = jsonArrayResult.getJSONObject(0);
                if (jsonObjectResult == null) {
                    return altitude;
                }
                altitude = jsonObjectResult.getDouble("elevation");
            } catch (JSONException e) {
                e.printStackTrace();
                return altitude;
            }

            return altitude;
        }

        @Override
        protected void onPostExecute(Double aDouble) {
            super.onPostExecute(aDouble);

            // The constructor always sets mLocation, so this holds only if the task is started
            // with no location.
            if (mLocation == null) {
                Log.e("BlePinoutGpsInfo", "mLocation is null");
            	return;
            }
            
            Log.w("BlePinoutGpsInfo", "elevation:" + aDouble + " lat:" + mLocation.getLatitude() + " long:" + mLocation.getLongitude());

            // Null or NaN keeps the ",,," placeholder.
            if (aDouble != null && !aDouble.isNaN()) {
                Log.d("BlePinoutGpsInfo", "get altitude from google api: " + aDouble);
                /* Geoid separation is 0.0 since the altitude from google api is already above sea level */
                try {
                    // For example, 123.456 gives "123.5,M,0.0,M" and 5.0 gives "05.0,M,0.0,M".
                    mSeaVert_EE03 = String.format(Locale.US, "%04.1f,M,0.0,M", aDouble);
                } catch (IllegalFormatException e) {
                    e.printStackTrace();
                }
            }

            // Sends only when pinout GPS is enabled in AppStatusMgr, the snapshot is valid and the
            // service exists.
            if (AppStatusMgr.gIsEnablePinoutGps && isDataValid() && BlePinoutInfoMgr.gBleService != null) {
                if (blePinoutInfo != null)
                    BlePinoutInfoMgr.gBleService.sendGpsData(blePinoutInfo, true, BlePinoutGpsInfo.this);
                else
                    BlePinoutInfoMgr.gBleService.sendGpsData(true, BlePinoutGpsInfo.this);
            }
        }
    }
}
