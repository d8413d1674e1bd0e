// Stand-in for a Pinout camera remote, a Bluetooth LE device, on Robolectric's Bluetooth shadows.
package zesty.pinout.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import zesty.pinout.ble.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;
import static zesty.pinout.ble.BluetoothLeService.*;

/**
 * A remote within reach of the phone. While no phone is connected it advertises its name every
 * {@link #ADVERTISING_INTERVAL_MS} (the phone's LE scan hears it). A phone that connects finds the
 * services the app uses; the remote hands out a fresh passkey on fa03 for each connection, checks
 * the answer written to fa01 against BluetoothLeService.EncryptPasskey(passkey) and notifies fa02
 * (when the phone enabled it) only if the answer is right. It keeps every value written to it,
 * per characteristic and in order, and takes the task id of the shutter commands (0x03 on fe10,
 * 0x04 on fe11) as the last task id it reports on fe12.
 *
 * Connection changes, service discovery and notifications come later on the main looper, as from
 * the radio; read, write, descriptor-write and RSSI results come at once, on the caller's thread,
 * since the app's service waits for them in a loop.
 */
public class PinoutRemote {
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public String model = "PO-1";
    public String serial = "A16070001";
    public String firmware = "1.2.0";
    public String manufacturer = "Zesty";

    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final List<Connection> connections = new ArrayList<>();
    private final Map<UUID, List<byte[]>> written = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private volatile int rssi = -60;
    private volatile boolean inRange = true;
    private volatile short lastTaskId = 0;
    private boolean garbleNextAnswer = false;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (inRange && connectedCount() == 0) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, rssi, advertisingData());
                }
            }
            radio.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Puts a remote with this address and name next to the phone, whose Bluetooth is on. */
    public static PinoutRemote install(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return new PinoutRemote(adapter.getRemoteDevice(address), name);
    }

    private PinoutRemote(BluetoothDevice device, String name) {
        this.device = device;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> accept(gatt));
        radio.post(advertise);
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** The signal strength the phone measures, in dBm. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        synchronized (connections) {
            for (Connection c : connections) {
                shadowOf(c.gatt).setRssi(rssi);
            }
        }
    }

    /** Out of reach the remote is not heard and its links drop; back in reach it advertises again. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            for (Connection c : connectionsCopy()) {
                if (c.linked()) {
                    shadowOf(c.gatt).notifyDisconnection(getAddress());
                }
            }
        }
    }

    /** The next passkey answer is damaged on its way to the remote (it then refuses it). */
    public synchronized void garbleNextAnswer() {
        garbleNextAnswer = true;
    }

    /** Every value written to this characteristic, oldest first. */
    public synchronized List<byte[]> written(UUID characteristic) {
        List<byte[]> values = written.get(characteristic);
        return values == null ? new ArrayList<byte[]>() : new ArrayList<>(values);
    }

    /** The last value written to this characteristic, or null. */
    public synchronized byte[] lastWritten(UUID characteristic) {
        List<byte[]> values = written.get(characteristic);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** Every write, oldest first, as "xxxx: hex bytes" (xxxx: the characteristic's short UUID). */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public short getLastTaskId() {
        return lastTaskId;
    }

    public int connectedCount() {
        int n = 0;
        for (Connection c : connectionsCopy()) {
            if (c.linked()) n++;
        }
        return n;
    }

    private List<Connection> connectionsCopy() {
        synchronized (connections) {
            return new ArrayList<>(connections);
        }
    }

    private byte[] advertisingData() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[3 + 2 + name.length];
        data[0] = 2; data[1] = 0x01; data[2] = 0x06;                // flags: LE general discoverable
        data[3] = (byte) (name.length + 1); data[4] = 0x09;          // complete local name
        System.arraycopy(name, 0, data, 5, name.length);
        return data;
    }

    /** A phone opened a GATT client to this remote: serve it, and link up a moment later if in reach. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Connection c = new Connection(gatt, shadow.getGattCallback());
        shadow.setGattCallback(c);
        for (BluetoothGattService service : c.services()) {
            shadow.addDiscoverableService(service);
        }
        shadow.setRssi(rssi);
        synchronized (connections) {
            connections.add(c);
        }
        if (inRange) {
            shadow.notifyConnection(getAddress());
        }
    }

    private synchronized void keep(UUID uuid, byte[] value) {
        byte[] copy = value == null ? new byte[0] : value.clone();
        List<byte[]> values = written.get(uuid);
        if (values == null) {
            values = new ArrayList<>();
            written.put(uuid, values);
        }
        values.add(copy);
        StringBuilder line = new StringBuilder(uuid.toString().substring(4, 8)).append(':');
        for (byte b : copy) {
            line.append(String.format(Locale.US, " %02x", b));
        }
        log.add(line.toString());
    }

    private synchronized boolean takeGarble() {
        boolean garble = garbleNextAnswer;
        garbleNextAnswer = false;
        return garble;
    }

    private static short taskId(byte[] command) {
        return (short) ((command[1] & 0xff) | (command[2] & 0xff) << 8);
    }

    /** One phone's link: sits between the GATT client and the app's callback. */
    private class Connection extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
        final Set<UUID> notifying = new HashSet<>();
        volatile boolean connected = false;
        long passkey;

        Connection(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** The link ends when the phone disconnects or closes its client. */
        boolean linked() {
            return connected && !shadowOf(gatt).isClosed();
        }

        List<BluetoothGattService> services() {
            final int read = BluetoothGattCharacteristic.PROPERTY_READ;
            final int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
            final int noResponse = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            List<BluetoothGattService> services = new ArrayList<>();
            services.add(service(UUIDSystemSettingService,
                    UUIDSystemSettingCharacter_SecurityChar, write,
                    UUIDSystemSettingCharacter_SecurityNotify, notify,
                    UUIDSystemSettingCharacter_PasskeyChar, read,
                    UUIDSystemSettingCharacter_SystemControl, write));
            services.add(service(UUIDDeviceInformationService,
                    UUIDDeviceInformationCharacter_Model, read,
                    UUIDDeviceInformationCharacter_Serial, read,
                    UUIDDeviceInformationCharacter_Firmware, read,
                    UUIDDeviceInformationCharacter_Manufacturer, read));
            services.add(service(UUIDShutterService,
                    UUIDShutterCharacter_WithResponse, write,
                    UUIDShutterCharacter_NoResponse, noResponse,
                    UUIDShutterCharacter_ShutterStatusNotify, read | notify));
            services.add(service(UUIDGpsService,
                    UUIDGpsCharacter_Switch, write,
                    UUIDGpsCharacter_Lat, write,
                    UUIDGpsCharacter_Long, write,
                    UUIDGpsCharacter_SeaVert, write,
                    UUIDGpsCharacter_SpeedCourse, write,
                    UUIDGpsCharacter_Heading, write,
                    UUIDGpsCharacter_N5Data, write,
                    UUIDGpsCharacter_N6Data, write));
            characteristics.get(UUIDDeviceInformationCharacter_Model).setValue(model);
            characteristics.get(UUIDDeviceInformationCharacter_Serial).setValue(serial);
            characteristics.get(UUIDDeviceInformationCharacter_Firmware).setValue(firmware);
            characteristics.get(UUIDDeviceInformationCharacter_Manufacturer).setValue(manufacturer);
            shutterStatus();
            return services;
        }

        private BluetoothGattService service(UUID uuid, Object... characteristicsAndProperties) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < characteristicsAndProperties.length; i += 2) {
                UUID id = (UUID) characteristicsAndProperties[i];
                int properties = (Integer) characteristicsAndProperties[i + 1];
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
                service.addCharacteristic(c);
                characteristics.put(id, c);
            }
            return service;
        }

        /** fe12: the last task id (little-endian), then five status bytes the app does not read. */
        private void shutterStatus() {
            short id = lastTaskId;
            characteristics.get(UUIDShutterCharacter_ShutterStatusNotify)
                    .setValue(new byte[] {(byte) id, (byte) (id >> 8), 0, 0, 0, 0, 0});
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!inRange) return;
                connected = true;
                notifying.clear();
                passkey = random.nextLong() & 0xffffffffL;
                characteristics.get(UUIDSystemSettingCharacter_PasskeyChar).setValue(new byte[] {
                        (byte) passkey, (byte) (passkey >> 8), (byte) (passkey >> 16), (byte) (passkey >> 24)});
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
            }
            radio.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            radio.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID owner = d.getCharacteristic().getUuid();
            keep(owner, d.getValue());
            if (CLIENT_CONFIG.equals(d.getUuid())) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(owner);
                } else {
                    notifying.remove(owner);
                }
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] value = c.getValue();
            keep(uuid, value);
            boolean answered = false;
            if (UUIDSystemSettingCharacter_SecurityChar.equals(uuid)) {
                byte[] answer = value.clone();
                if (takeGarble()) {
                    answer[0] ^= 0x5a;
                }
                answered = Arrays.equals(answer, BluetoothLeService.EncryptPasskey(passkey));
            } else if (value != null && value.length >= 3
                    && ((UUIDShutterCharacter_WithResponse.equals(uuid) && value[0] == 0x03)
                        || (UUIDShutterCharacter_NoResponse.equals(uuid) && value[0] == 0x04))) {
                lastTaskId = taskId(value);
                shutterStatus();
            }
            app.onCharacteristicWrite(g, c, status);
            if (answered) {
                notifyClient(UUIDSystemSettingCharacter_SecurityNotify, new byte[] {0x01});
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        private void notifyClient(UUID uuid, final byte[] value) {
            final BluetoothGattCharacteristic c = characteristics.get(uuid);
            if (!linked() || !notifying.contains(uuid)) return;
            radio.post(() -> {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            });
        }
    }
}
