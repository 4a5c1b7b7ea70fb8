/*
 * Stand-in for the HMS scan kit's OnResultCallback (com.huawei.hms:scan, not served): RemoteView hands
 * it the codes it decoded.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
