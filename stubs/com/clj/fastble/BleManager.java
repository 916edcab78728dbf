/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves: the calls
 * DebugActivity and CubicBLEDevice make, done over android.bluetooth (BluetoothLeScanner,
 * BluetoothGatt). Every callback reaches its caller on the main thread.
 */
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

@SuppressLint("MissingPermission")
public class BleManager {

    private static final BleManager INSTANCE = new BleManager();
    private static final long SCAN_TIMEOUT_MS = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    /** Open connections by device address. */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    private ScanCallback scanCallback;
    private BleScanCallback scanListener;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    public void enableBluetooth() {
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        return connection != null && connection.connected;
    }

    /**
     * Reports each device that advertises the rule's services and carries one of its names, once,
     * until cancelScan or the timeout.
     */
    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : scanRule.getServiceUuids()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        scanListener = callback;
        scanResults = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                ScanRecord record = result.getScanRecord();
                final String name = record != null && record.getDeviceName() != null
                        ? record.getDeviceName() : result.getDevice().getName();
                final ScanCallback self = this;
                handler.post(() -> {
                    if (scanCallback != self || !scanRule.matchesName(name)) {
                        return;
                    }
                    for (BleDevice seen : scanResults) {
                        if (seen.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                            return;
                        }
                    }
                    BleDevice bleDevice = new BleDevice(result.getDevice(), name, result.getRssi());
                    scanResults.add(bleDevice);
                    callback.onScanning(bleDevice);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(scanTimeout);
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        handler.removeCallbacks(scanTimeout);
        scanCallback = null;
        scanListener.onScanFinished(scanResults);
    }

    /** Connects and discovers the services before onConnectSuccess. */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getDevice().getAddress(), connection);
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
    }

    /**
     * Sends the whole array in one characteristic write and later reports onWriteSuccess(1, 1,
     * data) once. FastBle's five-argument write instead splits data longer than 20 bytes into
     * packets and reports each packet with its index and the packet count.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data,
                      final BleWriteCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_write);
        if (characteristic == null) {
            handler.post(() -> callback.onWriteFailure(new BleException("not connected, or no " + uuid_write)));
            return;
        }
        synchronized (connection) {
            connection.writes.add(callback);
            characteristic.setValue(data);
            if (!connection.gatt.writeCharacteristic(characteristic)) {
                connection.writes.removeLastOccurrence(callback);
                handler.post(() -> callback.onWriteFailure(new BleException("write refused")));
            }
        }
    }

    /** Enables the characteristic and its 0x2902 descriptor; every change is passed on. */
    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify,
                       final BleNotifyCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_notify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> callback.onNotifyFailure(new BleException("notification refused for " + uuid_notify)));
            return;
        }
        connection.notifies.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifies.remove(characteristic.getUuid());
            handler.post(() -> callback.onNotifyFailure(new BleException("descriptor write refused")));
        }
    }

    private Connection connection(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getDevice().getAddress());
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String uuid_service, String uuid) {
        if (connection == null || !connection.connected) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(uuid_service));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private class Connection extends BluetoothGattCallback {

        final BleDevice bleDevice;
        final BleGattCallback callback;
        final ConcurrentLinkedDeque<BleWriteCallback> writes = new ConcurrentLinkedDeque<>();
        final Map<UUID, BleNotifyCallback> notifies = new ConcurrentHashMap<>();
        volatile BluetoothGatt gatt;
        volatile boolean connected;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connections.remove(bleDevice.getDevice().getAddress(), this);
                gatt.close();
                final boolean wasConnected = connected;
                connected = false;
                handler.post(() -> {
                    if (wasConnected) {
                        // Always passes false for isActiveDisConnected; FastBle passes true when
                        // the app itself asked to disconnect.
                        callback.onDisConnected(false, bleDevice, gatt, status);
                    } else {
                        callback.onConnectFail(bleDevice, new BleException("connection failed, status " + status));
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            connected = true;
            handler.post(() -> callback.onConnectSuccess(bleDevice, gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final BleWriteCallback write = writes.poll();
            if (write == null) {
                return;
            }
            final byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    write.onWriteSuccess(1, 1, value);
                } else {
                    write.onWriteFailure(new BleException("write failed, status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final BleNotifyCallback notify = notifies.get(descriptor.getCharacteristic().getUuid());
            if (notify == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifies.remove(descriptor.getCharacteristic().getUuid());
            }
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else {
                    notify.onNotifyFailure(new BleException("descriptor write failed, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            final BleNotifyCallback notify = notifies.get(characteristic.getUuid());
            if (notify != null) {
                handler.post(() -> notify.onCharacteristicChanged(value));
            }
        }
    }
}
