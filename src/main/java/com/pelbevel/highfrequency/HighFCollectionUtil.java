/*
 * Runs a repeating request and response collection loop with a BLE sensor for one collection type.
 * startCheck loads the stored device address and hex prefix and subscribes again to notifications,
 * and a successful subscription sends the first order. Each complete reply goes to the
 * InformDataInf listener and at once triggers the next order, until stopCheckout clears
 * isCollecting. Wave replies arrive in several packets that are joined in mosaicBytes until the
 * expected length is reached. A 60-second watchdog resends once and reports an abnormal collection
 * when it expires a second time in a row.
 */
package com.pelbevel.highfrequency;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pelbevel.BleDataResultGat;
import com.pelbevel.BleInformationProvide;
import com.pelbevel.ClientManager;
import com.pelbevel.InformDataInf;
import com.pelbevel.Utils;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.UUID;

/**
 * Description：高频数据收集类
 */
public class HighFCollectionUtil {

    private Context context;
    private String macAddress;
    private BluetoothClient bleClient;
    public String collectionType;
    private String characteristicAddress;
    private int collectFrequency;
    private int collectPoint;
    private boolean isCollecting;
    private String emissivity;
    /**
     * Wave packets received so far for the current order; null means the first packet is still
     * awaited.
     */
    byte[] mosaicBytes = null;
    /**
     * Write results are not checked; a lost order shows up only as a watchdog timeout.
     */
    private BleWriteResponse writeResponse = code -> {

    };
    /**
     * Consecutive watchdog timeouts. startCheck and any notification reset it to 0.
     */
    private int collectErrTag = 0;
    /**
     * Created in startCheck on the calling thread's Looper, so startCheck must run on a Looper
     * thread before any write.
     */
    Handler checkHandler;

