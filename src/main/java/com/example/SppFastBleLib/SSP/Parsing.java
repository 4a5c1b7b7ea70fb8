/*
 * Offers helpers that turn big-endian byte arrays into int and float values and spread evenly
 * spaced points across a range, alongside public fields for shared parsing state. Every helper
 * reads only its arguments, so the helpers can be called in any order.
 */
package com.example.SppFastBleLib.SSP;

import android.app.Activity;
import android.os.Handler;

import com.example.SppFastBleLib.callback.BleCallBack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Parsing {
    public List<Byte> ResultAll;
    public Activity activity;
    public byte[] b2;
    public byte[] b4;
    public BleCallBack callback;
    public double[] datajl;
    public List<Integer> datajlc;
    public float[] f3;
    public int kind = 0;
    public int kind_type = 0;
    /**
     * Created in the constructor, so it binds to the Looper of the constructing thread.
     */
    public Handler handler = new Handler();
    public List<Float> XList;//x方向
    public List<Float> YList;//y方向

    /**
     * Fills the int from the most significant byte down, so shorter arrays are left-aligned:
     * {0x12, 0x34} gives 0x12340000. An empty array or one longer than four bytes yields 0.
     */
    public int bytesToInt(byte b[]) {
        int i = 0;
        switch (b.length) {
            case 1:
                i = ((b[0] & 0xFF) << 24);
                break;
            case 2:
                i = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16);
                break;
            case 3:
                i = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8);
                break;
            case 4:
                i = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) |
                        (b[3] & 0xFF);
                break;
        }
        return i;
    }


    /**
     * One byte is read unsigned ({(byte)0xFF} gives 255), but for longer arrays the first byte
     * keeps its sign, so {(byte)0xFF, 0x00} gives -256. Other lengths return 0.
     */
    public int byteArray2Int(byte[] b) {
        int v = 0;
        switch (b.length) {
            case 1:
                v = b[0];
                if (v >= 0) {
                    return v;
                } else {
                    return v + 256;
                }
            case 2:
                v = (b[0] << 8) + (b[1] & 0xff);
                return v;
            case 3:
                v = (b[0] << 16) + ((b[1] & 0xff) << 8) + (b[2] & 0xff);
                return v;
            case 4:
                v = (b[0] << 24) + ((b[1] & 0xff) << 16) + ((b[2] & 0xff) << 8) + (b[3] & 0xff);
                return v;
        }
        return v;
    }


    /**
     * 字节数组转float（大端序）
     */
    public float byte2Float(byte bytes[]) {
        // Reads the first four bytes as an IEEE 754 float, ignoring any extra bytes; fewer than
        // four throws BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.BIG_ENDIAN);
        return buf.getFloat();
    }

    /**
     * 分割区域计算：length 个点均分 p 到 e（含两端）
     *
     * @param length 要分割的个数
     */
    public double[] jiexi(double p, double e, int length) {
        double resL[] = new double[length];
        // length must be at least 2: p=0, e=10, length=5 gives step 2.5 and points 0, 2.5, 5, 7.5,
        // 10, while length 1 divides by zero and yields {NaN}.
        double b = (e - p) / (length - 1);
        for (int i = 0; i < length; i++) {
            resL[i] = p + i * b;
        }
        return resL;
    }
}
