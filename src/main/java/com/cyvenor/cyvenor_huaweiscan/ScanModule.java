/*
 * Exposes barcode scanning to the uni-app JavaScript side. scanCode stores the page context in
 * CyvenorScanSingleInstance, requests camera and storage permissions and keeps the JS callback. The
 * permission result then launches the HMS scan screen, and that screen's activity result is turned
 * into a JSON object passed to the stored callback. The two request codes link these asynchronous
 * steps. hasScanShortCut separately reports whether a home-screen shortcut exists, through
 * ShortcutUtils.
 */
package com.cyvenor.cyvenor_huaweiscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ScanModule extends UniModule {

    /**
     * Request code that marks the permission request; onRequestPermissionsResult starts a scan
     * only when this code comes back.
     */
    static int CAMERA_REQ_CODE = 8088;

    /**
     * Request code passed to ScanUtil.startScan; onActivityResult ignores results carrying any
     * other code.
     */
    static int REQUEST_CODE_SCAN_ONE = 9099;

    /**
     * Callback from the most recent scanCode call with a non-null argument; onActivityResult
     * invokes it once per scan result.
     */
    UniJSCallback callback;

    /**
     * 启动扫码
     **/
    @UniJSMethod(uiThread = true)
    public void scanCode(UniJSCallback callback) {
        CyvenorScanSingleInstance.getInstance().setWxSDKContext(mWXSDKInstance.getContext());
        requestPermission(CAMERA_REQ_CODE);
        // A null argument leaves the earlier callback in place, so the result goes to that earlier
        // caller.
        if (callback != null) {
            this.callback = callback;
        }
    }

    /**
     * 判断扫码快捷方式是否存在
     **/
    @UniJSMethod(uiThread = true)
    public void hasScanShortCut(String id, UniJSCallback callback) {
        boolean isExit = true;
        // Below API 25 the check queries the launcher's content provider by title; from API 25 it
        // searches the app's pinned shortcuts by short label. Both use id as the name to match.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            isExit = ShortcutUtils.isShortCutExist((Activity) mWXSDKInstance.getContext(), id);
        } else {
            isExit = ShortcutUtils.managerShortCutExist((Activity) mWXSDKInstance.getContext(), id);
        }
        if (callback != null) {
            callback.invoke(isExit);
        }
    }

    /**
     * 动态权限申请
     *
     * @param requestCode
     */
    private void requestPermission(int requestCode) {
        // 1.构建权限请求
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, requestCode);
    }


    /**
     * 权限申请回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults are not inspected: the scan starts whenever both arrays are present and the
        // request code matches.
        if (permissions != null && grantResults != null) {
            if (requestCode == CAMERA_REQ_CODE) {
                ScanUtil.startScan(
                        ((Activity) mWXSDKInstance.getContext()),
                        REQUEST_CODE_SCAN_ONE, null);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SCAN_ONE) {
            if (data == null) {
                return;
            }
            // A missing extra reads as 0 and takes the success branch.
            int errorCode = data.getIntExtra("SCAN_RESULT_CODE", 0);
            JSONObject resultJson = new JSONObject();
            // Example: a decoded code gives {"resp_result": its original value, "resp_message":
            // "success", "resp_code": 1000, "code": 0}, and error 1 gives resp_code 1 and code 1.
            // If the HmsScan object is absent, only "code": 0 is sent.
            if (errorCode == 0) {
                //decode the result
                HmsScan hmsScan = data.getParcelableExtra("SCAN_RESULT");
                if (hmsScan != null) {
                    resultJson.put("resp_result", hmsScan.originalValue);
                    resultJson.put("resp_message", "success");
                    resultJson.put("resp_code", 1000);
                }
            } else if (errorCode == 1) {
                resultJson.put("resp_message", "无相机权限");
                resultJson.put("resp_code", errorCode);
            } else if (errorCode == 2) {
                resultJson.put("resp_message", "无文件读写权限");
                resultJson.put("resp_code", errorCode);
            } else {
                resultJson.put("resp_message", "未知错误");
                resultJson.put("resp_code", errorCode);
            }
            // "code" always carries the raw result code, whereas "resp_code" uses 1000 for
            // success.
            resultJson.put("code", errorCode);
            if (callback != null) {
                callback.invoke(resultJson);
            }
        }
    }
}
