package com.cyvenor.cyvenor_huaweiscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanModuleTest {

    @After
    public void cameraOff() {
        // This runs even when a test fails, so the system property set by Camera.sees never
        // outlives its test.
        Camera.off();
    }

    @Test
    public void scanCodeAsksPermissionThenScansAndAnswersTheCode() throws Exception {
        // The picture must exist before scanCode, because the scan screen reads it once it starts.
        Camera.sees("https://example.org/item/42", BarcodeFormat.QR_CODE);
        Activity page = Host.page();
        ScanModule module = Host.attach(new ScanModule(), page);
        JsCallback callback = new JsCallback();

        module.scanCode(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // Both permissions are requested together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertTrue(Host.grantPermissions(page, module));
        // After the grant the module is expected to have started another screen. Its result is
        // forwarded back to the module, which produces the answer.
        ActivityController<? extends Activity> screen = Host.nextScreen(page);
        assertTrue(Host.forwardResult(page, screen.get(), module));

        // The whole answer is compared: a success carries resp_code 1000 alongside code 0.
        assertEquals(JSON.parseObject("{\"resp_result\":\"https://example.org/item/42\",\"resp_message\":\"success\",\"resp_code\":1000,\"code\":0}"),
                callback.last());
    }

    @Test
    public void errorCodesGiveTheirMessages() {
        ScanModule module = Host.attach(new ScanModule(), Host.page());
        JsCallback callback = new JsCallback();
        // scanCode only registers the callback here, and the screen it would open is never driven.
        module.scanCode(callback);
        String[] messages = {"无相机权限", "无文件读写权限", "未知错误"};
        int[] codes = {1, 2, 7};
        for (int i = 0; i < codes.length; i++) {
            // The result is fed straight into onActivityResult with RESULT_OK and a
            // SCAN_RESULT_CODE extra. The codes 1, 2 and 7 are expected to give the three messages
            // in order, each echoed in both resp_code and code.
            module.onActivityResult(ScanModule.REQUEST_CODE_SCAN_ONE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT_CODE", codes[i]));
            JSONObject answer = (JSONObject) callback.last();
            assertEquals(messages[i], answer.getString("resp_message"));
            assertEquals(codes[i], answer.getIntValue("resp_code"));
            assertEquals(codes[i], answer.getIntValue("code"));
        }
    }

    @Test
    public void hasScanShortCutFindsThePinnedShortcutAddShortcutMakesOnce() {
        Activity page = Host.page();
        ScanModule module = Host.attach(new ScanModule(), page);
        JsCallback before = new JsCallback();
        module.hasScanShortCut("扫码", before);
        assertEquals(false, before.last());

        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        ShortcutUtils.addShortcut(page, "扫码", icon);
        ShortcutUtils.addShortcut(page, "扫码", icon);
        JsCallback after = new JsCallback();
        module.hasScanShortCut("扫码", after);
        assertEquals(true, after.last());
        assertEquals(1, page.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
    }
}
