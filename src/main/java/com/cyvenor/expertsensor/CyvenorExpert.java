/*
 * Connects a uni-app JavaScript page to a Bluetooth sensor library so the page can read
 * temperature, rotation speed and vibration. `init` builds the `CollectionUtil` with this module
 * as its `CollectedCallBack`, and asks for permissions. `connectSensor` binds a sensor by MAC
 * address and connects to it, and `IBleConnectInf` reports the outcome. Each collect method
 * records a `collectTag`, and `collectVib` also records `isCheckWave`. The method then builds an
 * order for the current sensor and starts collecting. `informData` reads those same fields to turn
 * each reading into JSON, and streams it to the stored `uniJSCallback`. The collect and stop
 * methods use `collectionUtil`, which stays null until `init` has run.
 */
package com.cyvenor.expertsensor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.pelbevel.BleConnectInf;
import com.pelbevel.ClientManager;
import com.pelbevel.CollectedCallBack;
import com.pelbevel.entity.SenSorOrder;
import com.pelbevel.entity.Sensor;
import com.pelbevel.entity.SensorData;
import com.pelbevel.util.CollectionUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.functions.Consumer;

/**
 * As a `CollectedCallBack`, this module receives the library's readings through `informData` and
 * its errors through `onCollectAbnormal`.
 */
public class CyvenorExpert extends UniModule implements CollectedCallBack {

    /**
     * One shared reply target. `connectSensor`, `collectTmp` and `collectVib` overwrite it, and
     * `collectRev` does only when it starts. The connection result and the readings both go to
     * whichever callback was stored last. So if a collect call comes after `connectSensor` but
     * before the connection answers, the connection result reaches the collect callback.
     */
    public UniJSCallback uniJSCallback = null;
    String TAG = "CyvenorExpert";
    /**
     * The collect methods set this, and `informData` and `getCollectType` read it. It is null
     * until a collect method runs, and in that case `informData` takes its vibration branch.
     */
    private CollectTag collectTag;
    public static final String CB_COLLECTRESULT = "uexExpertSensor.cbCollectResult";
    public static final String CB_CONNECTSENSOR = "uexExpertSensor.cbConnectSensor";
    /**
     * Built by this instance's init call, so its collections report to this instance.
     */
    private CollectionUtil collectionUtil;
    private Sensor sensor;
    private String macAddess;
    /**
     * Starts at "1", the waveform mode. Only `collectVib` changes it, and `informData` checks it
     * for every tag except TMP and REV.
     */
    private String isCheckWave = "1";
    private static ScreenStatueReceiver statueReceiver;

    private enum CollectTag {
        TMP, REV, ACC, SPEED, DIS
    }

