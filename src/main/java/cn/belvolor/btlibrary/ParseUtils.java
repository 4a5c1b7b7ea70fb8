/*
 * Static helpers that decode raw sensor byte frames into readings, plus float decoding and evenly
 * spaced axis values that ResultBean uses for charts. Each frame parser checks fixed header bytes
 * first and returns null on a mismatch. It then reads payload bytes at fixed offsets with
 * bytes2Int, bytes2Int2 or byte2Float.
 */
package cn.belvolor.btlibrary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * 数据解析工具类
 */
public class ParseUtils {
    /**
     * Shared with ResultBean's chart axes. The pattern rounds to two decimals and prints 0.5 as
     * .50. US symbols keep a dot as the separator so Float.parseFloat can read the text back.
     */
    public static DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Puts up to four bytes, each masked to unsigned, at the high end of an int, first byte
     * highest. With fewer than four bytes the low bytes stay zero, so {0x01} gives 0x01000000.
     * Length 0 or more than 4 returns 0.
     */
    public static int bytes2Int(byte... b) {
        int r = 0;
        switch (b.length) {
            case 1:
                r = (b[0] & 0xff) << 24;
                break;
            case 2:
                r = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16;
                break;
            case 3:
                r = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8;
                break;
            case 4:
                r = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
            default:
                break;
        }

        return r;
    }

    /**
     * Big-endian and right-aligned, with the first byte left signed so its sign carries: {0xFF,
     * 0x38} gives -200. A single byte comes back unsigned (0 to 255), and length 0 or over 4
     * returns 0.
     */
    public static int bytes2Int2(byte... b) {
        int result = 0;
        switch (b.length) {
            case 1:
                result = b[0];
                if (result >= 0) {
                    return result;
                }
                return result + 256;
            case 2:
                result = (b[0] << 8) + (b[1] & 0xff);
                return result;
            case 3:
                result = (b[0] << 16) + ((b[1] & 0xff) << 8) + (b[2] & 0xff);
                return result;
            case 4:
                result = (b[0] << 24) + ((b[1] & 0xff) << 16) + ((b[2] & 0xff) << 8) + (b[3] & 0xff);
                return result;
            default:
                break;
        }
        return result;
    }

    /**
     * 解析温度数据
     *
     * @param b : 数组长度为7的byte数组
     * @return 温度string结果
     */
    public static String parseTemperature(byte[] b) {
        XLogUtils.d("解析温度原数据：" + Arrays.toString(b));
        String result = null;// 返回值
        // 判断前三个字节是否正确
        if (b[0] == 'c' && b[1] == 0x14 && b[2] == (byte) 0xc5) {
            // Bytes 3 to 6 as a big-endian signed int in tenths, so b needs at least 7 bytes.
            int resultNum = bytes2Int(b[3], b[4], b[5], b[6]);
            if (resultNum / 10 > 200 || resultNum / 10 < -10) {// 超出范围时改用另一种方式解析
                resultNum = bytes2Int2(b[3], b[4], b[5], b[6]);
            } else if (resultNum < -100) {// 零下10度
                resultNum = -100;
            }
            // Dividing by 10 is exact, and setScale fixes one decimal: 253 gives "25.3" and 250
            // gives "25.0".
            result = new BigDecimal(resultNum)
                    .divide(new BigDecimal("10")).setScale(1, RoundingMode.HALF_UP)
                    .toString();
        }
        return result;
    }

    /**
     * 解析转速数据
     *
     * @param b : 数组长度为7的byte数组
     * @return 转速string结果
     */
    public static String parseRotatingSpeed(byte[] b) {
        String result = null;// 返回值
        // 判断前三个字节是否正确
        if (b[0] == 'c' && b[1] == 0x14 && b[2] == (byte) 0xc3) {
            // Only bytes 5 and 6 are read, as a signed big-endian short, so 0x01, 0x2C gives
            // "300". Bytes 3 and 4 are ignored.
            result = String.valueOf(bytes2Int2(b[5], b[6]));
        }
        return result;
    }

    /**
     * 解析振动数据
     * 3个float
     *
     * @param b 原始数据
     * @return 三个振动值
     */
    public static float[] parseVibration(byte[] b) {
        float[] result = null;
        // 前3个字节应该为0x63，第4个字节为0x63或0
        if (b[0] == 'c' && b[1] == 'c' && b[2] == 'c'
                && (b[3] == 'c' || b[3] == 0)) {
            result = new float[3];
            byte[] s;
            // Each value swaps two bytes into the top half of a float whose low 16 bits are zero.
            // Bytes 10 to 15 hold the three values, so b needs 16 bytes; b[10] 0x80 and b[11] 0x3F
            // give 1.0.
            s = new byte[]{b[11], b[10], 0x00, 0x00};
            result[0] = byte2Float(df, s);
            s = new byte[]{b[13], b[12], 0x00, 0x00};
            result[1] = byte2Float(df, s);
            s = new byte[]{b[15], b[14], 0x00, 0x00};
            result[2] = byte2Float(df, s);

        }
        return result;
    }

    /**
     * Formats through df and parses back, rounding to two decimals: 3.14159 becomes 3.14.
     */
    private static float byte2Float(DecimalFormat df, byte... b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.order(ByteOrder.BIG_ENDIAN);
        return Float.parseFloat(df.format(buf.getFloat()));
    }

    // 不做格式化
    public static float byte2Float2(byte... b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.order(ByteOrder.BIG_ENDIAN);
        return buf.getFloat();
    }

    /**
     * 参数: start 开始值, end 结束值, size 数组大小
     */
    public static double[] parsing(double start, double end, int size) {
        double[] result = new double[size];
        double d = (end - start) / size;
        for (int i = 0; i < size; i++) {
            result[i] = start + i * d;
        }
        return result;
    }

    /**
     * 解析电量数据
     *
     * @param b : 数组长度为7的byte数组
     * @return 电量string结果
     */
    public static String parseQuantityOfElectricity(byte[] b) {
        // There is no header check here; bytes 3 to 6 become a big-endian int, so b needs at least
        // 7 bytes.
        return String.valueOf(bytes2Int(b[3], b[4], b[5], b[6]));
    }
}
