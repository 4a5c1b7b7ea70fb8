/*
 * Converts big-endian byte arrays to int and float values and computes evenly spaced points across
 * a range; the methods share no state.
 */
package com.velraria.connect.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Parsing {
    /**
     * 字节数组转为int
     */
    public int bytesToInt(byte b[]) {
        int i = 0;
        switch (b.length) {
            case 1:
                i = (b[0] & 0xFF);
                break;
            case 2:
                i = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
                break;
            case 3:
                i = ((b[0] & 0xFF) << 16) | ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
                break;
            case 4:
                i = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) |
                        (b[3] & 0xFF);
                break;
        }
        return i;
    }


    /**
     * 字节数组转int（大端序）：单字节按无符号读，多字节时最高字节带符号、其余字节无符号
     * */
    public  int byteArray2Int(byte[] b) {
        int v = 0;
        switch (b.length){
            case 1:
                v=b[0];
                if(v>=0){
                    return v;
                }else {
                    return v+256;
                }
            case 2:
                // Unlike bytesToInt, the first byte keeps its sign: {(byte)0xFF, 0x00} gives -256
                // here but 65280 there.
                v=(b[0]<<8)+(b[1]&0xFF);
                return v;
            case 3:
                v=(b[0]<<16)+((b[1]&0xFF)<<8)+(b[2]&0xFF);
                return v;
            case 4:
                v=(b[0]<<24)+((b[1]&0xFF)<<16)+((b[2]&0xFF)<<8)+(b[3]&0xFF);
                return v;
        }
        return v;
    }

    /**
     * 字节数组转float
     * */
    public float byte2Float(byte[] bs){
        // Fewer than four bytes throws BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bs);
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
        // Needs length of at least 2; length 1 divides by zero and yields {NaN}.
        double b = (e - p) / (length - 1);
        for (int i = 0; i < length; i++) {
            resL[i] = p + i * b;
        }
        return resL;
    }

}
