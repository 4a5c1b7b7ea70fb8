/*
 * Runs a classic Bluetooth RFCOMM link to a device as one shared instance: it scans, connects,
 * sends fixed command frames and turns the replies into values for a BleCallBack. InitData must
 * run first, then CallBack to register the broadcast receiver, then Scanning or connection;
 * onDestroy unregisters the receiver. Once connected, a pool thread polls the input stream, and
 * each chunk is posted to the handler, where Receive routes it by kind_type to a parser. BleStart
 * starts a 300 ms timer thread and sends the first request; after that, each parser either resends
 * through Cycle or leaves the resend to the timer. The flags open_stop, open_cycle, open_num and
 * isRun and the counter timing are shared, without locks, by the caller, pool, timer and handler
 * threads.
 */
package com.example.SppFastBleLib.sever;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.example.SppFastBleLib.SSP.Parsing;
import cn.belvolor.btlibrary.StaticBle;
import com.example.SppFastBleLib.callback.BleCallBack;
import com.geek.thread.GeekThreadPools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * SPP核心方法
 */
public class SppSever extends Parsing {
    /**
     * True while requests may be sent and parsed results delivered; Cycle sends only when it is
     * set, and otherwise stops the timer thread.
     */
    private boolean open_stop = false;  //线程开关
    /**
     * When false, each parser clears open_stop after its first delivered reply, so one BleStart
     * yields a single result instead of a stream.
     */
    private boolean open_cycle = false;  //是否循环开关
    /**
     * True while the MyThreadRunnable loop runs; BleStart sets it, and Cycle clears it when called
     * with open_stop false, which ends that loop.
     */
    private boolean open_num = false;  //计时线程是否运行
    /**
     * Filled by Scanning with named bonded devices and by the Receiver with discovered ones; the
     * same list object is passed to FOUND and DISCOVERY_FINISHED.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<>();  //搜索到的信息集合
    /**
     * Service UUID handed to both RFCOMM socket factories in Connect.
     */
    private UUID UUid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Thread mythread;
    private BluetoothSocket socket;
    private BluetoothDevice mBluetoothDevice;
    public Receiver mReceiver;//注册BroadCast回调
    public BluetoothAdapter mBluetoothAdapter;//监测蓝牙模块是否可用（或者开启）
    /**
     * Keeps the XunHuanZhi read loop alive; Connect sets it, while Disconnect, BleStopQ and
     * onDestroy clear it.
     */
    private boolean isRun;
    private IntentFilter discoveryFilter;
    private OutputStream tmpOut;
    private InputStream tmpIn;
    /**
     * Counts 300 ms timer ticks since the last request and is reset to 0 by Cycle. It stays -1
     * until the first BleStart; BleStart and the parsers compare it against fixed tick limits to
     * decide who sends next.
     */
    private int timing = -1;
    private DecimalFormat df;
    /**
     * Point count read from header bytes 6 and 7 of a waveform reply; zero until read and after
     * each Cleas.
     */
    private int cyds;
    /**
     * Sampling rate read from header bytes 8 and 9; handed to jx as sampling_rate.
     */
    private int pinlv;

    private static SppSever instance = null;

    /**
     * Lazily creates the single shared instance; the class lock and the second null check keep two
     * threads from each building one.
     */
    public static final SppSever getInstance() {
        if (instance == null) {
            synchronized (SppSever.class) {
                if (instance == null) {
                    instance = new SppSever();
                }
            }
        }
        return instance;
    }

    //初始化初始值
    public void InitData(Activity activity) {
        // Scratch buffers and lists the parsers fill; b2, b4 and f3 are reused on every reply, and
        // XList, YList and ResultAll are emptied by Cleas before each request.
        b2 = new byte[2];
        b4 = new byte[4];
        f3 = new float[3];
        datajl = new double[1024];
        datajlc = new ArrayList<>();
        XList = new ArrayList<>();
        YList = new ArrayList<>();
        ResultAll = new ArrayList<>();
        // Kept for CallBack and onDestroy, which register and unregister the receiver on it.
        this.activity = activity;
        mReceiver = new Receiver();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on if off; enable() returns before the adapter is ready, so a scan
        // started right away may find it still off.
        if (!mBluetoothAdapter.isEnabled()) {//查看蓝牙模块是否开启
            mBluetoothAdapter.enable();//自动开启蓝牙模块
        }
    }

