/*
 * Robolectric tests of the SppSever singleton over a simulated Bluetooth serial socket.
 * connected() resets the singleton, connects it to an SppSensor device and waits for CONNECT_SUC.
 * Each test then reads the socket field from the instance, checks the bytes a call sends with
 * sent(), and feeds the sensor's answer with reply(). The callback records raw replies with their
 * kind, and time-domain figures with their x values, point count and sampling rate, which the
 * tests compare case by case.
 */
package com.example.SppFastBleLib.sever;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cyvenor.testing.Host;
import com.example.SppFastBleLib.callback.BleCallBack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cn.belvolor.btlibrary.StaticBle;

import static com.cyvenor.huakong_spp.SppSensor.await;
import static com.cyvenor.huakong_spp.SppSensor.device;
import static com.cyvenor.huakong_spp.SppSensor.frame;
import static com.cyvenor.huakong_spp.SppSensor.reply;
import static com.cyvenor.huakong_spp.SppSensor.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SppSeverTest {
    /**
     * Each entry holds the reply bytes and the kind number passed to onSuccess.
     */
    private final List<Object[]> replies = new ArrayList<>();
    private final List<BluetoothDevice> connected = new ArrayList<>();
    private final List<Object[]> figures = new ArrayList<>();

    private final BleCallBack callBack = new BleCallBack() {
        public void onSuccessFigure(List<Float> x, List<Float> y, List<Byte> all, int pointCount, int samplingRate, int kindType) {
            // x is copied so later changes to the list passed in cannot alter the recorded figure.
            figures.add(new Object[]{new ArrayList<>(x), pointCount, samplingRate});
        }

        public void FOUND(List<BluetoothDevice> devices) {
        }

        public void DISCOVERY_FINISHED(List<BluetoothDevice> devices) {
        }

        public void CONNECT_SUC(BluetoothDevice device) {
            connected.add(device);
        }

        public void onSuccess(String value, int kind) {
        }

        public void onSuccess(String value, float[] values, int kind) {
        }

        public void onSuccess(byte[] bytes, int kind) {
            replies.add(new Object[]{bytes, kind});
        }

        public void CONNECT_ERROR() {
        }
    };

    @After
    public void tearDown() {
        // Disconnects the shared instance so the next test's connection starts from no open
        // socket.
        SppSever.getInstance().Disconnect();
    }

    private interface Call {
        void run(SppSever sever);
    }

    private SppSever connected() {
        // Clears the static field so getInstance builds a new SppSever instead of returning the
        // one a previous test connected.
        ReflectionHelpers.setStaticField(SppSever.class, "instance", null);
        SppSever sever = SppSever.getInstance();
        sever.InitData(Host.page());
        sever.CallBack(callBack);
        BluetoothDevice sensor = device("00:11:22:33:44:55", "AS1000");
        sever.connection(sensor);
        // Blocks until CONNECT_SUC has recorded the device; it must be the device passed to
        // connection.
        await(() -> !connected.isEmpty());
        assertEquals(sensor, connected.get(0));
        return sever;
    }

    /** A time-domain reply: point count and sampling rate in bytes 6 to 9, then 2-byte points. */
    private static byte[] waveform(int points, int rate) {
        // Large enough for the 10-byte header plus the biggest case, 1024 points of 2 bytes, which
        // end at byte 2058. Point bytes stay zero because only the x axis and the header are
        // checked.
        byte[] reply = new byte[2060];
        // Both values are big-endian: 1024 becomes 0x04 0x00, and 2560 becomes 0x0A 0x00.
        reply[6] = (byte) (points >> 8);
        reply[7] = (byte) points;
        reply[8] = (byte) (rate >> 8);
        reply[9] = (byte) rate;
        return reply;
    }

    @Test
    public void eachTimeDomainWaveformReadsItsOwnHeaderAndSpansPointsOverRate() throws Exception {
        Locale.setDefault(Locale.GERMANY); // decimal comma
        SppSever sever = connected();
        BluetoothSocket socket = ReflectionHelpers.getField(sever, "socket");
        // Two different headers in a row, so the second waveform must use its own point count and
        // rate rather than the first's.
        int[][] headers = {{1024, 2560}, {512, 1024}};
        for (int[] h : headers) {
            int before = figures.size();
            sever.BleStart(72, false);
            assertArrayEquals(StaticBle.VIBRATION_jsdsy, sent(socket, 20));
            reply(socket, waveform(h[0], h[1]));
            await(() -> figures.size() > before);
            List<Float> x = (List<Float>) figures.get(before)[0];
            assertEquals(h[0], x.size());
            assertEquals(h[1], figures.get(before)[2]);
            // The last x value is (points − 1) / rate. For 1024 points at 2560 that is 1023/2560 ≈
            // 0.3996; for 512 points at 1024 it is 511/1024 ≈ 0.499.
            assertEquals((h[0] - 1f) / h[1], x.get(h[0] - 1), 0.005f);
        }
    }

    @Test
    public void eachCalibrationReadAndWriteSendsItsFrameAndHandsTheReplyToOnSuccess() throws Exception {
        SppSever sever = connected();
        BluetoothSocket socket = ReflectionHelpers.getField(sever, "socket");

        byte[] v = {1, 2, 3, 4};
        byte[] r = {5, 6, 7, 8};
        // Each row holds the call, the frame it must send and the kind expected back. The read
        // calls send fixed StaticBle frames. The write calls send 0x36 0x14, a command byte from
        // 0xD1 to 0xD4, then the value bytes, with the second array appended for every command
        // except temperature.
        Object[][] cases = {
                {(Call) SppSever::wendu_js, StaticBle.READ_TEMP_CORRECT_VALUE, 311},
                {(Call) SppSever::jiasudu_js, StaticBle.READ_ACC_CORRECT_VALUE, 312},
                {(Call) SppSever::sudu_js, StaticBle.READ_SPEED_CORRECT_VALUE, 313},
                {(Call) SppSever::weiyi_js, StaticBle.READ_DIS_CORRECT_VALUE, 314},
                {(Call) s -> s.wendu_write(v), frame(0x36, 0x14, 0xD1, 1, 2, 3, 4), 321},
                {(Call) s -> s.jiasudu_write(v, r), frame(0x36, 0x14, 0xD2, 1, 2, 3, 4, 5, 6, 7, 8), 322},
                {(Call) s -> s.sudu_write(v, r), frame(0x36, 0x14, 0xD3, 1, 2, 3, 4, 5, 6, 7, 8), 323},
                {(Call) s -> s.weiyi_write(v, r), frame(0x36, 0x14, 0xD4, 1, 2, 3, 4, 5, 6, 7, 8), 324},
        };
        for (Object[] c : cases) {
            int before = replies.size();
            ((Call) c[0]).run(sever);
            assertArrayEquals("kind " + c[2], (byte[]) c[1], sent(socket, 20));
            // Builds a reply carrying the kind's low byte; for 311, 311 & 0xFF is 55 (0x37). The
            // callback must get these bytes unchanged, together with the full kind number.
            byte[] answer = frame(0x63, 0x14, (int) c[2] & 0xFF, 9);
            reply(socket, answer);
            await(() -> replies.size() > before);
            assertArrayEquals(answer, (byte[]) replies.get(before)[0]);
            assertEquals(c[2], replies.get(before)[1]);
        }
    }
}
