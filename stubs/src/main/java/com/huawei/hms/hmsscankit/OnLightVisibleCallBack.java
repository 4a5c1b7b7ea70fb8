/*
 * Stand-in for the HMS scan kit's OnLightVisibleCallBack (com.huawei.hms:scan, not served): RemoteView
 * tells it whether the torch control should show.
 */
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
