/*
 * Records a GPS track in two SQLite tables: every stored fix goes into the position table, and
 * each finished recording gets one summary row in the index table. Static fields hold the active
 * recording's start time, start position and geocoded start address, so all callers share one
 * recording at a time. AddPositionRecord starts a recording on the first fix while the start time
 * is zero, and EndPositionRecord writes the summary and clears that state. A background geocoding
 * request fills in the start address. Static helpers also draw event markers and straight route
 * segments on a Google map.
 */
package zesty.pinout.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.common.LeftDrawerListViewMgr;

public class PinoutGeoLog extends SQLiteOpenHelper {
    public static final String TbName_Index = "pinout_geo_log_index";
    public static final String TbName_Position = "pinout_geo_log_position";

    /**
     * Column positions follow the column order in the index table's CREATE TABLE, so cursor reads
     * by index stay correct only while the two match.
     */
    public static int CI_TbIndex_Id = 0;
    public static int CI_TbIndex_StartDate = 1;
    public static int CI_TbIndex_EndDate = 2;
    public static int CI_TbIndex_StartPosition = 3;
    public static int CI_TbIndex_EndPosition = 4;
    public static int CI_TbIndex_Address = 5;

    /**
     * Column positions follow the column order in the position table's CREATE TABLE and must
     * change with it.
     */
    public static int CI_TbPosition_Id = 0;
    public static int CI_TbPosition_Latitude = 1;
    public static int CI_TbPosition_Longitude = 2;
    public static int CI_TbPosition_Altitude = 3;
    public static int CI_TbPosition_Horizontal = 4;
    public static int CI_TbPosition_Vertical = 5;
    public static int CI_TbPosition_Course = 6;
    public static int CI_TbPosition_Speed = 7;
    public static int CI_TbPosition_Timestamp = 8;
    public static int CI_TbPosition_Degree = 9;
    public static int CI_TbPosition_Magnetic = 10;
    public static int CI_TbPosition_Event = 11;

    /**
     * These codes have the sign bit set, so as ints they are negative and never overlap the
     * non-negative status ordinals that DrawMarker also accepts as event values.
     */
    public static final int RecordEvent_Start = 0x80000000;
    public static final int RecordEvent_Move = 0x80000001;
    public static final int RecordEvent_End = 0x80000002;

    private static final String DbName = "pinout_geo_log.db";
    private static final int VERSION = 1;
    public static boolean gIsEnableGpsRecording = false;
    /**
     * Zero means no recording is active; AddPositionRecord and EndPositionRecord both branch on
     * it.
     */
    public static long gRecordStartTime = 0;
    public static String gRecordStartPosition = null;
    public static String gRecordStartAddress = null;
    /**
     * Held around the zero check and StartPositionRecord in AddPositionRecord, so two threads
     * delivering a first fix at once cannot both start a recording.
     */
    private static Lock _startLock = new ReentrantLock();

    public PinoutGeoLog(Context context, String dbName, SQLiteDatabase.CursorFactory factory,
                        int version) {
        super(context, dbName, factory, version);
    }

    public PinoutGeoLog(Context context, String dbName, int version) {
        this(context, dbName, null, version);
    }

