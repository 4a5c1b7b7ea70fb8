/*
 * Connects a uni-app JavaScript layer to the SppSever Bluetooth SPP singleton. The JS side calls
 * init, then scan, connect or autoConnect, then a reading method, and each call answers through a
 * UniJSCallback with a JSON object whose numeric "code" tells the outcome. One field,
 * uniJSCallback, holds the callback of the latest pending request. The anonymous BleCallBack
 * routes scan results, connection outcomes and readings to it, keeping it alive for streamed data
 * and clearing it after a final answer. Devices from the latest scan are cached and looked up by
 * MAC, so connecting and reading need that device to appear in the cache first.
 */
package com.cyvenor.huakong_spp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONObject;
import com.example.SppFastBleLib.callback.BleCallBack;
import com.example.SppFastBleLib.sever.SppSever;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Codes used across the methods: 200 success or data, 201 already initialized, scan finished with
 * results or disconnected, 300 init needed, 301 a connection already exists, 302 not connected,
 * 110 a series reading is running, 400 failure, 404 device not found or no devices.
 */
public class CyvenorHKSpp extends UniModule {
    /**
     * Each scan, connect, autoConnect and reading call overwrites this field, so a request that is
     * still pending stops getting events once a newer one starts. Final answers use invoke and
     * then set it to null; streamed answers use invokeAndKeepAlive and leave it set.
     */
    public UniJSCallback uniJSCallback = null;
    /**
     * Gate for reading and disconnecting: true means no series reading is running. The series
     * methods set it false and only stop sets it back to true, so in between every reader and
     * disconnect answers 110.
     */
    public boolean isFinished=true;

    /**
     * Requested through RxPermissions during init.
     */
    private String[] mPermissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Cache of the most recent scan results. Every FOUND event replaces its contents, scan and the
     * scanning path of autoConnect clear it, and getBleDevice searches it.
     */
    private List<BluetoothDevice> scanResultListc=new ArrayList<>();

    /**
     * Static, so the flag is shared by every instance of the module. While it is true, the scan
     * callbacks look for connectMac instead of reporting devices to JS.
     */
    public static boolean isAutoConnect=false;
    /**
     * Static target MAC, with "" meaning no target. connect and autoConnect set it, disconnect
     * clears it, and scan reads it to decide whether to check for an existing connection.
     */
    public static String connectMac="";
    String TAG="CyvenorHKSpp";
    /**
     * Set to true once init gets through all its steps. Nothing in this class sets it back, so a
     * second init answers 201.
     */
    boolean finished=false;

    /**
     * Registered with SppSever in init; SppSever calls these methods to report scan, connection
     * and data events.
     */
    private BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void FOUND(List<BluetoothDevice> scanResultList) {
            // An empty result list is ignored in both modes.
            if (scanResultList.size()>0){
                // Auto-connect mode: the results are cached, and the scan is cancelled as soon as
                // the target MAC shows up. The connection itself is left to DISCOVERY_FINISHED,
                // which looks the target up in this cache.
                if (isAutoConnect){
                    scanResultListc.clear();
                    scanResultListc.addAll(scanResultList);
                    for (int i=0;i<scanResultListc.size();i++){
                        String mac=scanResultListc.get(i).getAddress();
                        if (mac.equals(connectMac)){
                            SppSever.getInstance().CancelScann();
                            return;
                        }
                    }
                }
                else {
                    // Normal scan: the whole current list is sent each time. deviceMac and
                    // deviceName are parallel arrays with one index per device, so two devices
                    // give two arrays of length 2. The callback is kept alive so later FOUND
                    // events and the final DISCOVERY_FINISHED can still use it.
                    scanResultListc.clear();
                    scanResultListc.addAll(scanResultList);
                    JSONObject json=new JSONObject();
                    json.put("code",200);
                    String[] deviceMac=new String[scanResultListc.size()];
                    String[] deviceName=new String[scanResultListc.size()];
                    for (int i=0;i<scanResultListc.size();i++){
                        deviceMac[i]=scanResultListc.get(i).getAddress();
                        // BluetoothDevice.getName can return null, so an entry of deviceName may
                        // be null.
                        deviceName[i]=scanResultListc.get(i).getName();
                    }
                    json.put("deviceMac",deviceMac);
                    json.put("deviceName",deviceName);
                    if (uniJSCallback!=null){
                        uniJSCallback.invokeAndKeepAlive(json);
                    }
                }
            }
        }

