package com.pelbevel;

import android.content.Context;
import android.content.SharedPreferences;

import com.inuker.bluetooth.library.BluetoothClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Binds, connects and disconnects the sensor; on connecting it stores the sensor's information in
 * the "BLE" preferences that BleInformationProvide reads.
 */
public class ClientManager {
    /** The Nordic UART Service's UUIDs (serial over BLE, replies and orders apart). */
    public static final UUID CONSTANT_service_uuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CONSTANT_read_gatt_uuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CONSTANT_write_gatt_uuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** The battery level, stored beside the keys BleInformationProvide reads. */
    public static final String SHARED_TAG_Ble_SENSOR_ELE = "SHARED_TAG_Ble_SENSOR_ELE";

    /** Device Information (model number, firmware revision, serial number) and Battery level. */
    private static final UUID[][] INFORMATION = {
            {uuid16(0x180A), uuid16(0x2A24)}, {uuid16(0x180A), uuid16(0x2A26)}, {uuid16(0x180A), uuid16(0x2A25)},
            {uuid16(0x180F), uuid16(0x2A19)}};
    private static final String[] INFORMATION_KEYS = {"SHARED_TAG_Ble_SENSOR_TYPE", "SHARED_TAG_Ble_SENSOR_VERSION",
            "SHARED_TAG_Ble_SENSOR_SERIAL", SHARED_TAG_Ble_SENSOR_ELE};

    private static ClientManager clientManager;
    private static BluetoothClient client;

    public static ClientManager getClientManager() {
        if (clientManager == null) {
            clientManager = new ClientManager();
        }
        return clientManager;
    }

    public static synchronized BluetoothClient getClient(Context context) {
        if (client == null) {
            client = new BluetoothClient(context);
        }
        return client;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static SharedPreferences getShardBle(Context ctx) {
        return ctx.getSharedPreferences("BLE", Context.MODE_PRIVATE);
    }

    public void bindSensor(Context ctx, String mac) {
        getShardBle(ctx).edit().putString("DEVICE_SAVE_TAG", mac).apply();
    }

    public String getBindedSensor(Context ctx) {
        return getShardBle(ctx).getString("DEVICE_SAVE_TAG", "");
    }

    public boolean isConnected(Context ctx) {
        return getClient(ctx).getConnectStatus(getBindedSensor(ctx)) == BluetoothClient.STATUS_DEVICE_CONNECTED;
    }

    public void disconnectBle(Context ctx, String mac) {
        getClient(ctx).disconnect(mac);
    }

    /** Answers 0 once connected and the sensor's information is stored, -1 when the connection or a read fails. */
    public void connectBle(Context ctx, String mac, BleConnectInf inf) {
        BluetoothClient bleClient = getClient(ctx);
        bleClient.connect(mac, code -> {
            if (code != 0) {
                inf.connectBleResponse(-1, "connect failed");
            } else {
                readInformation(bleClient, mac, 0, getShardBle(ctx).edit(), inf);
            }
        });
    }

    private void readInformation(BluetoothClient bleClient, String mac, int i, SharedPreferences.Editor editor, BleConnectInf inf) {
        if (i == INFORMATION.length) {
            editor.apply();
            inf.connectBleResponse(0, "connected");
            return;
        }
        bleClient.read(mac, INFORMATION[i][0], INFORMATION[i][1], (code, data) -> {
            if (code != 0 || data == null || data.length == 0) {
                bleClient.disconnect(mac);
                inf.connectBleResponse(-1, "read failed");
                return;
            }
            // The battery level is one unsigned byte; the device information values are UTF-8 text.
            String value = i == INFORMATION.length - 1 ? String.valueOf(data[0] & 0xFF) : new String(data, StandardCharsets.UTF_8).trim();
            editor.putString(INFORMATION_KEYS[i], value);
            readInformation(bleClient, mac, i + 1, editor, inf);
        });
    }
}
