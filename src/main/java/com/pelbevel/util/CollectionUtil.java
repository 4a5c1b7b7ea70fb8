/*
 * Runs one collection at a time, keeping all its state in this object's fields. A get*Order method
 * builds the SenSorOrder, and getWaveOrder also sets the frame size. startCheck then subscribes to
 * the read characteristic, and the subscription's success triggers the first write. notifyResponse
 * accepts replies, stitches waveform packets into one frame, or drops them. The watchdog and
 * notifyResponse share isCollecting and collectErrTag, and both write through bleClientWrite,
 * which always clears the partial frame and rearms the timer.
 */
package com.pelbevel.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.jardd.HexUtil;
import com.example.jardd.allinone.VibrationOrderBuilder;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.pelbevel.ClientManager;
import com.pelbevel.CollectedCallBack;
import com.pelbevel.entity.SenSorOrder;
import com.pelbevel.entity.Sensor;
import com.pelbevel.entity.SensorData;
import com.pelbevel.highfrequency.Constant;

import java.util.UUID;

/**
 * Builds the orders and drives the collect loop on the bound sensor: each accepted reply goes to
 * informData and the order is written again. A 60 s watchdog resends once, then reports an error.
 */
public class CollectionUtil {
    private final Context context;
    private final CollectedCallBack callBack;
    /**
     * Bound to the main looper, so the watchdog always runs on the main thread.
     */
    private final Handler checkHandler = new Handler(Looper.getMainLooper());
    private BluetoothClient bleClient;
    private String macAddress;
    private Sensor sensor;
    private SenSorOrder order;
    /**
     * True from the first write until stopCheckout; while it is false, notifications and timeouts
     * do nothing.
     */
    private boolean isCollecting;
    /** Points of the waveform asked for by the latest getWaveOrder. */
    private int collectPoint;
    /** Waveform packets are appended here until the frame is whole. */
    private byte[] mosaicBytes;
    /** Consecutive watchdog timeouts; any notification resets it. */
    private int collectErrTag;
    /**
     * The write's result code is ignored; a write that gets no reply shows up only through the
     * watchdog.
     */
    private final BleWriteResponse writeResponse = code -> {
    };

