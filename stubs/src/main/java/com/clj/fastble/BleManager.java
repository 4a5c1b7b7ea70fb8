/*
 * Stand-in for FastBle's BleManager (com.clj.fastble, not served by the registries here), on
 * Android's BLE API: a scan keeps the devices the name rule accepts until the scan time ends; a
 * connection uses connectGatt (a failed one is tried again as often as set) and counts once its
 * services are discovered; notification is set up through the characteristic's client
 * configuration descriptor; a write goes to the characteristic; notify and write fail when the
 * device does not answer within the operate timeout. At most the set number of devices stay
 * connected, looked up by MAC.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connected = new HashMap<>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long operateTimeout = 5000;
    private int maxConnectCount = 7;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void setMaxConnectCount(int count) {
        maxConnectCount = count;
    }

    public boolean isConnected(String mac) {
        return connected.containsKey(mac);
    }

    public void scan(final BleScanCallback callback) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        final BluetoothLeScanner scanner = manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                for (BleDevice known : found) {
                    if (known.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                if (scanRule.accepts(device.getName())) {
                    found.add(device);
                    callback.onScanning(device);
                }
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            log("scan found " + found.size());
            callback.onScanFinished(found);
        }, scanRule.getScanTimeOut());
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        if (connected.size() >= maxConnectCount) {
            callback.onConnectFail(bleDevice, new BleException(101, "at most " + maxConnectCount + " connected devices"));
            return;
        }
        callback.onStartConnect();
        new Connection(bleDevice, callback).open(reConnectCount);
    }

    public boolean requestConnectionPriority(BleDevice bleDevice, int priority) {
        Connection connection = connected.get(bleDevice.getMac());
        return connection != null && connection.gatt.requestConnectionPriority(priority);
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, final BleNotifyCallback callback) {
        final Connection connection = connected.get(bleDevice.getMac());
        final BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, notifyUuid);
        BluetoothGattDescriptor config = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (config == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(102, "no notify characteristic " + notifyUuid));
            return;
        }
        connection.notifies.put(characteristic.getUuid(), callback);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        handler.postDelayed(() -> {
            connection.notifies.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException(100, "timeout"));
        }, callback, operateTimeout);
        if (!connection.gatt.writeDescriptor(config)) {
            handler.removeCallbacksAndMessages(callback);
            connection.notifies.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException(103, "descriptor write refused"));
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, final BleWriteCallback callback) {
        final Connection connection = connected.get(bleDevice.getMac());
        final BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, writeUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(102, "no write characteristic " + writeUuid));
            return;
        }
        characteristic.setValue(data);
        connection.writes.put(characteristic.getUuid(), callback);
        handler.postDelayed(() -> {
            connection.writes.remove(characteristic.getUuid());
            callback.onWriteFailure(new BleException(100, "timeout"));
        }, callback, operateTimeout);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            handler.removeCallbacksAndMessages(callback);
            connection.writes.remove(characteristic.getUuid());
            callback.onWriteFailure(new BleException(103, "characteristic write refused"));
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connected.get(bleDevice.getMac());
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    private void log(String message) {
        if (log) {
            Log.d("FastBle", message);
        }
    }

    /** One device's connection; it receives the gatt's events. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final Map<UUID, BleWriteCallback> writes = new HashMap<>();
        BluetoothGatt gatt;
        int retries;
        boolean isConnected;
        boolean active;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open(int retries) {
            this.retries = retries;
            device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String uuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log(device.getMac() + " state " + newState + " status " + status);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!isConnected && !gatt.discoverServices()) {
                    failed(gatt, status);
                }
            } else if (isConnected) {
                isConnected = false;
                connected.remove(device.getMac());
                gatt.close();
                callback.onDisConnected(active, device, gatt, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                failed(gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A later discovery changes nothing for a device already connected.
            if (isConnected) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failed(gatt, status);
                return;
            }
            isConnected = true;
            this.gatt = gatt;
            connected.put(device.getMac(), this);
            callback.onConnectSuccess(device, gatt, status);
        }

        private void failed(BluetoothGatt gatt, int status) {
            gatt.close();
            if (retries > 0) {
                handler.postDelayed(() -> open(retries - 1), reConnectInterval);
            } else {
                callback.onConnectFail(device, new BleException(status, "connection failed"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = notifies.get(descriptor.getCharacteristic().getUuid());
            if (notify == null) {
                return;
            }
            handler.removeCallbacksAndMessages(notify);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notify.onNotifySuccess();
            } else {
                notifies.remove(descriptor.getCharacteristic().getUuid());
                notify.onNotifyFailure(new BleException(status, "descriptor write failed"));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback write = writes.remove(characteristic.getUuid());
            if (write == null) {
                return;
            }
            handler.removeCallbacksAndMessages(write);
            log(device.getMac() + " write status " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // This stub writes the whole array in one request and always reports it as packet
                // 1 of 1. FastBle's write splits data longer than 20 bytes into packets by default
                // and reports each packet's index and the total.
                write.onWriteSuccess(1, 1, characteristic.getValue());
            } else {
                write.onWriteFailure(new BleException(status, "characteristic write failed"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notify = notifies.get(characteristic.getUuid());
            if (notify != null) {
                notify.onCharacteristicChanged(value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    }
}
