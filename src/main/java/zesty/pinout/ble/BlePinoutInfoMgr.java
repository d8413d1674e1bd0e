/*
 * Keeps two shared static lists: pinouts already paired and loaded from the device database, and
 * devices seen in BLE scans that are not yet paired. A scan result for a known address only
 * updates its RSSI and asks the service to connect. Any other address goes into the scanned list,
 * which expires entries not refreshed within 20 seconds. Every change to the scanned list is made
 * under lockScannedDevicesList and is followed by a broadcast from gBleService, when set, so the
 * UI can redraw. The selected group ID chooses which pinout is current and which ones the running
 * counts include.
 */
package zesty.pinout.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import zesty.pinout.database.PinoutDevInfoMgr;

public class BlePinoutInfoMgr {
    static final String TAG = "BlePinoutInfoMgr";

    /**
     * Group ID of the current selection; 0 means nothing is selected, and the selection lookups
     * then return null or 0.
     */
    private static long gSelectedGroup = 0;
    /**
     * Last task ID handed out; only GetNewTaskID changes it.
     */
    private static short gTaskID = 0;

    /**
     * Paired pinouts; InitAccessedInfo fills it from the database, and lookups scan it in list
     * order.
     */
    public static final ArrayList<BlePinoutInfo> accessedInfoList = new ArrayList<>();
    /**
     * Scanned but unpaired devices; the methods in this class change it only while holding
     * lockScannedDevicesList.
     */
    public static final ArrayList<BleScannedDeviceInfo> scannedDeviceList = new ArrayList<>();
    /**
     * Age limit for a scanned entry, compared against its mUpdateTime in milliseconds.
     */
    private static final long obsoleteTimeMillis = 20  * 1000;                          // 20s

    /**
     * Stays null until the service assigns it; each use here is null-checked, so broadcasts and
     * connects are skipped until then.
     */
    public static BluetoothLeService gBleService = null;
    public static boolean bIsActivityBG = true;
    public static GPSLocation gGPSLocation = null;


    /**
     * Loads from the database only while the list is empty, so calling it again does not duplicate
     * entries.
     */
    public static void InitAccessedInfo() {
        if (accessedInfoList.size() <= 0) {
            PinoutDevInfoMgr.getAllItem(accessedInfoList);
        }
    }

    /**
     * Counts 1, 2, … 32766; the increment that reaches 32767 resets to 0 and returns 0, and the
     * next call returns 1. 32767 is never returned and the short never overflows.
     */
    public static short GetNewTaskID() {
        ++gTaskID;
        if (gTaskID == 0x7fff) {        // short最大值32767 (0x7fff)
            gTaskID = 0;
        }
        return gTaskID;
    }

    public static void SetSelectedGroup(long newGroup) {
        gSelectedGroup = newGroup;
    }

    public static long GetSelectedGroup() {
        return gSelectedGroup;
    }

