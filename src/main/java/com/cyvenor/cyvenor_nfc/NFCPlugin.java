/*
 * Bridges the NFC page to uni-app JavaScript. init reports the adapter state. read and write store
 * the JS callback and launch NFCPage for a result, and onActivityResult turns that result into one
 * callback call. Only one callback is held, so a new read or write replaces the receiver of any
 * pending result, and close drops it so later results are discarded.
 */
package com.cyvenor.cyvenor_nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.LinkedList;

public class NFCPlugin extends UniModule {
    /**
     * These request codes keep read and write results apart in onActivityResult; they equal the
     * "type" extra that NFCPage receives.
     */
    private static final int REQUEST_READ_CODE = 0;
    private static final int REQUEST_WRITE_CODE = 1;

    private UniJSCallback callback;

    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mUniSDKInstance.getContext());
        if(nfcAdapter==null) {
            // Codes: 1 means no NFC hardware, 2 means NFC is turned off and 0 means ready.
            callback.invoke(1);
        } else if (!nfcAdapter.isEnabled()) {
            callback.invoke(2);
        } else {
            callback.invoke(0);
        }
    }

    @UniJSMethod(uiThread = true)
    public void read(UniJSCallback callback) {
        this.callback = callback;
        Intent intent = new Intent(mUniSDKInstance.getContext(),NFCPage.class);
        intent.putExtra("type",0);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_READ_CODE);
    }

    @UniJSMethod(uiThread = true)
    public void write(String data,UniJSCallback callback) {
        this.callback = callback;
        Intent intent = new Intent(mUniSDKInstance.getContext(),NFCPage.class);
        intent.putExtra("type",1);
        intent.putExtra("inputData",data);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_WRITE_CODE);
    }

    @UniJSMethod(uiThread = true)
    public void close(UniJSCallback callback) {
        if(this.callback!=null) {
            this.callback = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_READ_CODE) {
            // A successful read sends {"uid": hex ID, "data": [[record texts]]}, a list holding
            // the single array. Failure (1) or a page closed with back (0) invokes nothing.
            if(resultCode==Activity.RESULT_OK) {
                String uid = data.getStringExtra("uid");
                String[] dataArray = data.getStringArrayExtra("data");
                LinkedList<String[]> linkedList = new LinkedList<String[]>();
                linkedList.add(dataArray);
                JSONObject resp = new JSONObject();
                resp.put("uid",uid);
                resp.put("data",linkedList);
                if(this.callback!=null) {
                    this.callback.invoke(resp);
                }
            }
        } else if (requestCode==REQUEST_WRITE_CODE) {
            // Write results map RESULT_OK to 0 and 1 to 1; a cancelled page produces no call.
            if(resultCode==Activity.RESULT_OK) {
                if(this.callback!=null) {
                    this.callback.invoke(0);
                }
            } else if (resultCode==1) {
                if(this.callback!=null) {
                    this.callback.invoke(1);
                }
            }
        }
    }
}
