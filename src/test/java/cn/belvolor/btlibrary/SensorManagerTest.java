/*
 * Robolectric tests of SensorManager, BTUtils and ResultBean against shadowed Bluetooth devices
 * and sockets. setUp hands the manager a connected AS1000 socket and a callback that records every
 * ResultBean and error. start and requestDataSync run on a single worker thread. Meanwhile the
 * test thread checks the order read back with SppSensor.sent and feeds bytes in with reply.
 * Because the callback interrupts its thread, each start ends after one reply, and that
 * interruption is expected to arrive at onError.
 */
package cn.belvolor.btlibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import cn.belvolor.btlibrary.utils.BTUtils;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The phone's locale writes decimals with a comma.
@Config(qualifiers = "de-rDE")
@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {
    /**
     * Its six trailing bytes hold three values that the assertions read as 1.5, 2.5 and 4.0;
     * ResultBean picks one of them by type.
     */
    private static final byte[] VIBRATION = frame(0x63, 0x63, 0x63, 0x63, 0, 0, 0, 0, 0, 0, 0xC0, 0x3F, 0x20, 0x40, 0x80, 0x40);
    private final SensorManager manager = SensorManager.getInstance();
    private final List<ResultBean> beans = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    /**
     * A single thread, so runs never overlap and each read waits for the previous start to end.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        manager.setSensorCallback(new SensorCallback() {
            public void onDataReceive(ResultBean resultBean) {
                beans.add(resultBean);
                // The host stops the reading loop by interrupting its thread.
                Thread.currentThread().interrupt();
            }

            public void onError(Throwable e) {
                errors.add(e);
            }
        });
        // read and the sync request use this socket; some tests open their own socket and set that
        // instead.
        socket = BTUtils.connect(device("00:11:22:33:44:55", "AS1000"));
        socket.connect();
        manager.setBtSocket(socket);
    }

    @After
    public void tearDown() {
        // Interrupts any start still running, so it cannot outlive the test.
        worker.shutdownNow();
    }

    /** A waveform reply of 2060 bytes: point count and frequency in the header, then 2-byte points. */
    private static byte[] waveform(int points, int frequency) {
        byte[] reply = new byte[2060];
        // Header fields are high byte first: 1024 points gives 0x04, 0x00 and 2560 Hz gives 0x0A,
        // 0x00. Every point after the first two is 0.
        reply[6] = (byte) (points >> 8);
        reply[7] = (byte) points;
        reply[8] = (byte) (frequency >> 8);
        reply[9] = (byte) frequency;
        reply[10] = (byte) 0xC0; // point 0: 1.5
        reply[11] = 0x3F;
        reply[12] = 0x20; // point 1: 2.5
        reply[13] = 0x40;
        return reply;
    }

    /**
     * Asserts that start sent the expected order, answers with reply, and needs start to return
     * within 5 s, which happens once the callback interrupts the worker.
     */
    private ResultBean read(int type, boolean newSensor, byte[] frame, byte[] reply) throws Exception {
        manager.setType(type, "tag" + type, newSensor);
        int before = beans.size();
        Future<?> run = worker.submit(manager::start);
        assertArrayEquals("type " + type, frame, sent(socket, 20));
        reply(socket, reply);
        run.get(5, TimeUnit.SECONDS);
        assertEquals(before + 1, beans.size());
        ResultBean bean = beans.get(before);
        assertEquals(type, bean.type);
        assertEquals("tag" + type, bean.tag);
        return bean;
    }

    @Test
    public void startDeliversAParsedResultBeanForEachReply() throws Exception {
        // Temperature is in tenths and is written with a dot despite the German locale. 253 gives
        // 25.3, and 0xFFFFFF6A, which is -150 as a signed int, gives -15.0.
        assertEquals("25.3", read(1, false, StaticBle.TEMPERATURE, frame(0x63, 0x14, 0xC5, 0, 0, 0, 253)).result);
        assertEquals("-15.0", read(1, false, StaticBle.TEMPERATURE, frame(0x63, 0x14, 0xC5, 0xFF, 0xFF, 0xFF, 0x6A)).result);
        // 0x05DC is 1500.
        assertEquals("1500", read(2, false, StaticBle.ROTATING_SPEED, frame(0x63, 0x14, 0xC3, 0, 0, 0x05, 0xDC)).result);
        ResultBean vibration = read(5, false, StaticBle.VIBRATION_sd, VIBRATION);
        // Type 5 reports the third value as its result but keeps all three in vibrationResult.
        assertEquals("4.0", vibration.result);
        assertArrayEquals(new float[]{1.5f, 2.5f, 4f}, vibration.vibrationResult, 0f);

        ResultBean spectrum = read(71, false, StaticBle.VIBRATION_jsdpy, waveform(1024, 2560));
        // The old spectrum keeps 128 of the 1024 points; the zero third value comes from the
        // reply's empty rest.
        assertEquals(128, spectrum.yData.size());
        assertEquals(List.of(1.5f, 2.5f, 0f), spectrum.yData.subList(0, 3));
        assertEquals(128, spectrum.xData.size());
        // The bin width is 2560 Hz / 1024 points = 2.5 Hz.
        assertEquals(2.5f, spectrum.xData.get(1), 0f);
        // 1024 points at 2560 Hz span 0.4 s.
        assertEquals(0.4f, read(72, false, StaticBle.VIBRATION_jsdsy, waveform(1024, 2560)).xData.get(1023), 0f);

        // The new sensor's time domain keeps all 1024 points, with a step of 1/2560 s.
        ResultBean timeDomain = read(72, true, StaticBle.VIBRATION_JSDSY_NEW, waveform(1024, 2560));
        assertEquals(1024, timeDomain.yData.size());
        assertEquals(List.of(1.5f, 2.5f), timeDomain.yData.subList(0, 2));
        assertEquals(1f / 2560, timeDomain.xData.get(1), 1e-9f);
        // Each run ended when its thread was interrupted.
        assertEquals(7, errors.size());
    }

    @Test
    public void interruptingStartEndsItsWaitForAShortReply() throws Exception {
        manager.setType(72, null, false);
        Future<?> run = worker.submit(manager::start);
        sent(socket, 20);
        // 20 of the 2060 bytes a waveform needs, then the host stops the thread.
        reply(socket, frame(0x63));
        // cancel(true) interrupts the worker while start waits for the rest of the reply.
        run.cancel(true);
        worker.shutdown();
        // Termination within 5 s shows that start returned after the interrupt.
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
        // The interruption is the only error, and no partial bean is delivered.
        assertEquals(1, errors.size());
        assertTrue(beans.isEmpty());
    }

    @Test
    public void envelopeSpectrumArrivingAllAtOnceIsReadWhole() throws Exception {
        // A 4096-point header in an 8220-byte reply whose points are all zero after the first two.
        byte[] reply = Arrays.copyOf(waveform(4096, 2560), 8220);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The Serial Port Profile UUID.
        socket = device("00:11:22:33:44:66", "ZNXJY").createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // This sensor's stream has the whole reply available at once (the shadow's pipe gives 1024 bytes at most).
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", new ByteArrayInputStream(reply));
        socket.connect();
        manager.setBtSocket(socket);
        // Returns on the test thread once the whole stream is read, so the sent order is checked
        // afterwards.
        ResultBean bean = manager.requestDataSync(13, "envelope", false);
        assertArrayEquals(StaticBle.VIBRATION_blpu, sent(socket, 20));
        // The bean keeps every byte of the reply.
        assertArrayEquals(reply, bean.resultData);
        assertEquals(128, bean.yData.size());
        assertEquals(128, bean.xData.size());
    }

    @Test
    public void requestDataSyncAnswersOneParsedReplyForTheNewSensor() throws Exception {
        // Runs on the worker, because requestDataSync blocks until the reply fed below arrives.
        Future<ResultBean> request = worker.submit(() -> manager.requestDataSync(71, "spectrum", true));
        assertArrayEquals(StaticBle.VIBRATION_JSDPY_NEW, sent(socket, 20));
        reply(socket, waveform(1024, 2560));
        ResultBean bean = request.get(5, TimeUnit.SECONDS);
        assertEquals("spectrum", bean.tag);
        // The new sensor's spectrum keeps 512 points, where the old one keeps 128.
        assertEquals(512, bean.yData.size());
        assertEquals(List.of(1.5f, 2.5f), bean.yData.subList(0, 2));
        assertEquals(2.5f, bean.xData.get(1), 0f);
    }

    @Test
    public void destroyUnbondsClosesAndStartBeforeSetTypeReportsOnError() throws Exception {
        BluetoothDevice sensor = device("00:11:22:33:44:55", "AS1000");
        // Makes the shadow's createBond succeed, so the sensor is bonded before destroy.
        shadowOf(sensor).setCreatedBond(true);
        sensor.createBond();
        BluetoothAdapter.getDefaultAdapter().enable();
        socket = sensor.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        manager.setBtSocket(socket);
        manager.setType(1, null, false);
        manager.destroy();
        // destroy is expected to remove the bond and close the socket.
        assertEquals(BluetoothDevice.BOND_NONE, sensor.getBondState());
        assertFalse(socket.isConnected());
        // After destroy, start reports one error and delivers no bean.
        manager.start();
        assertEquals(1, errors.size());
        assertTrue(beans.isEmpty());
    }

    @Test
    public void scanBtReportsTheSensorsFoundAndOnFinish() {
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> events = new ArrayList<>();
        manager.scanBt(context, adapter, new SensorManager.OnScanDeviceListener() {
            public void onSearch(BluetoothDevice device) {
                events.add(device.getName());
            }

            public void onFinish() {
                events.add("finish");
            }
        });
        assertTrue(adapter.isDiscovering());
        found(context, device("00:11:22:33:44:55", "AS1000"));
        found(context, device("00:11:22:33:44:66", "Phone"));
        found(context, device("00:11:22:33:44:77", "ZNXJY"));
        discoveryFinished(context);
        // Only AS1000 and ZNXJY are reported, in arrival order, and the device named Phone is
        // skipped. onFinish follows the discovery-finished broadcast.
        assertEquals(List.of("AS1000", "ZNXJY", "finish"), events);

        manager.scanBt(context, adapter, new SensorManager.OnScanDeviceListener() {
            public void onFinish() {
                events.add("finish again");
            }
        });
        manager.stopSearch(adapter);
        // stopSearch cancels discovery, and the broadcast sent after it adds no "finish again", so
        // the count stays 3.
        assertFalse(adapter.isDiscovering());
        discoveryFinished(context);
        assertEquals(3, events.size());
    }

    @Test
    public void connectDeviceOpensASocketAndBondsAnUnbondedDeviceFirst() {
        BluetoothDevice bonded = device("00:11:22:33:44:55", "AS1000");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        // A bonded device is connected without bonding, to the same socket setUp got for this
        // address.
        assertSame(socket, BTUtils.connectDevice(bonded));

        BluetoothDevice unbonded = device("00:11:22:33:44:66", "ZNXJY");
        shadowOf(unbonded).setCreatedBond(true);
        assertNotNull(BTUtils.connectDevice(unbonded));
        // The unbonded device is bonded during connectDevice, with the PIN "1234" that ClsUtils
        // offers.
        assertEquals(BluetoothDevice.BOND_BONDED, unbonded.getBondState());
        assertArrayEquals("1234".getBytes(), shadowOf(unbonded).getPin());
    }

    @Test
    public void createOrRemoveBondBondsWith1AndRemovesWith2() {
        BluetoothDevice sensor = device("00:11:22:33:44:55", "AS1000");
        shadowOf(sensor).setCreatedBond(true);
        BTUtils.createOrRemoveBond(1, sensor);
        assertEquals(BluetoothDevice.BOND_BONDED, sensor.getBondState());
        BTUtils.createOrRemoveBond(2, sensor);
        assertEquals(BluetoothDevice.BOND_NONE, sensor.getBondState());
    }

    @Test
    public void resultBeanPicksEachVibrationKindsValueAndRejectsForeignReplies() {
        // Type 4 picks the first value and type 6 the second.
        assertEquals("1.5", new ResultBean(4, null, VIBRATION, StaticBle.VIBRATION_jsd).result);
        assertEquals("2.5", new ResultBean(6, null, VIBRATION, StaticBle.VIBRATION_wy).result);
        // 0xFFFFFFCE is -50 as a signed int, so the result is -5.0.
        assertEquals("-5.0", new ResultBean(1, null, frame(0x63, 0x14, 0xC5, 0xFF, 0xFF, 0xFF, 0xCE), StaticBle.TEMPERATURE).result);
        // Byte 2 is 0xC3 rather than the 0xC5 of the temperature replies above, so there is no
        // result.
        assertNull(new ResultBean(1, null, frame(0x63, 0x14, 0xC3, 0, 0, 0, 253), StaticBle.TEMPERATURE).result);
        // A frame opening with 0x36 instead of 0x63 yields neither result.
        ResultBean foreign = new ResultBean(4, null, frame(0x36, 0x14, 0xC1), StaticBle.VIBRATION_jsd);
        assertNull(foreign.vibrationResult);
        assertNull(foreign.result);
        // 20 bytes less the 10-byte header leave 5 two-byte points.
        assertEquals(5, new ResultBean(71, null, Arrays.copyOf(waveform(1024, 2560), 20), StaticBle.VIBRATION_jsdpy).yData.size());
    }
}