    boolean finished = false;
    /**
     * `init` requests all of these at once; the last three are the Bluetooth permissions that
     * newer Android releases ask for at runtime.
     */
    private String[] mPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT"
    };

    /**
     * Must run before any collect method or `stopCollect`, because those use `collectionUtil`. JS
     * gets code 200 once the request is subscribed, and 400 if anything throws.
     */
    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback uniJSCallback) {
        try
        {
            // 初始化SDK
            this.collectionUtil = new CollectionUtil(mUniSDKInstance.getContext(), this);

            // 动态权限申请
            RxPermissions rxPermissions = new RxPermissions((Activity)mUniSDKInstance.getContext());

            // The consumer ignores `granted`, so code 200 doesn't tell JS whether the user allowed
            // the permissions.
            rxPermissions
                    .request(mPermissions)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                        }
                    });
            finished = true;

            if (uniJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 200);
                uniJSCallback.invoke(data);
            }
        } catch (Exception e) {
            if (uniJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 400);
                uniJSCallback.invoke(data);
            }
        }
    }

    /**
     * Any connected sensor that is already bound is disconnected first. Then this MAC and callback
     * are stored, and the sensor is bound and connected. The result comes back later through
     * `IBleConnectInf`, not from this method.
     */
    @UniJSMethod(uiThread = true)
    public void connectSensor(String macAddess, final UniJSCallback uniJSCallback) {
        String bleSensorMac = ClientManager.getClientManager().getBindedSensor(mUniSDKInstance.getContext());
        if (!TextUtils.isEmpty(bleSensorMac) && ClientManager.getClientManager().isConnected(mUniSDKInstance.getContext())) {//之前其他传感器的连接先断开
            ClientManager.getClientManager().disconnectBle(mUniSDKInstance.getContext(), bleSensorMac);
        }

        this.macAddess = macAddess;
        this.uniJSCallback = uniJSCallback;
        ClientManager.getClientManager().bindSensor(mUniSDKInstance.getContext(), this.macAddess);
        ClientManager.getClientManager().connectBle(mUniSDKInstance.getContext(), this.macAddess, new IBleConnectInf());
    }

    @UniJSMethod(uiThread = true)
    public void disconnectSensor(UniJSCallback uniJSCallback) {
        String bleSensorMac = ClientManager.getClientManager().getBindedSensor(mUniSDKInstance.getContext());
        // Only a connected bound sensor is disconnected; JS is answered 0 either way.
        if (!TextUtils.isEmpty(bleSensorMac) && ClientManager.getClientManager().isConnected(mUniSDKInstance.getContext())) {
            ClientManager.getClientManager().disconnectBle(mUniSDKInstance.getContext(), bleSensorMac);
        }

        // The reply comes even when nothing was connected. Any exception while sending it is
        // swallowed, so JS may hear nothing.
        try {
            JSONObject resultPar = new JSONObject();
            resultPar.put("code", 0);

            uniJSCallback.invoke(resultPar);
        } catch (Exception e) {
        }
    }

    /**
     * `collectTime` goes to `getTmpOrder` unchanged. The current sensor is read again on every
     * call, so a sensor connected since the last call is the one used.
     */
    @UniJSMethod(uiThread = true)
    public void collectTmp(String collectTime, final UniJSCallback uniJSCallback) {
        this.uniJSCallback = uniJSCallback;
        this.sensor = Sensor.getCurrentSensor(mUniSDKInstance.getContext());
        collectTag = CollectTag.TMP;
        SenSorOrder order = collectionUtil.getTmpOrder(sensor.getSensorType(), collectTime);
        collectionUtil.startCheck(sensor, order);
    }

    @UniJSMethod(uiThread = true)
    public void collectRev(final UniJSCallback uniJSCallback) {
        this.sensor = Sensor.getCurrentSensor(mUniSDKInstance.getContext());
        // The callback and tag are set after the model check, so a collection already running
        // keeps them when no collection starts.
        if (!sensor.isEwg01p()) {
            Toast.makeText(mUniSDKInstance.getContext(), "非EWG01P传感器，不具备测转速", Toast.LENGTH_SHORT).show();
            return;
        }
        this.uniJSCallback = uniJSCallback;
        collectTag = CollectTag.REV;
        SenSorOrder order = collectionUtil.getRevOrder(sensor.getSensorType());
        collectionUtil.startCheck(sensor, order);
    }

    /**
     * Only ACC and SPEED have their own types; DIS and every other value, including null, map to
     * displacement. For example, `collectVib` with `collectTarge` "2" sets DIS and yields
     * `COLLECTION_TYPE_DISPLACEMENT`.
     */
    private String getCollectType() {
        String collectType;
        if (collectTag == CollectTag.ACC) {
            collectType = "COLLECTION_TYPE_ACCELERATION";
        } else if (collectTag == CollectTag.SPEED) {
            collectType = "COLLECTION_TYPE_SPEED";
        } else {
            collectType = "COLLECTION_TYPE_DISPLACEMENT";
        }
        return collectType;
    }

    /**
     * `collectTarge` "1" selects SPEED, "2" selects DIS, and any other non-null string, such as
     * "0", selects ACC. A null `collectTarge` throws here, outside any try, and JS gets no reply.
     */
    @UniJSMethod(uiThread = true)
    public void collectVib(String isCheckWave, String collectTarge, final UniJSCallback uniJSCallback) {
        //isCheckWave："0"示频谱，"1"示波形

        this.uniJSCallback = uniJSCallback;
        this.isCheckWave = isCheckWave;
        if (collectTarge.equals("1")) {
            collectTag = CollectTag.SPEED;
        } else if (collectTarge.equals("2")) {
            collectTag = CollectTag.DIS;
        } else {
            collectTag = CollectTag.ACC;
        }
        this.sensor = Sensor.getCurrentSensor(mUniSDKInstance.getContext());
        String collectType = getCollectType();
        SenSorOrder order;

        // Both the order choice and `informData` read the same field, so the format of each reply
        // matches the kind of order that was started. Any value other than "1" asks for a
        // spectrum.
        if (this.isCheckWave.equals("1")) {
            //采集波形
            order = collectionUtil.getWaveOrder(collectType, "00", "08", sensor.getSensorType());
        } else {
            //采集频谱
            order = collectionUtil.getVibOrder(sensor.getSensorType(), collectType, "00");
        }
        collectionUtil.startCheck(sensor, order);
    }

    /**
     * The catch also covers a call made before `init`, when `collectionUtil` is still null, and JS
     * then gets 400.
     */
    @UniJSMethod(uiThread = true)
    public void stopCollect(UniJSCallback uniJSCallback) {
        try {
            collectionUtil.stopCheckout();
            if (uniJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 200);
                uniJSCallback.invoke(data);
            }
        } catch (Exception e) {
            if (uniJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 400);
                uniJSCallback.invoke(data);
            }
        }
    }

    /**
     * Stops collecting when the screen turns off and ignores every other action.
     */
    public class ScreenStatueReceiver extends BroadcastReceiver {
        String SCREEN_ON = "android.intent.action.SCREEN_ON";
        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SCREEN_OFF.equals(intent.getAction())) {
                collectionUtil.stopCheckout();
            }
        }
    }

    /**
     * JS isn't told; the message only appears as a short toast.
     */
    @Override
    public void onCollectAbnormal(String errorMsg) {
        Toast.makeText(mUniSDKInstance.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one JSON object per reading, from the tag and mode fixed by the last collect call. In
     * waveform mode an EWG01P reports all three values, whatever the tag. In every other vibration
     * case only the tagged value is real, and the other two are the strings "0.0" or "0". For
     * example, `collectVib("0","1")` gives a spectrum reading with `accValue` "0.0", a real
     * `speedValue` and `disValue` "0".
     */
    @Override
    public void informData(SensorData sensorData) {
        try {

            JSONObject resultPar = new JSONObject();

            if (collectTag == CollectTag.TMP) {//回调温度数值
                SensorData.TmpData tmpData = sensorData.getTmpData();
                resultPar.put("type", "TMP");
                resultPar.put("newValue", tmpData.getTmpValue());
                resultPar.put("maxValue", tmpData.getEle());
            } else if (collectTag == CollectTag.REV) {//回调转速数值
                SensorData.RevData revData = sensorData.getRevData();
                resultPar.put("type", "REV");
                resultPar.put("newValue", revData.getRevValue());
                resultPar.put("maxValue", revData.getEle());
            } else { //回调频谱或者波形数值
                // A null tag on a non-EWG01P sensor matches no inner branch, so an empty object is
                // still sent.
                if (isCheckWave.equals("1")) { //回调波形数据
                    SensorData.VibWaveData vibData = sensorData.getVibWaveData();
                    if (sensor.isEwg01p()) { //回调加速度、速度、位移
                        resultPar.put("type", "VIB");
                        resultPar.put("accValue", vibData.getAccValue());
                        resultPar.put("speedValue", vibData.getSpeedValue());
                        resultPar.put("disValue", vibData.getDisValue());
                    } else {
                        if (collectTag == CollectTag.ACC) {//加速度波形
                            resultPar.put("type", "VIB");
                            resultPar.put("accValue", vibData.getAccValue());
                            resultPar.put("speedValue", "0.0");
                            resultPar.put("disValue", "0");
                        } else if (collectTag == CollectTag.SPEED) {//回调速度波形
                            resultPar.put("type", "VIB");
                            resultPar.put("accValue", "0.0");
                            resultPar.put("speedValue", vibData.getSpeedValue());
                            resultPar.put("disValue", "0");
                        } else if (collectTag == CollectTag.DIS) {//回调位移波形
                            resultPar.put("type", "VIB");
                            resultPar.put("accValue", "0.0");
                            resultPar.put("speedValue", "0.0");
                            resultPar.put("disValue", vibData.getDisValue());
                        }
                    }
                } else { //回调频谱数据
                    SensorData.VibData vibData = sensorData.getVibData();
                    if (collectTag == CollectTag.ACC) {//回调加速度频谱
                        resultPar.put("type", "VIB");
                        resultPar.put("accValue", vibData.getAccValue());
                        resultPar.put("speedValue", "0.0");
                        resultPar.put("disValue", "0");
                    } else if (collectTag == CollectTag.SPEED) {//回调速度频谱
                        resultPar.put("type", "VIB");
                        resultPar.put("accValue", "0.0");
                        resultPar.put("speedValue", vibData.getSpeedValue());
                        resultPar.put("disValue", "0");
                    } else if (collectTag == CollectTag.DIS) {//回调位移频谱
                        resultPar.put("type", "VIB");
                        resultPar.put("accValue", "0.0");
                        resultPar.put("speedValue", "0.0");
                        resultPar.put("disValue", vibData.getDisValue());
                    }
                }
            }
            // Keep-alive lets the same JS callback receive every later reading; elsewhere, plain
            // `invoke` replies once. Any exception, such as a null callback, drops the reading
            // silently.
            uniJSCallback.invokeAndKeepAlive(resultPar);
        } catch (Exception e) {
        }
    }

    /**
     * Code 0 replies with code 1 plus the sensor's type, software and serial codes. Code -1
     * replies with code 0. Any other error code sends JS no reply.
     */
    private class IBleConnectInf implements BleConnectInf {

        @Override
        public void connectBleResponse(int errorCode, String errorMsg) {
            if (errorCode == 0) {
                // This local variable shadows the `sensor` field, which keeps its old value until
                // a collect method reloads it.
                Sensor sensor = Sensor.getCurrentSensor(mUniSDKInstance.getContext());
                try {
                    JSONObject resultPar = new JSONObject();
                    resultPar.put("code", 1);
                    resultPar.put("sensorType", sensor.getSensorType());
                    resultPar.put("sensorSoft", sensor.getSoftCode());
                    resultPar.put("sensorSN", sensor.getSnCode());

                    uniJSCallback.invoke(resultPar);
                } catch (Exception e) {
                }

            } else if (errorCode == -1) {//连接失败
                try {
                    JSONObject resultPar = new JSONObject();
                    resultPar.put("code", 0);

                    uniJSCallback.invoke(resultPar);
                } catch (Exception e) {
                }
            }

        }
    }

}
