/*
 * Drives the CyvenorHK module through Robolectric's Bluetooth shadows against a simulated LE
 * sensor that setUp builds and that answers through the GATT callback. Each test starts from
 * cleared singletons and statics, then usually runs init, scan and connect. After that, a command
 * writes a frame to the data characteristic and reply() feeds the sensor's answer back. Answers
 * are read as the JsCallback's last JSON object, and idle() moves looper time on wherever the
 * module waits, such as the scan window or connection retries.
 */
package com.cyvenor.huakong;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;
import com.velraria.connect.util.BleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import cn.belvolor.btlibrary.StaticBle;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyvenorHKTest {
    /**
     * The sensor's address; connect, disconnect and the commands take it, and scan results are
     * expected to list it.
     */
    static final String MAC = "00:11:22:33:AA:01";
    private Activity page;
    private CyvenorHK module;
    private BluetoothDevice sensor;
    private BluetoothGattCharacteristic data;
    /**
     * When false, the connection interceptor does not allow notification on the data
     * characteristic, and connect is then expected to answer 400.
     */
    private boolean notifies = true;

    /** Drops the process-wide state (BleUtil's and the library's singletons, CyvenorHK's statics). */
    static void reset(Class<?> type, String field) throws Exception {
        // Only static fields can be cleared this way: set(null, null) takes no instance and writes
        // null into the field.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // These singletons and statics outlive a single test in this process, so they are cleared
        // before the module is attached; otherwise one test's link or scan list would reach the
        // next.
        reset(BleUtil.class, "mBleUtil");
        reset(BleManager.class, "instance");
        CyvenorHK.connectMac = "";
        CyvenorHK.isAutoConnect = false;
        page = Host.page();
        module = Host.attach(new CyvenorHK(), page);
        // The sensor: it accepts a connection and offers the serial service, whose data
        // characteristic takes writes and notifies through its client configuration descriptor.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(StaticBle.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(UUID.fromString(StaticBle.NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // connect writes ENABLE_NOTIFICATION_VALUE to this descriptor, which
        // connectAnswers200OnceNotificationIsSetUp reads back through written().
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        sensor = adapter().getRemoteDevice(MAC);
        shadowOf(sensor).setName("HK-V1");
        // Each connection attempt on the sensor runs this on the new gatt: it makes the service
        // discoverable, permits notification only while notifies is true and reports the link as
        // connected.
        shadowOf(sensor).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            if (notifies) shadowOf(gatt).allowCharacteristicNotification(data);
            shadowOf(gatt).notifyConnection(MAC);
        });
    }

    private BluetoothAdapter adapter() {
        return page.getSystemService(BluetoothManager.class).getAdapter();
    }

    private void advertise() {
        // A scan result with RSSI -50, no scan record and timestamp 0, carrying the named sensor
        // so scan can report its address and name.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(sensor, null, -50, 0));
    }

    private static void idle(int seconds) {
        // The main looper is paused, so delayed tasks such as the end of a scan only run when its
        // clock is moved on here; two seconds is enough for a scan to answer in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static JSONObject answer(JsCallback callback) {
        return (JSONObject) callback.last();
    }

    private BluetoothGatt gatt() {
        // Each connection attempt makes a new BluetoothGatt, so the latest one is the live link.
        List<BluetoothGatt> gatts = shadowOf(sensor).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private void reply(byte... bytes) {
        // Calls the module's GATT callback directly on the test thread, so any answer it gives is
        // already in the JsCallback when this returns.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), data, bytes);
    }

    private byte[] written() {
        // The last bytes written through the gatt, whether to the data characteristic or its
        // descriptor, so it shows either a command frame or the notification switch.
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    private void connected() {
        // A null callback is accepted; only the scan list and the link matter here.
        module.init(null);
        advertise();
        module.scan(new JsCallback());
        // Lets the scan finish so the MAC is in the module's list; connect answers 404 for a MAC
        // no scan has listed.
        idle(2);
        JsCallback callback = new JsCallback();
        module.connect(MAC, callback);
        // Checked without idling: with this interceptor the answer is expected before connect
        // returns.
        assertEquals(200, answer(callback).getIntValue("code"));
    }

    @Test
    public void initAnswers200ForAnActivityPageAnd400Otherwise() {
        JsCallback callback = new JsCallback();
        module.init(callback);
        assertEquals(200, answer(callback).getIntValue("code"));

        CyvenorHK other = new CyvenorHK();
        // This module's SDK instance wraps the Application instead of an Activity, so init is
        // expected to answer 400.
        other.mUniSDKInstance = new UniSDKInstance(page.getApplication());
        other.init(callback);
        assertEquals(400, answer(callback).getIntValue("code"));
    }

    @Test
    public void scanAnswersTheDevicesFound() {
        JsCallback callback = new JsCallback();
        module.scan(callback);
        assertEquals(300, answer(callback).getIntValue("code"));

        module.init(null);
        module.scan(callback);
        idle(2);
        // After init, a scan that sees nothing answers 404 once its two seconds pass.
        assertEquals(404, answer(callback).getIntValue("code"));

        advertise();
        module.scan(callback);
        // The callback still holds only the 300 and 404, so the new scan has not answered before
        // its window ends.
        assertEquals(2, callback.answers.size());
        idle(2);
        assertEquals(200, answer(callback).getIntValue("code"));
        // Found devices come back as parallel String arrays of addresses and names.
        assertArrayEquals(new String[]{MAC}, (String[]) answer(callback).get("deviceMac"));
        assertArrayEquals(new String[]{"HK-V1"}, (String[]) answer(callback).get("deviceName"));

        module.connect(MAC, new JsCallback());
        module.scan(callback);
        // While a device is connected, scan answers 301 and names the connected MAC.
        assertEquals(301, answer(callback).getIntValue("code"));
        assertEquals(MAC, answer(callback).getString("mac"));
    }

    @Test
    public void connectAnswers200OnceNotificationIsSetUp() {
        module.init(null);
        JsCallback callback = new JsCallback();
        module.connect(MAC, callback);
        // Connecting before any scan has listed the MAC answers 404.
        assertEquals(404, answer(callback).getIntValue("code"));

        connected();
        // The notification switch is the last write, so notification was set up before connect
        // answered 200.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
    }

    @Test
    public void connectAnswers400OnceEveryRetryFails() {
        // Every attempt fails at once with GATT status 133 and a disconnected state, so no attempt
        // ever connects.
        shadowOf(sensor).setGattConnectionInterceptor(gatt ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        module.init(null);
        advertise();
        module.scan(new JsCallback());
        idle(2);
        JsCallback callback = new JsCallback();
        module.connect(MAC, callback);
        // No answer yet: the failure leads to a retry rather than an immediate 400.
        assertTrue(callback.answers.isEmpty());

        idle(50);
        assertEquals(400, answer(callback).getIntValue("code"));
        // Eleven gatts means eleven connection attempts in all before connect gave up with 400.
        assertEquals(11, shadowOf(sensor).getBluetoothGatts().size());
    }

    @Test
    public void autoConnectRescansAndConnectsToTheMac() {
        module.init(null);
        advertise();
        JsCallback callback = new JsCallback();
        // No scan comes first; autoConnect scans on its own and answers only after the scan
        // window.
        module.autoConnect(MAC, callback);
        assertTrue(callback.answers.isEmpty());
        idle(2);
        assertEquals(200, answer(callback).getIntValue("code"));
    }

    @Test
    public void autoConnectFindingNothingLeavesTheNextScanItsList() {
        module.init(null);
        JsCallback callback = new JsCallback();
        module.autoConnect(MAC, callback);
        idle(2);
        assertEquals(404, answer(callback).getIntValue("code"));

        advertise();
        module.scan(callback);
        idle(2);
        // The later scan still lists the advertised MAC, so the failed autoConnect does not empty
        // the next scan's list.
        assertArrayEquals(new String[]{MAC}, (String[]) answer(callback).get("deviceMac"));
    }

    @Test
    public void disconnectAnswers201FromTheEventThen302() {
        connected();
        JsCallback callback = new JsCallback();
        // A MAC other than the connected one answers 404.
        module.disconnect("00:11:22:33:AA:02", callback);
        assertEquals(404, answer(callback).getIntValue("code"));

        module.disconnect(MAC, callback);
        // 201 comes from the disconnection event; a second disconnect answers 302 because nothing
        // is connected.
        assertEquals(201, answer(callback).getIntValue("code"));
        module.disconnect(MAC, callback);
        assertEquals(302, answer(callback).getIntValue("code"));
    }

    @Test
    public void temperatureSendsItsFrameAndAnswersTheDecodedValue() {
        connected();
        JsCallback callback = new JsCallback();
        module.temperature(MAC, callback);
        assertArrayEquals(StaticBle.TEMPERATURE, written());

        // Bytes 3 to 6 hold the reading in tenths: 0x000000FD is 253, answered as 25.3.
        reply(new byte[]{0x36, 0x14, (byte) 0xC5, 0, 0, 0x00, (byte) 0xFD, 0});
        assertEquals(200, answer(callback).getIntValue("code"));
        assertEquals("25.3", answer(callback).getString("value"));
    }

    @Test
    public void temperatureSeriesLocksOtherCommandsWith110UntilStop() {
        connected();
        JsCallback series = new JsCallback();
        module.temperatureSeries(MAC, series);
        // 0x00000119 is 281 tenths, answered as 28.1.
        reply(new byte[]{0x36, 0x14, (byte) 0xC5, 0, 0, 0x01, 0x19, 0});
        assertEquals("28.1", answer(series).getString("value"));
        // The series keeps its callback open for further readings.
        assertFalse(series.finished);

        JsCallback callback = new JsCallback();
        module.disconnect(MAC, callback);
        // While a series runs, other commands such as disconnect answer 110.
        assertEquals(110, answer(callback).getIntValue("code"));
        module.stop(callback);
        assertEquals(200, answer(callback).getIntValue("code"));
        module.disconnect(MAC, callback);
        assertEquals(201, answer(callback).getIntValue("code"));
        // stop answers on its own callback; the series callback got no further answer.
        assertEquals(1, series.answers.size());
    }

    @Test
    public void aSeriesSendsItsRequestAgainWhenTheReplyIsLost() throws Exception {
        connected();
        module.temperatureSeries(MAC, new JsCallback());
        // Empties the characteristic's value so that a resent request can be told apart from the
        // first one.
        data.setValue(new byte[0]);
        // No reply comes: the polling count is put at its limit, as after about 9 s.
        Field timing = BleUtil.class.getDeclaredField("timing");
        timing.setAccessible(true);
        timing.setInt(BleUtil.getInstance(), 30);
        // The resend is not driven by the looper, so this waits in real time, every 100 ms for up
        // to 5 s, until something is written.
        for (int i = 0; i < 50 && data.getValue().length == 0; i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(StaticBle.TEMPERATURE, data.getValue());
        // Stopping ends the series so its polling does not run on into later tests.
        module.stop(new JsCallback());
    }

    @Test
    public void aSeriesWithoutNotificationLeavesTheNextStartFree() {
        // Without notification, connect fails with 400.
        notifies = false;
        module.init(null);
        advertise();
        module.scan(new JsCallback());
        idle(2);
        JsCallback callback = new JsCallback();
        module.connect(MAC, callback);
        assertEquals(400, answer(callback).getIntValue("code"));

        // Starts, stops and starts a series again; the test expects the latest toast to be exactly
        // that text, so the second start is not held back by the first.
        module.temperatureSeries(MAC, callback);
        module.stop(callback);
        module.temperatureSeries(MAC, callback);
        assertEquals("设备为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modifyNameWritesTheNameFrameOnlyWhileARequestIsOpen() {
        // VIBRATION_SETNAME is a shared static array, so a copy is kept and written back at the
        // end; anything modifyName writes into it then cannot reach later tests.
        byte[] original = StaticBle.VIBRATION_SETNAME.clone();
        connected();
        JsCallback callback = new JsCallback();
        module.modifyName(MAC, "HK-V2", callback);
        assertEquals(200, answer(callback).getIntValue("code"));
        // With no request open, modifyName answers 200 but writes nothing: the last write is still
        // the notification switch from connect.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());

        // A pending temperature request opens the window in which modifyName writes its frame.
        module.temperature(MAC, new JsCallback());
        // The longer name goes first so the next frame can show none of its tail remains.
        module.modifyName(MAC, "HK-V2-LONG", callback);
        module.modifyName(MAC, "HK-V2", callback);
        assertEquals(200, answer(callback).getIntValue("code"));
        byte[] frame = written();
        // Byte 2 is 0xD5, the five name bytes follow from byte 3, and byte 8 is zero where the
        // longer name had a dash.
        assertEquals((byte) 0xD5, frame[2]);
        assertEquals("HK-V2", new String(frame, 3, 5));
        assertEquals(0, frame[8]);
        System.arraycopy(original, 0, StaticBle.VIBRATION_SETNAME, 0, original.length);
    }

    @Test
    public void speedShiyuAnswersTheFigureFromAWaveformInTwoPackets() {
        connected();
        JsCallback callback = new JsCallback();
        module.speed_shiyu(MAC, callback);
        // speed_shiyu writes the VIBRATION_jsdsy frame.
        assertArrayEquals(StaticBle.VIBRATION_jsdsy, written());

        // Header with 4 samples (bytes 6-7) at rate 4 (bytes 8-9), then samples 1.0, 2.0, 3.0, 4.0.
        reply(new byte[]{0x36, 0x14, (byte) 0xC1, 1, 1, 0, 0, 4, 0, 4, (byte) 0x80, 0x3F, 0x00, 0x40});
        // The header announces four samples but only two have arrived, so there is no answer yet.
        assertTrue(callback.answers.isEmpty());
        reply(new byte[]{0x40, 0x40, (byte) 0x80, 0x40, 0, 0});
        // The X values are sample index divided by rate: 0/4, 1/4, 2/4 and 3/4.
        assertEquals("Y轴1.0，2.0，3.0，4.0，\nX轴0.0，0.25，0.5，0.75，", answer(callback).getString("value"));

        // The next request reads its own header: 2 samples at rate 2.
        module.speed_shiyu(MAC, callback);
        // Sixteen bytes hold the header and both samples, so one packet completes this request.
        reply(new byte[]{0x36, 0x14, (byte) 0xC1, 1, 1, 0, 0, 2, 0, 2, (byte) 0x80, 0x3F, 0x00, 0x40, 0, 0});
        // With rate 2, the X values are 0/2 and 1/2.
        assertEquals("Y轴1.0，2.0，\nX轴0.0，0.5，", answer(callback).getString("value"));
    }
}
