/*
 * Runs a full-screen camera scan and hands the first decoded HmsScan back to the activity that
 * started it. onCreate reads an optional "options" JSON extra and turns its scanType list into a
 * format bitmask. It then builds a RemoteView over the whole screen and registers a result
 * callback that fills SCAN_RESULT_CODE and SCAN_RESULT extras and finishes. Every Activity
 * lifecycle step is forwarded to that RemoteView, so it must be built in onCreate before any of
 * them run. The back and flash buttons share one onClick handler.
 */
package com.cyvenor.sciyonhwscan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

/**
 * Activity for Customized View Service.
 */
public class CustomViewScanPage extends Activity implements View.OnClickListener {

    /**
     * Container from the layout that receives the RemoteView; it also gets the full-screen layout
     * flags.
     */
    FrameLayout frameLayout;

    // Obtains the screen height.
    int mScreenHeight;

    // Obtains the screen width.
    int mScreenWidth;

    // Declare RemoteView.
    RemoteView remoteView;

    /**
     * Panel holding the flash button and its label; hidden when the device reports no flash, shown
     * when the kit reports the light control as visible.
     */
    private LinearLayout flashConetnt;

    /**
     * Its icon is swapped between the on and off drawables after each toggle.
     */
    private ImageView flashBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_view_scan_page);

        Intent intent = getIntent();
        String optionsString=intent.getStringExtra("options");
        // Default format mask, kept when there is no options extra, no scanType array, or no
        // recognised entry in it.
        int scanTypesInt = 8191;
        if(optionsString!=null&&!optionsString.isEmpty()) {
            JSONObject options=JSONObject.parseObject(optionsString);
            if(options!=null&&options.containsKey("scanType")){
                JSONArray scanArray=options.getJSONArray("scanType");
                if(scanArray!=null){

                    // Only a scanType of exactly one entry, "qrCode", replaces the title and hint
                    // texts; any other list keeps the layout's texts.
                    if(scanArray.size()==1&&"qrCode".equals(scanArray.get(0))){
                        TextView titleView = findViewById(R.id.title);
                        titleView.setText("扫描二维码");
                        TextView detailtitleView = findViewById(R.id.detailTitle);
                        detailtitleView.setText("对准二维码，即可自动扫描");


                    }
                    // Each recognised name ORs its format bits into this mask and unrecognised
                    // names add 0. For example ["qrCode","pdf417"] gives QRCODE_SCAN_TYPE |
                    // PDF417_SCAN_TYPE, while ["foo"] leaves 0, so the default mask stays.
                    int scanTypesIntTmp=0;
                    for(Object scantyp:scanArray){
                        int typePlus=0;
                        if("qrCode".equals(scantyp)){
                            typePlus=HmsScan.QRCODE_SCAN_TYPE;
                        }else if("datamatrix".equals(scantyp)){
                            typePlus=HmsScan.DATAMATRIX_SCAN_TYPE;
                        }else if("pdf417".equals(scantyp)) {
                            typePlus = HmsScan.PDF417_SCAN_TYPE;
                        }else if("barCode".equals(scantyp)){
                            // barCode already includes DATAMATRIX and PDF417, so listing those
                            // next to it adds nothing, because OR-ing the same bits twice changes
                            // no bits.
                            typePlus=HmsScan.AZTEC_SCAN_TYPE | HmsScan.DATAMATRIX_SCAN_TYPE | HmsScan.PDF417_SCAN_TYPE | HmsScan.CODE39_SCAN_TYPE | HmsScan.CODE93_SCAN_TYPE | HmsScan.CODE128_SCAN_TYPE | HmsScan.EAN13_SCAN_TYPE | HmsScan.EAN8_SCAN_TYPE | HmsScan.ITF14_SCAN_TYPE | HmsScan.UPCCODE_A_SCAN_TYPE | HmsScan.UPCCODE_E_SCAN_TYPE | HmsScan.CODABAR_SCAN_TYPE | HmsScan.MULTI_FUNCTIONAL_SCAN_TYPE | HmsScan.WX_SCAN_TYPE;
                        }
                        scanTypesIntTmp=scanTypesIntTmp|typePlus;
                    }
                    if(scanTypesIntTmp!=0){
                        scanTypesInt=scanTypesIntTmp;
                    }
                }
            }
        }

        frameLayout = findViewById(R.id.rim);
        // Lay the content out behind the system bars.
        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // The scanning area covers the whole screen.
        Rect rect = new Rect();
        rect.left = 0;
        rect.right = mScreenWidth;
        rect.top = 0;
        rect.bottom = mScreenHeight;

        // Continuous scanning is off and decoding is limited to the mask built above; the bounding
        // box is the full-screen rect.
        remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setContinuouslyScan(false).setFormat(scanTypesInt).build();
        // The RemoteView receives onCreate with the saved state before it is attached, ahead of
        // the onStart and later steps forwarded below.
        remoteView.onCreate(savedInstanceState);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(remoteView, params);

        // Set the callback for the scanning result.
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                Intent intent=new Intent();
                // Code 0 with the first HmsScan means success, and only result[0] is returned when
                // several codes are decoded. A null or empty array sends 404, which ScanModule
                // reports through its unknown-error branch with resp_code 404.
                if (result!=null && result.length > 0) {
                    intent.putExtra("SCAN_RESULT_CODE",0);
                    intent.putExtra("SCAN_RESULT",result[0]);
                }else{
                    intent.putExtra("SCAN_RESULT_CODE",404);
                }
                // The extras use the keys ScanModule.onActivityResult reads; that method matches
                // on the request code, not on this result code.
                setResult(ScanModule.REQUEST_CODE_SCAN_ONE, intent);
                finish();
            }
        });

        // Back and flash clicks both go to onClick, which dispatches by view id.
        findViewById(R.id.back_btn).setOnClickListener(this);

        initFlashlight();

    }

    /**
     * Check whether the device supports flash lights.
     *
     * @return true when the device supports flash lights. For else, false.
     */
    private boolean hasFlashlight() {
        // Reports the device's declared flash hardware, not whether the light is currently on.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Needs remoteView to exist, so it runs at the end of onCreate after the view is built.
     */
    private void initFlashlight() {
        // View initialization
        flashConetnt = findViewById(R.id.flash_content);
        flashBtn = findViewById(R.id.flash_btn);
        // If the flash lights are not supported, the flash light page is hidden.
        if (hasFlashlight()) {
            flashBtn.setOnClickListener(this);
            // Callback for the lighting control process.
            remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
                @Override
                public void onVisibleChanged(boolean visible) {
                    // Shows the panel when the kit reports the light control as visible; a false
                    // value leaves its visibility as it is.
                    if (visible) {
                        flashConetnt.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // If the flash lights are not supported, control lights are not displayed.
            flashConetnt.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the light first, then reads the kit's status, so the icon and label follow the
     * reported state rather than a local flag. Any exception is printed, and the icon and label
     * stay as they were if it is thrown before they are set.
     */
    private void toggleFlashlight() {
        try{
            // Toggle the flash light.
            remoteView.switchLight();
            TextView flashTitle = findViewById(R.id.flash_title);
            // Set the lighting control page according to the flash light status.
            if (remoteView.getLightStatus()) {
                flashBtn.setImageResource(R.drawable.flashlight_on);
                flashTitle.setText("轻触关闭");
            } else {
                flashBtn.setImageResource(R.drawable.flashlight_off);
                flashTitle.setText("轻触照亮");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Each lifecycle method calls super and then forwards the same step to the RemoteView.
     */
    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        remoteView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Views other than the back and flash buttons are ignored.
        if (v.getId()== R.id.back_btn) {
            finish();
        } else if(v.getId()==R.id.flash_btn){
            toggleFlashlight();
        }
    }
}
