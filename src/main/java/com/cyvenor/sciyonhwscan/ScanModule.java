/*
 * Exposes a JavaScript-callable scan method to a uni-app page and returns the decoded text through
 * a stored callback. scanCode saves the options and callback, prepares a Vibrator and a sound from
 * R.raw.success on first use, and requests camera and storage permissions.
 * onRequestPermissionsResult then opens either CustomViewScanPage or the kit's default scan
 * screen, both with request code REQUEST_CODE_SCAN_ONE. onActivityResult maps the returned
 * SCAN_RESULT_CODE to a JSON reply; on success it plays the sound and vibrates on a background
 * thread before posting the reply back on the main thread. The options and callback fields
 * persist, so a later call without them reuses the previous ones.
 */
package com.cyvenor.sciyonhwscan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyvenor.cyvenor_huaweiscan.ShortcutUtils;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanModule extends UniModule {
    /**
     * Request code passed to the permission request and matched in onRequestPermissionsResult to
     * start the scan.
     */
    static int CAMERA_REQ_CODE = 8088;
    /**
     * Request code for both scan screens; onActivityResult only handles results carrying it, and
     * CustomViewScanPage also passes it as its result code.
     */
    static int REQUEST_CODE_SCAN_ONE = 9099;

    /**
     * Last options passed to scanCode, replaced only by a non-null argument, so keys such as
     * scanType and onlyFromCamera carry over to later scans.
     */
    JSONObject options;

    /**
     * Callback from the latest scanCode call that passed one; each reply invokes it once.
     */
    UniJSCallback callback;

    private Vibrator mVibrator;

    /**
     * Loaded on the first scanCode, reused for every later success, and released in
     * onActivityDestroy.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Seeks to 0 first, so a sound that already played starts again from the beginning; does
     * nothing once the player has been released and cleared.
     */
    private void playSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
    }

    /**
     * Releases the player and cancels any vibration, then clears both fields, so the next scanCode
     * creates them afresh and the background task's null checks skip them.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        mVibrator = null;
    }

    @UniJSMethod(uiThread = true)
    public void scanCode(JSONObject data, UniJSCallback callback) {
        if (data != null) {
            this.options = data;
        }
        if (mVibrator == null) {
            mVibrator = (Vibrator) this.mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(this.mUniSDKInstance.getContext(), R.raw.success);
        }
        // The scan starts only in onRequestPermissionsResult, which this request triggers with
        // CAMERA_REQ_CODE.
        requestPermission(CAMERA_REQ_CODE);
        // Stored for onActivityResult, which delivers the reply later by reading this field.
        if (callback != null) {
            this.callback = callback;
        }
    }

    private void requestPermission(int requestCode) {
        // Asks for camera and image-reading permissions in one request on the hosting activity.
        ActivityCompat.requestPermissions(
                (Activity) mWXSDKInstance.getContext(),
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES},
                requestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result without both arrays returns early, so no scan screen opens.
        if (permissions == null || grantResults == null) {
            return;
        }

        // Which screen opens depends only on the request code and options; grantResults are not
        // read here.
        if (requestCode == CAMERA_REQ_CODE) {
            // onlyFromCamera true sends the raw options JSON to CustomViewScanPage, which parses
            // scanType itself.
            if (options != null && options.containsKey("onlyFromCamera") && options.getBoolean("onlyFromCamera")) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), CustomViewScanPage.class);

                if(options!=null) {
                    intent.putExtra("options", options.toJSONString());
                }
                ((Activity) this.mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_SCAN_ONE);
            } else {
                // Same mask building as CustomViewScanPage: the default is 8191, each recognised
                // scanType ORs in its bits, and a mask that ends at 0 keeps the default.
                int scanTypesInt = 8191;
                boolean qrCodeOnly=false;
                if (options != null && options.containsKey("scanType")) {
                    JSONArray scanArray = options.getJSONArray("scanType");
                    int scanTypesIntTmp = 0;
                    if (scanArray != null) {
                        // qrCodeOnly is true only for the exact list ["qrCode"];
                        // ["qrCode","pdf417"] leaves it false.
                        if (scanArray.size() == 1 && "qrCode".equals(scanArray.get(0))) {
                            qrCodeOnly = true;
                        }
                        for (Object scantyp : scanArray) {
                            int typePlus = 0;
                            if ("qrCode".equals(scantyp)) {
                                typePlus = HmsScan.QRCODE_SCAN_TYPE;
                            } else if ("datamatrix".equals(scantyp)) {
                                typePlus = HmsScan.DATAMATRIX_SCAN_TYPE;
                            } else if ("pdf417".equals(scantyp)) {
                                typePlus = HmsScan.PDF417_SCAN_TYPE;
                            } else if ("barCode".equals(scantyp)) {
                                typePlus = HmsScan.AZTEC_SCAN_TYPE | HmsScan.DATAMATRIX_SCAN_TYPE | HmsScan.PDF417_SCAN_TYPE | HmsScan.CODE39_SCAN_TYPE | HmsScan.CODE93_SCAN_TYPE | HmsScan.CODE128_SCAN_TYPE | HmsScan.EAN13_SCAN_TYPE | HmsScan.EAN8_SCAN_TYPE | HmsScan.ITF14_SCAN_TYPE | HmsScan.UPCCODE_A_SCAN_TYPE | HmsScan.UPCCODE_E_SCAN_TYPE | HmsScan.CODABAR_SCAN_TYPE | HmsScan.MULTI_FUNCTIONAL_SCAN_TYPE | HmsScan.WX_SCAN_TYPE;
                            }
                            scanTypesIntTmp = scanTypesIntTmp | typePlus;
                        }
                        if (scanTypesIntTmp != 0) {
                            scanTypesInt = scanTypesIntTmp;
                        }
                    }
                }

                // This local options shadows the field for the rest of the branch. Photo mode is
                // off, and view type 1 is used only when qrCodeOnly is set, otherwise 0.
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(scanTypesInt)
                        .setPhotoMode(false)
                        .setViewType(qrCodeOnly ? 1:0)
                        .create();
                ScanUtil.startScan((Activity) this.mWXSDKInstance.getContext(), REQUEST_CODE_SCAN_ONE, options);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanning result processing; a cancelled scan delivers no data
        if (requestCode == REQUEST_CODE_SCAN_ONE && data != null) {
            // A missing SCAN_RESULT_CODE reads as 0, so such a result takes the success path and
            // then depends on the SCAN_RESULT extra.
            int result = data.getIntExtra("SCAN_RESULT_CODE", 0);
            JSONObject returnVal = new JSONObject();
            if (result == 0) {

                // Sound, vibration and their delays run off the main thread; the reply is posted
                // back to the main looper afterwards.
                ExecutorService executor = Executors.newFixedThreadPool(2);
                executor.execute(() -> {
                    // Tasks to be executed in the sub-thread
                    playSound();
                    // vibrate blocks for 400 ms and the sleep below adds 500 ms, so the success
                    // reply arrives about 900 ms after the result.
                    vibrate();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // The finally block still posts the reply before this exception leaves the
                        // task.
                        throw new RuntimeException(e);
                    } finally {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            // Execute on the main thread
                            HmsScan hmsScan = data.getParcelableExtra("SCAN_RESULT");
                            if (hmsScan != null) {

                                // Success replies carry the decoded text in resp_result, with
                                // resp_code 1000 and code 0.
                                returnVal.put("resp_result", hmsScan.originalValue);
                                returnVal.put("resp_message", "success");
                                returnVal.put("resp_code", 1000);
                                returnVal.put("code", result);

                                if (callback != null) {
                                    callback.invoke(returnVal);
                                }
                            }
                        });
                    }
                });
                // The pool takes no more tasks; its thread ends once this scan's task is done.
                executor.shutdown();
            } else if (result == 1) {
                // Codes 1 and 2 each get a fixed message, with the code copied into both resp_code
                // and code.
                returnVal.put("resp_message", "无相机权限");
                returnVal.put("resp_code", result);
                returnVal.put("code", result);
                if (callback != null) {
                    callback.invoke(returnVal);
                }
            } else if (result == 2) {
                returnVal.put("resp_message", "无文件读写权限");
                returnVal.put("resp_code", result);
                returnVal.put("code", result);
                if (callback != null) {
                    callback.invoke(returnVal);
                }
            } else {
                // Every other code ends here, such as 404 from CustomViewScanPage when nothing was
                // decoded, which gives resp_code 404 and code 404.
                returnVal.put("resp_message", "未知错误");
                returnVal.put("resp_code", result);
                returnVal.put("code", result);
                if (callback != null) {
                    callback.invoke(returnVal);
                }
            }
        }
    }

    private void vibrate() {
        // Waits 400 ms, then vibrates for 100 ms. It blocks the calling thread, so it is only
        // called from the background task. onActivityDestroy may null the field during the wait,
        // so it is read once after the wait and the vibration is skipped when it is gone.
        if (mVibrator != null) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                Vibrator vibrator = mVibrator;
                if (vibrator != null) {
                    vibrator.vibrate(100);
                }
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void hasScanShortCut(String shortCutName, UniJSCallback callback) {
        // Passes the boolean from ShortcutUtils.managerShortCutExist for this name and the hosting
        // activity straight to the callback; nothing is sent when the callback is null.
        boolean exist = ShortcutUtils.managerShortCutExist((Activity) mWXSDKInstance.getContext(), shortCutName);
        if (callback != null) {
            callback.invoke(exist);
        }

    }
}
