/*
 * Lazily created single holder for the page context that ScanModule.scanCode stores; every
 * getInstance call after the first returns the same object, so getWxSDKContext yields the context
 * set most recently.
 */
package com.cyvenor.cyvenor_huaweiscan;

import android.content.Context;

public class CyvenorScanSingleInstance {

    private Context wxSDKContext;

    public Context getWxSDKContext() {
        return wxSDKContext;
    }

    public void setWxSDKContext(Context wxSDKContext) {
        this.wxSDKContext = wxSDKContext;
    }

    private CyvenorScanSingleInstance() {
    }

    private static CyvenorScanSingleInstance instance;

    public static CyvenorScanSingleInstance getInstance() {
        if (instance == null) {
            instance = new CyvenorScanSingleInstance();
        }
        return instance;
    }
}
