/*
 * Receives BleUtil's results for scans, connections, writes and parsed replies, each through one
 * of these methods, on whichever thread BleUtil reports from.
 */
package com.velraria.connect.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface BleCallBack {

    void onSendSuccess();

    void onSendFail();

    void onConnectSuccess();

    void onConnectFail();

    void onConnectDisconnect();

    void onScanFinished(List<BleDevice> bleDeviceList);

    void onSuccess(String content,float[] allData);

    void onSuccess(String content);

    void onSuccessFigure(List<Float> x, List<Float> y);

    void onFailure();
}
