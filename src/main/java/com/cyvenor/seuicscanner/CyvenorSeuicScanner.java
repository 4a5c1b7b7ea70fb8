/*
 * Forwards barcode scans from a scanner-service broadcast to a uni-app JavaScript callback.
 * register adds a receiver to the host Activity for that action, replies with code 100 and stores
 * the callback, so later matching broadcasts push code 200 with the scanned text; a repeat
 * register replies 101. unRegister removes the receiver and replies 200, or 102 when nothing is
 * registered. The isRegister flag orders these calls, and an exception in either method replies
 * 400.
 */
package com.cyvenor.seuicscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class CyvenorSeuicScanner extends UniModule {

    private static final String SCANACTION = "com.android.server.scannerservice.broadcast";

    private MyBroadcastReceiver receiver = null;

    public UniJSCallback uniJSCallback = null;

    private boolean isRegister = false;

    @UniJSMethod(uiThread = true)
    public void register (UniJSCallback uniJSCallback) {
        try {
            // The flag stops a second receiver from being registered for the same action.
            if(!isRegister){
                IntentFilter filter = new IntentFilter();
                filter.addAction(SCANACTION);
                receiver = new MyBroadcastReceiver();
                ((Activity)mUniSDKInstance.getContext()).registerReceiver(receiver, filter);
                isRegister = true;
                JSONObject data = new JSONObject();
                data.put("code",100);
                // Keep-alive lets the receiver invoke this same callback again for each scan.
                uniJSCallback.invokeAndKeepAlive(data);
                if(uniJSCallback != null)
                    this.uniJSCallback = uniJSCallback;
            }else{
                JSONObject data = new JSONObject();
                data.put("code",101);
                uniJSCallback.invoke(data);

            }
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("code",400);
            uniJSCallback.invoke(data);
        }

    }

    @UniJSMethod(uiThread = true)
    public void unRegister (UniJSCallback uniJSCallback) {
        try {
            if(!isRegister){
                JSONObject data = new JSONObject();
                data.put("code",102);
                uniJSCallback.invoke(data);
            }else if(isRegister){
                ((Activity)mUniSDKInstance.getContext()).unregisterReceiver(receiver);
                JSONObject data = new JSONObject();
                data.put("code",200);
                uniJSCallback.invoke(data);
                // The flag is cleared only after unregisterReceiver returns, so if it throws the
                // module stays marked registered and the caller gets 400.
                isRegister = false;
            }
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("code",400);
            uniJSCallback.invoke(data);
        }

    }




    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String scanResult;
            String action = intent.getAction();
            if(action.equals(SCANACTION)){
                // The scanned text comes from the scannerdata extra; if it is absent, value is
                // null.
                scanResult=intent.getStringExtra("scannerdata");
                JSONObject data = new JSONObject();
                data.put("code",200);
                data.put("value",scanResult);
                // The callback is stored only by register, so until then scans are dropped.
                if(uniJSCallback != null)
                    uniJSCallback.invokeAndKeepAlive(data);
            }
        }
    }





}
