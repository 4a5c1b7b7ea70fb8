/*
 * Stand-in for the HMS scan kit's own scan screen (com.huawei.hms:scan, not served), which
 * ScanUtil.startScan opens: a RemoteView on the camera, decoding the types of its TYPES extra; at the
 * first code found it finishes with SCAN_RESULT_CODE 0 and that code (an HmsScan) as SCAN_RESULT.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ScanKitActivity extends Activity {
    static final String TYPES = "types";

    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteView.Builder().setContext(this).setContinuouslyScan(false)
                .setFormat(getIntent().getIntExtra(TYPES, ScanUtil.ALL_TYPES)).build();
        setContentView(remoteView);
        remoteView.setOnResultCallback(result -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT_CODE", 0).putExtra("SCAN_RESULT", result[0]));
            finish();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }
}
