/*
 * Callback interface through which the Bluetooth layer reports found devices, the end of
 * discovery, connection success or failure, and decoded values, with each decoded-data method
 * tagged by a kindType.
 */
package com.example.SppFastBleLib.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface BleCallBack {
    void onSuccessFigure(List<Float> x, List<Float> y, List<Byte> ResultAll, int pointCount, int samplingRate, int kindType);

    void FOUND(List<BluetoothDevice> bluetoothDeviceList);

    void DISCOVERY_FINISHED(List<BluetoothDevice> bluetoothDeviceList);

    void CONNECT_SUC(BluetoothDevice bluetoothDevice);

    void onSuccess(String value, int kindType);

    void onSuccess(String value, float[] values,int kindType);

    void onSuccess(byte[] bytesAll, int kindType);

    void CONNECT_ERROR();
}
