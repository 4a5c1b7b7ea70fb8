/*
 * Tests CyvenorExpert, the BLE sensor module, against a sensor built from Robolectric's
 * BluetoothGatt shadows. Each connection adds Device Information, Battery and the client's serial
 * service, which has a notify reply characteristic and a writable order characteristic. The gatt,
 * reply and order fields are reassigned on every connection, so they always point at the newest
 * sensor. Tests drive the main looper, read the bytes written to order, inject notifications, and
 * advance the clock 60 s at a time to exercise the watchdog.
 */
package com.cyvenor.expertsensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cyvenor.testing.Host;
import com.cyvenor.testing.JsCallback;
import com.example.jardd.DataDecoder;
import com.example.jardd.HexUtil;
import com.pelbevel.ClientManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyvenorExpertTest {
    /**
     * The toast text the module shows after an abnormal collection.
     */
    private static final String ABNORMAL = "采集异常，请检查传感器连接状态或重新采集";
    /** The SDK's client lives on between tests, so each sensor gets its own MAC. */
    private static int macs;
    private Activity page;
    private CyvenorExpert module;
    /**
     * This is read by the interceptor when a connection opens, so it must be set before connect to
     * leave out the Battery service.
     */
    private boolean battery = true;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic reply;
    private BluetoothGattCharacteristic order;

    @Before
    public void setUp() {
        page = Host.page();
        module = Host.attach(new CyvenorExpert(), page);
        // Every test starts from an initialized module, and initAnswers200 calls init a second
        // time.
        module.init(new JsCallback());
    }

    private static UUID uuid16(int id) {
        // Expands a 16-bit id with the Bluetooth base UUID: 0x180A gives
        // 0000180a-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic readable(int id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    /** Plays a sensor of that model: Device Information, Battery (unless turned off) and its serial service. */
    private BluetoothDevice sensor(String model) {
        // The static counter gives each sensor a new last byte: the first gets ...:01, the next
        // ...:02.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("C4:7F:51:00:00:%02X", ++macs));
        // The interceptor runs when the module opens GATT. It captures the connection and installs
        // the sensor's services.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            ShadowBluetoothGatt shadow = shadowOf(g);
            // The firmware "102" is expected back as "V1.0.2" in the connect answer.
            shadow.addDiscoverableService(service(uuid16(0x180A), readable(0x2A24, model.getBytes()),
                    readable(0x2A26, "102".getBytes()), readable(0x2A25, "SN2024001".getBytes())));
            if (battery) {
                shadow.addDiscoverableService(service(uuid16(0x180F), readable(0x2A19, new byte[]{87})));
            }
            reply = new BluetoothGattCharacteristic(ClientManager.CONSTANT_read_gatt_uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // The 0x2902 descriptor lets the module switch notifications on for replies.
            reply.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(reply);
            order = new BluetoothGattCharacteristic(ClientManager.CONSTANT_write_gatt_uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            shadow.addDiscoverableService(service(ClientManager.CONSTANT_service_uuid, reply, order));
        });
        return device;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle60s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    private JSONObject connect(BluetoothDevice device, int status, int state) {
        JsCallback callback = new JsCallback();
        module.connectSensor(device.getAddress(), callback);
        shadowOf(device).simulateGattConnectionChange(status, state);
        // The connection callbacks run on the main looper, so it must idle before the answer
        // exists.
        idle();
        return (JSONObject) callback.last();
    }

    private JSONObject connect(BluetoothDevice device) {
        return connect(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The order the sensor received since the last look, or null. */
    private byte[] received() {
        byte[] value = order.getValue();
        // Clearing the value afterwards means null shows that nothing was written since the last
        // look.
        order.setValue((byte[]) null);
        return value;
    }

    /** The sensor notifies a reply. */
    private void notify(byte[] bytes) {
        reply.setValue(bytes);
        // Calls the module's GATT callback directly, as the system would when a notification
        // arrives.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reply, bytes);
        idle();
    }

    @Test
    public void initAnswers200() {
        JsCallback callback = new JsCallback();
        module.init(callback);
        assertEquals(200, ((JSONObject) callback.last()).getIntValue("code"));
    }

    @Test
    public void connectSensorAnswersTheSensorsIdentityAndDropsTheSensorConnectedBefore() {
        BluetoothDevice first = sensor("EWG01");
        // Code 1 means connected.
        assertEquals(1, connect(first).getIntValue("code"));
        BluetoothGatt firstGatt = gatt;

        JSONObject answer = connect(sensor("EWG01P"));
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("EWG01P", answer.getString("sensorType"));
        assertEquals("V1.0.2", answer.getString("sensorSoft"));
        assertEquals("SN2024001", answer.getString("sensorSN"));
        // Connecting a second sensor closes the first connection and keeps the new one open.
        assertTrue(shadowOf(firstGatt).isClosed());
        assertFalse(shadowOf(gatt).isClosed());
    }

    @Test
    public void connectSensorAnswers0WhenTheConnectionOrAReadFails() {
        // Status 133 with the disconnected state gives code 0.
        assertEquals(0, connect(sensor("EWG01P"), 133, BluetoothProfile.STATE_DISCONNECTED).getIntValue("code"));

        battery = false;
        // Without a Battery service the identity read fails, so the answer is 0 and the connection
        // is closed.
        assertEquals(0, connect(sensor("EWG01P")).getIntValue("code"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void disconnectSensorAnswers0AndClosesTheConnectedSensor() {
        connect(sensor("EWG01P"));
        JsCallback callback = new JsCallback();
        module.disconnectSensor(callback);
        assertEquals(0, ((JSONObject) callback.last()).getIntValue("code"));
        assertTrue(shadowOf(gatt).isClosed());

        // A second disconnect, with nothing connected, still answers code 0, making two answers in
        // all.
        module.disconnectSensor(callback);
        assertEquals(2, callback.answers.size());
        assertEquals(0, ((JSONObject) callback.last()).getIntValue("code"));
    }

    @Test
    public void collectTmpWritesTheModelsOrderAgainAfterEachAcceptedReply() {
        connect(sensor("EWG01P"));
        JsCallback values = new JsCallback();
        module.collectTmp("0", values);
        idle();
        assertArrayEquals(HexUtil.hexToBytes("8061005f40"), received());

        notify(new byte[]{0x55, 0x00, 0x61, 0x00, 0x00});
        // The 5-byte reply is not accepted and leads to no resend. The 10-byte reply is accepted
        // and does.
        assertNull(received());
        notify(new byte[]{0x55, 0x00, 0x61, 0x00, 0x00, 0x00, 0x19, 0x05, 0x00, 0x00});
        assertArrayEquals(HexUtil.hexToBytes("8061005f40"), received());
        // DataDecoder's format strings are hidden, so its decoders throw and no value reaches JS.
        assertTrue(values.answers.isEmpty());
    }

    @Test
    public void collectRevOnlyToastsOnOtherModelsAndWritesThePrefixedOrderOnEwg01p() {
        connect(sensor("EWG01"));
        module.collectRev(new JsCallback());
        idle();
        assertEquals("非EWG01P传感器，不具备测转速", ShadowToast.getTextOfLatestToast());
        assertNull(received());

        connect(sensor("EWG01P"));
        // The saved title "A5" in the "BLE" preferences becomes the prefix of the rev order: A5
        // followed by 8071000096.
        page.getSharedPreferences("BLE", Context.MODE_PRIVATE).edit().putString("DEVICE_SAVE_TITLE_TAG", "A5").commit();
        module.collectRev(new JsCallback());
        idle();
        assertArrayEquals(HexUtil.hexToBytes("A58071000096"), received());
        // For rev, any notification, even a single byte, makes the module resend the order.
        notify(new byte[]{0x01});
        assertArrayEquals(HexUtil.hexToBytes("A58071000096"), received());
    }

    @Test
    public void collectVibWritesTheSpectrumOrderAndJoinsWaveformPacketsIntoWholeFrames() {
        connect(sensor("EWG01P"));
        module.collectVib("0", "1", new JsCallback());
        idle();
        assertArrayEquals(HexUtil.hexToBytes("80210000a1"), received());

        module.collectVib("1", "0", new JsCallback());
        idle();
        assertArrayEquals(HexUtil.hexToBytes("8044000800cc"), received());
        // 2048 points of two bytes after a 16-byte head make the whole EWG01P frame.
        notify(new byte[]{0x55, 0x00, 0x11, 0x00});
        notify(new byte[]{0x55, 0x00, 0x44, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        // 16 packets of 256 bytes complete the frame. No order is written until the last one
        // arrives, and then the order is rewritten once.
        for (int i = 0; i < 16; i++) {
            assertNull(received());
            notify(new byte[256]);
        }
        assertArrayEquals(HexUtil.hexToBytes("8044000800cc"), received());
    }

    @Test
    public void stopCollectAnswers200AndNoFurtherOrderIsWritten() {
        connect(sensor("EWG01"));
        module.collectTmp("0", new JsCallback());
        idle();
        assertArrayEquals(HexUtil.hexToBytes("80610000E2"), received());

        JsCallback callback = new JsCallback();
        // After stopCollect, neither a reply nor a further 60 s leads to another write.
        module.stopCollect(callback);
        assertEquals(200, ((JSONObject) callback.last()).getIntValue("code"));
        notify(new byte[]{0x55, 0x00, 0x61, 0x00, 0x00, 0x00, 0x19, 0x05});
        idle60s();
        assertNull(received());
    }

    @Test
    public void twoSilentWatchdogPeriodsResendOnceThenToastTheAbnormalCollection() {
        connect(sensor("EWG01"));
        module.collectTmp("0", new JsCallback());
        idle();
        received();

        // After the first silent period the order is resent and no toast appears. After the second
        // there is no resend, only the toast.
        idle60s();
        assertArrayEquals(HexUtil.hexToBytes("80610000E2"), received());
        assertFalse(ABNORMAL.equals(ShadowToast.getTextOfLatestToast()));
        idle60s();
        assertNull(received());
        assertEquals(ABNORMAL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSensorLostDuringCollectionIsToastedAfterTwoWatchdogPeriods() {
        BluetoothDevice device = sensor("EWG01");
        connect(device);
        module.collectTmp("0", new JsCallback());
        idle();
        // The sensor drops while collecting, and two watchdog periods later the abnormal toast
        // appears.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        idle60s();
        idle60s();
        assertEquals(ABNORMAL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roundToOneDecimalKeepsTheDecimalPointInACommaLocale() {
        Locale locale = Locale.getDefault();
        // German uses a comma as the decimal separator, yet "12.34" must still give "12.3". The
        // default locale is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("12.3", DataDecoder.roundToOneDecimal("12.34"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