        @Override
        public void DISCOVERY_FINISHED(List<BluetoothDevice> scanResultList) {
            // End of a normal scan: the answer is 404 if the final list is empty and 201
            // otherwise. Either way the callback is released, so JS gets exactly one closing event
            // after the streamed lists.
            if (!isAutoConnect){
                if (scanResultList.size()==0){
                    JSONObject json=new JSONObject();
                    json.put("code",404);
                    if (uniJSCallback!=null){
                        uniJSCallback.invoke(json);
                    }
                    uniJSCallback=null;
                }
                else {
                    JSONObject json=new JSONObject();
                    json.put("code",201);
                    if (uniJSCallback!=null){
                        uniJSCallback.invoke(json);
                    }
                    uniJSCallback=null;
                }
            }
            else {
                // The flag is cleared first so the next scan reports devices normally. The target
                // is looked up in the cache that FOUND filled: if it is missing the answer is 404,
                // otherwise a connection starts and CONNECT_SUC or CONNECT_ERROR answers through
                // the callback still held here.
                isAutoConnect=false;
                BluetoothDevice bt=getBleDevice(connectMac);
                if (bt==null){
                    JSONObject json=new JSONObject();
                    json.put("code",404);
                    if (uniJSCallback!=null){
                        uniJSCallback.invoke(json);
                    }
                    uniJSCallback=null;
                }
                else {
                    SppSever.getInstance().connection(bt);
                }
            }
        }

        @Override
        public void CONNECT_ERROR() {
            // One-shot failure answer 400 with a message; with no pending callback the event is
            // dropped.
            if(uniJSCallback!=null){
                JSONObject json=new JSONObject();
                json.put("code",400);
                json.put("msg","connect fail!");
                uniJSCallback.invoke(json);
                uniJSCallback=null;
            }
        }

        @Override
        public void CONNECT_SUC(BluetoothDevice mBluetoothDevice) {
            // One-shot success answer for the connect or autoConnect request that stored the
            // callback.
            if(uniJSCallback!=null){
                JSONObject json=new JSONObject();
                json.put("code",200);//成功
                uniJSCallback.invoke(json);
                uniJSCallback=null;
            }
        }

