/*
 * Stand-in for FastBle's BleScanCallback (com.clj.fastble, not served by the registries here): a
 * scan's start, each new device the name rule keeps, and every device found when the scan time ends.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
