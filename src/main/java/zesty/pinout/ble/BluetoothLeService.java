/*
 * Runs a bound service that scans for BLE devices whose names start with "PINOUT", connects to
 * them over GATT, authenticates each with an encrypted passkey, and then drives their shutter,
 * focus, LED and GPS characteristics. Per-device state lives in the BlePinoutInfo list shared with
 * BlePinoutInfoMgr. GATT callbacks update that state and raise broadcasts, and mUIEventReceiver
 * turns each broadcast into the next step: connected, services discovered, passkey exchange,
 * authenticated, then device-info reads, LED blinks and GPS start. Reads and writes are made
 * synchronous: one GATT operation is issued, then the caller busy-waits on a flag that the
 * matching callback clears, while mBleLock serialises callers across threads. Two Handler timers
 * poll for connection timeouts, finished exposures and RSSI, and the RSSI feeds distance-based
 * loss notifications. initialize() must succeed before scanning or connecting, because those paths
 * return early while the adapter is null.
 */
package zesty.pinout.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import zesty.pinout.R;
import zesty.pinout.common.CloudLog;
import zesty.pinout.common.PinoutAssert;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.PinoutDevInfoMgr;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.HomeActivity;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    // -------------------------------------------------------------------
    // Broadcast Action
    // -------------------------------------------------------------------
	public static final String ActionGattConnected             = "com.zesty.pinout.bluetooth.le.ActionGattConnected";
    /**
     * Sent both locally and globally by onConnectionStateChange. The address is in ActionExtraData
     * and, in ActionExtraData_Bool, whether the device was authenticated before it dropped.
     * mUIEventReceiver uses that flag to decide whether to raise a "not found" loss notification.
     */
    public final static String ActionGattDisconnected          = "com.zesty.pinout.bluetooth.le.ActionGattDisconnected";
    /**
     * Carries the device address in ActionExtraData. mUIEventReceiver reacts by starting the
     * passkey exchange and disconnects the device if the exchange cannot be started.
     */
    public final static String ActionGattServicesDiscovered    = "com.zesty.pinout.bluetooth.le.ActionGattServicesDiscovered";
    /**
     * Raised when any notification arrives on UUIDSystemSettingCharacter_SecurityNotify. The
     * receiver then reads device information, blinks the LED and starts or stops GPS on a worker
     * thread.
     */
    public final static String ActionPinoutAuthenticated       = "com.zesty.pinout.bluetooth.le.ActionPinoutAuthenticated";
    public final static String ActionDataAvailable             = "com.zesty.pinout.bluetooth.le.ActionDataAvailable";
    public final static String ActionBleScannedDeviceUpdated   = "com.zesty.pinout.bluetooth.le.ActionBleScannedDeviceUpdated";
    /**
     * BlePinoutInfo
     */
    public final static String ActionAccessedDeviceRssiUpdate  = "com.zesty.pinout.bluetooth.le.ActionAccessedDeviceRssiUpdate";
    /**
     * Sent globally with no extras by checkDevicesRunningStatus, once per pass in which at least
     * one device's exposure reached its end time.
     */
    public final static String ActionAccessedDeviceRunningStatusChg  = "com.zesty.pinout.bluetooth.le.ActionAccessedDeviceRunningStatusChg";
    /**
     * Sent globally with no extras whenever a loss status is cleared or a new loss notification is
     * posted.
     */
    public final static String ActionAccessedDeviceLossInfoUpdate  = "com.zesty.pinout.bluetooth.le.ActionAccessedDeviceLossInfoUpdate";
    public final static String ActionPinoutNameUpdate   = "com.zesty.pinout.bluetooth.le.ActionPinoutNameUpdate";
    /**
     * Key whose value type depends on the broadcastUpdate overload used: an address String, a
     * Bundle with "address" and "rssi", an int status ordinal, or text plus a hex dump. A reader
     * must know which overload sent the action before calling the matching getter.
     */
    public final static String ActionExtraData              = "com.zesty.pinout.bluetooth.le.ActionExtraData";
    public final static String ActionExtraData2             = "com.zesty.pinout.bluetooth.le.ActionExtraData2";
	/**
	 * Boolean extra key; only the disconnect broadcast fills it, with the device's authenticated
	 * state before the drop.
	 */
	public static final String ActionExtraData_Bool              = "com.zesty.pinout.bluetooth.le.ActionExtraData_Bool";

	public final static String ActionPinoutStatusChange    = "com.zesty.pinout.bluetooth.le.ActionPinoutStatusChange";
	/**
	 * Sent with the started BlePinoutRunningInfo.Status ordinal as an int extra. Only sent when at
	 * least one checked device was sent a command that carried a running-info parameter.
	 */
	public final static String ActionSendShutterCmd2Pinout    = "com.zesty.pinout.bluetooth.le.ActionSendShutterCmd2Pinout";
	// -------------------------------------------------------------------
	// Pinout Firmware Version
	// -------------------------------------------------------------------
	public final static String Pinout_FW_SupportShutterCmd04  = "1.2.0";

    // -------------------------------------------------------------------
    // Main Service
    // -------------------------------------------------------------------
    public final static UUID UUIDSystemSettingService               = UUID.fromString("E814F4E0-4013-11E2-A25F-0800200C6666");
    /**
     * Target of the single-byte command written by blinkPinoutLed.
     */
    public final static UUID UUIDSystemSettingCharacter_SystemControl = UUID.fromString("0000fe25-0000-1000-8000-00805f9b34fb");
    /**
     * For bonding
     */
    public final static UUID UUIDSystemSettingCharacter_SecurityChar = UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb");
    /**
     * Notifications on this characteristic are enabled during authentication.
     * onCharacteristicChanged treats any notification from it as a successful authentication and
     * does not inspect the payload.
     */
    public final static UUID UUIDSystemSettingCharacter_SecurityNotify = UUID.fromString("0000fa02-0000-1000-8000-00805f9b34fb");
    /**
     * Read during authentication. Its bytes form a little-endian number that EncryptPasskey
     * transforms, and the 4-byte result is written to UUIDSystemSettingCharacter_SecurityChar.
     */
    public final static UUID UUIDSystemSettingCharacter_PasskeyChar = UUID.fromString("0000fa03-0000-1000-8000-00805f9b34fb");
    /**
     * Device information
     */
    public final static UUID UUIDDeviceInformationService             = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Each of these four characteristics is read as a string by readDeviceInfoAll, and one
     * trailing NUL character is stripped if present.
     */
    public final static UUID UUIDDeviceInformationCharacter_Model     = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDDeviceInformationCharacter_Serial    = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    /**
     * Besides being stored, the firmware string picks the shutter command format per device.
     * Values comparing >= Pinout_FW_SupportShutterCmd04 as plain Strings get the 0x04 command on
     * the no-response characteristic. A null firmware gets the 0x03 command on the with-response
     * characteristic.
     */
    public final static UUID UUIDDeviceInformationCharacter_Firmware  = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDDeviceInformationCharacter_Manufacturer = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    /**
     * For shutter
     */
    public final static UUID UUIDShutterService           = UUID.fromString("E814F4E2-4013-11E2-A25F-0800200C6666");
    /**
     * Receives the full 0x03-format commands from shutterStart, and one-shot commands for devices
     * whose firmware is below the 0x04 threshold or unknown.
     */
    public final static UUID UUIDShutterCharacter_WithResponse = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    /**
     * Receives focus and release bytes and the 0x04 one-shot command. When a characteristic
     * advertises write-without-response, writeCharacteristic splits the value into 18-byte chunks.
     */
    public final static UUID UUIDShutterCharacter_NoResponse = UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb");
    /**
     * Read once, not subscribed, by readShutterStatus. readShutterStatusID expects exactly 7 bytes
     * and takes the first two as a little-endian task ID.
     */
    public final static UUID UUIDShutterCharacter_ShutterStatusNotify = UUID.fromString("0000fe12-0000-1000-8000-00805f9b34fb");
    /**
     * For local GPS
     */
    public final static UUID UUIDGpsService         = UUID.fromString("E814F4E1-4013-11E2-A25F-0800200C6666");
    /**
     * Receives a 2-byte command followed by a 4-byte time from sendGpsData, both when GPS updates
     * are started and when they are stopped.
     */
    public final static UUID UUIDGpsCharacter_Switch   = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    /**
     * N5 and N6 hold the heading string: up to 12 characters go to N5, and any remainder goes to
     * N6.
     */
    public final static UUID UUIDGpsCharacter_N5Data   = UUID.fromString("0000fe05-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDGpsCharacter_N6Data   = UUID.fromString("0000fe06-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDGpsCharacter_N7Data   = UUID.fromString("0000fe07-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDGpsCharacter_Lat      = UUID.fromString("0000ee01-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDGpsCharacter_Long     = UUID.fromString("0000ee02-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDGpsCharacter_SeaVert  = UUID.fromString("0000ee03-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDGpsCharacter_SpeedCourse = UUID.fromString("0000ee04-0000-1000-8000-00805f9b34fb");
    public final static UUID UUIDGpsCharacter_Heading  = UUID.fromString("0000ee05-0000-1000-8000-00805f9b34fb");

    // -------------------------------------------------------------------
    // HDR/LeHDR
    // -------------------------------------------------------------------
    public static final int leHdrTimeLapseInsideFrames = 3;
    public static final short leHdrSetGap_Min = 1000;
    public static final short leHdrInsideGap  = 1000;
    /**
     * Distance lapse
     */
    final int distanceLapseExposeTime = 1000;
    /**
     * Timed Lapse
     */
    public static final int timedLapseExposureInterval = 900;
    /**
     * Equal to the exposure interval, so after clamping, the gap passed to the device
     * (shutterInterval - timedLapseExposureInterval) is never negative.
     */
    public static final int timedLapseShutterIntervalMin = timedLapseExposureInterval;

    /**
     * Obtained in initialize(). setNotification and CancelNotifyLossStatus dereference it, so
     * initialize() must run before any notification is posted or cancelled.
     */
    private NotificationManager mNotificationManager;
    /**
     * Static, starts at 1 and only increments, so IDs returned by setNotification are nonzero.
     * This lets 0 mean "nothing posted" in mExposeStartNotifyId and mLossInfo.notificationID.
     */
    private static int notification_counter = 1;

    // -------------------------------------------------------------------
    // Timer interval
    // -------------------------------------------------------------------
    private static final long ScanPeriod_Default = 60000;
    /**
     * Passed to startPinoutScan when mUIEventReceiver handles a disconnect.
     */
    private static final long ScanPeriod_AfterDisconnect = 300000;


    // -------------------------------------------------
    // Private Data
    // -------------------------------------------------
    private BluetoothManager mBluetoothManager;
    /**
     * Null until initialize() succeeds. Scanning, connecting and the GATT read and write helpers
     * check it and do nothing while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * This is the same list object as BlePinoutInfoMgr.accessedInfoList, so changes here are
     * visible through the manager. connect appends new entries and closeAll empties it.
     */
    private ArrayList<BlePinoutInfo> mPinoutList;
    /**
     * Each busy flag is a single slot shared by all devices: it is set just before a GATT
     * operation and cleared by the matching callback or a timeout. Only one read, one write and
     * one descriptor write can therefore be awaited at a time across the whole service.
     */
    private boolean mIsWriteCharacterBusy = false;
    private boolean mIsReadCharacterBusy = false;
    private boolean mIsWriteDescriptorBusy = false;
    /**
     * Status of the most recent onCharacteristicRead. readCharacteristic checks it after its wait
     * loop ends.
     */
    private int mGattCallbackStatus;
    /**
     * Cleared before every read and set only when the read callback reports success, so a failed
     * read leaves it null.
     */
    private BluetoothGattCharacteristic mReadCharacteristic = null;
    /**
     * Set last in onDestroy. Each timer runnable checks it on its next tick and stops re-posting
     * itself.
     */
    private boolean mServiceIsDestroyed = false;
    /**
     * Prevents a second startLeScan while one is active. stopPinoutScan resets it whether or not a
     * scan was running.
     */
    private boolean mIsScanning = false;
    /**
     * Reentrant, so one thread may hold it several times. sendGpsData holds it for its whole loop,
     * and setNotification takes it twice, nested. readData, sendData and setNotification each hold
     * it around a single GATT transfer so that transfers from different threads do not interleave.
     */
    final Lock mBleLock = new ReentrantLock();
    /**
     * Maximum chunk size for writes without response
     */
    final int blePktSize_NoResponseMode = 18;

    // -------------------------------------------------------------------
    // Private Method
    // -------------------------------------------------------------------

    public static final String getTag() {
        // Builds a log tag "ClassName.methodName:lineNumber" from the fourth entry of the current
        // thread's stack trace. Because the depth is fixed, getTag must be called directly from
        // the method to be named; calling it through a helper names the helper's caller instead.
        // The package part is cut after the last dot, so anonymous classes show as names like
        // "BluetoothLeService$1".
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        String className = ste.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = ste.getMethodName();
        int lineNum = ste.getLineNumber();
        return className + "." + methodName + ":" + lineNum;
    }

    /**
     * Global broadcast with no extras. mUIEventReceiver receives its four service actions only
     * through LocalBroadcastManager, so actions sent through this overload never reach it.
     */
    public void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Puts the value as text plus an upper-case hex dump, e.g. bytes {0x41, 0x42} give "AB\n41 42
     * ". A null or empty value sends the action with no extra.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data)
                stringBuilder.append(String.format(Locale.US, "%02X ", byteChar));
            intent.putExtra(ActionExtraData, (new String(data)) + "\n" + stringBuilder.toString());
        }
        sendBroadcast(intent);
    }

	/**
	 * Sends the same intent twice: the local copy reaches mUIEventReceiver, and the global copy
	 * reaches receivers registered with the system.
	 */
	private void broadcastUpdate(final String action, final String strMsg ) {
		final Intent intent = new Intent(action);
		intent.putExtra(ActionExtraData, strMsg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		sendBroadcast(intent);
	}

    /**
     * Packs the address and RSSI into a Bundle stored under ActionExtraData, sent globally only.
     */
    private void broadcastUpdate(final String action, final String address, final int rssi) {
        final Intent intent = new Intent(action);

        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putInt("rssi", rssi);
        intent.putExtra(ActionExtraData, bundle);
        sendBroadcast(intent);
        Log.d(getTag(), "rssi"+rssi);
    }

	/**
	 * Carries an int under ActionExtraData; the shutter senders use it for the status ordinal.
	 */
	private void broadcastUpdate (final String action, final int value) {
		final Intent intent = new Intent(action);
		intent.putExtra(ActionExtraData, value);
		sendBroadcast(intent);
	}

    /**
     * Puts the data string under ActionExtraData and the name under ActionExtraData2, global only.
     */
    private void broadcastUpdate(final String action, final String strData, final String name) {
        final Intent intent = new Intent(action);
        intent.putExtra(ActionExtraData, strData);
        intent.putExtra(ActionExtraData2, name);
        sendBroadcast(intent);
    }
	/**
	 * Local plus global delivery, like the String overload, with an added boolean extra. The
	 * disconnect broadcast relies on the local copy so that mUIEventReceiver sees it.
	 */
	private void broadcastUpdate(final String action, final String strMsg , final boolean isTrue) {
		final Intent intent = new Intent(action);
		intent.putExtra(ActionExtraData, strMsg);
		intent.putExtra(ActionExtraData_Bool, isTrue);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		sendBroadcast(intent);
	}

    /**
     * Lists the four service actions that mUIEventReceiver handles. onCreate registers it only
     * with LocalBroadcastManager.
     */
    private static IntentFilter mUIEventFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ActionGattDisconnected);
        intentFilter.addAction(BluetoothLeService.ActionGattConnected);
        intentFilter.addAction(BluetoothLeService.ActionGattServicesDiscovered);
        intentFilter.addAction(BluetoothLeService.ActionPinoutAuthenticated);
        return intentFilter;
    }

    /**
     * Lets a client bound in the same process cast the IBinder from onBind and call service
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	/**
	 * Because closeAll also empties the shared device list, a later connect creates a fresh
	 * BlePinoutInfo for each device.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Release all GATT resources when the UI unbinds from the service.
		closeAll();
		return super.onUnbind(intent);
	}

    /**
     * Returned for every bind, so all clients share this one service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        // -----------------------------------------------------
        // Init BlePinoutInfoList
        // -----------------------------------------------------
        BlePinoutInfoMgr.InitAccessedInfo();
        // Aliases the manager's list after InitAccessedInfo, so InitAccessedInfo must run first or
        // mPinoutList would point at a stale or null list.
        mPinoutList = BlePinoutInfoMgr.accessedInfoList;
        // -----------------------------------------------------
        // Register UI listener: the service's own actions from within the app only, the adapter state from the system
        // -----------------------------------------------------
        LocalBroadcastManager.getInstance(this).registerReceiver(mUIEventReceiver, mUIEventFilter());
        // The same receiver object is registered a second time with the system for adapter on/off
        // changes; onDestroy unregisters both registrations.
        registerReceiver(mUIEventReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // -----------------------------------------------------
        // Init timer
        // -----------------------------------------------------
        final Handler checkDevicesStatusRHandler = new Handler();
        // Re-posts itself every 3 s while BlePinoutInfoMgr.bIsActivityBG is true and every 1 s
        // otherwise. It stops re-posting once mServiceIsDestroyed is set.
        final Runnable checkDevicesStatusRunnable = new Runnable() {
            @Override
            public void run(){
                if (mServiceIsDestroyed) {
                    Log.d(getTag(), "Timer thread cancel (checkDevicesRunningStatus)");
                }
                else
                {
                    // Timeouts are handled before running status, so any device torn down in this
                    // tick is already marked disconnected when exposures are checked.
                    checkDeviceConnectionTimeout();
                    checkDevicesRunningStatus(true);
                    if(BlePinoutInfoMgr.bIsActivityBG)
                        checkDevicesStatusRHandler.postDelayed(this, 3000);
                    else
                        checkDevicesStatusRHandler.postDelayed(this, 1000);
                }
            }
        };
        // First tick runs 3 s after creation.
        checkDevicesStatusRHandler.postDelayed(checkDevicesStatusRunnable, 3000);

        final Handler updateRssiRHandler = new Handler();
        // Polls the RSSI of one device per tick, every 3 s, with the first tick 5 s after
        // creation. It stops once the service is destroyed.
        final Runnable updateRssiRunnable = new Runnable() {
            @Override
            public void run(){
                if (mServiceIsDestroyed) {
                    Log.d(getTag(), "Timer thread cancel (updateDevicesRssi)");
                }
                else
                {
                    updateDevicesRssi();
                    updateRssiRHandler.postDelayed(this, 3000);
                }
            }
        };
        updateRssiRHandler.postDelayed(updateRssiRunnable, 5000);
    }

    @Override
    public void onDestroy() {
        // Removes any pending delayed scan start before stopping the scan, so a queued start
        // cannot restart scanning after destruction.
        startPinoutScanHandler.removeCallbacks(startPinoutScanRunnable);
        stopPinoutScan();
        unregisterReceiver(mUIEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUIEventReceiver);
        // The flag is set last; the timers see it on their next tick and stop re-posting.
        mServiceIsDestroyed = true;
    }


    /**
     * One callback object serves every connection. Each method finds the device's BlePinoutInfo by
     * looking up gatt.getDevice().getAddress() in BlePinoutInfoMgr.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
         * @param gatt GATT client
         * @param status Status of the connect or disconnect operation. BluetoothGatt#GATT_SUCCESS if the operation succeeds.
         * @param newState Returns the new connection state. Can be one of {@link BluetoothProfile#STATE_DISCONNECTED} or {@link BluetoothProfile#STATE_CONNECTED}
        */
        @Override
        public synchronized void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// -----------------------------------------------------
			// From [gatt] address to get [info]
			// -----------------------------------------------------
			final BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(gatt.getDevice().getAddress());

			// On connect, a device with no BlePinoutInfo entry is disconnected at once. Otherwise
			// the gatt is stored, the device moves to authenticating, ActionGattConnected is
			// broadcast (the receiver drops the address from the scanned list) and service
			// discovery starts.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if(info == null) {
					Log.e(getTag(), "info is nll, gatt is "+(gatt == null? "null": gatt.toString()));
                    if (gatt != null)
    					gatt.disconnect();
					return;
				}
				info.setGatt(gatt);
				if(info.mGatt == null) {
					Log.e(getTag(), "STATE_CONNECTED, but gatt is null");
                    if (info.mGatt != null)
    					info.mGatt.disconnect();
					return;
				}
				Log.i(getTag(), "STATE_CONNECTED: "+gatt.getDevice().getAddress()+newState);
				// -----------------------------------------------------
				// Start service discovery
				// -----------------------------------------------------
				if(info != null) {
					info.setAuthenticating();
				}
				// The discovery result arrives in onServicesDiscovered, which triggers
				// authentication through the receiver.
				broadcastUpdate(ActionGattConnected, gatt.getDevice().getAddress());
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// On disconnect, the stored gatt is closed and cleared, or the callback's own gatt
				// is closed when none is stored, so the connection object is released either way.
				Log.d(getTag(), "STATE_DISCONNECTED: " + gatt.getDevice().getAddress() + "state:" + newState);
				// -----------------------------------------------------
				// close GATT
				// -----------------------------------------------------
				if (info != null && info.mGatt != null) {
					info.mGatt.close();
					info.mGatt = null;
				} else if (gatt != null) {
					gatt.close();
				}
				if (info != null) {
					// The broadcast is sent before setDisconnected so that isAuthenticated() still
					// reports the state from before the drop. The receiver needs that to decide on
					// a loss notification.
					broadcastUpdate(ActionGattDisconnected, gatt.getDevice().getAddress(), info.isAuthenticated());
					info.setDisconnected(false);
				}
			} else {
				// Intermediate states such as connecting or disconnecting are only logged.
				Log.d(getTag(), "Unknown State: "+gatt.getDevice().getAddress()+"state:"+newState);
				return;
			}

        }

        // -----------------------------------------------
        // Callback invoked when the remote services have been discovered.
        // -----------------------------------------------
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure no broadcast is sent, so the passkey exchange is not started from here
            // for this device.
            if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(getTag(), "onServicesDiscovered received: " + gatt.getDevice().getName());
				broadcastUpdate(ActionGattServicesDiscovered, gatt.getDevice().getAddress());
			} else {
                Log.w(getTag(), "onServicesDiscovered received: " + status);
            }
        }

        // -----------------------------------------------
        // Callback reporting the result of a characteristic read operation.
        // -----------------------------------------------
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Clearing the busy flag releases the waiting readCharacteristic loop. The
            // characteristic is kept only on success, so after a failed read the waiter finds null
            // and returns null.
            mGattCallbackStatus = status;
            mIsReadCharacterBusy = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mReadCharacteristic = characteristic;
            }
        }

        // -----------------------------------------------
        // Callback triggered as a result of a remote characteristic notification.
        //@param gatt GATT client
        //@param characteristic Characteristic that has been updated as a result of a remote notification event.
        // -----------------------------------------------
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only notifications from the security characteristic are handled; notifications from
            // any other characteristic are ignored.
            if(UUIDSystemSettingCharacter_SecurityNotify.equals(characteristic.getUuid())) {
                final BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(gatt.getDevice().getAddress());
                if(info != null) {
                    info.setConnected();
                    Log.d(getTag(), "Authentication OK "+gatt.getDevice().getName());
					broadcastUpdate(ActionPinoutAuthenticated, gatt.getDevice().getAddress());
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // Ends the wait in setNotification whatever the status is.
            mIsWriteDescriptorBusy = false;
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.w(getTag(), "onReliableWriteCompleted");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(getTag(),  gatt.getDevice().getName()+" Status:"+status+"  ["+getHexString(characteristic.getValue())+"]");
            // Ends the wait in _writeCharacteristic. Failed writes are also recorded through
            // CloudLog with the characteristic UUID and the value.
            mIsWriteCharacterBusy = false;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                CloudLog.AddBleTxFailLog(status, characteristic.getUuid().toString(), characteristic.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Stores the RSSI on the device entry and re-evaluates loss prevention. The status
            // argument is not checked.
            final BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(gatt.getDevice().getAddress());
            if(info != null) {
                info.mRSSI = rssi;
                checkRssiForLossPrevention(info);
            }
        }
    };

	// -------------------------------------------
	// UI broadcast handler
	// -------------------------------------------
	private final BroadcastReceiver mUIEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            if (ActionGattDisconnected.equals(action)) {
                // A NotFound loss notification is considered only when the device had been
                // authenticated. In every disconnect case scanning is restarted.
                String address = intent.getStringExtra(ActionExtraData);
                Boolean isOldStateConnected = intent.getBooleanExtra(ActionExtraData_Bool, false);
                if(isOldStateConnected)
                    updateLossInfo4Disconnect(BlePinoutInfoMgr.GetAccessedInfo(address));
                startPinoutScan(ScanPeriod_AfterDisconnect);
            }
            else if(ActionGattConnected.equals(action)) {
                String address = intent.getStringExtra(ActionExtraData);
                // A connected device is removed from the scanned list, so it is no longer offered
                // as a new device.
                BlePinoutInfoMgr.RemoveScannedDevice(address);
            } else if (ActionGattServicesDiscovered.equals(action)) {
				String address = intent.getStringExtra(ActionExtraData);

				// -----------------------------------------------
				// Bonding to devices
				// -----------------------------------------------
                BlePinoutInfoMgr.RemoveScannedDevice(address);
				// Starts the passkey exchange synchronously inside onReceive; it waits on a GATT
				// read and write. A false result, meaning the device entry, gatt or passkey read
				// was missing, disconnects the device.
				if(BlePinoutInfoMgr.gBleService != null) {
                    if (BlePinoutInfoMgr.gBleService.pinoutEnhancedAuthentication(address) == false) {
                        BlePinoutInfoMgr.gBleService.disconnect(address);
                    }
                }

            } else if(ActionPinoutAuthenticated.equals(action)) {
                final String address = intent.getStringExtra(ActionExtraData);
                BlePinoutInfoMgr.RemoveScannedDevice(address);
				// -----------------------------------------------
				// Get device information and blink the LED on device several times
				// (off the main thread: the GATT waits and the sleeps last seconds)
				// -----------------------------------------------
				if(BlePinoutInfoMgr.gBleService != null) {
					// The device-info reads, blinks and sleeps run on a new thread, because the
					// GATT waits and the 500 ms pauses would block the receiver for seconds.
					new Thread(new Runnable() {
						@Override
						public void run() {
							BlePinoutInfo info = BlePinoutInfoMgr.gBleService.readDeviceInfoAll(address);
							if(info != null) {
								// Blinks the LED three times, 500 ms apart, then starts GPS on the
								// device if the app setting enables it or stops it otherwise.
								for(int i = 0; i < 3; i++){
									BlePinoutInfoMgr.gBleService.blinkPinoutLed(info);
									if(i == 3) return;
									try{Thread.sleep(500);}catch(InterruptedException e){}
								}
								// --------
								// Start GPS
								// --------
								if(AppStatusMgr.gIsEnablePinoutGps)
								{
									BlePinoutGpsInfo blePinoutGpsInfo = new BlePinoutGpsInfo();
									blePinoutGpsInfo.send2Pinout(info);
								} else {
									BlePinoutGpsInfo.stopPinoutGps(info);
								}
							}
						}
					}).start();
				}
			}
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Adapter on: any scan is stopped after 3 s and a new one starts after 6 s, so the
                // stop always runs first. Adapter off: pending connections and authentications are
                // torn down. Other states are ignored.
                int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (status) {
                    case BluetoothAdapter.STATE_ON:
                        Log.w(getTag(), "BluetoothAdapter.STATE_ON");
                        stopPinoutScanWithDelay(3000L);
                        startPinoutScanWithDelay(6000);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(getTag(), "BluetoothAdapter.STATE_OFF");
                        cancelConnectingDevice();
                        break;
                }
            }
        }
    };

    /**
     * Safe to call again: the managers are fetched once, while the adapter is re-read on every
     * call. Returns false if either the BluetoothManager or the adapter is unavailable.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(getTag(), "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(getTag(), "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    // -----------------------------------------------------------
    // Scan Pinout
    // -----------------------------------------------------------
    private final Handler startPinoutScanHandler = new Handler();
    /**
     * Posted by startPinoutScanWithDelay and removed in onDestroy.
     */
    private final Runnable startPinoutScanRunnable = new Runnable() {
        @Override
        public void run(){
            startPinoutScan(0);
        }
    };
    /**
     * Removing the pending runnable first collapses repeated calls into one start, and the delay
     * of the last call wins.
     */
    public void startPinoutScanWithDelay(long delay) {
        Log.d(getTag(), "");
        startPinoutScanHandler.removeCallbacks(startPinoutScanRunnable);
        startPinoutScanHandler.postDelayed(startPinoutScanRunnable, delay);
    }

    public void startPinoutScan(long scanPeriod) {
        // Does nothing without Bluetooth permission or while the adapter is null or disabled. When
        // startLeScan fails, it stops the scan and schedules another try in 3 s, which repeats
        // until a start succeeds or a precondition fails.
        if (PinoutPermissionRequester.IsBluetoothPermissionEnable(getApplicationContext()) ==  false) {
            Log.e(getTag(), "No Bluetooth permisstion");
            return;
        }
		// -----------------------------------------------------
		// Check ble status
		// -----------------------------------------------------
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Log.d(getTag(), "Bluetooth adapter is disabled");
			return;
		}
        // -----------------------------------------------------
        // Start new scan
        // -----------------------------------------------------
        Log.d(getTag(), "mIsScanning:"+mIsScanning);
		if (mIsScanning == false) {
            if(mBluetoothAdapter.startLeScan(mLeScanCallback) == true) {
                mIsScanning = true;
            } else {
                Log.d(getTag(), "startLeScan() fail");
                stopPinoutScan();
                startPinoutScanWithDelay(3000);
            }
		}
	}

	/**
	 * Posted by stopPinoutScanWithDelay; it is not removed in onDestroy.
	 */
	private final Handler stopPinoutScanHandler = new Handler();
	private final Runnable stopPinoutScanRunnable = new Runnable() {
		@Override
		public void run(){
			stopPinoutScan();
		}
	};
	/**
	 * Like startPinoutScanWithDelay, repeated calls collapse into one pending stop.
	 */
	public void stopPinoutScanWithDelay(long delay) {
        Log.d(getTag(), "");
		stopPinoutScanHandler.removeCallbacks(stopPinoutScanRunnable);
		stopPinoutScanHandler.postDelayed(stopPinoutScanRunnable, delay);
	}

	/**
	 * Unlike startPinoutScan, this only needs a non-null adapter, so it still calls stopLeScan
	 * when Bluetooth is off. It clears mIsScanning unconditionally.
	 */
	public void stopPinoutScan() {
        if (PinoutPermissionRequester.IsBluetoothPermissionEnable(getApplicationContext()) ==  false) {
            Log.e(getTag(), "No Bluetooth permisstion");
            return;
        }
		// -----------------------------------------------------
		// Check ble status
		// -----------------------------------------------------
		if (mBluetoothAdapter == null) {
			Log.d(getTag(), "Bluetooth adapter is disabled");
			return;
		}
        Log.d(getTag(), "mIsScanning:"+mIsScanning);
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mIsScanning = false;
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Devices without a name are skipped. The "PINOUT" prefix test is case-sensitive, and
		// matches are recorded with their address, name and RSSI.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			String name = device.getName();
			if(name != null) {
				if(name.startsWith("PINOUT")) {
                    BlePinoutInfoMgr.AddScannedDevice(device.getAddress(), device.getName(), rssi);
				}
			}
		}
	};

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The connection result
	 *   is reported asynchronously through the
	 *   {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *   callback.
	 */
	public synchronized boolean connect(final String address) {
		// -----------------------------------------------------
		// Check necessary values
		// -----------------------------------------------------
		if (mBluetoothAdapter == null || address == null) {
			Log.w(getTag(), "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// The cases are tried in order: already connected, connect timeout, existing gatt still in
		// progress or reusable, and finally a brand-new connection.
		BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(address);
		// -----------------------------------------------------
		// Check last connection status
		// -----------------------------------------------------
		if(info != null && info.isBleConnected()) {
            // An already connected device counts as success without any GATT call.
            Log.w(getTag(), "scaned in connected status");
            return true;
        }

		// -----------------------------------------------------
		// Timeout to recovery
		// -----------------------------------------------------
		if (info != null && info.isBleConnectTimeout()) {
			// After a connect timeout, the old gatt is torn down, the device is marked
			// disconnected and scanning restarts. True is returned although no new attempt is
			// started.
			info.mGatt.disconnect();
			info.mGatt.close();
			info.mGatt = null;
			info.setDisconnected(false);
			startPinoutScan(0);
			return true;
		}

		// -----------------------------------------------------
		// Reconnect exist device
		// -----------------------------------------------------
		if (info != null && info.mGatt != null) {
			// While an attempt or authentication is in progress, the system's GATT device lists
			// are only logged for diagnosis. The pending attempt is left untouched and true is
			// returned.
			if(info.isConnecting() || info.isAuthenticating()) {
				Log.d(getTag(), "connecting...");
                List<BluetoothDevice> devs = mBluetoothManager.getDevicesMatchingConnectionStates(
                        BluetoothProfile.GATT,
						new int[]{
								BluetoothProfile.STATE_DISCONNECTED});
				for(BluetoothDevice o: devs) {
                    Log.w(getTag(), "disconnected: "+o.getName()+","+o.getBondState()+", "+o.toString());
                }
				devs = mBluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT,
						new int[]{
								BluetoothProfile.STATE_CONNECTING});
				for(BluetoothDevice o: devs) {
					Log.w(getTag(), "connecting: "+o.getName()+","+o.getBondState()+", "+o.toString());
				}
				devs = mBluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT,
						new int[]{
								BluetoothProfile.STATE_DISCONNECTING});
				for(BluetoothDevice o: devs) {
					Log.w(getTag(), "disconnecting: "+o.getName()+","+o.getBondState()+", "+o.toString());
				}
				return true;
			}
			// Previously connected device.  Try to reconnect.
			Log.d(getTag(), "Trying to use an existing mBluetoothGatt for connection.");
			// Reuses the existing gatt. If connect() fails, the gatt is released, the device is
			// marked disconnected, scanning restarts and false is returned.
			if (info.mGatt.connect()) {
				info.setConnecting();
				return true;
			} else {
				Log.d(getTag(), "connect() fail.");
				info.mGatt.disconnect();
				info.mGatt.close();
				info.mGatt = null;
				info.setDisconnected(false);
				startPinoutScan(0);
				return false;
			}
		}

		// -----------------------------------------------------
		// Check feasible of creating new BluetoothGatt connection
		// -----------------------------------------------------
		if(mBluetoothAdapter == null) {
			return false;
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null ) {
			Log.w(getTag(), "Device not found.  Unable to connect.");
			return false;
		}

		// -----------------------------------------------------
		// Create a new connection
		// -----------------------------------------------------
		Log.d(getTag(), "Trying to create a new connection.");
		// autoConnect is false, so this is a direct attempt. Its outcome arrives later in
		// mGattCallback.onConnectionStateChange.
		BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
		if(gatt == null) {
			Log.w(getTag(), "connectGatt() fail.");
			return false;
		}

		// A new device gets a fresh entry appended to the shared list and is removed from the
		// scanned list. A known device keeps its entry but gets the new gatt.
		if(info == null) {
			info = new BlePinoutInfo(gatt);
			info.setConnecting();
			mPinoutList.add(info);
            BlePinoutInfoMgr.RemoveScannedDevice(address);
		} else {
			info.setGatt(gatt);
			info.setConnecting();
		}

		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		// Requests a disconnect on every stored gatt. onConnectionStateChange then closes each one
		// and marks it disconnected.
		if (mBluetoothAdapter == null) {
			Log.w(getTag(), "BluetoothAdapter not initialized");
			return;
		}
		if(mPinoutList != null) {
			for (BlePinoutInfo o : mPinoutList) {
				if (o.mGatt != null) {
					o.mGatt.disconnect();
				}
			}
		}
	}

	public void disconnect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(getTag(), "BluetoothAdapter not initialized or unspecified address.");
            return;
		}

		if(mPinoutList == null)
			return;

		for (BlePinoutInfo o : mPinoutList) {
			// Matches entries by the address of their gatt's device, so an entry without a gatt is
			// skipped.
			if (o.mGatt != null && address.equals(o.mGatt.getDevice().getAddress())) {
				o.mGatt.disconnect();
			}
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close(String address) {
		if(mPinoutList == null || address == null)
			return;

		// Closes the entry's gatt without disconnecting first and without changing the entry's
		// state or its mGatt reference.
		final BlePinoutInfo tmpInfo = BlePinoutInfoMgr.GetAccessedInfo(address);
		if(tmpInfo != null && tmpInfo.mGatt != null) {
			tmpInfo.mGatt.close();
		}
	}

	public void close(BlePinoutInfo info) {
		// Disconnects first only when the device reports a BLE connection, then closes the gatt
		// and clears the reference.
		if(mPinoutList == null || info == null || info.mGatt == null) return;
		if(info.isBleConnected())
			info.mGatt.disconnect();
		info.mGatt.close();
		info.mGatt = null;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public synchronized void closeAll() {
		// Closes every gatt and removes every entry. Since the list is shared, BlePinoutInfoMgr
		// sees it empty too.
		if(mPinoutList != null) {
			for (BlePinoutInfo o : mPinoutList) {
				if (o.mGatt != null)
					o.mGatt.close();
			}
			Iterator<BlePinoutInfo> iter = mPinoutList.iterator();
			while(iter.hasNext()) {
				BlePinoutInfo tmpInfo = iter.next();
				if (tmpInfo.mGatt != null)
					tmpInfo.mGatt.close();
				iter.remove();
			}
			if(mPinoutList.size() != 0)
				Log.e(getTag(), "gatt has been closed, but mPinoutList.size() != 0");
		}
	}

	public synchronized void checkDevicesRunningStatus(boolean withNotification) {
		// -----------------------------------------------------
		// Get diffrent status
		// -----------------------------------------------------
        if(mPinoutList == null) return;
		boolean isNeedNotification = false;
        // Notifications are posted only when the exposure setting is on and the activity is in the
        // background.
        if(AppStatusMgr.gIsEnableSettingNotifyExposure && BlePinoutInfoMgr.bIsActivityBG) isNeedNotification = true;
        long selectGroup = BlePinoutInfoMgr.GetSelectedGroup();
		boolean isUpdated = false;
        for(BlePinoutInfo o: mPinoutList) {
            if(o == null || o.getRunningInfo() == null)
                continue;
            PinoutAssert.ASSERT(o.getRunningInfo() != null);

            // Entries with a zero start or end time are skipped. For example
            // shutterStart_LongExposure passes endTime 0, so long exposures never finish here and
            // end through shutterStop instead.
            if(o.getRunningInfo().mEventEndTime == 0
                    || o.getRunningInfo().mEventStartTime == 0)
                continue;
            // The start notification uses the start time plus the start delay: start 10000 with
            // startDelay_2_5 2000 makes it due after 12000.
            long startTime = o.getRunningInfo().mEventStartTime + o.getRunningInfo().startDelay_2_5;
            if(System.currentTimeMillis() >= o.getRunningInfo().mEventEndTime)
            {
                if (isNeedNotification)
                {
                    setNotification(o.getRunningInfo().mStatus.toString() + " " + getString(R.string.notification_msg_exposure_stop));
                }
                // When the finished device belongs to the selected group, the selection is cleared
                // and the local copy is zeroed, so later devices in the same pass do not clear it
                // again.
                if(selectGroup != 0
                        && o.getGroupID() == selectGroup)
                {
                    BlePinoutInfoMgr.SetSelectedGroup(0);
                    selectGroup = 0;
                }
                // Check
                if(o.isRunning()) {
                    o.setChecked(true);
                }
                else if(o.isBleConnected() == false){
                    o.setDisconnected(true);
                }
                isUpdated = true;
            }
            else if(o.getRunningInfo().startDelay_2_5 != 0
                    && System.currentTimeMillis() > startTime)
            {
                // -------------------------------------
                // DoNotification: Start exposure
                // -------------------------------------
                if(isNeedNotification && o.mExposeStartNotifyId == 0)
                {
                    // Storing the nonzero notification ID makes the start notification fire once
                    // per run, because it is posted only while the ID is 0.
                    o.mExposeStartNotifyId = setNotification(o.getRunningInfo().mStatus.toString() + " " + getString(R.string.notification_msg_exposure_start));
                }
            }
        }
		// Listeners get one broadcast per pass, however many devices finished.
		if(isUpdated)
			broadcastUpdate(ActionAccessedDeviceRunningStatusChg);
	}

    public synchronized void checkDeviceConnectionTimeout() {
        // Each device whose connect or authentication has timed out is disconnected, closed,
        // cleared and marked disconnected. Scanning is restarted after every such device.
        for(BlePinoutInfo o: mPinoutList) {
            if(o != null) {
				if (o.isBleConnectTimeout() || o.isAuthenticateTimeout()) {
					o.mGatt.disconnect();
					o.mGatt.close();
					o.mGatt = null;
					o.setDisconnected(false);
					startPinoutScan(0);
				}
            }
        }
    }

    /**
     * Used when the adapter turns off: in-progress connections and authentications are torn down
     * without restarting the scan.
     */
    public synchronized void cancelConnectingDevice() {
        for(BlePinoutInfo o: mPinoutList) {
            if(o != null && o.mGatt != null) {
                if (o.isConnecting() || o.isAuthenticating()) {
                    o.mGatt.disconnect();
                    o.mGatt.close();
                    o.mGatt = null;
                    o.setDisconnected(false);
                }
            }
        }
    }

    // -----------------------------------------------------------
    // BlePinoutInfoMgr Rssi
    // -----------------------------------------------------------
    int mRssiReadIndex = 0;
    /**
     * Round-robin over the list, one device per call. The index moves before use, so with three
     * devices the reads go to 1, 2, 0, 1 and so on, and with one device the index always wraps to
     * 0.
     */
    private void updateDevicesRssi() {
        if(mPinoutList.size() == 0) return;
        mRssiReadIndex++;
        if(mRssiReadIndex < 0
                || mRssiReadIndex >= mPinoutList.size())
            mRssiReadIndex = 0;
        BlePinoutInfo info = mPinoutList.get(mRssiReadIndex);
        if (info != null && info.mGatt != null) {
            info.mGatt.readRemoteRssi();
			// The broadcast is sent right after the request, before onReadRemoteRssi stores the
			// new value, so listeners read the previous RSSI.
			broadcastUpdate(ActionAccessedDeviceRssiUpdate);
        }
    }

    /**
     * Setting 2 turns loss checks off. Otherwise accuracy below 30 clears the loss state. With the
     * default tx power, rssi -70 gives about 3.5, and about -93 is where it reaches 30. Only
     * setting 0 also notifies above 50, about rssi -99 or weaker. Readings between leave the state
     * unchanged.
     */
    void checkRssiForLossPrevention(final BlePinoutInfo info) {
        if(info == null) return;
		if(AppStatusMgr.gSettingsValueLossPrevention != 2)
		{
			info.mLossInfo.mAccuracy = CalculateAccuracy(info.mRSSI);
			if(info.mLossInfo.mAccuracy < 30)
            {
                CancelNotifyLossStatus(info);
            }
            else if(AppStatusMgr.gSettingsValueLossPrevention == 0
                    && info.mLossInfo.mAccuracy > 50.0) {
                notifyLossStatus(info, BlePinoutInfo.LossStatus.DistanceLargerThen50);
            }
        }
    }

    /**
     * Only reports NotFound when the device is still not connected when the disconnect broadcast
     * is handled.
     */
    void updateLossInfo4Disconnect(BlePinoutInfo info) {
        if(info == null) return;
        if(info.isBleConnected() == false) {
            notifyLossStatus(info, BlePinoutInfo.LossStatus.NotFound);
        }
    }

    /**
     * Broadcasts first, then resets the status. If a notification is showing, it is cancelled and
     * the notified status reset, so a later far or not-found state can notify again.
     */
    private void CancelNotifyLossStatus(BlePinoutInfo info) {
        if(info == null) return;
        broadcastUpdate(ActionAccessedDeviceLossInfoUpdate);
        info.mLossInfo.mStatus = BlePinoutInfo.LossStatus.DistanceLessThen30;
        if(info.mLossInfo.notificationID != 0) {
            mNotificationManager.cancel(info.mLossInfo.notificationID);
            info.mLossInfo.mNotifiedStatus = BlePinoutInfo.LossStatus.DistanceLessThen30;
            info.mLossInfo.notificationID = 0;
        }
    }

    /**
     * Only a status different from the last notified one does anything beyond storing mStatus.
     * Time and location are recorded and persisted, any old notification is cancelled (which
     * resets mStatus), then both statuses are set again before the new notification is posted.
     */
    private void notifyLossStatus(BlePinoutInfo info, BlePinoutInfo.LossStatus status) {
        if(info == null) return;

        info.mLossInfo.mStatus = status;
        if(info.mLossInfo.mStatus != info.mLossInfo.mNotifiedStatus) {
            info.mLossInfo.mUpdateTime = System.currentTimeMillis();
            if(GPSLocation.gCurrentLocation != null) {
                info.mLossInfo.mLatitude = GPSLocation.gCurrentLocation.getLatitude();
                info.mLossInfo.mLongitude = GPSLocation.gCurrentLocation.getLongitude();
            }
            PinoutDevInfoMgr.updateItem(info);

            if(info.mLossInfo.mStatus == BlePinoutInfo.LossStatus.DistanceLargerThen50) {
                CancelNotifyLossStatus(info);
                info.mLossInfo.mStatus = info.mLossInfo.mNotifiedStatus = status;
                info.mLossInfo.notificationID = setNotification("The distance to " + info.mDevInfo.mName + " is more than 50 meters.");
                broadcastUpdate(ActionAccessedDeviceLossInfoUpdate);
            }
            else if(info.mLossInfo.mStatus == BlePinoutInfo.LossStatus.NotFound) {
                CancelNotifyLossStatus(info);
                info.mLossInfo.mStatus = info.mLossInfo.mNotifiedStatus = status;
                info.mLossInfo.notificationID = setNotification("Can not find " + info.mDevInfo.mName);
                broadcastUpdate(ActionAccessedDeviceLossInfoUpdate);
            }
        }
    }

    public static double CalculateAccuracy(double rssi){
        // Uses -59 as the tx power, so rssi -59 gives a ratio of 1.0 and 0.89976 + 0.111, about
        // 1.01.
        return CalculateAccuracy(-59, rssi);
    }
    /**
     * A ratio below 1 (a signal stronger than txPower) uses ratio^10, e.g. rssi -50 gives about
     * 0.19. Larger ratios use the scaled 7.7095 power. Any rssi of 0 or above returns -1, which
     * checkRssiForLossPrevention treats as below 30.
     */
    public static double CalculateAccuracy(int txPower, double rssi) {
        if (rssi < 0) {
            double ratio = rssi*1.0/txPower;
            if (ratio < 1.0) {
                return Math.pow(ratio,10);
            }
            else {
                return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
            }
        }
        // if we cannot determine accuracy, return -1.
        return -1;
    }

    /**
     * Notification
     */
    private int setNotification(final String msg) {
        // Every notification opens HomeActivity through one PendingIntent with request code 0 and
        // FLAG_UPDATE_CURRENT, so all of them share that intent.
        Intent pIntent = new Intent(this, HomeActivity.class);
        pIntent.setAction("intent_action");
        pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification notify = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Pinout")
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .getNotification();

        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // Each notification gets the next counter value, so notifications never replace each other
        // and can be cancelled by the returned ID.
        int id = notification_counter++;
        mNotificationManager.notify(id, notify);

        //Turn on Screen
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquiring and at once releasing a wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen
        // on briefly without keeping it on.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wakeLock.acquire();
        wakeLock.release();

        return id;
    }

	// -----------------------------------------------------------
	// BLE Tools
	// -----------------------------------------------------------

    public final String getName(final String address) {
        // Returns the stored name from the device entry, or null for a null or unknown address.
        if (address == null) {
            Log.w(getTag(), "null");
            return null;
        }
        final BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(address);
        if(info == null) {
            Log.w(getTag(), "null");
            return null;
        }
        return info.mDevInfo.mName;
    }

    /**
     * With no group selected, the names of checked devices are listed; otherwise the names of all
     * devices in the selected group. An empty list means no match.
     */
    public final List<String> getName() {
        final long groupID = BlePinoutInfoMgr.GetSelectedGroup();
        List<String> nameList = new ArrayList<String>();
        if(groupID == 0) {
            for(BlePinoutInfo o: mPinoutList) {
                if(o.isChecked())
                    nameList.add(o.mDevInfo.mName);
            }
        }
        else {
            for(BlePinoutInfo o: mPinoutList) {
                if(o.getGroupID() == groupID)
                    nameList.add(o.mDevInfo.mName);
            }
        }
        return nameList;
    }

    // -----------------------------------------------------------
    // Security Handling
    // -----------------------------------------------------------
	// Key for passkey encryption
	static final long[] encryptKey = {0x00000000L, 0x00000000L, 0x00000000L, 0x00000000L};
	/**
	 * Keeps the low 32 bits as a non-negative value, e.g. -1 becomes 4294967295.
	 */
	public static long long2Uint32(long n) {
		return (n & 0xffffffffL);
	}

	/**
	 * Runs 32 rounds of add, shift and XOR mixing on two 32-bit words seeded from the passkey and
	 * the delta constant, masking to 32 bits after each step. Only the left word is returned, as 4
	 * little-endian bytes: 0x11223344 becomes {0x44, 0x33, 0x22, 0x11}.
	 */
	public static byte[] EncryptPasskey(long passKey) {
		long sum = 0L;
		long delta =  0x9e3779b9L;
		long n = 32L;
		long left = long2Uint32(passKey);
		long right = long2Uint32(delta);
		for(long i = 0; i < n; i++) {
			sum = long2Uint32(sum + delta);
			left = long2Uint32((left + (long2Uint32(long2Uint32(right << 4) + encryptKey[0])
									^ long2Uint32(right + sum)
									^ long2Uint32(long2Uint32(right >>> 5) + encryptKey[1]))));
			right = long2Uint32((right + (long2Uint32(long2Uint32(left << 4) + encryptKey[2])
									^ long2Uint32(left + sum)
									^ long2Uint32(long2Uint32(left >>> 5) + encryptKey[3]))));
		}
		byte[] ret = new byte[4];
		ret[0] = (byte)(left & 0xffL);
		ret[1] = (byte)((left >>> 8) & 0xffL);
		ret[2] = (byte)((left >>> 16) & 0xffL);
		ret[3] = (byte)((left >>> 24) & 0xffL);
		return ret;
	}

	public boolean pinoutEnhancedAuthentication(final String address) {
		final BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(address);
        if(info == null) {
			Log.w(getTag(), "null");
            return false;
        }
		return pinoutEnhancedAuthentication(info);
	}

	/**
	 * Notifications on the security characteristic are enabled before the passkey is read, so the
	 * device's confirmation can be delivered to onCharacteristicChanged. True only means the
	 * answer was sent; acceptance arrives later as that notification.
	 */
	public boolean pinoutEnhancedAuthentication(final BlePinoutInfo info) {
		if(info == null) {
			Log.w(getTag(), "info is null");
			return false;
		}
		if(info.mGatt == null) {
			Log.w(getTag(), "info.mGattt is null");
			return false;
		}
		setNotification(info, UUIDSystemSettingService, UUIDSystemSettingCharacter_SecurityNotify, true);
		BluetoothGattCharacteristic characteristic = readData(info, UUIDSystemSettingService, UUIDSystemSettingCharacter_PasskeyChar);
		if (characteristic == null) {
			Log.w(getTag(), "characteristic is null");
			return false;
		}

		byte[] value = characteristic.getValue();
		long tmpValue = 0;
		for(int i = 0; i < value.length; i++) {
			// Assembles the bytes little-endian: {0x01, 0x02} gives 0x0201 = 513.
			tmpValue += (value[i] & 0xffL) << (i*8);
		}
		byte[] encrypt = EncryptPasskey(tmpValue);
		Log.d(getTag(), getHexString(value));
		Log.d(getTag(), getHexString(encrypt));
		// The 4-byte answer is written through sendData, which waits for mBleLock and the write
		// callback.
		sendData(info, UUIDSystemSettingService, UUIDSystemSettingCharacter_SecurityChar, encrypt);
		return true;
	}

    // -----------------------------------------------------------
    // Device description
    // -----------------------------------------------------------
    public BlePinoutInfo readDeviceInfoAll(final String address) {
        // Reads the four device-information strings one after another; any that fail become null.
        // The current location is stored and the entry is persisted before the task check.
        final BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(address);
        if(info == null) {
            Log.w(getTag(), "null");
            return null;
        }
        info.mDevInfo.mModel = readDeviceInfo(info, UUIDDeviceInformationCharacter_Model);
        info.mDevInfo.mSerial = readDeviceInfo(info, UUIDDeviceInformationCharacter_Serial);
        info.mDevInfo.mFirmware = readDeviceInfo(info, UUIDDeviceInformationCharacter_Firmware);
        info.mDevInfo.mManufacturer = readDeviceInfo(info, UUIDDeviceInformationCharacter_Manufacturer);
        if(GPSLocation.gCurrentLocation != null) {
            info.mLossInfo.mLatitude = GPSLocation.gCurrentLocation.getLatitude();
            info.mLossInfo.mLongitude = GPSLocation.gCurrentLocation.getLongitude();
        }
        PinoutDevInfoMgr.updateItem(info);
        // --------------------------------------
        // Check task finished or not
        // --------------------------------------
        final BlePinoutRunningInfo parameter = info.getRunningInfo();
        // If the device's current task ID differs from the one saved with the running info, the
        // run is treated as ended and the device returns to the checked state. Because a failed
        // status read yields 0, a failed read also ends any run whose saved ID is nonzero.
        if(parameter != null) {
            short taskID = readShutterStatusID(info);
            Log.d(getTag(), "local task id: "+taskID+"  pinout task id:"+parameter.taskID_0_1);
            if(parameter.taskID_0_1 != taskID && info.isAuthenticated()) {
                Log.d(getTag(), "Clear running info");
                info.setChecked(true);
            }
        }
        return info;
    }

    /**
     * Null is returned when the read fails, the value is null, or nothing is left after one
     * trailing NUL is removed.
     */
    public String readDeviceInfo(final BlePinoutInfo info, UUID characteristic) {
        if (info == null) {
            Log.w(getTag(), "null");
            return null;
        }

        BluetoothGattCharacteristic tmpCharacteristic = readData(info, UUIDDeviceInformationService, characteristic);
        if(tmpCharacteristic == null) {
            Log.w(getTag(), "null");
            return null;
        }
        Log.d(getTag(), "characteristic"+tmpCharacteristic);
        final String strValue = tmpCharacteristic.getStringValue(0);
        if(strValue == null) {
            Log.w(getTag(), "null");
            return null;
        }
        String ret = strValue;
        if(strValue.charAt(strValue.length()-1) == '\0')
            ret = strValue.substring(0, strValue.length()-1);

        if(ret == null || ret.length() == 0) return null;

        Log.d(getTag(), "characteristic.value"+ret);
        return ret;
    }

    // -----------------------------------------------------------
    // Shutter
    // -----------------------------------------------------------
    public short readShutterStatusID(final BlePinoutInfo info) {
        // Returns 0 unless exactly 7 bytes were read, e.g. {0x34, 0x12, ...} gives 0x1234 = 4660.
        short retValue = 0;
        final byte[] value = readShutterStatus(info);
        if(value == null)
            Log.e(getTag(), "value=null");
        else if(value.length != 7)
            Log.e(getTag(), "value.length="+value.length);
        else {
            ByteBuffer byteBuffer = ByteBuffer.wrap(value, 0, 2).order(ByteOrder.LITTLE_ENDIAN);
            retValue = byteBuffer.getShort(0);
        }
        return retValue;
    }

    /**
     * Returns the raw bytes of one synchronous read, or null if the read fails.
     */
    public byte[] readShutterStatus(final BlePinoutInfo info) {
        if (info == null) {
            Log.w(getTag(), "null");
            return null;
        }
        BluetoothGattCharacteristic tmpCharacteristic = readData(info, UUIDShutterService, UUIDShutterCharacter_ShutterStatusNotify);
        if(tmpCharacteristic == null) {
            Log.w(getTag(), "null");
            return null;
        }
        Log.d(getTag(), "characteristic"+tmpCharacteristic);
        return tmpCharacteristic.getValue();
    }

    public boolean blinkPinoutLed(final BlePinoutInfo info) {
        // Writes the single command byte 0x22 to the system-control characteristic. True is
        // returned whenever info is non-null, even if the write is skipped.
        final byte[] Led_Blink_Command = new byte[]{0x22};
		if(info == null) {
			Log.w(getTag(), "info is null");
			return false;
		}
		sendData(info, UUIDSystemSettingService, UUIDSystemSettingCharacter_SystemControl, Led_Blink_Command);
        return true;
    }

    /**
     * Fires one shot on the checked devices without putting them into a running state, with an end
     * time exposureTime ms from now.
     */
    public BlePinoutRunningInfo shutter_OneShutterByExternOperation(int exposureTime)
    {
        long endTime = System.currentTimeMillis() + exposureTime;
        return shutter_OneShutter(0, BlePinoutRunningInfo.Status.SimppleRelease, 0, exposureTime, endTime, false);
    }

    /**
     * Press (bDown true) writes 0x03 and release writes 0x00, both to checked devices on the
     * no-response characteristic from a new thread. Only a press returns running info, and that
     * info is not stored on the devices.
     */
    public BlePinoutRunningInfo shutter_SimpleRelease(final boolean bDown)
    {
        BlePinoutRunningInfo retInfo = null;
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return retInfo;
        }
        final long currentTime = System.currentTimeMillis();
        final byte[] byteCommand = new byte[] {0x3};

        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, bDown);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(bDown) {
                    sendShutterData2CheckedDevices(byteCommand, true, null);
                }
                else
                    sendShutterUpData2CheckedDevices();
            }
        }).start();

        if(bDown)
            retInfo = new BlePinoutRunningInfo(BlePinoutRunningInfo.Status.SimppleRelease, 0, currentTime, 0);

        return retInfo;
    }

    /**
     * Both exposure times and the end time are 0, so buildShutterCommand sends the bare one-byte
     * 0x03 command. The periodic status check never ends this mode.
     */
    public BlePinoutRunningInfo shutterStart_LongExposure(final long startTime) {
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, true);
        return shutterStart(BlePinoutRunningInfo.Status.LongExposure, startTime, 0, 1, 0, 0, 0);
    }

    // Start delay + exposure time
    public BlePinoutRunningInfo shutterStart_TimedRelease(final long startTime, final int exposureTime) {
        // One shot whose exposure time goes in the B field; endTime is startTime + exposureTime.
        long endTime = startTime + exposureTime;
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, true);
        return shutterStart(BlePinoutRunningInfo.Status.TimedRelease, startTime, endTime, 1, 0, 0, exposureTime);
    }

    /**
     * For example interval 3000, 5 shots and startDelay 2000 give an end of start + 2000 + 15000 -
     * 2100 = start + 14900, which is five 900 ms exposures plus four 2100 ms gaps. An interval of
     * 500 is raised to 900, making the gap 0.
     */
    public BlePinoutRunningInfo shutterStart_TimedLapse(final long startTime, final int startDelay, int shutterInterval, final int shutterTimes) {
		// Clamp interval to the minimum
		if(shutterInterval < timedLapseShutterIntervalMin)
			shutterInterval = timedLapseShutterIntervalMin;
		long endTime = startDelay + startTime
                + (shutterInterval * shutterTimes) - (shutterInterval-timedLapseExposureInterval);
		return shutterStart(BlePinoutRunningInfo.Status.TimeLapse, startTime, endTime, shutterTimes, startDelay, shutterInterval-timedLapseExposureInterval, timedLapseExposureInterval);
    }

    public BlePinoutRunningInfo shutterStart_StarTrail(final long startTime, final int delay, final int exposureTime, final int interval, final int shutterTimes) {
		// End is the delay plus shutterTimes exposures and shutterTimes - 1 gaps, e.g. delay 1000,
		// exposure 30000, interval 2000, 3 shots: 1000 + 96000 - 2000 = start + 95000.
		long endTime = startTime + delay + ((exposureTime+interval)*shutterTimes)
				- interval;
		return shutterStart(BlePinoutRunningInfo.Status.StarTrail, startTime, endTime, shutterTimes,delay, interval, exposureTime);
    }

    public BlePinoutRunningInfo shutterStart_BulbRamping(final long startTime, final int delay, final int initialExposureTime, final int finalExposureTime, final int interval, final int shutterTimes) {
        // The per-shot increment is (final - initial) / (shots - 1) with integer division, e.g.
        // 1000 to 5000 over 5 shots gives 1000. With interval 2000 the loop adds 4000, 5000, 6000
        // and 7000 to the first 1000, so the end is start + delay + 23000. A single shot gets
        // increment 0.
        if (shutterTimes < 1)return null;
        // Exposure increment per shot
        long exposureTimeA = (shutterTimes > 1) ? (finalExposureTime - initialExposureTime) / (shutterTimes - 1) : 0;
        long endTime = startTime + delay + initialExposureTime;
        for(int i = 1; i < shutterTimes; i++)
            endTime += initialExposureTime + interval + exposureTimeA*i;
        BlePinoutRunningInfo runningInfo = new BlePinoutRunningInfo(BlePinoutRunningInfo.Status.BulbRamping, System.currentTimeMillis(), startTime, endTime);
        runningInfo.shutterTimes_6_9 = shutterTimes;
        runningInfo.startDelay_2_5 = delay;
        runningInfo.shutterIntervalB_27_30 = interval;
        runningInfo.exposureTimeA_10_13 = (int)exposureTimeA;
        runningInfo.exposureTimeB_14_17 = initialExposureTime;
        return shutterStart(runningInfo);
    }

    /**
     * Only odd frame counts of 3 or more are accepted. For 5 frames of 1000 ms with 1000 ms
     * between them, the end is start + 9000. stepIndex must be a valid index into
     * gHdrAdjustTime_18_19_Values.
     */
    public BlePinoutRunningInfo shutterStart_LeHdr(final long startTime, final int exposureTime, final int stepIndex, final short interval, final int evSteps) {
        // -----------------------------------------
        // Need an odd number of at least 3 frames
        // -----------------------------------------
        if(evSteps < 3
            || (evSteps % 2) == 0)
            return null;
        // -----------------------------------------
        long endTime = (exposureTime + interval)*evSteps - interval + startTime;
        // -----------------------------------------
        BlePinoutRunningInfo runningInfo = new BlePinoutRunningInfo(BlePinoutRunningInfo.Status.LeHdr, System.currentTimeMillis(), startTime, endTime);
        // -----------------------------------------
        runningInfo.shutterTimes_6_9 = 1;
        runningInfo.exposureTimeB_14_17 = exposureTime;
        // -----------------------------------------
        runningInfo.hdrAdjustTime_18_19 = (short) BlePinoutRunningInfo.gHdrAdjustTime_18_19_Values[stepIndex];
        // -----------------------------------------
        runningInfo.hdrInsideInterval_20_21 = interval;
        // Stores the frame count minus one, halved: 5 frames give 2, 3 frames give 1.
        runningInfo.hdrInsideExposureTimes_22 = (byte) ((evSteps-1)/2);
        return shutterStart(runningInfo);
    }

    public BlePinoutRunningInfo shutterStart_LeHdrTimeLapse(final long startTime, final int startDelay, final int exposureTime, final int stepIndex, final short interval, final int setExposureTimes, final int setGap, final int setTimes) {
        if(setExposureTimes < leHdrTimeLapseInsideFrames
                || (setExposureTimes % 2) == 0)
            return null;

        // With interval 1000, exposure 500 and 3 frames per set, one set lasts 1000*2 + 500*3 =
        // 3500. Four sets with a 2000 gap end at start + delay + 5500*4 - 2000 = start + delay +
        // 20000.
        int setDuration = interval*(setExposureTimes-1) + exposureTime*setExposureTimes;
        long endTime = (setDuration + setGap)*setTimes + startTime + startDelay - setGap;
		// -----------------------------------------
		BlePinoutRunningInfo runningInfo = new BlePinoutRunningInfo(BlePinoutRunningInfo.Status.LeHdrTimeLapse, System.currentTimeMillis(), startTime, endTime);
        // -----------------------------------------
        runningInfo.shutterTimes_6_9 = setTimes;
        runningInfo.startDelay_2_5 = startDelay;
        runningInfo.exposureTimeB_14_17 = exposureTime;
		runningInfo.hdrAdjustTime_18_19 = (short) BlePinoutRunningInfo.gHdrAdjustTime_18_19_Values[stepIndex];
        runningInfo.hdrInsideInterval_20_21 = interval;
        runningInfo.hdrInsideExposureTimes_22 = (byte)((setExposureTimes-1)/2);
        runningInfo.shutterIntervalB_27_30 = setGap;
        return shutterStart(runningInfo);
    }

    /**
     * Fires the first shot to the checked devices and puts them into running state. Its end time
     * is 0, so the periodic check never ends it; shutterStart_DistanceLapse_Stop does.
     */
    public BlePinoutRunningInfo shutterStart_DistanceLapse_Start() {
        return shutter_OneShutter(0, BlePinoutRunningInfo.Status.DistanceLapse, 0, distanceLapseExposeTime, 0, true);
    }

    /**
     * Later shots go only to running devices in the selected group, and only while that group's
     * running info is in DistanceLapse mode.
     */
    public BlePinoutRunningInfo shutterStart_DistanceLapse_Shutter() {
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return null;
        }
        // ----------------------------------
        // Check necessary parameter
        // ----------------------------------
        final long currentGroup = BlePinoutInfoMgr.GetSelectedGroup();
        final BlePinoutRunningInfo parameter = BlePinoutInfoMgr.GetSelectedRunningInfo();
        if(currentGroup == 0
                || parameter == null
                || parameter.mStatus != BlePinoutRunningInfo.Status.DistanceLapse) {
            Log.e(getTag(), "currentGroup:"+currentGroup+", runningInfo:"+parameter);
            return null;
        }

        return shutter_OneShutter(currentGroup, BlePinoutRunningInfo.Status.DistanceLapse, 0, distanceLapseExposeTime, 0, true);
    }

    /**
     * Clears both status-bar icons, returns the group's running devices to checked and marks
     * devices without a BLE connection as disconnected, then clears the selected group. No stop
     * command is written to the devices.
     */
    public synchronized void shutterStart_DistanceLapse_Stop() {
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return;
        }

        // ----------------------------------
        // Check necessary parameter
        // ----------------------------------
        final long currentGroup = BlePinoutInfoMgr.GetSelectedGroup();
        final BlePinoutRunningInfo parameter = BlePinoutInfoMgr.GetSelectedRunningInfo();
        if(currentGroup == 0
                || parameter == null
                || parameter.mStatus != BlePinoutRunningInfo.Status.DistanceLapse) {
            Log.e(getTag(), "currentGroup:"+currentGroup+", runningInfo:"+parameter);
            return;
        }
        // ----------------------------------
        // Stop shutter
        // ----------------------------------
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);

        // ----------------------------------
        // Stop runningInfo of every pinout
        // ----------------------------------
        for(BlePinoutInfo o: mPinoutList) {
            if(o.getGroupID() == currentGroup) {
                if(o.isRunning()) {
                    o.setChecked(true);
                }
                else if(o.isBleConnected() == false){
                    o.setDisconnected(true);
                }
            }
        }
        BlePinoutInfoMgr.SetSelectedGroup(0);
    }

    // -----------------------------------------------------------
    // General Function
    // -----------------------------------------------------------
    private BlePinoutRunningInfo shutter_OneShutter(final long groupID, final BlePinoutRunningInfo.Status status, final int startDelay, final int exposureTimeB, final long endTime, final boolean doGoToRunningStatus) {
        // Returns null when exposureTimeB is 0. Both command formats are built up front so the
        // sender can pick one per device from its firmware version.
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return null;
        }

        if(exposureTimeB == 0) return null;

        final long currentTime = System.currentTimeMillis();

        final BlePinoutRunningInfo parameter = new BlePinoutRunningInfo(status, currentTime, currentTime, endTime);
        parameter.startDelay_2_5 = startDelay;
        parameter.exposureTimeB_14_17 = exposureTimeB;
        parameter.shutterTimes_6_9 = 1;
        final byte[] cmdStartWith03 = buildShutterCommand(parameter);
        final byte[] cmdStartWith04 = buildShutterCommand_oneShutter(parameter);
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, true);
        // Group 0 sends to checked devices, optionally putting them into running state. A nonzero
        // group sends only to that group's running devices.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (groupID == 0) {
                    sendShutterData2CheckedDevices(cmdStartWith03, cmdStartWith04, (doGoToRunningStatus == true? parameter:null));
                } else {
                    sendShutterData2Group(groupID, cmdStartWith03, cmdStartWith04);
                }
            }
        }).start();
        // ------------------------------------
        // Stop Timer
        // ------------------------------------
        setStatusBarDisableShutterHandler.postDelayed(new Runnable() {
            // Runs exposureTimeB ms later to clear the shutter icon. In DistanceLapse mode it then
            // shows the gap-time icon until the next shot or stop.
            @Override
            public void run() {
                // --------------------------------
                // Clear StatusBar
                // --------------------------------
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
                // --------------------------------
                // Set Status Bar for DistanceLapse
                // --------------------------------
                if (status == BlePinoutRunningInfo.Status.DistanceLapse)
                    StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, true);
            }
        }, exposureTimeB);

        return parameter;
    }

    /**
     * Packs the common fields into running info stamped with the current time and hands it to the
     * sender.
     */
    private BlePinoutRunningInfo shutterStart(final BlePinoutRunningInfo.Status status, final long startTime, final long endTime, final int shutterTimes, final int startDelay, final int shutterInterval, final int exposureTime) {
        BlePinoutRunningInfo parameter = new BlePinoutRunningInfo(status, System.currentTimeMillis(), startTime, endTime);
        parameter.shutterTimes_6_9 = shutterTimes;
        parameter.startDelay_2_5 = startDelay;
        parameter.shutterIntervalB_27_30 = shutterInterval;
        parameter.exposureTimeB_14_17 = exposureTime;
        return shutterStart(parameter);
    }

    private BlePinoutRunningInfo shutterStart(final BlePinoutRunningInfo parameter) {
        if(parameter == null)
            return null;
        // Blocked modes show a toast and return null, so nothing is sent.
        if(UserMgr.IsFeatureEnable(parameter.mStatus) == false) {
            Toast.makeText(getApplicationContext(), "Current feature is not enabled. \nYou can upgrade to pro/full kit for using this feature", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Clear selected group
        BlePinoutInfoMgr.SetSelectedGroup(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendShutterData2CheckedDevices(parameter);
            }
        }).start();
        return parameter;
    }

    /**
     * The shutter icon is cleared even when no group is selected or the list is null. When the
     * stop is user-initiated rather than a time-up, 0x00 is written to the group's running devices
     * before their states are reset.
     */
    public void shutterStop(boolean isCausedByTimeUp) {
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return;
        }

        long groupID = BlePinoutInfoMgr.GetSelectedGroup();
        if(groupID != 0) {
            if(isCausedByTimeUp == false) {
                sendShutterUpData2Group(groupID);
            }

            for(BlePinoutInfo o: mPinoutList) {
                if(o.getGroupID() == groupID)
                {
                    if(o.isRunning()) {
                        o.setChecked(true);
                    }
                    else if(o.isBleConnected() == false){
                        o.setDisconnected(true);
                    }
                }
            }
            BlePinoutInfoMgr.SetSelectedGroup(0);
        }

    }

    /**
     * Writes the release byte 0x00 only to running devices in the given group.
     */
    private synchronized void sendShutterUpData2Group(long groupID){
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
        byte[] value = new byte[] {0x0};
        for(BlePinoutInfo o: mPinoutList) {
            if(o.isRunning()) {
                if(o.getGroupID() == groupID)
                {
                    sendData(o, UUIDShutterService, UUIDShutterCharacter_NoResponse, value);
                }
            }
        }
    }

    /**
     * Writes the release byte 0x00 to every checked device.
     */
    private synchronized void sendShutterUpData2CheckedDevices(){
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
        byte[] value = new byte[] {0x0};
        for(BlePinoutInfo o: mPinoutList) {
            if(o.isChecked()) {
                sendData(o, UUIDShutterService, UUIDShutterCharacter_NoResponse, value);
            }
        }
    }

    /**
     * A press is sent from a new thread, while a release is written on the calling thread and
     * waits for the writes to finish.
     */
    public void setFocus(boolean bDown) {
        if(bDown)
        {
            final byte[] focusCommand = new byte[] {0x1};
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendFocusData2CheckedDevices(focusCommand);
                }
            }).start();
        }
        else
        {
            final byte[] focusCommand = new byte[] {0x0};
            sendFocusData2CheckedDevices(focusCommand);
        }

        StatusBar.SetStatusBar(StatusBar.IconID.Icon_FocusStatus, bDown);
    }

    /**
     * Writes the focus byte to each checked device on the no-response characteristic.
     */
    private synchronized void sendFocusData2CheckedDevices(final byte[] focusCommand){
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return;
        }
        for(BlePinoutInfo o: mPinoutList) {
            if(o.isChecked()) {
                sendData(o, UUIDShutterService, UUIDShutterCharacter_NoResponse, focusCommand);
            }
        }
    }

    /**
     * Builds the 11-byte one-shot command: 0x04, the task ID (2 bytes), start delay (4) and
     * exposure time B (4), all little-endian.
     */
    private byte[] buildShutterCommand_oneShutter(final BlePinoutRunningInfo parameter) {
        byte[] byteShutterCommand = new byte[] {0x04};
        byte[] byteTaskID = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(parameter.taskID_0_1).array();
        // -----------------------------------
        byte[] byteStartDelay = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.startDelay_2_5).array();
        // -----------------------------------
        byte[] byteExposureTimeB = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.exposureTimeB_14_17).array();
        // -----------------------------------
        byte[] byteCommand = concatenateByteArrays(byteShutterCommand
                , byteTaskID
                , byteStartDelay
                , byteExposureTimeB
        );

        return byteCommand;
    }

    /**
     * Builds a 32-byte command: 0x03 then little-endian fields at payload offsets 0-30, as given
     * by each field's suffix. Only LongExposure with both exposure times 0 is reduced to the
     * single 0x03 byte.
     */
    private byte[] buildShutterCommand(final BlePinoutRunningInfo parameter) {
        byte[] byteShutterCommand = new byte[] {0x03};
        if(parameter.exposureTimeA_10_13 == 0
                && parameter.exposureTimeB_14_17 == 0)
        {
            switch(parameter.mStatus)
            {
                case LongExposure:
                    return byteShutterCommand;
                default:
                    break;
            }
        }
        // -----------------------------------
        byte[] byteTaskID = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(parameter.taskID_0_1).array();
        // -----------------------------------
        byte[] byteStartDelay = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.startDelay_2_5).array();
        byte[] byteShutterTimes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.shutterTimes_6_9).array();
        // -----------------------------------
        byte[] byteExposureTimeA = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.exposureTimeA_10_13).array();
        byte[] byteExposureTimeB = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.exposureTimeB_14_17).array();
        // -----------------------------------
        byte[] byteHdrAdjustTime = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(parameter.hdrAdjustTime_18_19).array();
        byte[] byteHdrInsideInterval = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(parameter.hdrInsideInterval_20_21).array();
        byte[] byteHdrInsideExposures = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(parameter.hdrInsideExposureTimes_22).array();
        byte[] byteLeHdrRepeatInterval = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.shutterIntervalA_23_26).array();
        // -----------------------------------
        byte[] byteShutterIntervalB = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.shutterIntervalB_27_30).array();
        // -----------------------------------
        byte[] byteCommand = concatenateByteArrays(byteShutterCommand
                , byteTaskID
                , byteStartDelay
                , byteShutterTimes
                , byteExposureTimeA
                , byteExposureTimeB
                , byteHdrAdjustTime
                , byteHdrInsideInterval
                , byteHdrInsideExposures
                , byteLeHdrRepeatInterval
                , byteShutterIntervalB
        );
        return byteCommand;
    }

    /**
     * The 0x03 command goes to checked devices on the with-response characteristic, and those
     * devices take this running info.
     */
    private void sendShutterData2CheckedDevices(final BlePinoutRunningInfo parameter) {
        if(mPinoutList == null || parameter == null){
            Log.w(getTag(), "null");
            return;
        }
        final byte[] byteCommand = buildShutterCommand(parameter);
        sendShutterData2CheckedDevices(byteCommand, false, parameter);
    }

    /**
     * Runs the delayed status-bar clear after each one-shot.
     */
    private final Handler setStatusBarDisableShutterHandler = new Handler();

    /**
     * Each checked device gets the command, takes the running info if one is given, and blinks its
     * LED. The group is saved and the start broadcast sent only when a device was found and a
     * parameter given.
     */
    private synchronized void sendShutterData2CheckedDevices(byte[] value, boolean isNoResponseMode, BlePinoutRunningInfo parameter) {
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return;
        }

        boolean isRun = false;
        for(BlePinoutInfo o: mPinoutList) {
            if(o.isChecked()) {
                sendData(o, UUIDShutterService,
                            (isNoResponseMode == true? UUIDShutterCharacter_NoResponse: UUIDShutterCharacter_WithResponse)
                            , value);
                if(parameter != null)
                    o.setRunningStatus(parameter);
                isRun = true;
                blinkPinoutLed(o);
            }
        }

        if (isRun && parameter != null) {
            // ------------------------------------
            // Save selected group ID
            // ------------------------------------
            BlePinoutInfoMgr.SetSelectedGroup(parameter.getGroupID());
			broadcastUpdate(ActionSendShutterCmd2Pinout, parameter.mStatus.ordinal());
        }
    }

    /**
     * Same as the other overload, except the command and characteristic are chosen per device from
     * its firmware version.
     */
    private synchronized void sendShutterData2CheckedDevices(final byte[] cmdStartWith03, final byte[] cmdStartWith04,
                                                             BlePinoutRunningInfo parameter)
    {
        if(mPinoutList == null) {
            Log.w(getTag(), "null");
            return;
        }

        UUID characteristic;
        byte[] value;
        boolean isRun = false;

        for(BlePinoutInfo o: mPinoutList) {
            if(o.isChecked())
            {
                characteristic = UUIDShutterCharacter_WithResponse;
                value = cmdStartWith03;
                if(o.mDevInfo.mFirmware != null) {
                    // Plain String comparison against "1.2.0"; for example "1.2.0" and "1.3.1"
                    // both select the 0x04 command.
                    if(o.mDevInfo.mFirmware.compareTo(Pinout_FW_SupportShutterCmd04) >= 0) {
                        characteristic = UUIDShutterCharacter_NoResponse;
                        value = cmdStartWith04;
                    }
                }

                sendData(o, UUIDShutterService, characteristic, value);
                if(parameter != null)
                    o.setRunningStatus(parameter);
                isRun = true;
                blinkPinoutLed(o);
            }
        }

        if(isRun && parameter != null) {
            // ------------------------------------
            // Save selected group ID
            // ------------------------------------
            BlePinoutInfoMgr.SetSelectedGroup(parameter.getGroupID());
			broadcastUpdate(ActionSendShutterCmd2Pinout, parameter.mStatus.ordinal());
        }
    }

    /**
     * Sends one fixed command to the running devices of a group, on the no-response or
     * with-response characteristic.
     */
    private synchronized void sendShutterData2Group(long groupID, byte[] value, boolean isNoResponseMode) {

        for(BlePinoutInfo o: mPinoutList) {
            if(o.isRunning())
            {
                if(o.getGroupID() == groupID)
                {
                    sendData(o, UUIDShutterService,
                            (isNoResponseMode == true? UUIDShutterCharacter_NoResponse: UUIDShutterCharacter_WithResponse)
                            , value);
                }
            }
        }
    }

    /**
     * Group counterpart of the firmware-based selection: running devices in the group get the 0x04
     * or 0x03 command by firmware.
     */
    private synchronized void sendShutterData2Group(long groupID, byte[] cmdStartWith03, byte[] cmdStartWith04)
    {
        UUID characteristic;
        byte[] value;
        for(BlePinoutInfo o: mPinoutList) {
            if(o.isRunning())
            {
                if(o.getGroupID() == groupID)
                {
                    characteristic = UUIDShutterCharacter_WithResponse;
                    value = cmdStartWith03;
                    if(o.mDevInfo.mFirmware != null) {
                        if(o.mDevInfo.mFirmware.compareTo(Pinout_FW_SupportShutterCmd04) >= 0) {
                            characteristic = UUIDShutterCharacter_NoResponse;
                            value = cmdStartWith04;
                        }
                    }

                    sendData(o, UUIDShutterService, characteristic, value);
                }
            }
        }
    }

    // -----------------------------------------------------------
    // GPS info
    // -----------------------------------------------------------
    public void sendGpsData(boolean isUpdate, BlePinoutGpsInfo gpsUpdateInfo) {
        // An update with missing or invalid data is dropped. A stop (isUpdate false) is still sent
        // to every authenticated device.
        if(mPinoutList == null) return;

        if(isUpdate && (gpsUpdateInfo == null || !gpsUpdateInfo.isDataValid()))
        {
            return;
        }

		try {
			// If the lock cannot be taken within 1 s, the whole round is skipped; nothing is
			// queued.
			if(mBleLock.tryLock(1, TimeUnit.SECONDS)) {
				for (BlePinoutInfo info : mPinoutList) {
					if (info.isAuthenticated())
						sendGpsData(info, isUpdate, gpsUpdateInfo);
				}
				mBleLock.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    public void sendGpsData(BlePinoutInfo info, boolean isUpdate, BlePinoutGpsInfo gpsUpdateInfo) {
		if(info == null) {
			Log.w(getTag(), "gatt:"+info);
			return;
		}
		if(!info.isAuthenticated()) {
			Log.w(getTag(), "disconnected");
			return;
		}

		if(isUpdate)
		{
			// Updates need valid data with non-null latitude and longitude. Stops skip this check
			// and only write the switch.
			if(gpsUpdateInfo == null || !gpsUpdateInfo.isDataValid() || (gpsUpdateInfo.getLat() == null || gpsUpdateInfo.getLong() == null))
            {
                Log.w(getTag(), "gpsInfo:"+gpsUpdateInfo);
                return;
            }
		}

        String hchdg = (gpsUpdateInfo == null? null:gpsUpdateInfo.getHCHDG());
		byte btAddition = 0;
		BluetoothGattService service = null;
        List<BluetoothGattService> gattServices = info.mGatt.getServices();
        for(BluetoothGattService gattService: gattServices) {
            if(gattService.getUuid().equals(UUIDGpsService)) {
				service = gattService;
				if(isUpdate)
				{
					writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_Lat, gpsUpdateInfo.getLat());
					writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_Long, gpsUpdateInfo.getLong());

					writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_SeaVert, gpsUpdateInfo.getSeaVert());
					writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_SpeedCourse, gpsUpdateInfo.getSpeedCourse());
					writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_Heading, gpsUpdateInfo.getHeading());

					// Heading strings of 3 characters or fewer are not sent. A 20-character string
					// goes as 12 characters to N5 and 8 to N6 with flag 0x30; a 10-character
					// string goes whole to N5 with flag 0x10.
					if (!(hchdg == null || hchdg.length() <= 3)) {
						if(hchdg.length() > 12)
						{
							writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_N5Data, hchdg.substring(0, 12));
							writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_N6Data, hchdg.substring(12, hchdg.length()));
							btAddition = 0x30;
						}
						else
						{
							writeCharacteristic(info.mGatt, gattService, UUIDGpsCharacter_N5Data, hchdg);
							btAddition = 0x10;
						}
					}
				}
                break;
            }
        }
        // -----------------------------------------------
        // GPS Switch
        // -----------------------------------------------
        if(service != null) {
            // The on command's first byte is 0x0f ORed with the heading flag, giving 0x1f or 0x3f
            // when a heading was sent. The stop command is 0x00.
            byte[] cmdGoOnUpdateGps = new byte[]{0x0f, 0};
            cmdGoOnUpdateGps[0] |= btAddition;
            byte[] cmdStopUpdateGps = new byte[]{0x0, 0};
            // The time is whole seconds after subtracting millis1970_2000 from the current time,
            // written as a 4-byte little-endian int after the command bytes.
            byte[] byteTime = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) ((System.currentTimeMillis() - millis1970_2000) / 1000)).array();
            byte[] value = concatenateByteArrays(isUpdate ? cmdGoOnUpdateGps : cmdStopUpdateGps, byteTime);
            writeCharacteristic(info.mGatt, service, UUIDGpsCharacter_Switch, value);
        }
    }

	// ------------------------------------------------
	// BLE general functions
	// ------------------------------------------------
	final long millis1970_2000 = 946684800000L;
	/**
	 * Subscribes on the phone side, then writes ENABLE_NOTIFICATION_VALUE to the 0x2902 descriptor
	 * and waits up to 2000 ms for onDescriptorWrite. The lock is taken twice; both holds are
	 * released when the inner one succeeds.
	 */
	private void setNotification(final BlePinoutInfo info, UUID ServiceUUID, UUID CharacteristicUUID, boolean enabled) {
		if(info == null || info.mGatt == null) {
            Log.w(getTag(), "gatt:"+info+"  gatt:"+(info == null ? null : info.mGatt));
            return;
		}
		if(!info.isBleConnected())
        {
            Log.w(getTag(), "disconnected");
            return;
        }
        Log.d(getTag(), "enable:"+enabled);
		List<BluetoothGattService> gattServices = info.mGatt.getServices();
		for(BluetoothGattService gattService: gattServices) {
			if(gattService.getUuid().equals(ServiceUUID)) {
				try {
					if(mBleLock.tryLock(1, TimeUnit.SECONDS)) {
						BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CharacteristicUUID);
						if(characteristic != null) {
							info.mGatt.setCharacteristicNotification(characteristic, enabled);

							BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
									UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							try {
								if (mBleLock.tryLock(1, TimeUnit.SECONDS)) {
									mIsWriteDescriptorBusy = true;
									info.mGatt.writeDescriptor(descriptor);
									int WriteDescriptorTimeout = 2000;
									long timeStart = System.currentTimeMillis();
									// Polls every 1 ms; a timeout clears the flag and ends the
									// wait, and the "SUCCESS" log follows either way.
									while (mIsWriteDescriptorBusy) {
										try { Thread.sleep(1); } catch (InterruptedException e) {}
										if(System.currentTimeMillis() < timeStart)
											timeStart = System.currentTimeMillis();
										if(System.currentTimeMillis() > timeStart+WriteDescriptorTimeout) {
											Log.e(getTag(), "Timeout:"+WriteDescriptorTimeout);
											mIsWriteDescriptorBusy = false;
										}
									}
									Log.d(getTag(), "SUCCESS");
									mBleLock.unlock();
								}
							}catch (InterruptedException e){e.printStackTrace();}
						}
						mBleLock.unlock();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

    /**
     * Skips null input and devices without a BLE connection. Only the first service whose UUID
     * matches is used.
     */
    private void sendData(final BlePinoutInfo info, UUID ServiceUUID, UUID CharacteristicUUID, final byte[] value) {
        if(info == null || value == null) {
            Log.w(getTag(), "gatt:"+info+"  value"+value);
            return;
        }
        if(!info.isBleConnected())
        {
            Log.w(getTag(), "disconnected");
            return;
        }

        List<BluetoothGattService> gattServices = info.mGatt.getServices();
        for(BluetoothGattService gattService: gattServices) {
            if(gattService.getUuid().equals(ServiceUUID)) {
                try {
                    // Waits while another transfer, such as a GPS update, holds the lock, so the command is not dropped
                    mBleLock.lockInterruptibly();
                    // Unlike readData and sendGpsData, this waits for the lock without a time
                    // limit, so a write is delayed rather than dropped.
                    writeCharacteristic(info.mGatt, gattService, CharacteristicUUID, value);
                    mBleLock.unlock();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Returns the characteristic after one synchronous read, or null when the device is not
     * connected, the service or characteristic is missing, the lock is not free within 5 s, or the
     * read fails.
     */
    private BluetoothGattCharacteristic readData(final BlePinoutInfo info, UUID ServiceUUID, UUID CharacteristicUUID) {
        if(info == null) {
            Log.w(getTag(), "null");
            return null;
        }
        if(!info.isBleConnected() || info.mGatt == null)
        {
            Log.w(getTag(), "disconnected");
            return null;
        }

        List<BluetoothGattService> gattServices = info.mGatt.getServices();
        for(BluetoothGattService gattService: gattServices) {
            if(gattService.getUuid().equals(ServiceUUID)) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CharacteristicUUID);
                if(characteristic != null) {
                    try {
                        if(mBleLock.tryLock(5, TimeUnit.SECONDS)) {
                            final BluetoothGattCharacteristic retCharacteristic = readCharacteristic(info.mGatt, characteristic);
                            mBleLock.unlock();
                            return retCharacteristic;
                        }
                    } catch (InterruptedException e){e.printStackTrace();}
                }
            }
        }

        Log.e(getTag(), "Fail["+gattServices+"]");
        return null;
    }

    /**
     * Refuses to start while another read is pending. Otherwise it issues the read and polls every
     * 1 ms for up to 4000 ms until onCharacteristicRead clears the busy flag.
     */
    private BluetoothGattCharacteristic readCharacteristic(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(getTag(), "mBluetoothAdapter:"+mBluetoothAdapter+"  gatt:"+gatt);
            return null;
        }
        if(mIsReadCharacterBusy == true) {
            Log.w(getTag(), "mIsReadCharacterBusy:"+mIsReadCharacterBusy);
            return null;
        }
        Log.d(getTag(), "BleRx:"+gatt.getDevice().getName()+" ["+characteristic.getUuid().toString()+"]");
        mIsReadCharacterBusy = true;
        mReadCharacteristic = null;
        gatt.readCharacteristic(characteristic);
        // -----------------------------------
        // Wait finish
        // -----------------------------------
        final int ReadCharacterTimeout = 4000;
        long timeStart = System.currentTimeMillis();
        while (mIsReadCharacterBusy) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            // If the clock moves backwards, the start is reset so that the timeout still measures
            // elapsed time.
            if (System.currentTimeMillis() < timeStart)
                timeStart = System.currentTimeMillis();
            if (System.currentTimeMillis() > (timeStart + ReadCharacterTimeout)) {
                Log.e(getTag(), "Timeout:" + ReadCharacterTimeout);
                mIsReadCharacterBusy = false;
                return null;
            }
        }
        // -----------------------------------
        // Return read data
        // -----------------------------------
        if(mGattCallbackStatus == BluetoothGatt.GATT_SUCCESS && mReadCharacteristic != null) {
            return mReadCharacteristic;
        }

        Log.e(getTag(), "Fail, mGattCallbackStatus:"+mGattCallbackStatus+" mReadCharacteristic:"+mReadCharacteristic);
        return null;
    }

    /**
     * A string without a trailing NUL gets "\0" appended, so "12345" is sent as 6 characters.
     */
    private void writeCharacteristic(final BluetoothGatt gatt, final BluetoothGattService gattService, UUID CharacteristicUUID, final String value) {
        if (gatt == null || gattService == null || value == null) {
            Log.w(getTag(), "null");
            return;
        }

        final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CharacteristicUUID);
        if(characteristic != null) {
			final String Null_terminated_String_Suffix = "\0";

			String tmpValue = value;
			if(tmpValue.charAt(tmpValue.length()-1) != '\0') {
				tmpValue += Null_terminated_String_Suffix;
				characteristic.setValue(tmpValue.getBytes());
			}

            // Characteristics without write-without-response get the whole value in one write.
            // Otherwise the value goes in 18-character pieces, e.g. 30 characters as 18 then 12,
            // each waiting for its callback.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                characteristic.setValue(tmpValue);
                Log.d(getTag(), "write string : ["+characteristic.getUuid().toString().substring(4, 8)+"] "+gatt.getDevice().getName() +" "+ tmpValue);
                _writeCharacteristic(gatt, characteristic);
            } else {
                int nSubStart = 0;
                while(true) {
                    int nSubEnd = nSubStart+blePktSize_NoResponseMode;
                    if(nSubEnd > tmpValue.length()) nSubEnd = tmpValue.length();
                    String subValue = tmpValue.substring(nSubStart, nSubEnd);
                    characteristic.setValue(subValue);
                    Log.d(getTag(), "write string(NoRsp, offset:"+nSubStart+") : ["+characteristic.getUuid().toString().substring(4, 8)+"] "+gatt.getDevice().getName() +" "+ subValue);
                    _writeCharacteristic(gatt, characteristic);
                    nSubStart = nSubEnd;
                    if(nSubStart >= tmpValue.length()) break;
                }
            }
        }
    }

    /**
     * Byte version of the same chunking: a 32-byte command on a write-without-response
     * characteristic goes as 18 bytes then 14.
     */
    private void writeCharacteristic(final BluetoothGatt gatt, final BluetoothGattService gattService, UUID CharacteristicUUID, final byte[] value) {
        if(gatt == null || gattService == null || value == null) {
            Log.w(getTag(), "null");
            return;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CharacteristicUUID);
        if(characteristic != null) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                characteristic.setValue(value);
                Log.d(getTag(), "write string : ["+CharacteristicUUID.toString().substring(4, 8)+"] "+gatt.getDevice().getName() +" "+ getHexString(value));
                _writeCharacteristic(gatt, characteristic);
            } else {
                int nSubStart = 0;
                int nSubEnd;
                byte[] subValue;
                while(true) {
                    nSubEnd = nSubStart+blePktSize_NoResponseMode;
                    if(nSubEnd > value.length) nSubEnd = value.length;
                    subValue = Arrays.copyOfRange(value, nSubStart, nSubEnd);
                    characteristic.setValue(subValue);
                    Log.d(getTag(), "write string(NoRsp, offset:"+nSubStart+") : ["+characteristic.getUuid().toString().substring(4, 8)+"] "+gatt.getDevice().getName() +" "+ getHexString(subValue));
                    _writeCharacteristic(gatt, characteristic);
                    nSubStart = nSubEnd;
                    if(nSubStart >= value.length) break;
                }
            }
        }
    }

    /**
     * Lower-case hex with a space after each byte, e.g. {0x0A, 0xFF} gives "0a ff ".
     */
    private String getHexString(final byte[] value) {
        String hex = "";
        for(int i = 0; i < value.length; i++){
            hex += String.format(Locale.US, "%02x ", value[i]);
        }
        return hex;
    }

    /**
     * A write attempted while another write is pending is skipped with only a warning. Otherwise
     * it waits up to 2000 ms, polling every 1 ms, for onCharacteristicWrite.
     */
    private void _writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(getTag(), "mBluetoothAdapter:"+mBluetoothAdapter+"  gatt:"+gatt);
            return;
        }
        if(mIsWriteCharacterBusy == true) {
            Log.w(getTag(), "mIsWriteCharacterBusy:"+mIsWriteCharacterBusy);
            return;
        }
        Log.d(getTag(), "write: ["+characteristic.getUuid().toString().substring(4, 8)+"] "+gatt.getDevice().getName()  +" "+ getHexString(characteristic.getValue()));
        mIsWriteCharacterBusy = true;
        gatt.writeCharacteristic(characteristic);
        // -----------------------------------
        // Wait finish
        // -----------------------------------
        final int WriteCharacterTimeout = 2000;
        long timeStart = System.currentTimeMillis();
        while(mIsWriteCharacterBusy){
            try{Thread.sleep(1);}catch(InterruptedException e){}
            if(System.currentTimeMillis() < timeStart)
                timeStart = System.currentTimeMillis();
            if(System.currentTimeMillis() > (timeStart+WriteCharacterTimeout)) {
                Log.e(getTag(), "Timeout:"+WriteCharacterTimeout);
                mIsWriteCharacterBusy = false;
                return;
            }
        }

        return;
    }

    /**
     * Sums the lengths, then copies each array in order, e.g. {1} and {2, 3} give {1, 2, 3}.
     */
    public static byte[] concatenateByteArrays(byte[]... inputArrays) {
        // Get the total length of the resulting array
        int totalLength = 0;
        for (int i = 0; i < inputArrays.length; i++) {
            totalLength += inputArrays[i].length;
        }

        // Create the resulting array
        byte[] result = new byte[totalLength];

        // Copy the elements of the input arrays into the result array
        int currentIndex = 0;
        for (int i = 0; i < inputArrays.length; i++) {
            System.arraycopy(inputArrays[i], 0, result, currentIndex, inputArrays[i].length);
            currentIndex += inputArrays[i].length;
        }

        return result;
    }

}
