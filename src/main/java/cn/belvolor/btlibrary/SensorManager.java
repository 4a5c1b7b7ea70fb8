/*
 * Drives command-and-reply exchanges with a sensor over a connected BluetoothSocket, and scans for
 * nearby devices by name. A caller hands over the socket with setBtSocket and picks a measurement
 * with setType. Then start() keeps writing that type's command bytes and collecting the reply
 * until checkLength accepts its length, passing each result to the SensorCallback; requestDataSync
 * does one such exchange and returns it. Scanning registers a broadcast receiver, forwards found
 * devices whose names pass checkDeviceName to the listener, and unregisters once discovery
 * finishes. All of this state lives on one shared instance, so every caller shares the socket,
 * streams, type and listener.
 */
package cn.belvolor.btlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class SensorManager  implements SensorBase {
    private static final String TAG = "SensorManager";
    /**
     * A value of -1 means no measurement is selected; start() refuses to run in that state, and
     * destroy() sets it back.
     */
    private int type = -1;
    /**
     * Handed back unchanged inside each ResultBean so the callback can tell requests apart.
     */
    private Object tag;
    private InputStream is;
    private OutputStream os;
    /**
     * request() reads each available chunk into this 8192-byte buffer before copying it out; a
     * larger chunk is read in pieces of at most 8192 bytes.
     */
    private byte[] bufferBtyes = new byte[1024 * 8];
    private boolean debugMode = false;
    /**
     * Chooses the _NEW command variants, but only for the spectrum and time-domain types 71 to 92.
     */
    private boolean newSensor;
    private SensorCallback sensorCallback;
    private BluetoothSocket btSocket;
    /**
     * Created eagerly; with the constructor private, getInstance() is the only way to reach it.
     */
    private static SensorManager instance = new SensorManager();

    /**
     * Returns null unless a socket is set and still connected.
     */
    public String getAddress() {
        if (btSocket != null && btSocket.isConnected()) {
            return btSocket.getRemoteDevice().getAddress();
        }
        return null;
    }

    @Override
    public void setBtSocket(BluetoothSocket btSocket) throws Exception {
        if (this.btSocket != null) {
            this.btSocket.close();
            is.close();
            os.close();
        }
        this.btSocket = btSocket;
        is = btSocket.getInputStream();
        os = btSocket.getOutputStream();
    }

    @Override
    public void start() {
        // Checks the preconditions: setType and setBtSocket must both have been called and the
        // link must still be up.
        if (type == -1 || btSocket == null || !btSocket.isConnected()) {
            if (sensorCallback != null) {
                sensorCallback.onError(new RuntimeException("蓝牙管理器未初始化未完成--"));
            }
            return;
        }
        try {
            for (; ; ) {

                // Copies type and tag into locals so the command, the length check and the
                // ResultBean of one round agree even if setType runs meanwhile.
                int tempType = type;
                Object tempTag = tag;
                byte[] senderBtyes = getParamsByType(tempType, newSensor);
                // A type with no command ends the loop quietly, without calling onError.
                if (senderBtyes == null) return;
                byte[] receiverBtyes = request(tempType, senderBtyes);
                XLogUtils.d(type + "--请求参数：" + formatBytes3(senderBtyes));
                XLogUtils.d("返回结果：" + formatBytes3(receiverBtyes));
                // Clearing the callback ends the loop after the current exchange.
                if (sensorCallback == null) return;
                ResultBean resultBean = new ResultBean(tempType, tempTag, receiverBtyes, newSensor, senderBtyes);
                sensorCallback.onDataReceive(resultBean);

                // An interrupt during parsing is seen here. One while request() waits for a reply
                // ends the wait with an InterruptedIOException, reported by the catch below.
                if (Thread.currentThread().isInterrupted()) {
                    dLog("请求数据中断");
                    sensorCallback.onError(new RuntimeException("数据请求已停止"));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (sensorCallback != null) {
                sensorCallback.onError(e);
            }
        }
    }


    /**
     * Masks the byte to the range 0 to 255 and prints two hex digits, e.g. -85 gives 171 and "ab",
     * and 5 gives "05".
     */
    public static String toHexString(byte b) {
        if (b >= 0) {
            return String.format("%02x", b);
        } else {
            return String.format("%02x", b & 0xFF);
        }
    }

    /**
     * Returns space-separated hex in brackets, e.g. {1, -1} gives "[01 ff]"; an empty array gives
     * "[]" and null gives "null".
     */
    public static String formatBytes3(byte[] buffer) {
        if (buffer == null) {
            return "null";
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append('[');
            if (buffer.length != 0) {
                for (byte b : buffer) {
                    stringBuffer.append(toHexString(b)).append(' ');
                }
                // Drops the trailing space left after the last byte.
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            }

            return stringBuffer.append(']').toString();
        }
    }

    /**
     * Writes the command, then polls available() every 5 ms. It returns only once checkLength()
     * accepts the running total, or when a stream call throws, or the thread is interrupted while
     * no bytes are waiting.
     */
    private byte[] request(int type, byte[] send) throws IOException {
        os.write(send);
        int count = 0;
        int available = 0;
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            available = is.available();
            if (available == 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("数据请求已停止");
                }
                SystemClock.sleep(5);
                continue;
            }
            // read may return fewer bytes than available() reported, so only the returned count is
            // copied and added.
            available = is.read(bufferBtyes, 0, Math.min(available, bufferBtyes.length));
            arrayOutputStream.write(bufferBtyes, 0, available);
            count += available;
            // Example for type 1: chunks of 12 and 8 bytes bring count to 20, which passes. Any
            // bytes past the threshold in the last chunk stay in the result.
            if (checkLength(type, count)) {
                return arrayOutputStream.toByteArray();
            }
        }
    }

    /**
     * Maps a type to its command bytes from StaticBle. Types not listed, such as 3 or 8, return
     * null, which start() and requestDataSync treat as nothing to send.
     */
    private byte[] getParamsByType(int type, boolean newSensor) {
        byte[] params = null;
        switch (type) {
            case 1:// 温度
                params = StaticBle.TEMPERATURE;
                break;
            case 2:   //转速
                params = StaticBle.ROTATING_SPEED;
                break;
            case 4: // 加速度单周期
                params = StaticBle.VIBRATION_jsd;
                break;
            case 5: // 速度度单周期
                params = StaticBle.VIBRATION_sd;
                break;
            case 6: // 位移单周期
                params = StaticBle.VIBRATION_wy;
                break;
            case 7: // 电量
                params = StaticBle.QUANTITY_OF_ELECTRICITY;
                break;
            case 71: // 加速度--加速度频谱
                params = ((newSensor) ? StaticBle.VIBRATION_JSDPY_NEW : StaticBle.VIBRATION_jsdpy);
                break;
            case 72: // 加速度--加速度时域
                params = ((newSensor) ? StaticBle.VIBRATION_JSDSY_NEW : StaticBle.VIBRATION_jsdsy);
                break;
            case 81: // 速度--速度频谱
                params = ((newSensor) ? StaticBle.VIBRATION_SDPY_NEW : StaticBle.VIBRATION_sdpy);
                break;
            case 82: // 速度--速度时域
                params = ((newSensor) ? StaticBle.VIBRATION_SDSY_NEW : StaticBle.VIBRATION_sdsy);
                break;
            case 91: // 位移--位移频谱
                params = ((newSensor) ? StaticBle.VIBRATION_WYPY_NEW : StaticBle.VIBRATION_wypy);
                break;
            case 92: // 位移--位移时域
                params = ((newSensor) ? StaticBle.VIBRATION_WYSY_NEW : StaticBle.VIBRATION_wysy);
                break;
            case 11: // 包络时域
                params = StaticBle.VIBRATION_blz;
                break;
            case 12: // 包络频谱
                params = StaticBle.VIBRATION_blxh;
                break;
            case 13: // 包络频谱上半部分
                params = StaticBle.VIBRATION_blpu;
                break;
            case 99: // 温度、加速度、速度、位移单周期
                params = StaticBle.VIBRATION_SENSOR;
                break;
            case 103:
                params = StaticBle.VIBRATION_SETNAME;
                break;
        }

        return params;
    }

    @Override
    public void destroy() {
        if (btSocket != null) {
            BluetoothDevice remoteDevice = btSocket.getRemoteDevice();
            try {
                Method removeBondMethod = remoteDevice.getClass().getMethod("removeBond");
                removeBondMethod.invoke(remoteDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (btSocket.isConnected()) {
                    btSocket.close();
                    is.close();
                    os.close();
                }
            } catch (Exception e) {
                btSocket = null;
                is = null;
                os = null;
            }
        }
        // Resetting type makes start() refuse until setType is called again; the scan listener is
        // dropped too.
        type = -1;
        tag = null;
        listener = null;
    }

    public void dLog(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }

    private SensorManager() {
    }

    /**
     * 注册广播
     *
     * @param activity
     */
    private void registerBt(Context activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        activity.registerReceiver(btReceiver, filter);
    }

    private BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra is absent for adapter-level actions, so device is used only in the
            // ACTION_FOUND branch.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:// 搜索结束
                    if (listener != null) {
                        listener.onFinish();
                    }
                    listener = null;
                    // The receiver unregisters itself when discovery ends, so a later scan needs
                    // scanBt to register it again.
                    context.unregisterReceiver(this);
                    break;
                case BluetoothDevice.ACTION_FOUND:// 搜索到设备
                    addDevice(device);
                    break;
            }
        }
    };

    /**
     * Every found device is logged, but only matching names reach the listener.
     */
    private void addDevice(BluetoothDevice bluetoothDevice) {
        XLogUtils.d("扫描到蓝牙设备：" + bluetoothDevice.getName() + "  " + bluetoothDevice.getAddress());
        if (checkDeviceName(bluetoothDevice.getName())) {
            if (listener != null) {
                listener.onSearch(bluetoothDevice);
            }
        }
    }


    public static boolean checkDeviceName(String deviceName) {
        // Exact, case-sensitive match against the two accepted names; a null name never matches.
        return TextUtils.equals(deviceName, "AS1000") || TextUtils.equals(deviceName, "ZNXJY");
    }

    private OnScanDeviceListener listener;

    /**
     * The listener is stored before registering and starting discovery so that early ACTION_FOUND
     * broadcasts can reach it.
     */
    public void scanBt(Context context, BluetoothAdapter adapter, OnScanDeviceListener listener) {
        this.listener = listener;
        registerBt(context);
        adapter.startDiscovery();
    }

    /**
     * Does one exchange on the current streams without the connection check start() makes, and
     * leaves the stored type, tag and callback untouched.
     */
    public ResultBean requestDataSync(int type, Object tag, boolean newSensor) throws Exception {
        byte[] params = getParamsByType(type, newSensor);
        if (params == null) return null;
        byte[] receiverBtyes = request(type, params);
        return new ResultBean(type, tag, receiverBtyes, newSensor, params);
    }

    /**
     * Both methods default to doing nothing, so a caller overrides only what it needs.
     */
    public interface OnScanDeviceListener {
        default void onSearch(BluetoothDevice bluetoothDevice) {

        }

        default void onFinish() {

        }
    }

    /**
     * Only clears the listener; the receiver stays registered until it sees a discovery-finished
     * broadcast.
     */
    public void stopSearch(BluetoothAdapter adapter) {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        listener = null;
    }


    /**
     * 检测返回长度
     */
    private boolean checkLength(int type, int length) {
        boolean returnValue;
        switch (type) {
            default:
                returnValue = true;
                break;
            case 1: //温度
            case 2: //转速
                returnValue = length >= 20;
                break;
            case 11: //  包络时域
            case 4: // 加速度单周期
            case 5: // 速度度单周期
            case 6: // 位移单周期
                returnValue = length >= 18;
                break;

            case 71: // 加速度--加速度频谱
            case 72: // 加速度--加速度时域
            case 81: // 速度--速度频谱
            case 82: // 速度--速度时域
            case 91: // 位移--位移频谱
            case 92: // 位移--位移时域
                returnValue = length >= 2060;
                break;
            case 12: // 包络频谱
            case 13: // 包络频谱上半部分
                returnValue = length >= 8220;
                break;
        }
        return returnValue;
    }

    public static SensorManager getInstance() {
        return instance;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void setSensorCallback(SensorCallback sensorCallback) {
        this.sensorCallback = sensorCallback;
    }

    @Override
    public void setType(int type, Object tag, boolean newSensor) {
        this.type = type;
        this.tag = tag;
        this.newSensor = newSensor;
    }

    @Override
    public void stop() {

    }
}
