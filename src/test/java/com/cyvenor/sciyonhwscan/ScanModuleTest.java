/*
 * Robolectric tests of ScanModule driven through the Host helpers. scan() attaches the module to a
 * page activity, calls scanCode with JSON options, grants the permission request the module makes
 * and opens the screen it starts. answer() forwards that screen's result and pumps the main looper
 * until the JS callback gets its final invoke. Before each scan the Camera double is told which
 * code it sees, and every media player created is collected so sound playback can be checked; the
 * vibrator shadow reports the vibration length.
 */
package com.cyvenor.sciyonhwscan;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvenor.cyvenor_huaweiscan.Camera;
import com.cyvenor.cyvenor_huaweiscan.ShortcutUtils;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanModuleTest {
    /**
     * Filled by the create listener set in scan(); index 0 is the first player created after that
     * point.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Activity page;
    private ScanModule module;
    private JsCallback callback;

    @After
    public void cameraOff() {
        // @After runs even when a test fails, so the Camera double is switched off before every
        // following test.
        Camera.off();
    }

    /** Calls scanCode as the host does, grants the permissions and opens the screen it starts. */
    private ActivityController<? extends Activity> scan(String options) {
        // Every data source gets a default MediaInfo, since Robolectric's shadow player rejects
        // sources it has no info for. Both listeners must be in place before scanCode runs, or
        // players it creates would be missed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        page = Host.page();
        module = Host.attach(new ScanModule(), page);
        callback = new JsCallback();
        module.scanCode(JSON.parseObject(options), callback);
        // Fails the test if the module made no new permission request.
        assertTrue(Host.grantPermissions(page, module));
        return Host.nextScreen(page);
    }

    /** Forwards the screen's result and waits for the answer, which the module sends after its sound and vibration. */
    private JSONObject answer(ActivityController<? extends Activity> screen) throws InterruptedException {
        assertTrue(Host.forwardResult(page, screen.get(), module));
        return answer();
    }

    private JSONObject answer() throws InterruptedException {
        // Polls for up to 5 seconds. Each 20 ms sleep lets background work post to the main
        // thread, and idle() then runs what was posted. Only invoke sets finished;
        // invokeAndKeepAlive does not. On timeout the method returns the last answer, or null if
        // none came.
        for (long end = System.currentTimeMillis() + 5000; !callback.finished && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (JSONObject) callback.last();
    }

    private void assertSuccess(String text, JSONObject answer) {
        // The whole JSON object is compared, so all four fields must match. For QR-0042 that is
        // resp_result QR-0042, resp_message success, resp_code 1000 and code 0.
        assertEquals(JSON.parseObject("{\"resp_result\":\"" + text + "\",\"resp_message\":\"success\",\"resp_code\":1000,\"code\":0}"), answer);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        Vibrator vibrator = (Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void qrCodeScanPlaysSoundVibratesAndAnswers() throws Exception {
        Camera.sees("QR-0042", BarcodeFormat.QR_CODE);
        ActivityController<? extends Activity> screen = scan("{\"scanType\":[\"qrCode\"]}");
        // Threads alive before the answer are excluded. Threads whose names start with "pool-"
        // come from Executors' default thread factory, and each one must have ended within 2
        // seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertSuccess("QR-0042", answer(screen));
        // The thread that played the sound and vibrated ends with its task.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void destroyingThePageWhileTheScanVibratesStillAnswers() throws Exception {
        Camera.sees("QR-0042", BarcodeFormat.QR_CODE);
        ActivityController<? extends Activity> screen = scan("{}");
        assertTrue(Host.forwardResult(page, screen.get(), module));
        // Waits until the sound has started, so the page is destroyed while the scan is still
        // vibrating; the answer must still arrive.
        while (players.get(0).getState() != ShadowMediaPlayer.State.STARTED) {
            Thread.sleep(10);
        }
        module.onActivityDestroy();
        assertEquals("QR-0042", answer().getString("resp_result"));
    }

    @Test
    public void barCodeTypeReadsCode128ButNotQrCode() throws Exception {
        Camera.sees("QR-0042", BarcodeFormat.QR_CODE);
        ActivityController<? extends Activity> screen = scan("{\"scanType\":[\"barCode\"]}");
        // The QR code in view must not end a barCode scan, so the screen stays open.
        assertFalse(screen.get().isFinishing());

        Camera.sees("CODE128-0042", BarcodeFormat.CODE_128);
        // Advances the looper by a second so any delayed work the screen posted runs again after
        // the camera's code changes to CODE_128.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSuccess("CODE128-0042", answer(screen));
    }

    @Test
    public void onlyFromCameraScansOnTheCustomPage() throws Exception {
        Camera.sees("PAGE-0042", BarcodeFormat.QR_CODE);
        ActivityController<? extends Activity> screen = scan("{\"onlyFromCamera\":true}");
        // With onlyFromCamera set, the screen started must be the custom page.
        assertTrue(screen.get() instanceof CustomViewScanPage);
        assertSuccess("PAGE-0042", answer(screen));
    }

    @Test
    public void hasScanShortCutAnswersWhetherPinned() {
        // A fresh page and module with no scan. The answer is false until ShortcutUtils pins a
        // shortcut under the same name, then true.
        Activity page = Host.page();
        ScanModule module = Host.attach(new ScanModule(), page);
        JsCallback before = new JsCallback();
        module.hasScanShortCut("扫码", before);
        assertEquals(false, before.last());

        ShortcutUtils.addShortcut(page, "扫码", R.drawable.flashlight_on);
        JsCallback after = new JsCallback();
        module.hasScanShortCut("扫码", after);
        assertEquals(true, after.last());
    }
}
