/*
 * Stand-in for FastBle's BleNotifyCallback (com.clj.fastble, not served by the registries here):
 * whether notification was set up, then each value the characteristic sends.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
