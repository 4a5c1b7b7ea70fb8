/*
 * Drives the CyvenorHKSpp module over classic Bluetooth, with SppSensor playing the sensor.
 * Discovery arrives as ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts. Once connect has
 * opened a socket, the test reads the request frames written to it and feeds 20-byte replies back.
 * Connecting and reading run on threads of their own, so answers are waited for with await. Each
 * test starts from a fresh SppSever singleton and cleared module statics, and ends by stopping and
 * disconnecting that shared instance.
 */
package com.cyvenor.huakong_spp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;
import com.example.SppFastBleLib.sever.SppSever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import cn.belvolor.btlibrary.StaticBle;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import static com.cyvenor.huakong_spp.SppSensor.await;
import static com.cyvenor.huakong_spp.SppSensor.device;
import static com.cyvenor.huakong_spp.SppSensor.discoveryFinished;
import static com.cyvenor.huakong_spp.SppSensor.found;
import static com.cyvenor.huakong_spp.SppSensor.frame;
import static com.cyvenor.huakong_spp.SppSensor.reply;
import static com.cyvenor.huakong_spp.SppSensor.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyvenorHKSppTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Activity page;
    private CyvenorHKSpp module;
    /**
     * A named device shadow, so found broadcasts can report both address and name.
     */
    private final BluetoothDevice sensor = device(MAC, "AS1000");

    @Before
    public void setUp() {
        // SppSever is a process-wide singleton, so it is dropped before each test along with the
        // module's statics; otherwise one test's socket would carry into the next.
        ReflectionHelpers.setStaticField(SppSever.class, "instance", null);
        CyvenorHKSpp.connectMac = "";
        CyvenorHKSpp.isAutoConnect = false;
        page = Host.page();
        module = Host.attach(new CyvenorHKSpp(), page);
    }

    @After
    public void tearDown() {
        // Ends the shared instance's work after each test, so a link or reader left by a connected
        // test does not run on into the next.
        SppSever.getInstance().BleStop();
        SppSever.getInstance().Disconnect();
    }

    private static int code(JsCallback callback) {
        return ((JSONObject) callback.last()).getIntValue("code");
    }

    private static BluetoothSocket socket() {
        // The socket connect opened, read from SppSever's private field; sent and reply go through
        // its shadow streams.
        return ReflectionHelpers.getField(SppSever.getInstance(), "socket");
    }

    private void scanned() {
        module.init(null);
        module.scan(new JsCallback());
        // A found broadcast followed by discovery finished leaves the MAC in the module's list,
        // which connect needs.
        found(page, sensor);
        discoveryFinished(page);
    }

    private void connected() {
        scanned();
        JsCallback connect = new JsCallback();
        module.connect(MAC, connect);
        // connect answers from another thread, so the main looper is run until the callback
        // finishes.
        await(() -> connect.finished);
        assertEquals(200, code(connect));
    }

    @Test
    public void scanBeforeInitAnswers300AndInitAnswers200Then201() {
        JsCallback callback = new JsCallback();
        module.scan(callback);
        assertEquals(300, code(callback));
        module.init(callback);
        assertEquals(200, code(callback));
        module.init(callback);
        // A second init answers 201 instead of 200.
        assertEquals(201, code(callback));
    }

    @Test
    public void scanStreamsFoundDevicesWith200And201AtTheEnd() {
        module.init(null);
        JsCallback scan = new JsCallback();
        module.scan(scan);
        found(page, sensor);
        JSONObject batch = (JSONObject) scan.last();
        assertEquals(200, batch.getIntValue("code"));
        assertArrayEquals(new String[]{MAC}, (String[]) batch.get("deviceMac"));
        assertArrayEquals(new String[]{"AS1000"}, (String[]) batch.get("deviceName"));
        found(page, device("00:11:22:33:44:66", "ZNXJY"));
        // The arrays grow with each find, so the second answer lists both devices.
        assertEquals(2, ((String[]) ((JSONObject) scan.last()).get("deviceMac")).length);
        discoveryFinished(page);
        assertEquals(201, code(scan));
        // Two device answers and the closing 201 make three.
        assertEquals(3, scan.answers.size());
    }

    @Test
    public void stopScanCancelsDiscoveryAndAScanWithoutDevicesAnswers404() {
        module.init(null);
        JsCallback scan = new JsCallback();
        module.scan(scan);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        module.stopScan();
        assertFalse(adapter.isDiscovering());
        discoveryFinished(page);
        // Discovery ends with no device found, so the scan answers 404.
        assertEquals(404, code(scan));
    }

    @Test
    public void eventsWithoutAStoredCallbackOrDeviceAreDroppedQuietly() {
        module.init(null);
        // Null callbacks and an autoConnect to a MAC nobody advertises; the test passes as long as
        // these broadcasts, the pairing one included, throw nothing.
        module.scan(null);
        found(page, sensor);
        discoveryFinished(page);
        module.autoConnect("00:11:22:33:44:77", null);
        discoveryFinished(page);
        page.sendBroadcast(new Intent("ACTION_PAIRING_SUCC"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDroppedLinkEndsTheReaderAndReadingsAnswer302() {
        connected();
        // Replaces the reader's input stream with one that fails every call, as a lost link would.
        ReflectionHelpers.setField(SppSever.getInstance(), "tmpIn", new InputStream() {
            public int read() throws IOException {
                throw new IOException("link lost");
            }

            public int available() throws IOException {
                throw new IOException("link lost");
            }
        });
        // Waits for the reader to see the failure and clear isRun.
        await(() -> !ReflectionHelpers.<Boolean>getField(SppSever.getInstance(), "isRun"));
        JsCallback reading = new JsCallback();
        module.temperature(MAC, reading);
        // With the reader stopped, a reading answers 302.
        assertEquals(302, code(reading));
    }

    @Test
    public void connectAnswers200AndDisconnect201ThenNotConnected302() {
        connected();
        JsCallback disconnect = new JsCallback();
        module.disconnect(MAC, disconnect);
        assertEquals(201, code(disconnect));
        module.disconnect(MAC, disconnect);
        assertEquals(302, code(disconnect));
    }

    @Test
    public void connectAnswers400WhenTheSocketFails() {
        scanned();
        // With the adapter disabled the socket cannot connect, so connect is expected to answer
        // 400.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JsCallback connect = new JsCallback();
        module.connect(MAC, connect);
        await(() -> connect.finished);
        assertEquals(400, code(connect));
    }

    @Test
    public void autoConnectFindsTheMacByScanningAndConnects() {
        module.init(null);
        JsCallback connect = new JsCallback();
        module.autoConnect(MAC, connect);
        found(page, device("00:11:22:33:44:66", "ZNXJY"));
        found(page, sensor);
        // Discovery is already cancelled once the wanted MAC is found, before the finished
        // broadcast arrives.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        discoveryFinished(page);
        await(() -> connect.finished);
        // Only one answer: finding the MAC and the end of discovery do not both answer.
        assertEquals(1, connect.answers.size());
        assertEquals(200, code(connect));
    }

    /**
     * Lets one loop drive commands of the same shape through method references.
     */
    private interface Reading {
        void read(CyvenorHKSpp module, String mac, UniJSCallback callback);
    }

    @Test
    public void singleReadingsSendTheirFrameAndDecodeTheReply() throws Exception {
        // The expected values use a point, so decoding must not format with the default locale's
        // comma.
        Locale.setDefault(Locale.GERMANY); // decimal comma
        connected();
        // The three value pairs from byte 10 come back as 1.5, 2.5 and 4.0; addSpeed puts the
        // first before the colon, speed the third and position the second, each followed by all
        // three.
        byte[] vibration = frame(0x63, 0x63, 0x63, 0x63, 0, 0, 0, 0, 0, 0, 0xC0, 0x3F, 0x20, 0x40, 0x80, 0x40);
        // For temperature, bytes 3 to 6 are a signed value in tenths: 253 gives 25.3, and
        // 0xFFFFFF6A is -150, giving -15.0; for spinSpeed, 0x05DC is 1500.
        Object[][] cases = {
                {(Reading) CyvenorHKSpp::temperature, StaticBle.TEMPERATURE, frame(0x63, 0x14, 0xC5, 0, 0, 0, 253), "25.3"},
                {(Reading) CyvenorHKSpp::temperature, StaticBle.TEMPERATURE, frame(0x63, 0x14, 0xC5, 0xFF, 0xFF, 0xFF, 0x6A), "-15.0"},
                {(Reading) CyvenorHKSpp::spinSpeed, StaticBle.ROTATING_SPEED, frame(0x63, 0x14, 0xC3, 0, 0, 0x05, 0xDC), "1500"},
                {(Reading) CyvenorHKSpp::addSpeed, StaticBle.VIBRATION_jsd, vibration, "1.5:1.5,2.5,4.0"},
                {(Reading) CyvenorHKSpp::speed, StaticBle.VIBRATION_sd, vibration, "4.0:1.5,2.5,4.0"},
                {(Reading) CyvenorHKSpp::position, StaticBle.VIBRATION_wy, vibration, "2.5:1.5,2.5,4.0"},
        };
        for (Object[] c : cases) {
            JsCallback reading = new JsCallback();
            ((Reading) c[0]).read(module, MAC, reading);
            // The expected string doubles as the assertion message; the request is the 20 bytes
            // the command wrote.
            assertArrayEquals((String) c[3], (byte[]) c[1], sent(socket(), 20));
            reply(socket(), (byte[]) c[2]);
            // The decoded answer arrives from the reader thread.
            await(() -> !reading.answers.isEmpty());
            assertEquals(c[3], ((JSONObject) reading.last()).getString("value"));
        }
    }

    @Test
    public void aSeriesRepeatsItsRequestAndAnswers110UntilStop() throws Exception {
        connected();
        JsCallback series = new JsCallback();
        module.temperatureSeries(MAC, series);
        // The same request must be written again after each reply before the next reply is fed.
        for (int raw : new int[]{253, 254}) {
            assertArrayEquals(StaticBle.TEMPERATURE, sent(socket(), 20));
            reply(socket(), frame(0x63, 0x14, 0xC5, 0, 0, 0, raw));
        }
        await(() -> series.answers.size() == 2);
        // 254 tenths is 25.4, the latest of the two answers.
        assertEquals("25.4", ((JSONObject) series.last()).getString("value"));

        JsCallback other = new JsCallback();
        module.spinSpeed(MAC, other);
        // While the series runs, other readings and disconnect answer 110 until stop.
        assertEquals(110, code(other));
        module.disconnect(MAC, other);
        assertEquals(110, code(other));
        module.stop(other);
        assertEquals(200, code(other));
        module.disconnect(MAC, other);
        assertEquals(201, code(other));
    }
}
