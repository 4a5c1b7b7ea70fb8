/*
 * Unit tests of BleUtil without a device. setUp replaces the singleton through reflection,
 * installs a Recorder and takes the notify callback BleUtil holds for FastBle. receive() then
 * feeds that callback packets as if they came from the sensor, after setting the private kind and
 * timing fields. The Recorder turns each reading, figure and failure into a string in events,
 * which the tests compare with the expected list.
 */
package com.velraria.connect.util;

import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.velraria.connect.callback.BleCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** BleUtil's parsers and its stopped send, fed the sensor's packets directly. */
public class BleUtilTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Saved so tearDown can restore the default locale that a test switches to German.
     */
    private final Locale locale = Locale.getDefault();
    private BleUtil util;
    private BleNotifyCallback notify;

    private Field field(String name) throws Exception {
        Field f = BleUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // Nulls the static instance so getInstance builds a fresh BleUtil for each test.
        field("mBleUtil").set(null, null);
        util = BleUtil.getInstance();
        util.CallBack(null, new Recorder());
        notify = (BleNotifyCallback) field("callback_Notify").get(util);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** A packet answering a request of this kind; timing at the polling limit sends no next request. */
    private void receive(int kind, int... packet) throws Exception {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }
        field("kind").setInt(util, kind);
        field("timing").setInt(util, 30);
        notify.onCharacteristicChanged(bytes);
    }

    @Test
    public void parsersDecodeEachReading() throws Exception {
        // Only two of these three packets produce events. The 9-byte kind-2 packet carrying 0x01
        // 0x90 (400) gives "4000", and the 8-byte kind-2 packet gives nothing. Kind 1 with 0xFF
        // 0xCE (−50 as a signed 16-bit value) gives "-5.0".
        receive(2, 0x36, 0x14, 0xC3, 0, 0, 0x01, 0x90, 0, 0);
        receive(2, 0x36, 0x14, 0xC3, 0, 0, 0x00, 0x96, 0);
        receive(1, 0x36, 0x14, 0xC5, 0, 0, 0xFF, 0xCE, 0);
        assertEquals(Arrays.asList("4000", "-5.0"), events);
        // bytesToInt reads the bytes big-endian and unsigned, so {0, 0xFD} is 253, not −3.
        assertEquals(5, util.bytesToInt(new byte[]{5}));
        assertEquals(253, util.bytesToInt(new byte[]{0, (byte) 0xFD}));

        // From here on the phone's locale writes a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        // X 1.5 in bytes 10-11, Y 2.25 in 12-13, Z -0.5 in 14-15, each as the high half of a float.
        int[] axes = {0x36, 0x14, 0xC1, 1, 8, 0, 0, 0, 0, 0, 0xC0, 0x3F, 0x10, 0x40, 0x00, 0xBF};
        events.clear();
        // Kinds 3, 4 and 5 report Z, X and Y respectively as the leading value with all three axes
        // after it. The 15-byte copy lacks Z's high byte and adds no event.
        receive(3, axes);
        receive(4, axes);
        receive(5, axes);
        receive(3, Arrays.copyOf(axes, 15));
        assertEquals(Arrays.asList("-0.5 [1.5, 2.25, -0.5]", "1.5 [1.5, 2.25, -0.5]", "2.25 [1.5, 2.25, -0.5]"), events);

        // Spectrum: 4 samples at rate 6 put X at 0 to 6 / 2; the name reply (kind 100) is dropped.
        events.clear();
        // Points are read from bytes 6–7 (4) and the rate from bytes 8–9 (6). The y values are the
        // high-half floats 0x3F80, 0x4000, 0x4040 and 0x4080, which are 1.0 to 4.0.
        receive(52, 0x36, 0x14, 0xC1, 1, 6, 0, 0, 4, 0, 6, 0x80, 0x3F, 0x00, 0x40, 0x40, 0x40, 0x80, 0x40, 0, 0);
        receive(100, 0x36, 0x14, 0xD5);
        assertEquals(Arrays.asList("x [0.0, 1.0, 2.0, 3.0] y [1.0, 2.0, 3.0, 4.0]"), events);
    }

    @Test
    public void aStoppedSendFailsOnlyForASingleReadingWithNoPacketYet() throws Exception {
        // With no packet received yet, a stopped send reports exactly one onFailure.
        util.SendName("HK-V2");
        assertEquals(Arrays.asList("failure"), events);

        receive(2, 0x36, 0x14, 0xC3, 0, 0, 0x00, 0x96, 0, 0);
        // The kind-2 packet reports 1500 (0x96 is 150) when it arrives, as the 4000 case does
        // above. Because the list must end there, the second SendName adds no failure once a
        // reading has come in.
        field("timing").setInt(util, -1);
        util.SendName("HK-V2");
        assertEquals(Arrays.asList("failure", "1500"), events);
    }

    /**
     * Only readings, figures and onFailure are recorded; connection, scan and send callbacks are
     * ignored.
     */
    private class Recorder implements BleCallBack {
        @Override
        public void onSendSuccess() {
        }

        @Override
        public void onSendFail() {
        }

        @Override
        public void onConnectSuccess() {
        }

        @Override
        public void onConnectFail() {
        }

        @Override
        public void onConnectDisconnect() {
        }

        @Override
        public void onScanFinished(List<BleDevice> bleDeviceList) {
        }

        @Override
        public void onSuccess(String content, float[] allData) {
            events.add(content + " " + Arrays.toString(allData));
        }

        @Override
        public void onSuccess(String content) {
            events.add(content);
        }

        @Override
        public void onSuccessFigure(List<Float> x, List<Float> y) {
            events.add("x " + x + " y " + y);
        }

        @Override
        public void onFailure() {
            events.add("failure");
        }
    }
}