    /**
     * Returns the first pinout whose stored address equals the argument; the comparison is
     * case-sensitive and null when nothing matches.
     */
    public static BlePinoutInfo GetAccessedInfo(String address) {
        if (accessedInfoList == null || address == null) {
            Log.w(TAG, "null");
            return null;
        }

        for (BlePinoutInfo info : accessedInfoList) {
            if (address.equals(info.mDevInfo.mAddress)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Removes every entry with that address, not just the first, through the iterator so the loop
     * stays valid.
     */
    public static void RemoveAccessedInfo(String address) {
        if (accessedInfoList == null || address == null) {
            Log.w(TAG, "null");
            return;
        }

        Iterator<BlePinoutInfo> iter = accessedInfoList.iterator();
        while (iter.hasNext()) {
            BlePinoutInfo info = iter.next();
            if (address.equals(info.mDevInfo.mAddress)) {
                iter.remove();
            }
        }
    }

    /**
     * Null when no group is selected or the group has no pinout; otherwise the first matching
     * pinout's running info.
     */
    public static BlePinoutRunningInfo GetSelectedRunningInfo() {
        BlePinoutInfo pinoutInfo = GetSelectedPinoutInfo();
        if (pinoutInfo == null) {
            return null;
        }

        return pinoutInfo.getRunningInfo();
    }

    // 所选中组内的第一个 Pinout
    public static BlePinoutInfo GetSelectedPinoutInfo() {
        // Group 0 is the "no selection" value, so it never matches a pinout, even one whose group
        // ID is 0.
        if (gSelectedGroup == 0) {
            return null;
        }

        for (BlePinoutInfo info : accessedInfoList) {
            if (info.getGroupID() == gSelectedGroup) {
                return info;
            }
        }

        return null;
    }

    /**
     * Drops null entries and entries older than obsoleteTimeMillis, then broadcasts even if
     * nothing was removed.
     */
    public static void CheckObsoleteScannedDevice() {
        lockScannedDevicesList.lock();

        Iterator<BleScannedDeviceInfo> iter = scannedDeviceList.iterator();
        while (iter.hasNext()) {
            BleScannedDeviceInfo deviceInfo = iter.next();
            if (deviceInfo == null) {
                Log.d(TAG, "remove null item");
                iter.remove();
                continue;
            }

            // Example: an entry updated at t=1000 is kept at t=21000 and removed at t=21001,
            // because the test is strictly greater.
            if (System.currentTimeMillis() > deviceInfo.mUpdateTime + obsoleteTimeMillis) {
                Log.d(TAG, "remove obsolete item: " + deviceInfo.mName);
                iter.remove();
            }
        }

        lockScannedDevicesList.unlock();

        if (gBleService != null) {
            gBleService.broadcastUpdate("com.zesty.pinout.bluetooth.le.ActionBleScannedDeviceUpdated");
        }
    }

    public static void AddScannedDevice(String deviceAddr, String deviceName, int rssi) {
        if (deviceAddr == null) {
            return;
        }

        // 在已接入列表中 只更新RSSI并连接 不加入扫描设备列表
        BlePinoutInfo pinoutInfo = BlePinoutInfoMgr.GetAccessedInfo(deviceAddr);
        // A paired device is kept out of the scanned list; each advertisement refreshes its RSSI
        // and asks the service to connect.
        if (pinoutInfo != null) {
            pinoutInfo.mRSSI = rssi;

            if (gBleService != null) {
                gBleService.connect(deviceAddr);
            }
            return;
        }

        // Tells whether the address was already listed, so that a new entry is added only for a
        // first sighting.
        boolean bIsItemUpdated = false;
        lockScannedDevicesList.lock();


        Iterator<BleScannedDeviceInfo> iter = scannedDeviceList.iterator();
        while (iter.hasNext()) {
            BleScannedDeviceInfo deviceInfo = iter.next();
            if (deviceInfo == null) {
                Log.d(TAG, "remove null item");
                iter.remove();
                continue;
            }

            // Every entry with this address is refreshed, so duplicates would all survive; expiry
            // of the others is checked in the same pass.
            if (deviceAddr.equals(deviceInfo.mAddress)) {
                deviceInfo.mRSSI = rssi;
                deviceInfo.mUpdateTime = System.currentTimeMillis();
                bIsItemUpdated = true;
            }else if (System.currentTimeMillis() > deviceInfo.mUpdateTime + obsoleteTimeMillis) {
                Log.d(TAG, "remove obsolete item: " + deviceInfo.mName);
                iter.remove();
            }
        }

        // The new entry's mUpdateTime is set in its constructor, so it starts a fresh 20-second
        // window.
        if (!bIsItemUpdated) {
            BleScannedDeviceInfo deviceInfo = new BleScannedDeviceInfo(deviceName, deviceAddr, rssi);
            scannedDeviceList.add(deviceInfo);
        }

        lockScannedDevicesList.unlock();


        if (gBleService != null) {
            gBleService.broadcastUpdate("com.zesty.pinout.bluetooth.le.ActionBleScannedDeviceUpdated");
        }

    }

    /**
     * Removes all entries with this address, plus any null entries, and always broadcasts
     * afterwards.
     */
    public static void RemoveScannedDevice(String deviceAddr) {

        if (deviceAddr == null) {
            return;
        }

        lockScannedDevicesList.lock();

        Iterator<BleScannedDeviceInfo> iter = scannedDeviceList.iterator();
        while (iter.hasNext()) {
            BleScannedDeviceInfo deviceInfo = iter.next();
            if (deviceInfo == null) {
                Log.d(TAG, "remove null item");
                iter.remove();
                continue;
            }

            if (deviceAddr.equals(deviceInfo.mAddress)) {
                Log.d(TAG, "RemoveScannedDevice() remove item by address: " + deviceAddr + " name:" + deviceInfo.mName);
                iter.remove();
            }
        }

        lockScannedDevicesList.unlock();


        if (gBleService != null) {
            gBleService.broadcastUpdate("com.zesty.pinout.bluetooth.le.ActionBleScannedDeviceUpdated");
        }

    }

    public static void ClearScannedDevice() {
        // An empty list returns at once, without taking the lock and without broadcasting.
        if ( scannedDeviceList.size() == 0) {
            return;
        }

        lockScannedDevicesList.lock();

        Iterator<BleScannedDeviceInfo> iter = scannedDeviceList.iterator();
        while (iter.hasNext()) {
            BleScannedDeviceInfo deviceInfo = iter.next();
            if (deviceInfo == null) {
                Log.d(TAG, "remove null item");
                iter.remove();
                continue;
            }

            Log.d(TAG, "ClearScannedDevice() :" + deviceInfo.mName);
            iter.remove();
        }

        lockScannedDevicesList.unlock();

        if (gBleService != null) {
            gBleService.broadcastUpdate("com.zesty.pinout.bluetooth.le.ActionBleScannedDeviceUpdated");
        }
    }

    /**
     * Tally of paired pinouts by status, filled in by GetAccessedListItemInfo.
     */
    public static class AccessedListItemInfo {
        public int mDisconnectedNum = 0;
        public int mConnectingNum = 0;
        public int mAuthenticatingNum = 0;
        public int mConnectedNum = 0;
        public int mCheckedNum = 0;
        public int mTotalRunningNum = 0;
        public int mCurrentRunningNum = 0;      // 当前所选组中处于Running状态的pinout数目

        public void clear() {
            mDisconnectedNum = 0;
            mConnectingNum = 0;
            mAuthenticatingNum = 0;
            mConnectedNum = 0;
            mCheckedNum = 0;
            mTotalRunningNum = 0;
            mCurrentRunningNum = 0;
        }
    }

    /**
     * Synchronized on the class, which only GetSelectedRunningPinoutCount also uses; the other
     * methods here never take this monitor.
     */
    public static synchronized AccessedListItemInfo GetAccessedListItemInfo() {
        AccessedListItemInfo info = new AccessedListItemInfo();
        info.clear();
        int UnCheckedNum = 0;

        // Statuses without a case here are not counted in any field.
        for (BlePinoutInfo pi : accessedInfoList) {
            switch (pi.getStatus()){
                case Disconnected:
                    info.mDisconnectedNum++;
                    break;

                case Connecting:
                    info.mConnectingNum++;
                    break;

                case Authenticating:
                    info.mAuthenticatingNum++;
                    break;

                case Unchecked:
                    UnCheckedNum++;
                    break;

                case Checked:
                    info.mCheckedNum++;
                    break;

                case Running:
                    info.mTotalRunningNum++;

                    // 当前组Running状态的pinout计数
                    if (pi.getGroupID() == GetSelectedGroup()) {
                        info.mCurrentRunningNum++;
                    }
                    break;
            }
        }

        // Connected means past connection and authentication: for example 2 unchecked, 1 checked
        // and 3 running gives 6.
        info.mConnectedNum = UnCheckedNum + info.mCheckedNum + info.mTotalRunningNum;

        return info;
    }

    // 所选组内的pinout计数
    public static synchronized int GetSelectedRunningPinoutCount() {
        // Counts every paired pinout in the selected group, whatever its status; 0 when no group
        // is selected.
        if (gSelectedGroup == 0) {
            return 0;
        }

        int nCount = 0;
        for (BlePinoutInfo pi : accessedInfoList) {
            if (pi.getGroupID() == gSelectedGroup) {
                nCount++;
            }
        }

        return nCount;
    }

    /**
     * Guards scannedDeviceList in the four methods that change it; the broadcast is sent after
     * release, so receivers never run while it is held.
     */
    private static final Lock lockScannedDevicesList = new ReentrantLock();
}
