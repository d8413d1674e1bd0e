/*
 * Holds the state of one pinout BLE device: its identity, its loss-prevention position, its GATT
 * handle and a connection status state machine. Instances start either from a discovered GATT
 * connection or from a saved database row. The set* methods move between Status values and
 * broadcast every change through the BLE service. A kept running info lets a device that
 * reconnects go back to Running. Timeout checks compare the current time with the moment
 * setConnecting was called.
 */
package zesty.pinout.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.io.Serializable;

import zesty.pinout.common.LeftDrawerListViewMgr;
import zesty.pinout.common.PinoutAssert;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.PinoutDevInfo;

public class BlePinoutInfo implements Serializable {

    public enum LossStatus {
        NotInit,
        DistanceLessThen30,
        DistanceBetween30And50,
        DistanceLargerThen50,
        NotFound,
    };

    final String TAG = "BlePinoutInfo";

    /**
     * The order matters: isBleConnected and isAuthenticated compare ordinals, so every status
     * after Connecting or Authenticating counts as passed.
     */
    public enum Status {
        Disconnected,
        Connecting, // BleGatt connecting
        Authenticating, // The pinout device is connected and is authenticating.
        Unchecked, // The pinout device is connected but is unchecked.
        Checked,
        Running
    }

    public BlePinoutDevInfo mDevInfo;
    public BlePinoutLossPreventionInfo mLossInfo;

    private Status mStatus = Status.Disconnected;
    /**
     * Dropped by setChecked and by setDisconnected(true); setConnected uses it to return to
     * Running.
     */
    private BlePinoutRunningInfo mRunningInfo; // Keep this info when in Disconnected Status.
    private boolean mIsLastChecked = false; // Cache this info when in Disconnected Status.
    /**
     * Set only in setConnecting; both timeout checks measure from it.
     */
    private long mConnectStartTime = 0; //Cache start connect time.
    public int mExposeStartNotifyId = 0;
    public int mRSSI;

    public BluetoothGatt mGatt;

    /**
     * Two minutes, in milliseconds.
     */
    private final long leConnectTimeout = 2 * 60 * 1000;

    // Default constructor
    public BlePinoutInfo() {
        mDevInfo = new BlePinoutDevInfo();
        mLossInfo = new BlePinoutLossPreventionInfo();
    }

    // Constructor. It's called when searched the BLE device.
    public BlePinoutInfo(BluetoothGatt gatt) {
        this();
        Log.d("BluetoothLeService", "BlePinoutInfo BlePinoutInfo(BluetoothGatt gatt)");
        setGatt(gatt);
    }

    /**
     * gatt must be non-null. The name and address are replaced only when the address changes, and
     * the name falls back to the address.
     */
    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;

