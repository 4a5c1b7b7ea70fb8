/*
 * Stand-in for the inuker BluetoothKit library (not served by the registries here): a response
 * of BluetoothClient, answered on the main thread with 0 for success or -1 for failure.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleConnectResponse {
    void onResponse(int code);
}
