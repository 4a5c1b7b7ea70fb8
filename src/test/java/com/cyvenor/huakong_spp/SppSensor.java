package com.cyvenor.huakong_spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays a classic-Bluetooth sensor for the tests: discovery broadcasts, the frames it is sent and its replies. */
public final class SppSensor {
    private SppSensor() {
    }

    public static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    public static void found(Context context, BluetoothDevice device) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void discoveryFinished(Context context) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most 5 s (the sensor's work runs on other threads). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next frame of the given length written to the socket. */
    public static byte[] sent(BluetoothSocket socket, int length) throws Exception {
        InputStream sink = ((ShadowBluetoothSocket) shadowOf(socket)).getOutputStreamSink();
        await(() -> available(sink) >= length);
        byte[] frame = new byte[length];
        sink.read(frame);
        return frame;
    }

    /** Hands the reply to the socket's reader, a pipe-full at a time once the reader has taken the last. */
    public static void reply(BluetoothSocket socket, byte[] reply) throws Exception {
        OutputStream feeder = ((ShadowBluetoothSocket) shadowOf(socket)).getInputStreamFeeder();
        InputStream in = socket.getInputStream();
        for (int at = 0; at < reply.length; at += 1024) {
            await(() -> available(in) == 0);
            feeder.write(Arrays.copyOfRange(reply, at, Math.min(reply.length, at + 1024)));
            feeder.flush();
        }
    }

    /** A 20-byte reply starting with the given bytes. */
    public static byte[] frame(int... head) {
        byte[] frame = new byte[20];
        for (int i = 0; i < head.length; i++) {
            frame[i] = (byte) head[i];
        }
        return frame;
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