    public PinoutGeoLog(Context context) {
        this(context, DbName, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate only when the database file does not exist yet, and IF
        // NOT EXISTS makes the statements harmless if the tables are already there.
        String sql_create_index_database =
                "CREATE TABLE IF NOT EXISTS " + TbName_Index + " ("
                        + "id integer primary key autoincrement,"
                        + "startDate integer,"
                        + "endDate integer,"
                        + "startPosition varchar(64),"
                        + "endPosition varchar(64),"
                        + "address varchar(512))";
        String sql_create_geo_log_database =
                "CREATE TABLE IF NOT EXISTS " + TbName_Position + " ("
                        + "id integer primary key autoincrement,"
                        + "latitude double,"
                        + "longitude double,"
                        + "altitude double,"
                        + "horizontalAccuracy float,"
                        + "verticalAccuracy float,"
                        + "course double,"
                        + "speed double,"
                        + "timestamp varchar(64),"
                        + "degree double,"
                        + "magneticVariation double,"
                        + "event integer)";
        Log.e("PINOUT", "create a database");
        db.execSQL(sql_create_index_database);
        db.execSQL(sql_create_geo_log_database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The first fix while no recording is active starts one and is stored as a Start event
     * whatever eventID was passed. Each call opens and closes its own helper for the insert.
     */
    public static void AddPositionRecord(Location location, int eventID, Context context) {
        if (location == null || context == null)
            return;

        long recordTime = System.currentTimeMillis();
        try {
            _startLock.lock();
            if (gRecordStartTime == 0)
                {
                StartPositionRecord(recordTime, location);
                // Replacing the caller's event makes the opening row of every recording a Start
                // row.
                eventID = RecordEvent_Start;
            }
        } finally {
            _startLock.unlock();
        }
        ContentValues cv = new ContentValues();
        cv.put("latitude", location.getLatitude());
        cv.put("longitude", location.getLongitude());
        cv.put("altitude", location.getAltitude());
        // Both accuracy columns are stored as zero. Course, degree and magneticVariation are never
        // put, so they stay NULL.
        cv.put("horizontalAccuracy", "0");
        cv.put("verticalAccuracy", "0");
        cv.put("speed", location.getSpeed());
        // The timestamp is the wall-clock time of this call in milliseconds, not the fix's own
        // time.
        cv.put("timestamp", recordTime);
        cv.put("event", eventID);
        PinoutGeoLog db = new PinoutGeoLog(context);
        SQLiteDatabase writer = db.getWritableDatabase();
        writer.insert(PinoutGeoLog.TbName_Position, null, cv);
        db.close();
    }

    /**
     * A start time of zero is rejected because zero is the "no recording" marker. The start
     * position is kept as a "latitude,longitude" string, for example "25.03,121.56".
     */
    public static void StartPositionRecord(long startTime, Location location) {
        if (startTime == 0 || location == null)
            return;

        // This must be set before LocationAddress is built, because the task copies
        // gRecordStartTime when it is constructed and later compares against it.
        gRecordStartTime = startTime;
        gRecordStartPosition = String.valueOf(location.getLatitude()) + ',' + String.valueOf(location.getLongitude());
        LocationAddress locationAddress = new LocationAddress();
        locationAddress.execute(location.getLatitude(), location.getLongitude());
    }

    /**
     * Does nothing unless a recording is active. Without a location the recording still ends, with
     * no End fix and a null end position.
     */
    public static void EndPositionRecord(Location location, Context context) {
        if (gRecordStartTime == 0 || gRecordStartPosition == null)
            return;

        // The End row is written first. With a null location, AddPositionRecord returns at once,
        // and it starts no new recording because the start time is still non-zero.
        AddPositionRecord(location, RecordEvent_End, context);
        long endTime = System.currentTimeMillis();
        String endPosition = location == null ? null : String.valueOf(location.getLatitude()) + ',' + String.valueOf(location.getLongitude());
        ContentValues cv = new ContentValues();
        cv.put("startDate", gRecordStartTime);
        cv.put("endDate", endTime);
        cv.put("startPosition", gRecordStartPosition);
        cv.put("endPosition", endPosition);
        cv.put("address", gRecordStartAddress);
        PinoutGeoLog db = new PinoutGeoLog(context);
        SQLiteDatabase writer = db.getWritableDatabase();
        // The address may still be null if the geocoding task has not finished or did not find
        // one.
        writer.insert(PinoutGeoLog.TbName_Index, null, cv);
        db.close();
        // Resetting to zero lets the next AddPositionRecord start a fresh recording, and makes a
        // still-running geocoding task discard its result.
        gRecordStartTime = 0;
        gRecordStartPosition = null;
        gRecordStartAddress = null;
    }

    /*
     * Java GeoCode class
     */
    public static class LocationAddress extends AsyncTask<Double, Void, String> {
        /**
         * Field initializers run at construction, so this captures the start time of the recording
         * that created the task.
         */
        private final long mRecordStartTime = gRecordStartTime;

        @Override
        protected String doInBackground(Double... arg) {
            // The query passes the latitude and longitude and a language tag built from the
            // default locale, such as "en-US".
            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + arg[0] + "," + arg[1] + "&sensor=false&language=" + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
            StringBuffer buffer = new StringBuffer();
            HttpURLConnection con = null;

            try {
                URL geoUrl = new URL(url);
                con = (HttpURLConnection) geoUrl.openConnection();
                // If the connection or read fails, the buffer stays empty, the JSON parse below
                // throws, and the method returns null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line = null;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                /*
				 * After reading JSON data, close the connection and processing data.
				 */
                reader.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (con != null)
                    con.disconnect();
            }

			/*
             * Processing JSON data
			 */
            String address = null;
            try {
                JSONObject json = new JSONObject(buffer.toString());
                // An empty results array makes getJSONObject(0) throw JSONException, which also
                // leaves the address null.
                JSONArray array = json.getJSONArray("results");

                // only the first result is used
                JSONObject location = array.getJSONObject(0);
                address = location.getString("formatted_address");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            // This runs after the lookup and stores its result, which may be null, unless its
            // recording has ended since.
            if (mRecordStartTime == gRecordStartTime)
                gRecordStartAddress = address;
        }
    }

    // Gain Google map's sign.
    private static MarkerOptions getLocationMarker(LatLng latLong, String tittle, String address) {
        // Builds a visible, non-draggable marker with the default icon, the title as its heading
        // and the address as its snippet.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLong);
        markerOptions.draggable(false);
        markerOptions.visible(true);
        markerOptions.title(tittle);
        markerOptions.snippet(address);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
        return markerOptions;
    }

    public static void DrawMarker(GoogleMap map, LatLng latlng, int eventID, String address, Context ctx) {
        if (map == null || ctx == null)
            return;

        // Start and End get fixed titles and Move gets no marker. Any other value is read as a
        // BlePinoutRunningInfo.Status ordinal, so eventID 2 becomes Status.values()[2] with its
        // drawer item title.
        switch (eventID) {
            case RecordEvent_End:
                map.addMarker(getLocationMarker(latlng, "End", address));
                break;
            case RecordEvent_Start:
                map.addMarker(getLocationMarker(latlng, "Start", address));
                break;
            case RecordEvent_Move:
                break;
            default:
                // The range check stops an out-of-range value from indexing past the enum array.
                // The named event codes are negative and are handled by the cases above before
                // reaching it.
                if (eventID >= 0 && eventID < BlePinoutRunningInfo.Status.values().length) {
                    BlePinoutRunningInfo.Status status = BlePinoutRunningInfo.Status.values()[eventID];
                    String tittle = LeftDrawerListViewMgr.GetItemTittle(ctx, status);
                    map.addMarker(getLocationMarker(latlng, tittle, address));
                } else {
                    Log.e("PinoutGeoLog", String.format(Locale.US, "bad mode value (%d)", eventID));
                }
                break;
        }
    }

    /**
     * Draws a single blue two-point segment, so a full track takes one call for each pair of
     * consecutive points.
     */
    public static void DrawRouteLine(GoogleMap map, LatLng begin, LatLng end) {
        if (map == null || begin == null || end == null)
            return;

        PolylineOptions route = new PolylineOptions();

        route.width(5); // Tracing line width.
        route.color(Color.BLUE); // set the line color.
        route.add(begin); // begin point.
        route.add(end); // end point.
        map.addPolyline(route); // draw the line.
    }
}
