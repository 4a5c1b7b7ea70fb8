/*
 * Stand-in for FastBle's BleWriteCallback (com.clj.fastble, not served by the registries here): the
 * outcome of a characteristic write (the bytes go as one packet: current 1 of total 1).
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
