/*
 * Writes debug records to a cloud DebugLog table through AVObject, each tagged with the current
 * user, Android API level, release and app version. Both methods return early when no user is
 * logged in or the GPS data is invalid. AddGpsLog adds pinout names and GPS readings.
 * AddBleTxFailLog adds a BLE write failure and is throttled by shared static state that a finished
 * AddGpsLog save resets.
 */
package zesty.pinout.common;

import android.os.Build;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import zesty.pinout.ble.BlePinoutGpsInfo;
import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.database.AppStatusMgr;

public class CloudLog {
	/**
	 * AddBleTxFailLog stops once its counter passes this value, so at most 11 attempts go out
	 * between resets.
	 */
	static final int bleTxFailLog_MaxCounter = 10;
	/**
	 * Minimum gap in milliseconds between AddBleTxFailLog calls that get past the time check.
	 */
	static final long bleTxFailLog_MinInterval = 1000;
	static long bleTxFailLog_sendTime = 0;
	static int bleTxFailLog_sendCounter = 0;
	
	public static void AddGpsLog() {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null) {
        	return;
    	}
        
        AVObject log_table = new AVObject("DebugLog");
        if (log_table == null) {
        	return;
        }
        
		BlePinoutGpsInfo gpsInfo = new BlePinoutGpsInfo();
		if (gpsInfo == null || !gpsInfo.isDataValid()) {
			return;
		}
		

        log_table.put("User", currentUser);
        
        log_table.put("API", Build.VERSION.SDK_INT);
        log_table.put("Android", Build.VERSION.RELEASE);
        log_table.put("AppVersion", "5.6.0");
        
        String str = "";
        // One line per device name in accessedInfoList.
        for ( BlePinoutInfo info : BlePinoutInfoMgr.accessedInfoList) {
        	str += info.mDevInfo.mName + "\n";
        }
        
        
        log_table.put("Pinout", str);
        log_table.put("FixMode", AppStatusMgr.gIsPinoutGpsFixedMode);
        log_table.put("Lat", gpsInfo.getLat());
        log_table.put("Long", gpsInfo.getLong());
        log_table.put("SeaVert", gpsInfo.getSeaVert());
        log_table.put("SpeedCourse", gpsInfo.getSpeedCourse());
        log_table.put("Heading", gpsInfo.getHeading());
        log_table.put("HCHDG", gpsInfo.getHCHDG());
        
        log_table.saveInBackground( new SaveCallback( ) {
			public void done( AVException e ) {
				if (e != null) {
					Log.e("CloudLog", e.toString());
				}
				// Runs whether or not the save failed, reopening the BLE failure quota.
				CloudLog.bleTxFailLog_sendCounter = 0;
			}
		} );
    }

	public static void AddBleTxFailLog(int status, final String uuid, final byte[] sendValue) {
		// The timestamp is refreshed before the quota and user checks. Any call within a second of
		// the last one that passed here is dropped, even if that one sent nothing.
		if (System.currentTimeMillis() < bleTxFailLog_sendTime + bleTxFailLog_MinInterval) {
        	return;
        }
		bleTxFailLog_sendTime = System.currentTimeMillis();
		
		
		// Example: counter values 0 through 10 each pass. The eleventh pass leaves 11, and later
		// calls return here until AddGpsLog resets it.
		if (bleTxFailLog_sendCounter > bleTxFailLog_MaxCounter) {
			return;
		}
		// Counted before the user and GPS checks, so attempts that end without a save still use up
		// the quota.
		bleTxFailLog_sendCounter++;
		
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null) {
        	return;
    	}
        
        AVObject log_table = new AVObject("DebugLog");
        if (log_table == null) {
        	return;
        }
        
		// No GPS field is stored below, yet invalid GPS data still cancels the record.
		BlePinoutGpsInfo gpsInfo = new BlePinoutGpsInfo();
		if (gpsInfo == null || !gpsInfo.isDataValid()) {
			return;
		}
		

        log_table.put("User", currentUser);
        
        log_table.put("API", Build.VERSION.SDK_INT);
        log_table.put("Android", Build.VERSION.RELEASE);
        log_table.put("AppVersion", "5.6.0");
        
        
        log_table.put("BleFail", true );
        log_table.put("BleFailStatus", status);
        log_table.put("BleFailUUID", uuid);
        log_table.put("BleFailSendValue", sendValue);
        
        
        log_table.saveInBackground( new SaveCallback( ) {
			public void done( AVException e ) {
				if (e != null) {
					Log.e("CloudLog", e.toString());
				}
			}
		} );
    }
	
}
