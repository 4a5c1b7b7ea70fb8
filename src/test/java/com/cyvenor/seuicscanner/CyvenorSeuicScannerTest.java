/*
 * Tests CyvenorSeuicScanner's broadcast registration on a Robolectric page. register answers code
 * 100 and then passes each scanner broadcast to the same callback as code 200 with the scanned
 * value. unRegister answers 200 and stops delivery. A second register answers 101, and unRegister
 * with nothing registered answers 102.
 */
package com.cyvenor.seuicscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyvenorSeuicScannerTest {
    /**
     * The scanner broadcast's action; the scanned text travels in the scannerdata extra.
     */
    private static final String SCANACTION = "com.android.server.scannerservice.broadcast";

    private static int code(JsCallback callback) {
        return ((JSONObject) callback.last()).getIntValue("code");
    }

    private static void broadcast(Activity page, String value) {
        page.sendBroadcast(new Intent(SCANACTION).putExtra("scannerdata", value));
        // The broadcast reaches the registered receiver on the main looper, so the looper is idled
        // before the callback is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredCallbackReceivesEachScanUntilUnregistered() {
        Activity page = Host.page();
        CyvenorSeuicScanner module = Host.attach(new CyvenorSeuicScanner(), page);
        JsCallback scans = new JsCallback();

        module.register(scans);
        assertEquals(100, code(scans));
        broadcast(page, "6901234567892");
        JSONObject scan = (JSONObject) scans.last();
        assertEquals(200, scan.getIntValue("code"));
        assertEquals("6901234567892", scan.getString("value"));

        JsCallback done = new JsCallback();
        module.unRegister(done);
        assertEquals(200, code(done));
        broadcast(page, "again");
        // Exactly two answers, register's 100 and the first scan's 200; the broadcast sent after
        // unRegister adds nothing.
        assertEquals(2, scans.answers.size());
    }

    @Test
    public void registerTwiceAnswers101AndUnregisterWhenNotRegistered102() {
        CyvenorSeuicScanner module = Host.attach(new CyvenorSeuicScanner(), Host.page());
        JsCallback callback = new JsCallback();
        module.unRegister(callback);
        assertEquals(102, code(callback));

        module.register(new JsCallback());
        // Registers a second time while a callback is still registered.
        module.register(callback);
        assertEquals(101, code(callback));
    }
}