        // Raw byte results are not passed to JS.
        @Override
        public void onSuccess(byte[] bytes, int kindType) {

        }
        @Override
        public void onSuccess(String value, int kindType) {
            // A string reading is streamed as code 200 with "value", and the callback stays set
            // for further readings.
            if(uniJSCallback!=null){
                JSONObject json=new JSONObject();
                json.put("code",200);
                json.put("value",value);
                uniJSCallback.invokeAndKeepAlive(json);
            }
        }
        @Override
        public void onSuccess(String value, float[] values,int kindType) {
            // The label and numbers are packed into one "value" string in the form label:n1,n2
            // (see the loop below).
            if(uniJSCallback!=null){
                String data="";
                // Joins the values with commas and no trailing comma. For example, value "m" with
                // {1.5, 2.0} gives "m:1.5,2.0". Expects at least one value.
                for(int i=0;i<values.length-1;i++){
                    data+=values[i]+",";
                }
                data+=values[values.length-1];
                JSONObject json=new JSONObject();
                json.put("code",200);
                json.put("value",value+":"+data);
                uniJSCallback.invokeAndKeepAlive(json);
            }
        }
        // Chart data is not passed to JS.
        @Override
        public void onSuccessFigure(List<Float> xdata, List<Float> ydata,List<Byte> bytes, int pointCount, int samplingRate, int kindType) {
        }
    };

    /**
     * Order: init SppSever with the activity, ask for permissions, register mBleCallBack, mark as
     * initialized, answer 200. The context is cast to Activity, and any exception, including a
     * failed cast, is caught and answered with 400. When that happens before finished is set, init
     * can be called again.
     */
    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback) {
        try{
            if (!finished){
                SppSever.getInstance().InitData((Activity)mUniSDKInstance.getContext());
                RxPermissions rxPermissions = new RxPermissions((Activity)mUniSDKInstance.getContext());
                // The permission result is ignored and init answers 200 without waiting for the
                // user, so a code of 200 does not mean the permissions were granted.
                rxPermissions.request(mPermissions)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                            }
                        });
                SppSever.getInstance().CallBack(mBleCallBack);
                finished=true;
                if (callback!=null){
                    JSONObject json=new JSONObject();
                    json.put("code",200);//成功
                    callback.invoke(json);
                }
            }
            else {
                if (callback!=null){
                    JSONObject json=new JSONObject();
                    json.put("code",201);//已初始化
                    callback.invoke(json);
                }
            }
        }
        catch (Exception e){
            JSONObject json=new JSONObject();
            json.put("code",400);
            if (callback!=null){
                callback.invoke(json);
            }
        }

    }

    // scan
    @UniJSMethod(uiThread = true)
    public void scan(UniJSCallback uniJSCallback) {
        // Checks run in order: 300 if init has not succeeded, then 301 with the stored MAC if a
        // target is recorded and SppSever reports a connection. Otherwise the callback is stored,
        // the cache is cleared and scanning starts, and the results come back through FOUND and
        // DISCOVERY_FINISHED.
        JSONObject json=new JSONObject();
        if (!finished){
            if (uniJSCallback!=null){
                json.put("code",300);//需要初始化
                uniJSCallback.invoke(json);
            }
            return;
        }
        // With no recorded target (""), the connection check is skipped and a scan always starts.
        if (!connectMac.isEmpty()){
            if(SppSever.getInstance().isConnected()){
                if (uniJSCallback!=null){
                    json.put("code",301);//已有连接，不可以继续连接
                    json.put("mac",connectMac);
                    uniJSCallback.invoke(json);
                }
                return;
            }
        }
        try {
            // The callback is stored before Scanning is called, so events raised while the scan
            // starts already reach it.
            this.uniJSCallback =uniJSCallback;
            scanResultListc.clear();
            SppSever.getInstance().Scanning();
        }
        catch (Exception e){
            if (uniJSCallback!=null){
                json.put("code",400);//失败
                uniJSCallback.invoke(json);
            }
        }

    }

    // finds a scanned device by its MAC address, or null
    public BluetoothDevice getBleDevice(String mac){
        // Linear search by exact, case-sensitive string match on getAddress. The loop stops at the
        // first match or at the end of the list. For example, with 3 cached devices and no match,
        // index ends at 3, which equals the size, so the result is null.
        if (scanResultListc.size()>0){
            int index;
            for (index=0;index<scanResultListc.size();index++){
                if (scanResultListc.get(index).getAddress().equals(mac)){
                    break;
                }
            }
            if (index<scanResultListc.size()){
                return scanResultListc.get(index);
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }

    }

    @UniJSMethod(uiThread = true)
    public void connect(String mac, UniJSCallback uniJSCallback) {
        JSONObject json=new JSONObject();
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
            return;
        }
        else {
            // isConnected is checked for the whole service, not for this MAC, so a connection to
            // any device blocks a new one. The 301 answer echoes the requested MAC.
            if(SppSever.getInstance().isConnected()){
                if (uniJSCallback!=null){
                    json.put("code",301);//已有连接，不可以继续连接
                    json.put("mac",mac);
                    uniJSCallback.invoke(json);
                }
            }
            else {
                try {
                    this.uniJSCallback =uniJSCallback;
                    SppSever.getInstance().connection(bt);
                    // Recorded only after connection returns, so if it throws, connectMac keeps
                    // its previous value.
                    connectMac=mac;
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void autoConnect(String mac, UniJSCallback uniJSCallback) {
        JSONObject json=new JSONObject();
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            // Target, flag and callback must all be set before Scanning, because FOUND and
            // DISCOVERY_FINISHED read them to find and connect the device.
            connectMac=mac;
            isAutoConnect=true;
            this.uniJSCallback =uniJSCallback;
            scanResultListc.clear();
            SppSever.getInstance().Scanning();
            return;
        }
        else {
            // Cached device: same path as connect, with 301 when any connection already exists.
            if(SppSever.getInstance().isConnected()){
                if (uniJSCallback!=null){
                    json.put("code",301);//已有连接，不可以继续连接
                    json.put("mac",mac);
                    uniJSCallback.invoke(json);
                }
            }
            else {
                this.uniJSCallback =uniJSCallback;
                SppSever.getInstance().connection(bt);
                connectMac=mac;
            }
        }
    }

    // Disconnect
    @UniJSMethod(uiThread = true)
    public void disconnect(String mac,UniJSCallback uniJSCallback) {
        // Order: 110 while a series is running, 404 if the MAC is not cached, 302 if there is no
        // connection. Otherwise SppSever disconnects, the target is cleared so scan stops checking
        // for a connection, and the answer is 201.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            // Disconnect acts on the service's current connection; the MAC argument only has to
            // match a cached device.
            if(SppSever.getInstance().isConnected()){
                try {
                    SppSever.getInstance().Disconnect();
                    connectMac="";
                    json.put("code",201);//成功
                    uniJSCallback.invoke(json);
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }

        }

    }

    // stop
    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback uniJSCallback) {
        // BleStop is called, the reading gate reopens and the stored callback is dropped, so later
        // readings reach no earlier request. In the shown code this is the only way to end a
        // series reading.
        JSONObject json=new JSONObject();
        try {
            SppSever.getInstance().BleStop();
            // Set only after BleStop returns, so if BleStop throws the gate stays closed and the
            // answer is 400.
            isFinished=true;
            this.uniJSCallback =null;
            if (uniJSCallback!=null){
                json.put("code",200);//成功
                uniJSCallback.invoke(json);
            }
        }
        catch (Exception e){
            if (uniJSCallback!=null){
                json.put("code",400);//失败
                uniJSCallback.invoke(json);
            }
        }
    }

    // stop scan
    @UniJSMethod(uiThread = true)
    public void stopScan() {
        // Only cancels the scan through SppSever; it sends no answer and changes no field here.
        SppSever.getInstance().CancelScann();
    }
    // read temperature
    @UniJSMethod(uiThread = true)
    public void temperature(String mac,UniJSCallback uniJSCallback) {
        // Every reading method follows this pattern: 110 while a series runs, 404 if the MAC is
        // not cached, 302 if there is no connection, otherwise store the callback and call
        // BleStart with a kind code and a series flag. Here the kind is 1 and the flag is false.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    // Single reads leave isFinished true, so another reading call can start right
                    // away and take over the callback.
                    SppSever.getInstance().BleStart(1,false);
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }

        }
    }
    // temperature series
    @UniJSMethod(uiThread = true)
    public void temperatureSeries(String mac,UniJSCallback uniJSCallback) {
        // Same checks as temperature, but it calls BleStart with kind 1 and series flag true, then
        // closes the gate.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    SppSever.getInstance().BleStart(1,true);
                    // Set only after BleStart returns, so a throw keeps the gate open and the
                    // answer is 400. Once set, everything except stop answers 110 until stop is
                    // called.
                    isFinished=false;
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
    // read spinSpeed
    @UniJSMethod(uiThread = true)
    public void spinSpeed(String mac,UniJSCallback uniJSCallback) {
        // Single reading with kind code 2; same checks and callback handling as temperature.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    // The values arrive later through the onSuccess overloads, which keep the
                    // callback alive.
                    SppSever.getInstance().BleStart(2,false);
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }

        }
    }
    // read spinSpeed series
    @UniJSMethod(uiThread = true)
    public void spinSpeedSeries(String mac,UniJSCallback uniJSCallback) {
        // Series variant of spinSpeed: kind 2 with series flag true, and the gate closes after a
        // successful start.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    SppSever.getInstance().BleStart(2,true);
                    // Only stop reopens the gate after this point.
                    isFinished=false;
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
    // read addSpeed
    @UniJSMethod(uiThread = true)
    public void addSpeed(String mac,UniJSCallback uniJSCallback) {
        // Single reading with kind code 4; same checks and callback handling as temperature.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    // The gate stays open, so a later reading call replaces this callback.
                    SppSever.getInstance().BleStart(4,false);
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
    // read addSpeed series
    @UniJSMethod(uiThread = true)
    public void addSpeedSeries(String mac,UniJSCallback uniJSCallback) {
        // Series variant of addSpeed: kind 4 with series flag true.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    SppSever.getInstance().BleStart(4,true);
                    // Closed only if BleStart did not throw; stop reopens it.
                    isFinished=false;
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
    // read speed
    @UniJSMethod(uiThread = true)
    public void speed(String mac,UniJSCallback uniJSCallback) {
        // Single reading with kind code 5; same checks and callback handling as temperature.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    // Results stream to this callback until another request or stop replaces or
                    // drops it.
                    SppSever.getInstance().BleStart(5,false);
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
    // read speed series
    @UniJSMethod(uiThread = true)
    public void speedSeries(String mac,UniJSCallback uniJSCallback) {
        // Series variant of speed: kind 5 with series flag true.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    SppSever.getInstance().BleStart(5,true);
                    // From here until stop, other readings and disconnect answer 110.
                    isFinished=false;
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
    // read position
    @UniJSMethod(uiThread = true)
    public void position(String mac,UniJSCallback uniJSCallback) {
        // Single reading with kind code 6; same checks and callback handling as temperature.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    // The gate stays open, so the next reading call replaces this callback.
                    SppSever.getInstance().BleStart(6,false);
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
    // read position series
    @UniJSMethod(uiThread = true)
    public void positionSeries(String mac,UniJSCallback uniJSCallback) {
        // Series variant of position: kind 6 with series flag true.
        JSONObject json=new JSONObject();
        if (!isFinished){
            if (uniJSCallback!=null){
                json.put("code",110);//有任务在执行
                uniJSCallback.invoke(json);
            }
            return;
        }
        BluetoothDevice bt=getBleDevice(mac);
        if (bt==null){
            if (uniJSCallback!=null){
                json.put("code",404);
                uniJSCallback.invoke(json);
            }
        }
        else {
            if(SppSever.getInstance().isConnected()){
                try {
                    this.uniJSCallback =uniJSCallback;
                    SppSever.getInstance().BleStart(6,true);
                    // Closed only after BleStart returns normally; stop is the only call that
                    // reopens it.
                    isFinished=false;
                }
                catch (Exception e){
                    if (uniJSCallback!=null){
                        json.put("code",400);//失败
                        uniJSCallback.invoke(json);
                    }
                }
            }
            else {
                if (uniJSCallback!=null){
                    json.put("code",302);//未连接
                    uniJSCallback.invoke(json);
                }
            }
        }
    }
}
