/*
 * Keeps an ActiveAndroid table of device events, with time, device address and name, event name
 * and coordinates per row. Two static helpers build and save a row, one from raw values and one
 * from a BlePinoutInfo and an optional location, and GetAllItem reads every row back.
 */
package zesty.pinout.database;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import zesty.pinout.ble.BlePinoutInfo;

@Table(name = "PinoutLossInfo")
public class PinoutLossInfo extends Model {
    @Column(name = "time")
    public long mTime;

    @Column(name = "address")
    public String mPinoutAddress;

    @Column(name = "name")
    public String mPinoutName;

    @Column(name = "event")
    public String mEventName;

    @Column(name = "latitude")
    public double mLatitude;

    @Column(name = "longitude")
    public double mLongitude;

    // save one item to database.
    public static void AddRecord(long time, String address, String name, String event, double latitude, double longitude) {
        PinoutLossInfo item = new PinoutLossInfo();
        item.mTime = time;
        item.mPinoutAddress = address;
        item.mPinoutName = name;
        item.mEventName = event;
        item.mLatitude = latitude;
        item.mLongitude = longitude;
        item.save();
    }

    // save one item to database.
    public static void AddRecord(String eventName, BlePinoutInfo info, Location loc) {
        // With no device info, nothing is saved. The row's time comes from the device's loss info
        // update time, not from the current clock.
        if (info == null)
            return;

        PinoutLossInfo item = new PinoutLossInfo();
        item.mEventName = eventName;
        item.mTime = info.mLossInfo.mUpdateTime;
        item.mPinoutAddress = info.mDevInfo.mAddress;
        item.mPinoutName = info.mDevInfo.mName;
        if (loc == null) {
            // Without a location, both coordinates are Double.MAX_VALUE, which lies outside any
            // valid latitude or longitude, so readers must test for it before plotting.
            item.mLatitude = Double.MAX_VALUE;
            item.mLongitude = Double.MAX_VALUE;
        } else {
            item.mLatitude = loc.getLatitude();
            item.mLongitude = loc.getLongitude();
        }
        item.save();
    }

    // get pinout loss information list from database.
    public static List<PinoutLossInfo> GetAllItem() {
        // The select has no filter or ordering clause, so every saved row is returned in whatever
        // order the query yields.
        return new Select().from(PinoutLossInfo.class).execute();
    }
}
