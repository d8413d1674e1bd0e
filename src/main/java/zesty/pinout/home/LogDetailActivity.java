/*
 * Shows one logged trip on a map and exports it as a GPX file. The caller passes a start and end
 * timestamp as extras. onCreate sets up the map fragment, the map-type segment control and the
 * buttons, and onResume asks for the map once location permission is on. When the map arrives,
 * onMapReady stores it, applies the standard type, and redrawAllRecord plots every stored position
 * in the range as markers joined by route lines. The download icon, once storage permission is
 * held, has makeGpxFile write the same range from the database into a file that sendEmail hands to
 * a share intent.
 */
package zesty.pinout.home;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.common.DateUtils;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.common.SegmentView;
import zesty.pinout.database.PinoutGeoLog;

public class LogDetailActivity extends FragmentActivity{
	/**
	 * The name is fixed, so each export overwrites the previous file at the external storage root.
	 */
	private final String FILE_NAME					  = "log.gpx";
	// GPX times are xsd:dateTime values in UTC, e.g. 2017-05-01T08:30:00Z.
	private final static String GPX_Date_Format		  = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	/**
	 * Stays null until onMapReady runs; setGoogleMapType and the check in onResume rely on that.
	 */
	private GoogleMap mMap;
	/**
	 * Inclusive bounds of the rows read from the position table, in the same units as its
	 * timestamp column.
	 */
	private long mStartDate;
	private long mEndDate;
	SupportMapFragment mapFragment;
	
	OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			mMap = googleMap;

			// Control receiving gps information
			if (null != BlePinoutInfoMgr.gGPSLocation) {
				// Feeds the map's location layer from the shared GPS source when one exists;
				// otherwise the map keeps its own default source.
				mMap.setLocationSource(BlePinoutInfoMgr.gGPSLocation);
			}