    private final Runnable mCheckTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // After stopCheckout the watchdog does nothing and is not armed again.
            if (!isCollecting) return;
            collectErrTag++;
            // The first silent period counts 1 and resends; the resend rearms the timer but keeps
            // the count. A second silent period makes the count 2 and reports, and nothing is
            // armed until a notification arrives.
            if (collectErrTag == 2) {
                callBack.onCollectAbnormal("采集异常，请检查传感器连接状态或重新采集");
            } else if (bleClient.getConnectStatus(macAddress) == BluetoothClient.STATUS_DEVICE_CONNECTED) {
                bleClientWrite();
            } else {
                // Not connected: nothing is resent; armed again, so the next timeout reports the error.
                checkHandler.postDelayed(mCheckTimeOutRunnable, 60000);
            }
        }
    };

    public CollectionUtil(Context context, CollectedCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    /** The orders' prefix. */
    private String getPrefOrder() {
        // Read anew for each order built; empty when nothing is stored under that key.
        return context.getSharedPreferences("BLE", Context.MODE_PRIVATE).getString("DEVICE_SAVE_TITLE_TAG", "");
    }

    public SenSorOrder getTmpOrder(String sensorType, String tmpString) {
        return new SenSorOrder(Constant.COLLECTION_TYPE_TMP, VibrationOrderBuilder.getTmpOrder(getPrefOrder(), sensorType, tmpString));
    }

    public SenSorOrder getRevOrder(String sensorType) {
        return new SenSorOrder(Constant.COLLECTION_TYPE_REV, VibrationOrderBuilder.getRevOrder(getPrefOrder()));
    }

    /** bip is the point count / 256 in hex; an EWG01P sends all three quantities in one frame. */
    public SenSorOrder getWaveOrder(String vibType, String freqRange, String bip, String sensorType) {
        // For example, bip "4" gives 4 × 256 = 1024 points and "10" gives 16 × 256 = 4096, while a
        // non-hex bip throws NumberFormatException. onNotify sizes frames by this field, so build
        // the wave order before startCheck and don't rebuild it while collecting.
        collectPoint = Integer.parseInt(bip, 16) * 256;
        boolean all = "EWG01P".equals(sensorType);
        String waveType;
        if (Constant.COLLECTION_TYPE_ACCELERATION.equals(vibType)) {
            waveType = all ? Constant.COLLECTION_TYPE_ACCELERATION_WAVE_ALL : Constant.COLLECTION_TYPE_ACCELERATION_WAVE;
        } else if (Constant.COLLECTION_TYPE_SPEED.equals(vibType)) {
            waveType = all ? Constant.COLLECTION_TYPE_SPEED_WAVE_ALL : Constant.COLLECTION_TYPE_SPEED_WAVE;
        } else {
            waveType = all ? Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL : Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE;
        }
        return new SenSorOrder(waveType, VibrationOrderBuilder.getVibWaveOrder(vibType, getPrefOrder(), freqRange, bip, sensorType));
    }

    public SenSorOrder getVibOrder(String sensorType, String vibType, String revTimeLen) {
        return new SenSorOrder(vibType, VibrationOrderBuilder.getVibOrder(vibType, getPrefOrder(), revTimeLen));
    }

    /** Subscribes again to the bound sensor's replies; the first order is written once that succeeds. */
    public void startCheck(Sensor sensor, SenSorOrder order) {
        this.sensor = sensor;
        this.order = order;
        collectErrTag = 0;
        mosaicBytes = null;
        // The address ClientManager.bindSensor stored, or an empty string when nothing is bound.
        macAddress = ClientManager.getClientManager().getBindedSensor(context);
        bleClient = ClientManager.getClient(context);
        bleClient.unnotify(macAddress, ClientManager.CONSTANT_service_uuid, ClientManager.CONSTANT_read_gatt_uuid,
                code -> Log.d("CollectionUtil", "停止采集"));
        bleClient.notify(macAddress, ClientManager.CONSTANT_service_uuid, ClientManager.CONSTANT_read_gatt_uuid, notifyResponse);
    }

    /** Writes the order and arms the watchdog. */
    private void bleClientWrite() {
        isCollecting = true;
        // Only one watchdog is pending at a time, so each write restarts the 60 s period.
        checkHandler.removeCallbacks(mCheckTimeOutRunnable);
        // Drops any half-built frame, so packets of an earlier request cannot prefix the next
        // frame.
        mosaicBytes = null;
        bleClient.write(macAddress, ClientManager.CONSTANT_service_uuid, ClientManager.CONSTANT_write_gatt_uuid,
                HexUtil.hexToBytes(order.getOrder()), writeResponse);
        checkHandler.postDelayed(mCheckTimeOutRunnable, 60000);
    }

    public void stopCheckout() {
        isCollecting = false;
        // Before the first startCheck there is no client and nothing to cancel.
        if (bleClient == null) return;
        mosaicBytes = null;
        checkHandler.removeCallbacks(mCheckTimeOutRunnable);
        bleClient.clearRequest(macAddress, BluetoothClient.REQUEST_WRITE);
        bleClient.clearRequest(macAddress, BluetoothClient.REQUEST_NOTIFY);
    }

    private void inform(byte[] reply) {
        // Read from preferences at each reply, so it is the level stored at connection time, or
        // empty if none was stored.
        String ele = context.getSharedPreferences("BLE", Context.MODE_PRIVATE).getString(ClientManager.SHARED_TAG_Ble_SENSOR_ELE, "");
        // Needs sensor and order from startCheck; the reply is decoded only when SensorData's
        // getters are called.
        callBack.informData(new SensorData(reply, order.getCollectionType(), sensor.isEwg01p(), ele));
    }

    private final BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] pairBytes) {
            // Packets that arrive before the first write or after stopCheckout are dropped.
            if (!isCollecting) return;
            // Any packet counts as a sign of life for the watchdog, even one rejected below.
            collectErrTag = 0;
            String collectionType = order.getCollectionType();
            if (Constant.isHighFWave(collectionType)) {
                // A frame starts with a packet carrying the order's code at index 2.
                if ((mosaicBytes == null || mosaicBytes.length == 0) && pairBytes[2] == getCommandCode()) {
                    mosaicBytes = pairBytes;
                } else if (mosaicBytes != null) {
                    mosaicBytes = mosaicWaveDataForBytes(mosaicBytes, pairBytes);
                    // The header plus two bytes per point. With 1024 points an EWG01P frame is
                    // 2048 + 16 = 2064 bytes, and another model's frame is 2048 + 13 = 2061.
                    if (mosaicBytes.length == collectPoint * 2 + (sensor.isEwg01p() ? 16 : 13)) {
                        // inform must come before bleClientWrite, because bleClientWrite sets
                        // mosaicBytes to null.
                        inform(mosaicBytes);
                        bleClientWrite();
                    }
                }
            } else if (Constant.COLLECTION_TYPE_TMP.equals(collectionType)) {
                // A temperature reply must exceed 5 bytes and carry 0x61 at index 2; any other
                // reply is dropped without a resend.
                if (pairBytes.length > 5 && pairBytes[2] == getCommandCode()) {
                    bleClientWrite();
                    inform(pairBytes);
                }
            } else {
                // Any other type accepts every packet as a whole reply.
                bleClientWrite();
                inform(pairBytes);
            }
        }

        @Override
        public void onResponse(int code) {
            // A nonzero code writes nothing and arms no watchdog, so collection never starts and
            // no callback is made.
            if (code == 0) {
                bleClientWrite();
            }
        }
    };

    private byte[] mosaicWaveDataForBytes(byte[] oldBytes, byte[] newBytes) {
        byte[] mosaicWaveData = new byte[oldBytes.length + newBytes.length];
        System.arraycopy(oldBytes, 0, mosaicWaveData, 0, oldBytes.length);
        System.arraycopy(newBytes, 0, mosaicWaveData, oldBytes.length, newBytes.length);
        return mosaicWaveData;
    }

    /** The code a reply carries at index 2: the middle byte of the order's opcode. */
    private byte getCommandCode() {
        switch (order.getCollectionType()) {
            case Constant.COLLECTION_TYPE_TMP:
                return 0x61;
            case Constant.COLLECTION_TYPE_SPEED_WAVE:
                return 0x24;
            case Constant.COLLECTION_TYPE_ACCELERATION_WAVE:
                return 0x14;
            case Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE:
                return 0x34;
            default:
                // the three *_WAVE_ALL types of an EWG01P
                return 0x44;
        }
    }
}
