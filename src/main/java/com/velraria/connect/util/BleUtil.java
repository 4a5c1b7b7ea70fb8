/*
 * Drives one BLE sensor through the FastBle BleManager singleton: init sets scan and connection
 * rules, scanning and connection report to a BleCallBack, and a device can take writes only after
 * its notify subscription succeeds. BleStart writes a request chosen by kind after a 1.5 s pause
 * and sets the field kind, so onCharacteristicChanged routes each reply to the matching parser.
 * Each parser reports through the callback and, while timing is below 30, sends the same request
 * again, which gives a repeating poll in cycle mode. A background thread counts 300 ms ticks in
 * timing while a reply is awaited and resends once the count passes 30. Single-shot mode uses
 * timing -1 and ends after one reply.
 */
package com.velraria.connect.util;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.velraria.connect.callback.BleCallBack;

import cn.belvolor.btlibrary.StaticBle;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BleUtil extends Parsing {
    /**
     * Device used for every write; it is set only when the notify subscription succeeds, so the
     * Send methods refuse to write before then.
     */
    private BleDevice bleDevice;
    /**
     * Device from the latest successful GATT connection, held until the notify subscription result
     * decides whether it becomes bleDevice.
     */
    private BleDevice bleDevicejl;
    private Context context;
    /**
     * True while requests may be sent; BleStart sets it, BleStop and single-shot replies clear it,
     * and each Send method checks it first.
     */
    private boolean open_stop = false;
    /**
     * Keeps the polling thread's loop running, and blocks a second BleStart while a cycle is
     * active.
     */
    private boolean open_cycle = false;
    /**
     * Lets the polling thread count ticks in timing; each measurement request sets it and SendName
     * clears it.
     */
    private boolean open_num = false;
    private BleCallBack callback;
    private Thread mythread;
    /**
     * Polling ticks since the last request in cycle mode, from 0 up to just over 30, or -1 for a
     * single-shot request.
     */
    private int timing = -1;
    /**
     * First notification payload received; nothing here clears it, so it only shows whether any
     * reply has ever arrived.
     */
    private byte[] mdata;
    /**
     * Reused scratch buffer for the two-byte fields handed to the Parsing conversions.
     */
    private byte[] twoByteBuffer;
    private DecimalFormat decimalFormat;
    private float[] axisValues;
    private List<Float> XList;
    private List<Float> YList;
    /**
     * Waveform bytes collected across notifications until the sample count in the header is
     * satisfied.
     */
    private List<Byte> ResultAll;
    private int cyds;
    private int pinlv;

    private static BleUtil mBleUtil;

    /**
     * Lazily creates the one shared instance using double-checked locking.
     */
    public static final BleUtil getInstance() {
        if (mBleUtil == null) {
            synchronized (BleUtil.class) {
                if (mBleUtil == null) {
                    mBleUtil = new BleUtil();
                }
            }
        }
        return mBleUtil;
    }

    /**
     * Allocates the parsing buffers and lists, and stores the context for toasts and the listener
     * for every report.
     */
    public void CallBack(Context ctx, BleCallBack callback) {
        twoByteBuffer = new byte[2];
        axisValues = new float[3];
        XList = new ArrayList<>();
        YList = new ArrayList<>();
        ResultAll = new ArrayList<>();
        this.context = ctx;
        this.callback = callback;
        // The polling thread runs only while open_cycle is true; once its loop sees false it ends,
        // and BleStart starts a new one for each cycle. Call this before anything that reports
        // through callback.
        mythread = new Thread(new MyThreadRunnable());
        mythread.start();
    }

    /**
     * Logging on, up to 10 reconnects 5000 ms apart, a 5000 ms operation timeout, scans filtered
     * by the given names and stopped after 2000 ms, and at most one connection at a time.
     */
    public void init(Application application, String... DeviceName) {
        BleManager.getInstance().init(application);
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(10, 5000)
                .setOperateTimeout(5000);
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, DeviceName)
                .setScanTimeOut(2000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().setMaxConnectCount(1);
    }

    /**
     * Returns false for a null device or an empty MAC; otherwise BleManager decides by MAC.
     */
    public boolean isConnected(BleDevice bleDevice1) {
        if (bleDevice1 == null) {
            return false;
        }
        if (TextUtils.isEmpty(bleDevice1.getMac())) return false;
        if (BleManager.getInstance().isConnected(bleDevice1.getMac())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards only the final scan list; the started and per-device events are ignored.
     */
    public void scanning() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanFinished(List<BleDevice> list) {
                callback.onScanFinished(list);
            }
        });
    }

    public void connection(BleDevice bleDevice1) {
        BleManager.getInstance().connect(bleDevice1, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                callback.onConnectFail();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                bleDevicejl = bleDevice;
                // If the expected service is not yet known, only service discovery starts and no
                // subscription is made, so no connect result reaches callback from here.
                BluetoothGattService service = gatt.getService(UUID.fromString(StaticBle.SERVICE_UUID));
                if (service == null) {
                    gatt.discoverServices();
                } else {
                    // Subscribing completes the connection, because callback_Notify reports the
                    // success or the failure.
                    BleManager.getInstance().notify(bleDevice, StaticBle.SERVICE_UUID, StaticBle.NOTIFY_UUID, callback_Notify);
                    BleManager.getInstance().requestConnectionPriority(bleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // A disconnect the app requested reports onConnectDisconnect; any other loss is
                // reported as a connect failure.
                if (isActiveDisConnected) {
                    callback.onConnectDisconnect();
                } else {
                    callback.onConnectFail();
                }
            }
        });
    }

    /**
     * Shared by every write, and reports the outcome of each write to callback.
     */
    private BleWriteCallback callback_Write = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            callback.onSendSuccess();
        }

        @Override
        public void onWriteFailure(BleException exception) {
            callback.onSendFail();
        }
    };

    /**
     * Disconnects the confirmed device and also forgets the pending one.
     */
    public void Disconnect() {
        BleManager.getInstance().disconnect(bleDevice);
        bleDevice = null;
        bleDevicejl = null;
    }

    /**
     * Request type of the last write; onCharacteristicChanged uses it to pick the parser. 100
     * marks a name write, which no parser handles.
     */
    private int kind = 0;

    /**
     * Takes effect at the next Cycle: the Send method then skips the write and ends the cycle.
     */
    public void BleStop() {
        open_stop = false;
    }

    /**
     * Example: BleStart(1, false) sets timing to -1 and sends one request. The reply's handler
     * clears open_stop, so its follow-up Cycle sends nothing. BleStart(1, true) sets timing to 0
     * and keeps polling until BleStop.
     */
    public void BleStart(int kind, boolean open_cycle) {
        open_stop = true;
        // While a cycle is running, a second start is refused with a toast.
        if (!this.open_cycle) {
            this.open_cycle = open_cycle;
            if (this.open_cycle) timing = 0;
            else timing = -1;
            // A cycle needs the polling thread; start one unless the last is still running.
            if (this.open_cycle && !mythread.isAlive()) {
                mythread = new Thread(new MyThreadRunnable());
                mythread.start();
            }
            // Runs on the caller's thread, which Cycle blocks for 1500 ms before writing.
            Cycle(kind);
        } else {
            Toast.makeText(context, "请稍后在点击", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops further sends and drops the thread and the listener; CallBack has to be called again
     * before this instance is used again.
     */
    public void onDestroy() {
        open_stop = false;
        mythread.interrupt();
        mythread = null;
        callback = null;
    }

    /**
     * Its success or failure finishes a connection attempt, and each notification is parsed
     * according to kind.
     */
    private BleNotifyCallback callback_Notify = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            callback.onConnectSuccess();
            bleDevice = bleDevicejl;
        }

        @Override
        public void onNotifyFailure(final BleException exception) {
            callback.onConnectFail();
            bleDevicejl = null;
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            if (mdata == null) {
                mdata = data;
            }
            // Kinds 0 and 100 match no case, so those replies go unparsed.
            switch (kind) {
                case 1:
                    wendu(data);
                    break;
                case 2:
                    zhuansu(data);
                    break;
                case 3://速度
                case 4://加速度
                case 5://移动
                    zhendong(data);
                    break;
                case 31://速度
                case 41://加速度
                case 51://移动
                    Figure(data, true);
                    break;
                case 32://速度
                case 42://加速度
                case 52://移动
                    Figure(data, false);
                    break;
            }

        }
    };


    /**
     * Works only between BleStart and BleStop, because open_stop must be true. It ends any running
     * cycle and stops the tick counter before writing StaticBle.VIBRATION_SETNAME.
     */
    public void SendName(String name) {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                return;
            }
            open_cycle = false;
            open_num = false;
            // Copied into StaticBle.VIBRATION_SETNAME from index 3; the limit counts bytes in the platform default
            // charset.
            if (name.getBytes().length > 11) {
                Toast.makeText(context, "名字超过指定长度", Toast.LENGTH_LONG).show();
                return;
            }
            kind = 100;
            byte[] names = name.getBytes();
            // Clears the previous name's bytes (indexes 3 to 13) first.
            Arrays.fill(StaticBle.VIBRATION_SETNAME, 3, 14, (byte) 0);
            // Example: "abc" fills indexes 3 to 5, while 6 to 13 stay zero from the fill.
            for (int i = 0; i < names.length; i++) {
                StaticBle.VIBRATION_SETNAME[i + 3] = names[i];
            }
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_SETNAME, callback_Write);
        } else {
            // Reached after BleStop or after a single-shot request has finished. It calls
            // onFailure only in single-shot mode when nothing was ever received; the cycle ends
            // either way.
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Pattern shared by each measurement request. With no confirmed device it toasts and ends the
     * cycle; otherwise it sets kind for the parser, starts the tick count and writes the command.
     */
    private void SendPerature() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 1;
            open_num = true;
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.TEMPERATURE, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Same pattern, writing StaticBle.ROTATING_SPEED; replies go to zhuansu.
     */
    private void SendTurnSoup() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 2;
            open_num = true;
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.ROTATING_SPEED, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Writes StaticBle.VIBRATION_sd; for kind 3, zhendong reports the third axis value.
     */
    private void SendSpeed() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 3;
            open_num = true;
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_sd, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * For kind 4, zhendong reports the first axis value.
     */
    private void SendAddSpeed() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 4;
            open_num = true;
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_jsd, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * For kind 5, zhendong reports the second axis value.
     */
    private void SendMobile() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 5;
            open_num = true;
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_wy, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Resets the waveform state so the next reply starts a fresh buffer and header.
     */
    private void cleas() {
        ResultAll.clear();
        XList.clear();
        YList.clear();
        cyds = 0;
        pinlv = 0;
    }

    /**
     * Kinds 31, 41 and 51 request waveforms with a time x axis; their replies go to Figure with
     * Time true.
     */
    private void SendSpeedFigureTime() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 31;
            open_num = true;
            // Drops the previous waveform's bytes, points and header before the new request.
            cleas();
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_sdsy, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    private void SendAddSpeedFigureTime() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 41;
            open_num = true;
            cleas();
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_jsdsy, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Same as the other time waveform requests, but writing StaticBle.VIBRATION_wysy.
     */
    private void SendMobileFigureTime() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 51;
            open_num = true;
            cleas();
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_wysy, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Kinds 32, 42 and 52 request waveforms whose x axis is built from 0.5 * pinlv; their replies
     * go to Figure with Time false.
     */
    private void SendSpeedFigureFrequency() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 32;
            open_num = true;
            cleas();
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_sdpy, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    private void SendAddSpeedFigureFrequency() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 42;
            open_num = true;
            cleas();
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_jsdpy, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Same as the other frequency waveform requests, but writing StaticBle.VIBRATION_wypy.
     */
    private void SendMobileFigureFrequency() {
        if (open_stop) {
            if (bleDevice == null) {
                Toast.makeText(context, "设备为空", Toast.LENGTH_LONG).show();
                open_cycle = false;
                return;
            }
            kind = 52;
            open_num = true;
            cleas();
            BleManager.getInstance().write(bleDevice, StaticBle.SERVICE_UUID, StaticBle.WRITE_UUID, StaticBle.VIBRATION_wypy, callback_Write);
        } else {
            if (timing == -1 && mdata == null) {
                callback.onFailure();
            }
            open_cycle = false;
        }
    }

    /**
     * Called from BleStart, from the parsers after a reply and from the polling thread after a
     * timeout; it first sleeps 1500 ms on the calling thread.
     */
    private void Cycle(int kind) {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Restarts the tick count for the new request; -1 is left as is so that single-shot mode
        // stays single-shot.
        if (timing != -1) timing = 0;
        // Unknown kinds, such as 0 or 100, send nothing.
        switch (kind) {
            case 1:
                SendPerature();
                break;
            case 2:
                SendTurnSoup();
                break;
            case 3:
                SendSpeed();
                break;
            case 4:
                SendAddSpeed();
                break;
            case 5:
                SendMobile();
                break;
            case 31:
                SendSpeedFigureTime();
                break;
            case 41:
                SendAddSpeedFigureTime();
                break;
            case 51:
                SendMobileFigureTime();
                break;
            case 32:
                SendSpeedFigureFrequency();
                break;
            case 42:
                SendAddSpeedFigureFrequency();
                break;
            case 52:
                SendMobileFigureFrequency();
                break;
        }
    }

    /**
     * Needs at least 8 bytes. Bytes 5 and 6 are read with bytesToInt, and a result outside
     * -10..500 is read again with byteArray2Int. Example: 235 gives "23.5" and 200 gives "20.0".
     */
    private void wendu(byte[] data) {
        if (data != null) {
            if (data.length > 7) {
                twoByteBuffer[0] = data[5];
                twoByteBuffer[1] = data[6];
                int shi = bytesToInt(twoByteBuffer);
                if (shi > 500 || shi < -10) {
                    shi = byteArray2Int(twoByteBuffer);
                }
                BigDecimal b1 = new BigDecimal(shi);
                BigDecimal b2 = b1.divide(new BigDecimal("10")).setScale(1, BigDecimal.ROUND_HALF_UP);
                callback.onSuccess(b2.toString());
                // In single-shot mode, clearing open_stop makes the next Cycle send nothing. In
                // cycle mode, timing under 30 means the reply came in time, so the next request
                // follows; otherwise the polling thread resends.
                if (timing == -1) open_stop = false;
                if (timing < 30) Cycle(this.kind);
            }
        }
    }


    /**
     * Needs at least 9 bytes; bytes 5 and 6 go through byteArray2Int and are multiplied by 10.
     * Example: 123 reports "1230".
     */
    private void zhuansu(byte[] data) {
        if (data != null) {
            if (data.length > 8) {
                twoByteBuffer[0] = data[5];
                twoByteBuffer[1] = data[6];
                int data_int = byteArray2Int(twoByteBuffer) * 10;
                callback.onSuccess(String.valueOf(data_int));
                if (timing == -1) open_stop = false;
                if (timing < 30) Cycle(this.kind);
            }
        }
    }


    private void zhendong(byte[] data) {
        if (data != null) {
            // bytes 10..15 hold the three axis values
            if (data.length < 16) {
                return;
            }
            // US symbols keep '.' as the decimal separator, so Float.parseFloat accepts the text;
            // "#.00" turns 0.5 into ".50", which parses back to 0.5.
            decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
            // Each axis uses two bytes in swapped order, padded with two zero bytes for
            // byte2Float.
            byte[] dataX = {data[11], data[10], 0, 0,};
            float Xasix = byte2Float(dataX);
            axisValues[0] = Float.parseFloat(decimalFormat.format(Xasix));
            byte[] dataY = {data[13], data[12], 0, 0,};
            float Yasix = byte2Float(dataY);
            axisValues[1] = Float.parseFloat(decimalFormat.format(Yasix));
            byte[] dataZ = {data[15], data[14], 0, 0,};
            float Zasix = byte2Float(dataZ);
            axisValues[2] = Float.parseFloat(decimalFormat.format(Zasix));
            // The same axisValues array is passed with every report and is overwritten by the next
            // packet.
            switch (kind) {
                case 3:
                    callback.onSuccess(String.valueOf(axisValues[2]), axisValues);
                    break;
                case 4:
                    callback.onSuccess(String.valueOf(axisValues[0]), axisValues);
                    break;
                case 5:
                    callback.onSuccess(String.valueOf(axisValues[1]), axisValues);
                    break;
            }
            if (timing == -1) open_stop = false;
            if (timing < 30) Cycle(this.kind);
        }
    }


    /**
     * Called once per notification; the waveform is parsed only after enough bytes have arrived.
     */
    private void Figure(byte[] data, boolean Time) {
        for (byte d : data) {
            ResultAll.add(d);
        }
        // cyds and pinlv are read from bytes 6-7 and 8-9 only while either is zero; cleas() resets
        // them for each request. The first packet must hold at least 10 bytes.
        if (cyds == 0|| pinlv==0) {
            twoByteBuffer[0] = ResultAll.get(6);
            twoByteBuffer[1] = ResultAll.get(7);
            cyds = byteArray2Int(twoByteBuffer);

            twoByteBuffer[0] = ResultAll.get(8);
            twoByteBuffer[1] = ResultAll.get(9);
            pinlv = byteArray2Int(twoByteBuffer);
        }

        // Example: cyds 1024 needs 12 + 2048 = 2060 bytes, spread over as many notifications as it
        // takes.
        if (ResultAll.size() >= 12 + (cyds * 2)) {
            try {
                parseWaveform(cyds, pinlv, Time);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        }
    }

    /**
     * Samples start at byte 10, two bytes each, read in swapped order and padded to four bytes for
     * byte2Float. XList and YList are the same instances handed to onSuccessFigure, and cleas
     * empties them before the next waveform request.
     */
    private void parseWaveform(int cyds, int pinlv, boolean Time) {
        for (int i = 0; i < cyds; i++) {
            twoByteBuffer[0] = ResultAll.get(10 + (i * 2));
            twoByteBuffer[1] = ResultAll.get(10 + (i * 2) + 1);
            byte[] data = {twoByteBuffer[1], twoByteBuffer[0], 0, 0,};
            float y = byte2Float(data);
            YList.add(y);
        }
        // With cyds 0 there are no samples, so nothing is reported and no follow-up request is
        // sent from here.
        if (YList.size() > 0) {
            decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
            if (Time) {
                // Range 0 to (cyds - 1) / pinlv seconds; cyds and pinlv both 1024 give 0 to about
                // 0.999.
                double dou[] = jiexi(0, (double) (cyds - 1) / pinlv, cyds);
                for (int i = 0; i < dou.length; i++) {
                    float d = Float.parseFloat(decimalFormat.format(dou[i]));
                    XList.add(d);
                }
            } else {
                // The upper bound passed to jiexi is half of pinlv, for example 512 for pinlv
                // 1024, and cyds is passed as well.
                double dou[] = jiexi(0, 0.5 * pinlv, cyds);
                for (int i = 0; i < dou.length; i++) {
                    float d = Float.parseFloat(decimalFormat.format(dou[i]));
                    XList.add(d);
                }
            }
            callback.onSuccessFigure(XList, YList);
            if (timing == -1) open_stop = false;
            if (timing < 30) Cycle(kind);
        }
    }


    /**
     * Polls every 300 ms while a cycle runs, counting ticks while a request is outstanding. Once
     * timing exceeds 30, about 9 s without a fitting reply, it resends through Cycle. Cycle blocks
     * this thread for 1.5 s and resets timing to 0.
     */
    private class MyThreadRunnable implements Runnable {

        @Override
        public void run() {
            while (open_cycle) {
                try {
                    if (timing > 30) {
                        Cycle(kind);
                    } else {
                        if (open_num) {
                            timing = timing + 1;
                        }
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
