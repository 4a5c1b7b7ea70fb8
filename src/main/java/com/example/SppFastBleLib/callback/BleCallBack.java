package com.example.SppFastBleLib.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface BleCallBack {
    void onSuccessFigure(List<Float> x, List<Float> y, List<Byte> ResultAll, int Kind, int Kind_type, int Account_Figure);

    void FOUND(List<BluetoothDevice> bluetoothDeviceList);

    void DISCOVERY_FINISHED(List<BluetoothDevice> bluetoothDeviceList);

    void CONNECT_SUC(BluetoothDevice bluetoothDevice);

    void onSuccess(String Rms_kind, int bytes16);

    void onSuccess(String msg, float[] bytes16,int bytes_length);

    void onSuccess(byte[] bytesAll, int bytes16);

    void CONNECT_ERROR();
}