    Runnable mCheckTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCollecting) return;
            collectErrTag++;
            Log.e("Collect","数据采集异常-------------------" + collectErrTag);
            // The first expiry retries and the second reports; nothing is posted again after the
            // report, so the loop stays idle until startCheck runs again.
            if (collectErrTag == 2) {
                tmpInterface.onCollectAbnormal("采集异常，请检查传感器连接状态或重新采集");
            } else {
                // Resends only while the device is connected. Otherwise the watchdog is posted
                // again, so the next timeout reports the error.
                if (bleClient.getConnectStatus(macAddress) == BluetoothClient.STATUS_DEVICE_CONNECTED) {
                    bleClientWrite();
                } else {
                    checkHandler.postDelayed(mCheckTimeOutRunnable, 60000);
                }
            }
        }
    };

    /**
     * Header bytes of a complete wave reply, added to two bytes per point; startCheck sets 16 for
     * EWG01P and 13 otherwise.
     */
    private int titleNum = 13;

    public HighFCollectionUtil(Context context, String collectionType, InformDataInf inf) {
        this.context = context;
        this.collectionType = collectionType;
        this.tmpInterface = inf;
    }

    //采集频率
    public HighFCollectionUtil setCollectFrequency(String collectFrequency) {
        // Throws NumberFormatException on non-numeric input; the number is turned back into a
        // string for the order, so it must match a Constant frequency string.
        this.collectFrequency = Integer.parseInt(collectFrequency);
        return this;
    }

    //采点点数
    public HighFCollectionUtil setCollectPoint(String collectPoint) {
        this.collectPoint = Integer.parseInt(collectPoint);
        return this;
    }

    public void startCheck(String collectionType) {
        this.collectionType = collectionType;
        checkHandler = new Handler();
        BleInformationProvide.getProvide().getSensorType(context);
        // Rev collection on other sensors stops here with a toast, before any subscription, so no
        // order is sent.
        if (this.collectionType.equals(Constant.COLLECTION_TYPE_REV) && !ClientManager.getClientManager().isEWGO1P()) {
            Toast.makeText(context, "请使用EWG01P传感器", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ClientManager.getClientManager().isEWGO1P()) {
            titleNum = 16;
        } else {
            titleNum = 13;
        }
        // Empty strings result if nothing was stored under these keys.
        macAddress = context.getSharedPreferences("BLE", Context.MODE_PRIVATE).getString("DEVICE_SAVE_TAG", "");
        characteristicAddress = context.getSharedPreferences("BLE", Context.MODE_PRIVATE).getString("DEVICE_SAVE_TITLE_TAG", "");
        bleClient = ClientManager.getClient(context);
        collectErrTag = 0;
        if (Constant.isHighFWave(collectionType)) mosaicBytes = null;
        // Dropping the earlier subscription first means notifyResponse.onResponse, not this
        // method, sends the first order once the new subscription succeeds.
        bleClient.unnotify(macAddress, ClientManager.CONSTANT_service_uuid, ClientManager.CONSTANT_read_gatt_uuid, new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {
                Log.d("CollectionUtil", "停止采集");
            }
        });
        bleClient.notify(macAddress, ClientManager.CONSTANT_service_uuid, ClientManager.CONSTANT_read_gatt_uuid, notifyResponse);
    }


    private void bleClientWrite() {
        isCollecting = true;
        // Cancelling before posting again gives each order its own 60-second window.
        checkHandler.removeCallbacks(mCheckTimeOutRunnable);
        // Clears partial wave data so packets from an earlier reply do not mix into the next one.
        mosaicBytes = null;
        String sendOrder = "";
        if (collectionType.equals(Constant.COLLECTION_TYPE_TMP)) {
            sendOrder = Constant.getTmpOrder(characteristicAddress, ClientManager.getClientManager().getCurrentSensorType(), emissivity);
        } else {
            sendOrder = Constant.getHighFOrder(characteristicAddress, collectionType, String.valueOf(collectFrequency), String.valueOf(collectPoint));
        }

        Log.e("BLE", "特性写入" + sendOrder);
        byte[] sendBytes = Utils.str2Byte(sendOrder);
        bleClient.write(macAddress, ClientManager.CONSTANT_service_uuid, ClientManager.CONSTANT_write_gatt_uuid, sendBytes, writeResponse);
        checkHandler.postDelayed(mCheckTimeOutRunnable, 60000);
    }

    public void stopCheckout() {
        // Cleared first so that late notifications and a queued watchdog are ignored even if the
        // calls below throw.
        isCollecting = false;
        try {
            // Null if startCheck never reached client setup, so there is nothing to cancel.
            if (bleClient == null) return;
            mosaicBytes = null;
            checkHandler.removeCallbacks(mCheckTimeOutRunnable);
            bleClient.clearRequest(macAddress, BluetoothClient.REQUEST_NOTIFY);
            bleClient.clearRequest(macAddress, BluetoothClient.REQUEST_WRITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] pairBytes) {
            Log.e("HighFCollectionUtil", "-------------------" + Utils.byteToString(pairBytes) + "----------------");
            if (!isCollecting) return;
            collectErrTag = 0;
            if (Constant.isHighFWave(collectionType)) {
                // A wave reply starts only with a packet whose third byte matches the current
                // command code; stray packets before that are dropped.
                if ((mosaicBytes == null || mosaicBytes.length == 0) && pairBytes[2] == getCommandCode()) {
                    mosaicBytes = pairBytes;
                } else if (mosaicBytes != null) {
                    mosaicBytes = mosaicWaveDataForBytes(mosaicBytes, pairBytes);
                    // Example: 1024 points on EWG01P expects 2048 + 16 = 2064 bytes before
                    // delivery.
                    if (mosaicBytes.length == (collectPoint * 2) + titleNum) {
                        tmpInterface.informData(mosaicBytes, "");
                        bleClientWrite();
                    }
                }
            } else if (Constant.COLLECTION_TYPE_TMP.equals(collectionType)) {
                // Only packets longer than five bytes that carry the temperature command code
                // count as a reply; the next order is sent before the listener runs.
                if (pairBytes.length > 5 && pairBytes[2] == getCommandCode()) {
                    bleClientWrite();
                    int ele = BleDataResultGat.getEleWhenCollect(pairBytes);
                    tmpInterface.informData(pairBytes, ele + "");
                }
            } else {
                // Scalar and rev types treat any notification as a complete reply.
                bleClientWrite();
                int ele = BleDataResultGat.getEleWhenCollect(pairBytes);
                tmpInterface.informData(pairBytes, ele + "");
            }
        }

        @Override
        public void onResponse(int status) {
            // A failed subscription leaves the loop idle with no watchdog armed.
            if (status == 0) {
                bleClientWrite();
            }
        }
    };

    InformDataInf tmpInterface;

    //波形数据组装
    private byte[] mosaicWaveDataForBytes(byte[] oldBytes, byte[] newBytes) {
        byte[] mosaicWaveData = new byte[oldBytes.length + newBytes.length];
        System.arraycopy(oldBytes, 0, mosaicWaveData, 0, oldBytes.length);
        System.arraycopy(newBytes, 0, mosaicWaveData, oldBytes.length, newBytes.length);
        return mosaicWaveData;
    }

    /**
     * Expected third byte of a reply for the current type; the three _ALL wave types share 0x44,
     * and unknown types give 0.
     */
    private byte getCommandCode() {
        byte b = 0x00;
        if (collectionType.equals(Constant.COLLECTION_TYPE_TMP)) {
            b = 0x61;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_SPEED)) {
            b = 0x21;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_ACCELERATION)) {
            b = 0x11;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_DISPLACEMENT)) {
            b = 0x31;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_SPEED_WAVE)) {
            b = 0x24;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_ACCELERATION_WAVE)) {
            b = 0x14;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE)) {
            b = 0x34;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_REV)) {
            b = 0x71;
        } else if (collectionType.equals(Constant.CALIBRATION_TYPE_REV)) {
            b = 0x72;
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL) || collectionType.equals(Constant.COLLECTION_TYPE_ACCELERATION_WAVE_ALL) || collectionType.equals(Constant.COLLECTION_TYPE_SPEED_WAVE_ALL)) {
            b = 0x44;
        }
        return b;
    }


    public void setEmissivity(String s) {
        // Read only by temperature orders for EWG01P sensors, on every order sent.
        emissivity = s;
    }
}