			// Styling a Google Map with different Map types (Standard/Satellite/Hybrid)
			setGoogleMapType(0);
			// Drawing waits for this callback because the marker and line helpers need a live map.
			redrawAllRecord();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_detail);

		Intent intent = getIntent();
		// A missing extra reads as 0, which the check below treats as no range.
		mStartDate = intent.getLongExtra("startDate", 0);
		mEndDate = intent.getLongExtra("endDate", 0);

		if (0 == mStartDate || 0 == mEndDate) {
			finish();
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		mapFragment = (SupportMapFragment) fragmentManager
				.findFragmentById(R.id.map_container);
		// An existing fragment in the container, such as one restored after rotation, is reused; a
		// new one is added only when none is found.
		if (null == mapFragment) {
			mapFragment = SupportMapFragment.newInstance();
			fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
		}
		
		SegmentView sv_map_type = (SegmentView)findViewById(R.id.sv_map_type);
		// Segment positions 0, 1 and 2 match the cases in setGoogleMapType.
		sv_map_type.setSegmentText(getString(R.string.geo_map_menu_list_standard), 0);
		sv_map_type.setSegmentText(getString(R.string.geo_map_menu_list_satellite), 1);
		sv_map_type.setSegmentText(getString(R.string.geo_map_menu_list_hybrid), 2);
		
		sv_map_type.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
			
			@Override
			public void onSegmentViewClick(View v, int position) {
				setGoogleMapType(position);
		
			}
		});
		
		Button btn_return_history = (Button)findViewById(R.id.btn_return_history);
		btn_return_history.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				LogDetailActivity.this.finish();
			}
		});
		
		Button btn_finish = (Button)findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				LogDetailActivity.this.finish();
			}
		});
		
		ImageView ib_download = (ImageView)findViewById(R.id.ib_download);
		ib_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When Request returns false the export stops here, so nothing is written until a
				// later tap finds the permission held.
				if(!PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.Storage, LogDetailActivity.this))
					return;
				
				// A null URI means the file could not be written, so nothing is shared.
				Uri fileUri =makeGpxFile(FILE_NAME);
				if (null != fileUri) {
					sendEmail(fileUri);
				}
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Asks for the map only while none is held, so returning to this screen does not request
		// it again. Without location permission the map never loads and nothing is drawn.
		if (null == mMap && PinoutPermissionRequester.IsLocationPermissionEnable(this)) {
			mapFragment.getMapAsync(onMapReadyCallback);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Hands the answer to the shared requester so it can act on the storage or location
		// result.
		PinoutPermissionRequester.OnRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
    @Override
    public void onBackPressed(){
    
    	super.onBackPressed();
    	this.finish();
    }
	
	
	/**
	 * Zoom for the first camera move only; moveCamera sets it to 0 so that later moves keep the
	 * user's current zoom.
	 */
	private float mBeginMapZoom = 18;
	/**
	 * Centres on a point. The first call zooms to 18, and later calls keep the current zoom: after
	 * the user zooms out to 12, the next move stays at 12.
	 */
	private void moveCamera(LatLng point) {
		CameraUpdate update;
		if (0 != mBeginMapZoom) {
			update = CameraUpdateFactory.newLatLngZoom(point, mBeginMapZoom);
			mBeginMapZoom = 0;
		}
		else {
			CameraPosition position = mMap.getCameraPosition();
			update = CameraUpdateFactory.newLatLngZoom(point, position.zoom);
		}
		mMap.moveCamera(update);
	}

	/**
	 * Draw marker and title in the map view
	 */
	private void drawMarker(LatLng point, int event, long timestamp) {
		// The marker title is the timestamp formatted by DateUtils with the given pattern,
		// followed by the text from DateUtils.getTimezoneData.
		String title = DateUtils.formatGMTUnixTime(timestamp, "yyyy-MM-dd HH:mm:ss") + " " + DateUtils.getTimezoneData();
		PinoutGeoLog.DrawMarker(mMap, point, event, title,getApplicationContext());
	}

	/**
	 * Redraw all records between start date and end date
	 */
	private void redrawAllRecord() {
		// prevPoint carries the last drawn point so each new row can be joined to it.
		LatLng prevPoint = null;
		LatLng currPoint = null;
		PinoutGeoLog logDb = new PinoutGeoLog(this);
	    SQLiteDatabase db = logDb.getReadableDatabase();
	    String where = "timestamp >= ? and timestamp <= ?";
	    String[] selectionArgs = {String.valueOf(mStartDate), String.valueOf(mEndDate)};
	    // No ordering is given, so the lines follow the order in which the query returns rows.
	    Cursor c = db.query("pinout_geo_log_position", null, where, selectionArgs, null, null, null);
	    // Places the cursor before the first row so that moveToNext reads row one.
	    c.move(-1);
	    // The first row only centres the camera and gets a marker. With no rows nothing is drawn
	    // and the camera stays where it was.
	    if (c.moveToNext()) {
	    	currPoint = new LatLng(
					c.getDouble(PinoutGeoLog.CI_TbPosition_Latitude),
					c.getDouble(PinoutGeoLog.CI_TbPosition_Longitude));
			prevPoint = currPoint;
			moveCamera(currPoint);
			drawMarker(currPoint,
					   c.getInt(PinoutGeoLog.CI_TbPosition_Event),
					   c.getLong(PinoutGeoLog.CI_TbPosition_Timestamp));
		}

		// Each later row adds a marker and a line from the previous point, so three rows give
		// three markers and two lines.
		while (c.moveToNext()) {
			currPoint = new LatLng(
					c.getDouble(PinoutGeoLog.CI_TbPosition_Latitude),
					c.getDouble(PinoutGeoLog.CI_TbPosition_Longitude));
			drawMarker(currPoint,
					   c.getInt(PinoutGeoLog.CI_TbPosition_Event),
					   c.getLong(PinoutGeoLog.CI_TbPosition_Timestamp));
			PinoutGeoLog.DrawRouteLine(mMap, prevPoint, currPoint);
			prevPoint = currPoint;
		}

		// Each redraw opens its own helper and cursor, so both are closed here.
		c.close();
		logDb.close();
	}

	/**
	 * Changing the Map Type
	 */
	private void setGoogleMapType(int menuId) {
		// A segment tapped before the map is ready has no map to change.
		if (null == mMap) {
			return;
		}
		// Any position other than 0, 1 or 2 falls back to the standard type.
		switch (menuId) {
			case 0: //normal
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case 1://satellite View
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case 2: //hybrid
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			default:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
		}
	}

	/**
	 * Builds a new formatter on each call, fixed to UTC and US digits, so the device locale and
	 * zone never change the output; a value of 0 gives 1970-01-01T00:00:00Z.
	 */
	private static String formatGpxTime(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat(GPX_Date_Format, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timestamp));
	}

	/**
	 * Writes the GPX document up to the open track segment. The same formatted time fills both the
	 * metadata time and the track name.
	 */
	private String getGpxHeader(long timestamp) {
		final String Gpx_Header =
				  "<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n"
				+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
				+ "    <metadata>\n"
				+ "        <link href=\"http://www.vendor.example/\">\n"
				+ "            <text>Smart Shutter</text>\n"
				+ "        </link>\n"
				+ "        <time>%s</time>\n"
				+ "    </metadata>\n"
				+ "    <trk>\n"
				+ "        <name>%s</name>\n"
				+ "        <trkseg>";
		final String date = formatGpxTime(timestamp);
		return String.format(Locale.US, Gpx_Header, date, date);
	}

	/**
	 * Builds one trkpt element; the horizontal and vertical arguments fill the hdop and vdop tags.
	 */
	private String getGpsTrkpt(double latitude, double longitude, double altitude, long timestamp, double horizontal, double vertical) {
		final String Gps_TrkPoint =
				"\n           <trkpt lat=\"%f\" lon=\"%f\">\n"
				+ "               <ele>%f</ele>\n"
				+ "               <time>%s</time>\n"
				+ "               <hdop>%f</hdop>\n"
				+ "               <vdop>%f</vdop>\n"
				+ "           </trkpt>";
		final String date = formatGpxTime(timestamp);
		// Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so a
		// latitude of 48.1234567 is written as 48.123457.
		return String.format(Locale.US, Gps_TrkPoint, latitude, longitude, altitude, date, horizontal, vertical);
	}

	/**
	 * Making the gpx file.
	 */
	private Uri makeGpxFile(String fileName) {
		try{
			// Uri.fromFile gives the file URI that sendEmail attaches to the share intent.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
			Uri fileUri = Uri.fromFile(file);

			// Create the file
			if (!file.exists() && false == file.createNewFile()) {
				return null;
			}

			// Open the file
			FileOutputStream fos = new FileOutputStream(file, false);
			if (null == fos) {
				return null;
			}

			PinoutGeoLog logDb = new PinoutGeoLog(this);
			SQLiteDatabase db = logDb.getReadableDatabase();

			String where = "timestamp >= ? and timestamp <= ?";
			String[] selectionArgs = {String.valueOf(mStartDate), String.valueOf(mEndDate)};
			Cursor c = db.query("pinout_geo_log_position", null, where, selectionArgs, null, null, null);
			c.move(-1);
			// With no stored position the header takes the range's start, so the file is still whole.
			String header = getGpxHeader(c.moveToNext() ? c.getLong(PinoutGeoLog.CI_TbPosition_Timestamp) : mStartDate);
			fos.write(header.getBytes());

			// The header read consumed the first row, so rewinding makes that row the first track
			// point as well.
			c.move(-1);
			while (c.moveToNext()) {
				String trkpt = getGpsTrkpt(
						c.getDouble(PinoutGeoLog.CI_TbPosition_Latitude),
						c.getDouble(PinoutGeoLog.CI_TbPosition_Longitude),
						c.getDouble(PinoutGeoLog.CI_TbPosition_Altitude),
						c.getLong(PinoutGeoLog.CI_TbPosition_Timestamp),
						c.getDouble(PinoutGeoLog.CI_TbPosition_Horizontal),
						c.getDouble(PinoutGeoLog.CI_TbPosition_Vertical));
				fos.write(trkpt.getBytes());
			}

			c.close();
			logDb.close();

			// Closes the segment, track and document opened by the header.
			final String foot =
					"\n        </trkseg>\n"
					+ "    </trk>\n"
					+ "</gpx>";

			fos.write(foot.getBytes());
			fos.flush();
			fos.close();
			return fileUri;
		}catch(Exception e){
			// Any I/O or database error is logged, and the method falls through to return null.
			Log.e("PINOUT", ""+e);
		}
		return null;
	}

	/**
	 * Send the email through the intent.
	 */
	private void sendEmail(Uri fileUri) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

		// A generic binary type lets any app that accepts a file attachment handle the share.
		sendIntent.setType("application/octet-stream");
		
		startActivity(sendIntent);
	}

}
