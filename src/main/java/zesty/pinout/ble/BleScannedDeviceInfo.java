/*
 * Holds one unpaired device from a BLE scan. A null name falls back to the address. mUpdateTime
 * starts at creation, and the manager refreshes it and uses it for the 20-second expiry.
 */
package zesty.pinout.ble;

public class BleScannedDeviceInfo {

    public String mName;
    public String mAddress;

    public int mRSSI;

    public long mUpdateTime = System.currentTimeMillis();
    public boolean mIsProgressBarVisible;                     // 设备列表内的进度条是否可见


    public BleScannedDeviceInfo(String deviceName, String addr, int rssi) {

        if (deviceName == null) {
            // addr must be non-null here; AddScannedDevice returns early on a null address before
            // constructing.
            mName = new String(addr);
        } else {
            mName = new String(deviceName);
        }

        mAddress = new String(addr);
        mRSSI = rssi;

        mIsProgressBarVisible = false;
    }

}