    /**
     * 蓝牙扫描
     */
    public void Scanning() {
        // Does nothing while a discovery is running, so a second call neither clears the list nor
        // restarts the scan.
        if (!mBluetoothAdapter.isDiscovering()) {
            deviceList.clear();
            mBluetoothAdapter.startDiscovery();
            // Bonded devices are added only when isConnectClassicBT finds the adapter connected;
            // otherwise it returns an empty set and only discovery results fill the list.
            Set<BluetoothDevice> devices = isConnectClassicBT();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    if (!TextUtils.isEmpty(device.getName())) {
                        deviceList.add(device);
                    }
                }
            }
            // This first FOUND carries just the bonded devices; discovered ones arrive later
            // through the Receiver. callback must already be set by CallBack.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.FOUND(deviceList);
                }
            });
        }
    }

    /**
     * After a cancel, no more results arrive and the Receiver gets ACTION_DISCOVERY_FINISHED.
     */
    public void CancelScann() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    //如果是已连接状态断开当前连接，连接新设备
    public void connection(BluetoothDevice mBluetoothDevice) {
        // Runs on the caller's thread and blocks for the one-second sleep plus the socket connect;
        // every exception is only printed.
        try {
            // Clearing isRun first ends the old read loop before its streams are closed.
            BleStopQ();
            if (socket != null) {
                socket.close();
            }
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();//首先调用cancelDiscovery().而不用去管返回是false //还是true, 最后在建立连接前调用即可。
            }
            // Disconnect sets mBluetoothDevice to null, so the new device can only be stored after
            // this call.
            Disconnect();
            Thread.sleep(1000);
            this.mBluetoothDevice = mBluetoothDevice;
            Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //断开连接
    public void Disconnect() {
        // The closes share one try, so if an earlier close throws, the later stream or socket is
        // left as it was.
        try {
            if (tmpIn != null) tmpIn.close();
            if (tmpOut != null) tmpOut.close();
            if (socket != null) socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing isRun ends the XunHuanZhi loop on its next pass; the stream and socket fields
        // keep their closed objects.
        mBluetoothDevice = null;
        isRun = false;
    }

    //判断是否是已连接状态
    public boolean isConnected() {
        // Has side effects: a missing device or socket, or a socket that reports not connected,
        // triggers Disconnect, which also stops the read loop.
        if (mBluetoothDevice == null) {
            Disconnect();
            return false;
        }
        if (socket == null) {
            Disconnect();
            return false;
        }
        boolean isConnected = socket.isConnected();
        if (!isConnected) {
            Disconnect();
        }
        return isConnected;
    }

    //获取当前连接的设备
    public BluetoothDevice getDevice() {
        // Goes through isConnected, so a stale link is torn down and null returned.
        if (isConnected()) {
            return mBluetoothDevice;
        } else {
            return null;
        }
    }

    /**
     * Stops requests and cycling but leaves the read loop running; the timer thread ends at its
     * next Cycle, because open_stop is now false.
     */
    public void BleStop() {
        open_stop = false;
        open_cycle = false;
        mythread = null;
    }

    /**
     * Like BleStop, but also clears isRun, which ends the read loop; connection calls it before
     * closing the old socket.
     */
    public void BleStopQ() {
        open_stop = false;
        open_cycle = false;
        isRun = false;
    }

    /**
     * Sets only kind; the matching command goes out at the next Cycle.
     */
    public void setOpen_tu(int kind) {
        this.kind = kind;
    }

    public void CallBack(BleCallBack callback) {
        this.callback = callback;
        discoveryFilter = new IntentFilter();
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //搜索完广播
        discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);  //搜索到新设备广播
        // Custom action string. On receipt the Receiver connects, on the pool thread, to the
        // device mBluetoothDevice holds, if any.
        discoveryFilter.addAction("ACTION_PAIRING_SUCC");  //与指定蓝牙配对成功，执行连接
        // Needs InitData first, since it registers the receiver created there on the stored
        // activity; onDestroy unregisters it.
        activity.registerReceiver(mReceiver, discoveryFilter);
    }

    /**
     * Looks up BluetoothAdapter.getConnectionState by reflection and returns the bonded devices
     * only when it reports STATE_CONNECTED; any reflection failure is printed and the empty set
     * returned.
     */
    public Set<BluetoothDevice> isConnectClassicBT() {
        Set<BluetoothDevice> bd = new HashSet<>();
        try {
            Class<?> adapterClass = BluetoothAdapter.class;
            Method method = adapterClass.getDeclaredMethod("getConnectionState", (Class[]) null);
            method.setAccessible(true);
            int state = (int) method.invoke(mBluetoothAdapter, (Object[]) null);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                bd = mBluetoothAdapter.getBondedDevices();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return bd;
    }

    /**
     * Needs mBluetoothDevice set. It builds the socket, connects, and starts the read loop,
     * blocking inside socket.connect; each failure path clears socket and device and posts
     * CONNECT_ERROR.
     */
    private void Connect() {
        try {
            // From API 10 the insecure variant is used, which does not require an authenticated
            // link; older levels use the secure factory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                socket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUid);
            } else {
                socket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUid);
            }
        } catch (IOException e) {
            // If the factory throws, the createRfcommSocket method found by reflection is tried on
            // channel 1.
            try {
                Method method = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                socket = (BluetoothSocket) method.invoke(mBluetoothDevice, new Object[]{1});
            } catch (Exception e1) {
                e.printStackTrace();
                mBluetoothDevice = null;
                socket = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.CONNECT_ERROR();
                    }
                });
                return;
            }
        }
        try {
            if (socket != null) {
                // Streams are fetched before connect; any exception here, a refused connect
                // included, takes the cleanup path.
                tmpOut = socket.getOutputStream();
                tmpIn = socket.getInputStream();
                if (!socket.isConnected()) {
                    socket.connect();// connect when not connected.
                }
            }
        } catch (Exception e) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            socket = null;
            mBluetoothDevice = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.CONNECT_ERROR();
                }
            });
            return;
        }
        // isRun must be true before XunHuanZhi starts, or its loop would exit at once.
        isRun = true;
        XunHuanZhi();
        // The posted runnable reads mBluetoothDevice when it runs, so it reports whatever device
        // is held at that moment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.CONNECT_SUC(mBluetoothDevice);//完成连接
            }
        });
    }

    //循环监测socket.getInputStream()收到的数值
    private void XunHuanZhi() {
        // One long-lived pool task per Connect; it reads only what available() reports as already
        // buffered.
        GeekThreadPools.executeWithGeekThreadPool(new Runnable() {
            @Override
            public void run() {
                while (isRun) {
                    try {
                        if (tmpIn != null) {
                            int count = tmpIn.available();
                            if (count > 0) {
                                final byte[] data1 = new byte[count];
                                // A reply may arrive split over several chunks; each chunk is
                                // passed on alone, and Figure is the only parser that joins
                                // chunks.
                                tmpIn.read(data1);
                                int len = tmpIn.available();
                                Receive(data1); //接收数据
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A read failure tears the link down; Disconnect clears isRun, which ends
                        // this loop.
                        Disconnect();//连接已断开，结束循环
                    }
                }
            }
        });
    }

    /**
     * Sends without touching kind_type; used by Cycle and the calibration methods, which set
     * kind_type themselves. tmpOut is assigned only by Connect, so this needs a connected link.
     */
    private void write(byte[] byte_order) {
        try {
            tmpOut.write(byte_order);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets kind_type before sending, so Receive routes the reply to the matching case.
     */
    public void write(byte[] byte_order, int kind_type) {
        try {
            this.kind_type = kind_type;
            tmpOut.write(byte_order);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 设备地址已在列表中时返回true
    private boolean isListedDevice(BluetoothDevice device) {
        boolean listed = false;
        for (BluetoothDevice dev : deviceList) {
            // Matches by address rather than by object identity.
            if (dev.getAddress().equals(device.getAddress())) {
                listed = true;
                break;
            }
        }
        return listed;
    }

    /**
     * Parses one received chunk according to the request type in kind_type.
     */
    private void Receive(final byte[] data1) {
        // Hops to the pool and then posts to the handler, so parsing and callbacks run on the
        // handler's thread in post order. kind_type is read when the posted runnable runs, so a
        // request sent in between changes how earlier chunks are parsed.
        GeekThreadPools.executeWithGeekThreadPool(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any kind_type without a case here drops the chunk.
                        switch (kind_type) {
                            case 1: // 温瞬时值
                                wendu(data1);
                                break;
                            case 2: // 转速
                                zhuansu(data1);
                                break;
                            case 4: // 瞬时值
                                zhendong(data1);
                                break;
                            case 5: // 瞬时值
                                zhendong(data1);
                                break;
                            case 6: // 瞬时值
                                zhendong(data1);
                                break;
                            case 71:
                            case 81:
                            case 91:
                                Figure(data1, true);
                                break;
                            case 72:
                            case 82:
                            case 92:
                                Figure(data1, false);
                                break;
                            case 99:
                                // Needs at least 19 bytes. The name is the first nameLength bytes
                                // from index 3, where nameLength counts the non-zero bytes in
                                // indexes 3 to 17. Example: five text bytes followed by zero
                                // padding give a 5-byte name.
                                if (data1.length > 18) {
                                    int nameLength = 0;
                                    for (int i = 3; i < 18; i++) {
                                        if (data1[i] != 0) {
                                            nameLength++;
                                        }
                                    }
                                    byte[] nameBytes = new byte[nameLength];
                                    for (int i = 0; i < nameLength; i++) {
                                        nameBytes[i] = data1[i + 3];
                                    }
                                    String name;
                                    try {
                                        name = new String(nameBytes, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        name = "";
                                    }
                                    callback.onSuccess(name, kind_type);
                                }
                                break;
                            case 100:
                                // Raw bytes go to the callback unparsed.
                                callback.onSuccess(data1, kind_type);
                                break;
                            case 311: // 读温度校准值
                            case 312: // 读加速度校准值
                            case 313: // 读速度校准值
                            case 314: // 读位移校准值
                            case 321: // 写温度校准值
                            case 322: // 写加速度校准值
                            case 323: // 写速度校准值
                            case 324: // 写位移校准值
                                // Skipped when no callback is set, as after onDestroy.
                                if (callback != null)
                                    callback.onSuccess(data1, kind_type);
                                break;
                        }
                    }
                });
            }
        });
    }

    //开始接收数据
    public boolean BleStart(int kind, boolean open_cycle) {
        open_stop = true;
        this.open_cycle = open_cycle;
        this.kind = kind;
        // Returns true only when a request is sent now. If the timer is not running, it is started
        // and the first request goes out at once.
        if (!open_num) {
            timing = 0;
            open_num = true;
            mythread = new Thread(new MyThreadRunnable());
            mythread.start();
            Cycle();
            return true;
        } else if (timing > 7 && timing < 26) {
            timing = 0;
            Cycle();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ticks every 300 ms while open_num is set. Once timing passes 33, about 10 s with no Cycle
     * resetting it, Cycle resends the request or, with open_stop false, ends this loop.
     */
    private class MyThreadRunnable implements Runnable {
        @Override
        public void run() {
            while (open_num) {
                try {
                    if (timing > 33) {
                        Cycle();
                    } else {
                        timing++;
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //取消接收数据
    public void onDestroy() {
        // open_num stays set; the timer thread ends at its next Cycle, up to about 10 s later,
        // since open_stop is now false.
        open_stop = false;
        open_cycle = false;
        mythread = null;
        callback = null;
        try {
            if (tmpIn != null) tmpIn.close();
            if (tmpOut != null) tmpOut.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        isRun = false;
        // Needs a prior CallBack; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        activity.unregisterReceiver(mReceiver);
    }

    /**
     * Called by BleStart, the timer thread and each parser after a reply. With open_stop set, it
     * resets timing, copies kind into kind_type for Receive, clears the waveform buffers and sends
     * the command for kind; otherwise it stops the timer thread.
     */
    private void Cycle() {
        if (open_stop) {
            timing = 0;
            kind_type = kind;
            byte[] byte_order = null;
            // Kinds with no command here, such as the calibration codes 311 to 324, leave
            // byte_order null, so nothing is sent, but timing and kind_type are still reset.
            switch (kind) {
                case 1: // 温
                    byte_order = StaticBle.TEMPERATURE;
                    break;
                case 2: //转速
                    byte_order = StaticBle.ROTATING_SPEED;
                    break;
                case 4: // 振
                    byte_order = StaticBle.VIBRATION_jsd;
                    break;
                case 5: //速度
                    byte_order = StaticBle.VIBRATION_sd;
                    break;
                case 6: // 位移
                    byte_order = StaticBle.VIBRATION_wy;
                    break;
                case 71:
                    byte_order = StaticBle.VIBRATION_jsdpy;
                    break;
                case 81:
                    byte_order = StaticBle.VIBRATION_sdpy;
                    break;
                case 91:
                    byte_order = StaticBle.VIBRATION_wypy;
                    break;
                case 72:
                    byte_order = StaticBle.VIBRATION_jsdsy;
                    break;
                case 82:
                    byte_order = StaticBle.VIBRATION_sdsy;
                    break;
                case 92:
                    byte_order = StaticBle.VIBRATION_wysy;
                    break;
            }
            if (byte_order != null) {
                try {
                    // The 100 ms pause runs on the calling thread, which is the handler thread
                    // when a parser calls this. Cleas must come before write, so bytes of the new
                    // reply are not wiped or mixed with the previous waveform.
                    Thread.sleep(100);
                    Cleas();
                    write(byte_order);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            open_num = false;
            mythread = null;
        }
    }

    // Synchronized with Figure, since a resend from the timer thread clears what Figure fills.
    private synchronized void Cleas() {
        ResultAll.clear();
        XList.clear();
        YList.clear();
        cyds = pinlv = 0;
    }

    /**
     * Needs more than 7 bytes. Bytes 3 to 6 are read with bytesToInt; if that value divided by 10
     * falls outside -10 to 200, they are re-read with byteArray2Int. The value is in tenths: 253
     * gives 25.3.
     */
    private void wendu(byte[] result) {
        if (result != null && result.length > 7) {
            b4[0] = result[3];
            b4[1] = result[4];
            b4[2] = result[5];
            b4[3] = result[6];
            int wendu = bytesToInt(b4);
            int isWenDu = wendu / 10;
            if (isWenDu <= 200 && isWenDu >= -10) {
            } else {
                wendu = byteArray2Int(b4);
            }
            BigDecimal b = new BigDecimal(wendu);
            // Dividing by 10 always terminates, so BigDecimal.divide cannot throw here.
            BigDecimal divideValue = b.divide(new BigDecimal("10"));
            divideValue = divideValue.setScale(1, BigDecimal.ROUND_HALF_UP);// 1表示保留一位小数

            // Shared tail of every parser: deliver only while open_stop is set, clear it in
            // single-shot mode, and below timing 30 call Cycle, which resends in cycle mode or
            // otherwise stops the timer. At 30 or more, the timer thread takes the next step.
            if (open_stop) {
                callback.onSuccess(divideValue.toString(), kind_type);
            }
            if (!open_cycle) {
                open_stop = false;
            }
            if (timing < 30) {
                Cycle();
            }
        }
    }

    /**
     * Needs more than 8 bytes; the value comes from bytes 5 and 6 through byteArray2Int and is
     * reported as a whole number, then the usual tail runs.
     */
    private void zhuansu(byte[] result) {
        if (result != null && result.length > 8) {
            b2[0] = result[5];
            b2[1] = result[6];
            int value = byteArray2Int(b2); // 转速
            if (open_stop) {
                callback.onSuccess(String.valueOf(value), kind_type);
            }
            if (!open_cycle) {
                open_stop = false;
            }
            if (timing < 30) {
                Cycle();
            }
        }
    }

    /**
     * Needs more than 15 bytes. The pairs 10 and 11, 12 and 13, and 14 and 15 each become one
     * value; each pair is swapped and padded with two zero bytes before byte2Float.
     */
    private void zhendong(byte[] result) {
        if (result != null && result.length > 15) {
            // US symbols keep the decimal separator a dot, which Float.parseFloat needs; a comma
            // would make it throw. "#.00" keeps two decimals, so 1.234 becomes 1.23.
            df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            float xValue = byte2Float(new byte[]{result[11], result[10], 00, 00});
            f3[0] = Float.parseFloat(df.format(xValue));
            float yValue = byte2Float(new byte[]{result[13], result[12], 00, 00});
            f3[1] = Float.parseFloat(df.format(yValue));
            float zValue = byte2Float(new byte[]{result[15], result[14], 00, 00});
            f3[2] = Float.parseFloat(df.format(zValue));
            if (open_stop) {
                // Kind 4 reports f3[0], kind 5 f3[2] and kind 6 f3[1] as the main value, with all
                // three in f3. f3 is reused, so the next reply overwrites the array the callback
                // received.
                switch (kind_type) {
                    case 4: // 瞬时值
                        callback.onSuccess(String.valueOf(f3[0]), f3, kind_type);
                        break;
                    case 5: // 瞬时值
                        callback.onSuccess(String.valueOf(f3[2]), f3, kind_type);
                        break;
                    case 6: // 瞬时值
                        callback.onSuccess(String.valueOf(f3[1]), f3, kind_type);
                        break;
                }
            }
            if (!open_cycle) {
                open_stop = false;
            }
            if (timing < 30) {
                Cycle();
            }
        }
    }

    /**
     * Appends each chunk of a waveform reply to ResultAll and runs jx once enough bytes are in.
     * The lock is held through jx and the Cycle it may call; Cleas re-enters it, since Java
     * monitors are reentrant.
     */
    private synchronized void Figure(byte[] result, boolean isEveryThree) {
        for (byte aResult : result) {
            ResultAll.add(aResult);
        }
        // The header is read only while cyds or pinlv is still zero, once 10 bytes have arrived.
        // Cleas resets both fields before each request, so every waveform reads its own header.
        if ((cyds == 0 || pinlv == 0) && ResultAll.size() >= 10) {
            //取周期点数
            b2[0] = ResultAll.get(6);
            b2[1] = ResultAll.get(7);
            cyds = byteArray2Int(b2);
            //采样频率
            b2[0] = ResultAll.get(8);
            b2[1] = ResultAll.get(9);
            pinlv = byteArray2Int(b2);
        }
        // Nothing is parsed below 2060 bytes. With isEveryThree that is the only limit; otherwise
        // all cyds points must also be in. Example: cyds 1024 needs 2058, so 2060 decides, while
        // cyds 2048 needs 4106.
        if (ResultAll.size() >= 2060 && (isEveryThree
                || (cyds > 0 && pinlv > 0 && ResultAll.size() >= 10 + cyds * 2))) {
            try {
                // Any exception from jx is printed; ResultAll keeps its bytes, and the next chunk
                // triggers another attempt.
                jx(cyds, pinlv, isEveryThree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the buffered waveform into Y values and X positions, then delivers them and runs the
     * same tail as the other parsers.
     */
    private void jx(int cyds, int sampling_rate, boolean isEveryThree) {
        df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        if (isEveryThree) {
            // Reads a fixed 128 points from byte 10 on; each point is a byte pair, swapped and
            // zero-padded for byte2Float.
            for (int i = 0; i < 128; ++i) {
                b2[0] = ResultAll.get(10 + i * 2);
                b2[1] = ResultAll.get(11 + i * 2);
                byte[] result1 = new byte[]{b2[1], b2[0], 00, 00};
                float value = byte2Float(result1);
                YList.add(value);
            }
            // jiexi gets 0, one eighth of sampling_rate and 128; at a rate of 2560 the upper value
            // is 320. X values are rounded to two decimals, Y values are not.
            double[] fXUnitArr = jiexi(0, sampling_rate * (0.125), 128);
            for (int i = 0; i < fXUnitArr.length; i++) {
                float x_value = Float.parseFloat(df.format(fXUnitArr[i]));
                XList.add(x_value);
            }
        } else {
            // cyds points are read the same way; Figure has already checked that the buffer holds
            // them all.
            for (int i = 0; i < cyds; i++) {
                b2[0] = ResultAll.get(10 + i * 2);
                b2[1] = ResultAll.get(11 + i * 2);
                byte[] result1 = new byte[]{b2[1], b2[0], 00, 00};
                float value = byte2Float(result1);
                YList.add(value);
            }
            // Range 0 to (cyds - 1) / sampling_rate seconds, a step of 1 / sampling_rate. For
            // example, 1024 points at 2560 span 0 to about 0.4.
            double[] fXUnitArr = jiexi(0, (double) (cyds - 1) / sampling_rate, cyds);
            for (int i = 0; i < fXUnitArr.length; i++) {
                float x_value = Float.parseFloat(df.format(fXUnitArr[i]));
                XList.add(x_value);
            }
        }
        if (open_stop) {
            // XList, YList and ResultAll are handed over as the live fields, so the next Cleas
            // empties the lists the callback received.
            callback.onSuccessFigure(XList, YList, ResultAll, cyds, sampling_rate, kind_type);
        }
        if (!open_cycle) {
            open_stop = false;
        }
        if (timing < 30) {
            Cycle();
        }
    }

    /**
     * 读温度校准值
     */
    public void wendu_js() {
        // Setting kind too means a later Cycle finds no command for it and sends nothing; Receive
        // hands the reply raw to onSuccess.
        kind_type = kind = 311;
        write(StaticBle.READ_TEMP_CORRECT_VALUE);
    }

    /**
     * 读加速度校准值
     */
    public void jiasudu_js() {
        kind_type = kind = 312;
        write(StaticBle.READ_ACC_CORRECT_VALUE);
    }

    /**
     * 读速度校准值
     */
    public void sudu_js() {
        kind_type = kind = 313;
        write(StaticBle.READ_SPEED_CORRECT_VALUE);
    }

    /**
     * 读位移校准
     */
    public void weiyi_js() {
        kind_type = kind = 314;
        write(StaticBle.READ_DIS_CORRECT_VALUE);
    }

    /**
     * 写温度校准
     *
     * @param wendu 温度数值
     */
    public void wendu_write(byte[] wendu) {
        // Writes into the shared static command array, so these bytes stay there for later sends;
        // wendu needs at least 4 bytes.
        StaticBle.WRITE_TEMP_CORRECT_VALUE[3] = wendu[0];
        StaticBle.WRITE_TEMP_CORRECT_VALUE[4] = wendu[1];
        StaticBle.WRITE_TEMP_CORRECT_VALUE[5] = wendu[2];
        StaticBle.WRITE_TEMP_CORRECT_VALUE[6] = wendu[3];
        kind_type = kind = 321; // 写温度校准值指令
        write(StaticBle.WRITE_TEMP_CORRECT_VALUE);
    }

    /**
     * 写加速度校准
     */
    public void jiasudu_write(byte[] value, byte[] range) {
        // value fills bytes 3 to 6 and range bytes 7 to 10 of the shared static array; each needs
        // at least 4 bytes.
        StaticBle.WRITE_ACC_CORRECT_VALUE[3] = value[0];
        StaticBle.WRITE_ACC_CORRECT_VALUE[4] = value[1];
        StaticBle.WRITE_ACC_CORRECT_VALUE[5] = value[2];
        StaticBle.WRITE_ACC_CORRECT_VALUE[6] = value[3];
        StaticBle.WRITE_ACC_CORRECT_VALUE[7] = range[0];
        StaticBle.WRITE_ACC_CORRECT_VALUE[8] = range[1];
        StaticBle.WRITE_ACC_CORRECT_VALUE[9] = range[2];
        StaticBle.WRITE_ACC_CORRECT_VALUE[10] = range[3];
        kind_type = kind = 322; // 写加速度校准值指令
        write(StaticBle.WRITE_ACC_CORRECT_VALUE);
    }

    /**
     * 写速度校准
     */
    public void sudu_write(byte[] value, byte[] range) {
        // Same layout as jiasudu_write: value in bytes 3 to 6, range in 7 to 10.
        StaticBle.WRITE_SPEED_CORRECT_VALUE[3] = value[0];
        StaticBle.WRITE_SPEED_CORRECT_VALUE[4] = value[1];
        StaticBle.WRITE_SPEED_CORRECT_VALUE[5] = value[2];
        StaticBle.WRITE_SPEED_CORRECT_VALUE[6] = value[3];
        StaticBle.WRITE_SPEED_CORRECT_VALUE[7] = range[0];
        StaticBle.WRITE_SPEED_CORRECT_VALUE[8] = range[1];
        StaticBle.WRITE_SPEED_CORRECT_VALUE[9] = range[2];
        StaticBle.WRITE_SPEED_CORRECT_VALUE[10] = range[3];
        kind_type = kind = 323; // 写速度校准值指令
        write(StaticBle.WRITE_SPEED_CORRECT_VALUE);
    }

    /**
     * 写位移校准
     */
    public void weiyi_write(byte[] value, byte[] range) {
        // Same layout as jiasudu_write: value in bytes 3 to 6, range in 7 to 10.
        StaticBle.WRITE_DIS_CORRECT_VALUE[3] = value[0];
        StaticBle.WRITE_DIS_CORRECT_VALUE[4] = value[1];
        StaticBle.WRITE_DIS_CORRECT_VALUE[5] = value[2];
        StaticBle.WRITE_DIS_CORRECT_VALUE[6] = value[3];
        StaticBle.WRITE_DIS_CORRECT_VALUE[7] = range[0];
        StaticBle.WRITE_DIS_CORRECT_VALUE[8] = range[1];
        StaticBle.WRITE_DIS_CORRECT_VALUE[9] = range[2];
        StaticBle.WRITE_DIS_CORRECT_VALUE[10] = range[3];
        kind_type = kind = 324; // 写位移校准值指令
        write(StaticBle.WRITE_DIS_CORRECT_VALUE);
    }


    //自定义监听配对成功
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so onReceive runs on the main thread.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {//找到蓝牙设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // Get the BluetoothDevice  object
                // Devices with no name are skipped. isListedDevice returns true for an address
                // already listed, so each address is added once. The same list object goes to
                // every callback.
                if (!TextUtils.isEmpty(device.getName())) {
                    if (!isListedDevice(device)) {
                        deviceList.add(device);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.FOUND(deviceList);
                            }
                        });
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {//蓝牙搜索结束
                // Posts the whole list gathered during this scan, bonded devices added by Scanning
                // included.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.DISCOVERY_FINISHED(deviceList);
                    }
                });
            } else if ("ACTION_PAIRING_SUCC".equals(action)) {
                // Connect blocks, so it runs on the pool thread, and only with a device held.
                if (mBluetoothDevice != null) {
                    GeekThreadPools.executeWithGeekThreadPool(new Runnable() {
                        @Override
                        public void run() {
                            Connect();
                        }
                    });
                }
            }
        }
    }
}
