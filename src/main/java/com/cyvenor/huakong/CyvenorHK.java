/*
 * Bridges a uni-app JavaScript page to a Bluetooth LE measuring device through the BleUtil helper,
 * and answers each call with a JSON object whose "code" field reports the outcome. Each exposed
 * method checks its preconditions synchronously. It then either answers at once or parks its
 * callback in the shared uniJSCallback field, so that the events of mBleCallBack can answer later:
 * once with invoke, or repeatedly with invokeAndKeepAlive. The usable order is init, then scan or
 * autoConnect to fill the device list, then connect, then a measurement command. Devices are
 * looked up by MAC only in the list kept from the last answered scan. While a continuous series
 * runs, isFinished blocks the guarded commands until stop is called.
 */
package com.cyvenor.huakong;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.velraria.connect.callback.BleCallBack;
import com.velraria.connect.util.BleUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CyvenorHK
        extends UniModule {
    /**
     * Static, so the auto-connect mode is shared by every instance of the module. autoConnect sets
     * it when the MAC is not in the current list. onScanFinished reads it to choose between
     * connecting to connectMac and reporting the whole list, and resets it once that scan yields a
     * device or a 404.
     */
    public static boolean isAutoConnect = false;
    /**
     * Single pending JS callback shared by all commands. Each command that expects an asynchronous
     * answer overwrites it, so only the most recent caller receives BleUtil events. Events that
     * end an operation set it back to null after answering; data events keep it.
     */
    public UniJSCallback uniJSCallback = null;
    /**
     * True while no continuous series runs. The *Series methods set it false after starting a
     * stream, and only stop sets it true again. While it is false, disconnect, modifyName and
     * every measurement command answer 110 before doing anything else.
     */
    public boolean isFinished = true;
    /**
     * Requested in one batch by init. The grant result is not consulted anywhere, so the module
     * carries on whether or not these permissions are granted.
     */
    private String[] mPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.WAKE_LOCK",
            "android.permission.NFC"
    };

    /**
     * Devices from the last scan that had a waiting callback, replaced wholesale by onScanFinished
     * and cleared by autoConnect before it rescans. getBleDevice searches only this list, so
     * connect, disconnect, modifyName and the measurement commands answer 404 for any MAC that
     * scan did not report.
     */
    private List<BleDevice> scanResultListc = new ArrayList<>();
    String TAG = "CyvenorHK";
    /**
     * Set once by init after the callback is registered. Only scan checks it, refusing with 300
     * until it is true; connect and the other commands do not look at it.
     */
    boolean finished = false;

    public static int REQUEST_CODE = 1000;

    /**
     * MAC of the device last asked to connect; static and shared, and empty when none. Set by
     * connect and autoConnect, and cleared by disconnect. scan uses it to short-circuit with 301,
     * and onScanFinished uses it as the auto-connect target.
     */
    public static String connectMac = "";

    /**
     * Initializes the BleUtil singleton with the Application found by reflection, asks for
     * permissions and registers mBleCallBack, which is the only path by which later asynchronous
     * results reach JavaScript. Answers 200 once these calls return, or 400 if any of them throws.
     */
    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback) {
        try {
            BleUtil.getInstance().init(getApplicationInner());
            RxPermissions rxPermission;

            // The cast expects the uni-app instance context to be an Activity. If it is not, the
            // ClassCastException reaches the catch and init answers 400, although BleUtil has
            // already been initialized by then.
            rxPermission = new RxPermissions((Activity) mUniSDKInstance.getContext());
            // The request is asynchronous and its subscriber does nothing, so init answers before
            // the user has responded to any permission dialog.
            rxPermission.request(mPermissions).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {

                }
            });
            // Registration must come before any scan or connect, because onScanFinished and the
            // connect events are the only places that answer those calls.
            BleUtil.getInstance().CallBack(getApplicationInner(),mBleCallBack);
            // Set only after the callback is registered, so an init that throws earlier leaves
            // scan refusing with 300.
            finished = true;
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 200);
                callback.invoke(object);
            }
        } catch (Exception e) {
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 400);
                callback.invoke(object);
            }
        }
    }


    /**
     * Starts a scan unless init has not completed (300) or the remembered device is still
     * connected (301 with its MAC). Otherwise the answer comes later from onScanFinished: 200 with
     * parallel MAC and name arrays, or 404 for an empty result.
     */
    @UniJSMethod(uiThread = true)
    public void scan(UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!finished) {
            if (uniJSCallback != null) {
                object.put("code", 300);
                uniJSCallback.invoke(object);
            }
            return;
        }
        // The empty check comes first, so no connection lookup is made when nothing has been
        // connected. The lookup goes to BleManager by MAC string, not through the scan list.
        if (!connectMac.isEmpty() && BleManager.getInstance().isConnected(connectMac)) {
            if (uniJSCallback != null) {
                object.put("code", 301);
                object.put("mac", connectMac);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            // The parameter shadows the field, hence this. The callback is stored before scanning
            // so that onScanFinished finds it. scan does not check isFinished, so calling it
            // during a series redirects later stream events to this callback.
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().scanning();
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }
        }
    }

    /**
     * Linear search by exact, case-sensitive MAC string; returns the first matching device from
     * the last scan list, or null. Example: list [A, B] and deviceMac B, the loop breaks at i=1,
     * 1<2, so B is returned. For C the loop ends at i=2 and null is returned.
     */
    public BleDevice getBleDevice(String deviceMac) {
        BleDevice bleDevice = null;
        if(scanResultListc.size()>0){
            int i;
            for (i = 0; i < scanResultListc.size(); i++) {
                if (scanResultListc.get(i).getMac().equals(deviceMac))
                    break;
            }
            // i equals the list size only when the loop ran to the end without breaking, which
            // means there was no match.
            if (i < scanResultListc.size()) {
                bleDevice = scanResultListc.get(i);
            }
        }
        return bleDevice;
    }

    /**
     * Answers 404 when the MAC is not in the last scan list, and 301 with the MAC when BleUtil
     * reports the device already connected. Otherwise it starts a connection whose outcome arrives
     * later as 200 from onConnectSuccess or 400 from onConnectFail.
     */
    @UniJSMethod(uiThread = true)
    public void connect(String deviceMac, UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        BleDevice bleDevice = getBleDevice(deviceMac);
        if (bleDevice != null) {
            if (BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 301);
                    object.put("mac", deviceMac);
                    uniJSCallback.invoke(object);
                }
                return;
            }
            try {
                // Stored before connection() is called so that the connect events find it whenever
                // they fire.
                this.uniJSCallback = uniJSCallback;
                BleUtil.getInstance().connection(bleDevice);
                // Assigned only after connection() returns, so a call that throws leaves the
                // previous MAC in place and answers 400 instead.
                connectMac = deviceMac;
            } catch (Exception ex) {
                if (uniJSCallback != null) {
                    object.put("code", 400);
                    uniJSCallback.invoke(object);
                }
            }
        } else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
        }
    }

    /**
     * Connects at once when the MAC is in the last scan list. Otherwise it remembers the MAC,
     * switches onScanFinished into auto-connect mode and rescans, so the device is connected as
     * soon as the scan reports it, or 404 is answered. There is no try/catch here, so an exception
     * from connection() or scanning() reaches the caller instead of producing 400.
     */
    @UniJSMethod(uiThread = true)
    public void autoConnect(String deviceMac, UniJSCallback uniJSCallback) {

        JSONObject object = new JSONObject();
        BleDevice bleDevice = getBleDevice(deviceMac);
        if (bleDevice != null) {
            if (BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 301);
                    object.put("mac", deviceMac);
                    uniJSCallback.invoke(object);
                }
                return;
            }
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().connection(bleDevice);
            connectMac = deviceMac;
        } else {

            // Must be set before scanning, because onScanFinished compares each result against it.
            connectMac = deviceMac;
            isAutoConnect = true;
            this.uniJSCallback = uniJSCallback;
            // Clearing the list means commands that need a device answer 404 for every MAC until
            // this scan completes.
            scanResultListc.clear();
            BleUtil.getInstance().scanning();

        }
    }

    /**
     * Refused with 110 while a series runs, 404 for a MAC not in the list and 302 when the device
     * is not connected. Otherwise it disconnects through BleManager and leaves the stored callback
     * to be answered by a later mBleCallBack event; an exception answers 400.
     */
    @UniJSMethod(uiThread = true)
    public void disconnect(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            // A null device never reaches this check; the else branch below answers 404 for it
            // first.
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleManager.getInstance().disconnect(bleDevice);
            // Cleared whether or not mac matched the remembered device, so scan no longer
            // short-circuits with 301 afterwards.
            connectMac = "";
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Halts BleUtil, marks no series as running and drops the stored callback, so later stream
     * events have no receiver. The caller is then answered 200 directly. It checks neither init
     * nor any device state. If BleStop throws, isFinished and the stored callback are left as they
     * were and 400 is answered.
     */
    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        try {
            BleUtil.getInstance().BleStop();
            isFinished = true;
            this.uniJSCallback=null;
            if (uniJSCallback != null) {
                object.put("code", 200);
                uniJSCallback.invoke(object);
            }
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }
        }
    }

    /**
     * One-shot measurement. It checks, in order, that no series is running (110), that the MAC is
     * in the last scan list (404) and that the device is connected (302). It then stores the
     * callback and calls BleStart(1, false). Results arrive through whichever mBleCallBack event
     * BleUtil raises. The data events keep the callback alive, and onFailure answers 400 and
     * clears it.
     */
    @UniJSMethod(uiThread = true)
    public void temperature(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        // The order of the checks fixes which code wins: a running series is reported as 110 even
        // for an unknown or disconnected MAC.
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            // isFinished stays true for this one-shot form, so another command may start right
            // away and will take over the stored callback.
            BleUtil.getInstance().BleStart(1, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Same checks as temperature, but passes true to BleStart and then marks a series as running.
     * Every guarded command answers 110 until stop.
     */
    @UniJSMethod(uiThread = true)
    public void temperatureSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(1, true);
            // Set only after BleStart returns, so a start that throws answers 400 and leaves
            // commands unblocked.
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }
        }
    }

    /**
     * Runs the same three checks, then sends the new name through BleUtil. It answers 200 as soon
     * as SendName returns. The callback is not stored, and the onSendSuccess and onSendFail
     * handlers are empty, so no later confirmation reaches JavaScript.
     */
    @UniJSMethod(uiThread = true)
    public void modifyName(String mac, String name, UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            BleUtil.getInstance().SendName(name);
            if (uniJSCallback != null) {
                object.put("code", 200);
                uniJSCallback.invoke(object);
            }
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with BleStart(2, false). The guards and the way the answer arrives are the
     * same as in temperature.
     */
    @UniJSMethod(uiThread = true)
    public void spinSpeed(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            // The stored callback now receives this command's data events, replacing whatever
            // callback an earlier one-shot command left.
            BleUtil.getInstance().BleStart(2, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming counterpart of spinSpeed: BleStart(2, true), then isFinished = false, so stop is
     * required before any other guarded command.
     */
    @UniJSMethod(uiThread = true)
    public void spinSpeedSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(2, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with first argument 3. addSpeed_shiyu and addSpeed_pinyu pass 31 and 32 with
     * the same checks.
     */
    @UniJSMethod(uiThread = true)
    public void addSpeed(String mac, UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(3, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }
    /**
     * Streaming form with BleStart(3, true). Like every *Series method, it leaves isFinished false
     * until stop.
     */
    @UniJSMethod(uiThread = true)
    public void addSpeedSeries(String mac,  UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(3, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with first argument 4. The speed_shiyu and speed_pinyu variants pass 41 and
     * 42.
     */
    @UniJSMethod(uiThread = true)
    public void speed(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(4, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(4, true). A failure event during the stream clears the callback
     * but leaves isFinished false.
     */
    @UniJSMethod(uiThread = true)
    public void speedSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(4, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with first argument 5. The position_shiyu and position_pinyu variants pass 51
     * and 52.
     */
    @UniJSMethod(uiThread = true)
    public void position(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(5, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(5, true); stop ends it.
     */
    @UniJSMethod(uiThread = true)
    public void positionSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(5, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with BleStart(31, false). The checks and answers are identical to addSpeed;
     * only the first argument differs.
     */
    @UniJSMethod(uiThread = true)
    public void addSpeed_shiyu(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(31, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(31, true), followed by isFinished = false.
     */
    @UniJSMethod(uiThread = true)
    public void addSpeed_shiyuSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(31, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with BleStart(41, false). The guards are the same as in temperature.
     */
    @UniJSMethod(uiThread = true)
    public void speed_shiyu(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(41, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(41, true), followed by isFinished = false.
     */
    @UniJSMethod(uiThread = true)
    public void speed_shiyuSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(41, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with BleStart(51, false).
     */
    @UniJSMethod(uiThread = true)
    public void position_shiyu(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(51, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(51, true), followed by isFinished = false.
     */
    @UniJSMethod(uiThread = true)
    public void position_shiyuSeries(String mac, UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(51, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with BleStart(32, false). The checks and answers are identical to addSpeed.
     */
    @UniJSMethod(uiThread = true)
    public void addSpeed_pinyu(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(32, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(32, true), followed by isFinished = false.
     */
    @UniJSMethod(uiThread = true)
    public void addSpeed_pinyuSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(32, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with BleStart(42, false).
     */
    @UniJSMethod(uiThread = true)
    public void speed_pinyu(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(42, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(42, true), followed by isFinished = false.
     */
    @UniJSMethod(uiThread = true)
    public void speed_pinyuSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(42, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * One-shot form with BleStart(52, false).
     */
    @UniJSMethod(uiThread = true)
    public void position_pinyu(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(52, false);
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Streaming form with BleStart(52, true), followed by isFinished = false; stop ends it.
     */
    @UniJSMethod(uiThread = true)
    public void position_pinyuSeries(String mac,UniJSCallback uniJSCallback) {
        JSONObject object = new JSONObject();
        if (!isFinished) {
            if (uniJSCallback != null) {
                object.put("code", 110);
                uniJSCallback.invoke(object);
            }
            return;
        }
        BleDevice bleDevice=getBleDevice(mac);
        if (bleDevice != null) {
            if (!BleUtil.getInstance().isConnected(bleDevice)) {
                if (uniJSCallback != null) {
                    object.put("code", 302);
                    uniJSCallback.invoke(object);
                }
                return;
            }
        }else {
            if (uniJSCallback != null) {
                object.put("code", 404);
                uniJSCallback.invoke(object);
            }
            return;
        }
        try {
            this.uniJSCallback = uniJSCallback;
            BleUtil.getInstance().BleStart(52, true);
            isFinished = false;
        } catch (Exception ex) {
            if (uniJSCallback != null) {
                object.put("code", 400);
                uniJSCallback.invoke(object);
            }

        }
    }

    /**
     * Receives the events from BleUtil. Each handler answers the single stored uniJSCallback and
     * does nothing when it is null. Events that end an operation use invoke and null the field.
     * Data events use invokeAndKeepAlive, so one callback can receive many values during a series.
     */
    private BleCallBack mBleCallBack=new BleCallBack() {
        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            // With no pending callback, the results are dropped entirely, including the refresh of
            // scanResultListc. A scan that nobody waits for leaves the old list in place.
            if (uniJSCallback != null) {
                // An empty scan answers 404 before the isAutoConnect branch is reached, so
                // isAutoConnect is reset here too.
                if (scanResultList.size() == 0) {
                    // The list is not touched on this path. After an empty plain scan, the devices
                    // from the previous scan can therefore still be used, while an empty
                    // auto-connect scan leaves the list that autoConnect cleared.
                    JSONObject object = new JSONObject();
                    object.put("code", 404);
                    uniJSCallback.invoke(object);
                    uniJSCallback = null;
                    isAutoConnect = false;
                    return;
                }
                if (isAutoConnect) {
                    scanResultListc.clear();
                    // Refreshed before searching, so both the matched device and later commands
                    // use the objects from this scan.
                    scanResultListc.addAll(scanResultList);
                    int j = 0;
                    // Same first-match search as getBleDevice, but against connectMac. j stops at
                    // the match or ends equal to the list size.
                    for (j = 0; j < scanResultListc.size(); j++) {
                        if (scanResultListc.get(j).getMac().equals(connectMac))
                            break;
                    }
                    if (j < scanResultListc.size()) {
                        // connect
                        isAutoConnect = false;
                        // The callback is kept rather than answered, so the caller of autoConnect
                        // hears onConnectSuccess (200) or onConnectFail (400) instead of the scan
                        // result.
                        BleUtil.getInstance().connection(scanResultListc.get(j));
                    }else if (j == scanResultListc.size()) {
                        JSONObject object = new JSONObject();
                        object.put("code", 404);
                        uniJSCallback.invoke(object);
                        uniJSCallback = null;
                        isAutoConnect = false;
                    }
                } else {
                    scanResultListc.clear();
                    scanResultListc.addAll(scanResultList);
                    JSONObject object = new JSONObject();
                    object.put("code", 200);
                    // Two parallel arrays with the same index. Entry i of deviceMac and deviceName
                    // describe the same device. For example, two results give deviceMac [m0, m1]
                    // and deviceName [n0, n1].
                    String[] parameterMac = new String[scanResultListc.size()];
                    String[] parameterName = new String[scanResultListc.size()];
                    for (int i = 0; i < scanResultListc.size(); i++) {
                        parameterMac[i] = scanResultListc.get(i).getMac();
                        parameterName[i] = scanResultListc.get(i).getName();
                    }
                    object.put("deviceMac", parameterMac);
                    object.put("deviceName", parameterName);
                    uniJSCallback.invoke(object);
                    // The scan is finished, so the callback is released. A command that needs
                    // asynchronous events has to store its own.
                    uniJSCallback = null;
                }
            }
        }

        @Override
        public void onConnectSuccess() {
            if (uniJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 200);
                uniJSCallback.invoke(object);
                uniJSCallback = null;
            }
        }

        @Override
        public void onConnectFail() {
            if (uniJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 400);
                object.put("msg", "connect fail!");
                uniJSCallback.invoke(object);
                uniJSCallback = null;
            }
        }

        @Override
        public void onConnectDisconnect() {
            if (uniJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 201);
                uniJSCallback.invoke(object);
                uniJSCallback = null;
            }
        }

        @Override
        public void onSendSuccess() {

        }

        @Override
        public void onSendFail() {

        }

        // Formats both lists into one text. Every value is followed by a full-width comma, the Y
        // values come first, then a newline, then the X values. Example: x=[1.0, 2.5] and y=[3.0]
        // give "Y轴3.0，\nX轴1.0，2.5，". The callback is kept for further updates.
        @Override
        public void onSuccessFigure(List<Float> x, List<Float> y) {
            if (uniJSCallback != null) {
                String x1="";
                String y1="";
                for (float e:x)
                {
                    x1 += e + "，";
                }
                for (float e:y)
                {
                    y1 += e + "，";
                }
                JSONObject object = new JSONObject();
                object.put("code", 200);
                object.put("value", "Y轴" + y1 + "\n" + "X轴" + x1);
                uniJSCallback.invokeAndKeepAlive(object);
            }
        }

        // Joins datas with plain commas and no trailing separator, after oData and a colon.
        // Example: oData "T" and datas {1.5, 2.0}; the loop appends "1.5,", then the last element
        // gives "1.5,2.0", so the value is "T:1.5,2.0". datas must hold at least one value,
        // because the last element is read outside the loop.
        @Override
        public void onSuccess(String oData, float[] datas) {
            if (uniJSCallback != null) {
                String str = "";
                for (int i = 0; i < datas.length - 1; i++)
                    str += datas[i] + ",";
                str += datas[datas.length - 1];
                JSONObject object = new JSONObject();
                object.put("code", 200);
                object.put("value", oData + ":" + str);
                uniJSCallback.invokeAndKeepAlive(object);
            }
        }

        // Passes the text on unchanged with code 200, keeping the callback for later values.
        @Override
        public void onSuccess(String data) {
            if (uniJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 200);
                object.put("value", data);
                uniJSCallback.invokeAndKeepAlive(object);
            }
        }

        // Ends the current operation with 400 and "ERROR", then frees the callback. isFinished is
        // not touched, so after a failed series the guarded commands still answer 110 until stop.
        @Override
        public void onFailure() {
            if (uniJSCallback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 400);
                object.put("value", "ERROR");
                uniJSCallback.invoke(object);
                uniJSCallback = null;
            }
        }
    };

    // Obtains the current Application through ActivityThread via reflection.
    private static Application getApplicationInner() {
        try {
            // ActivityThread is not part of the public SDK, so it is looked up by name and reached
            // through reflection.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getDeclaredMethod("currentActivityThread");
            // currentActivityThread is static, which is why it is invoked with a null receiver.
            Object activityThread = currentActivityThread.invoke(null);
            Method currentApplication = activityThreadClass.getDeclaredMethod("currentApplication");
            // currentApplication is called on the thread object obtained in the previous step.
            return (Application) currentApplication.invoke(activityThread);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the reflection steps yields null, and init passes that value straight
            // on to BleUtil's init and CallBack.
            return null;
        }
    }
}
