/*
 * Stand-in for the inuker BluetoothKit library (not served by the registries here): a response
 * of BluetoothClient, answered on the main thread with 0 for success or -1 for failure.
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    /** Each notification of the characteristic, after the subscription answered 0. */
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