        if (mDevInfo.mAddress == null || !mDevInfo.mAddress.equals(gatt.getDevice().getAddress())) {
            mDevInfo.mAddress = gatt.getDevice().getAddress();
            mDevInfo.mName = gatt.getDevice().getName();
            if (mDevInfo.mName == null)
                mDevInfo.mName = mDevInfo.mAddress;
        }
    }

    /**
     * Goes back to Running if running info was kept, otherwise to the last checked or unchecked
     * choice.
     */
    public void setConnected() {
        PinoutAssert.ASSERT(mGatt != null);

        if (mRunningInfo != null)
            setStatus(Status.Running);
        else
            setStatus(mIsLastChecked ? Status.Checked : Status.Unchecked);

        StatusBar.UpdatePinoutStatus();
    }

    // This constructor is called when <device table> in DB exists the same address.

    public BlePinoutInfo(PinoutDevInfo devInfo) {
        this();
        Log.d("BluetoothLeService", "BlePinoutInfo BlePinoutInfo(PinoutDevInfo devInfo)");
        setStatus(Status.Disconnected);

        mGatt = null;

        mDevInfo.mAddress = devInfo.mAddress;
        mDevInfo.mName = devInfo.mLocalName;
        mDevInfo.mModel = devInfo.mModel;
        mDevInfo.mSerial = devInfo.mSerial;
        mDevInfo.mFirmware = devInfo.mFirmware;
        mDevInfo.mManufacturer = devInfo.mManufacturer;
        mDevInfo.mCameraType = devInfo.mCameraType;
        if (mDevInfo.mName == null)
            mDevInfo.mName = mDevInfo.mAddress;

        mLossInfo.mLatitude = devInfo.mLossLatitude;
        mLossInfo.mLongitude = devInfo.mLossLongitude;
    }

    /**
     * 0 when not running.
     */
    public long getGroupID() {
        return mRunningInfo == null ? 0 : mRunningInfo.getGroupID();
    }

    /**
     * Get running info.
     * Using the function to get running info check instead of using status
     *
     * @return the running info, or null if there is none
     */
    public final BlePinoutRunningInfo getRunningInfo() {
        return mRunningInfo;
    }

    /**
     * If already Running, the call is ignored and the old running info is kept.
     */
    public void setRunningStatus(BlePinoutRunningInfo runningInfo) {
        PinoutAssert.ASSERT(runningInfo != null);
        Log.d(TAG, "setRunningStatus(): " + mDevInfo.mName + ": " + mStatus + " -> " + runningInfo.mStatus);
        if (mStatus == Status.Running) {
            Log.e(TAG, "setRunningStatus(): same status");
        } else {
            setStatus(Status.Running);
            mRunningInfo = runningInfo;
            mExposeStartNotifyId = 0; // a new run notifies its start again
        }
    }

    /**
     * If false, the running info is kept so a reconnect can resume Running.
     */
    public void setDisconnected(boolean isRemoveRunningStatus) {
        Log.d("BluetoothLeService", "BlePinoutInfo setDisconnected()");
        if (isRemoveRunningStatus)
            mRunningInfo = null;

        setStatus(Status.Disconnected);
    }

    /**
     * mIsLastChecked is remembered so setConnected can restore this choice after a disconnect.
     */
    public void setChecked(boolean isChecked) {
        Log.d(TAG, "setChecked(): " + mDevInfo.mName + ": " + mStatus + " -> " + (isChecked ? Status.Checked : Status.Unchecked));
        setStatus(isChecked ? Status.Checked : Status.Unchecked);
        mIsLastChecked = isChecked;
        // Since user checked or unchecked the item, the running status should be removed in checked status and unchecked status.
        // The running status is only for the disconnected status.
        mRunningInfo = null;
        StatusBar.UpdatePinoutStatus();
    }

    public void setConnecting() {
        setStatus(Status.Connecting);
        mConnectStartTime = System.currentTimeMillis();
    }

    public boolean isConnecting() {
        return mStatus == Status.Connecting;
    }

    public void setAuthenticating() {
        setStatus(Status.Authenticating);
    }

    public boolean isAuthenticating() {
        return mStatus == Status.Authenticating;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Broadcasts even when the status does not change.
     */
    private void setStatus(Status status) {
        Log.d("BluetoothLeService", "BlePinoutInfo setStatus(" + mDevInfo.mName + ") " + mStatus + " -> " + status);
        mStatus = status;
        if (BlePinoutInfoMgr.gBleService != null)
		    BlePinoutInfoMgr.gBleService.broadcastUpdate("com.zesty.pinout.bluetooth.le.ActionPinoutStatusChange");
    }

    public final boolean isChecked() {
        return mStatus == Status.Checked;
    }

    public final boolean isUnchecked() {
        return mStatus == Status.Unchecked;
    }


    /**
     * True for Authenticating, Unchecked, Checked and Running.
     */
    public boolean isBleConnected() {
        return mStatus.ordinal() > BlePinoutInfo.Status.Connecting.ordinal();
    }

    /**
     * True for Unchecked, Checked and Running.
     */
    public boolean isAuthenticated() {
        return mStatus.ordinal() > Status.Authenticating.ordinal();
    }

    public boolean isRunning() {
        return mStatus == Status.Running;
    }

    /**
     * False outside Connecting; for example, it becomes true once more than 120000 ms have passed
     * since setConnecting.
     */
    public boolean isBleConnectTimeout() {
        if (!isConnecting())
            return false;
        long curTime = System.currentTimeMillis();
        boolean isTimeout = (curTime > mConnectStartTime + leConnectTimeout);
        if (isTimeout)
            Log.d("BluetoothLeService", "BlePinoutInfo isBleConnectTimeout() = " + isTimeout);
        return isTimeout;
    }

    public boolean isAuthenticateTimeout() {
        if (!isAuthenticating())
            return false;
        long curTime = System.currentTimeMillis();
        // Measured from the connect start, not from setAuthenticating, so the limit is 130000 ms
        // in total.
        boolean isTimeout = (curTime > mConnectStartTime + leConnectTimeout + (10 * 1000));
        if (isTimeout)
            Log.d("BluetoothLeService", "BlePinoutInfo isAuthenticateTimeout() = " + isTimeout);
        return isTimeout;
    }

    /**
     * Uses the running status's view index when running, otherwise the app-wide view index.
     */
    public final int getActionIndex() {
        return mRunningInfo != null ? LeftDrawerListViewMgr.GetViewIndex(mRunningInfo.mStatus) : AppStatusMgr.gViewIndex;
    }

    public class BlePinoutDevInfo {
        public String mAddress;
        public String mName;
        public String mModel;
        public String mSerial;
        public String mFirmware;
        public String mManufacturer;
        public String mCameraType;
    };

    public class BlePinoutLossPreventionInfo {
        public long mUpdateTime = 0;
        /**
         * Starts at Double.MAX_VALUE until a real value is stored.
         */
        public double mAccuracy = Double.MAX_VALUE;

        public LossStatus mStatus = LossStatus.NotInit;
        public LossStatus mNotifiedStatus = LossStatus.NotInit; // init
        public int notificationID = 0;

        /**
         * Stays Double.MAX_VALUE until set, for example by the database constructor.
         */
        public double mLatitude = Double.MAX_VALUE;
        public double mLongitude = Double.MAX_VALUE;
    };


}
