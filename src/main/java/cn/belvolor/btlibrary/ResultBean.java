/*
 * Holds one sensor reading and decodes it during construction, with the type code choosing the
 * parser. Single readings go through ParseUtils into result or vibrationResult. Chart types fill
 * the parallel xData and yData lists from samples at byte 10 onward, with the point count at bytes
 * 6 to 7 and the frequency at bytes 8 to 9. Old-sensor charts switch on type, while new-sensor
 * charts switch on params[4]. limitPoints caps every sample loop to what resultData holds.
 */
package cn.belvolor.btlibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultBean {
    public int type;
    public Object tag;
    public byte[] resultData;
    public boolean newSensor = false;
    public String result;

    /**
     * 振动结果
     */
    public float[] vibrationResult;

    /**
     * 波形图结果数据
     */
    public List<Float> xData, yData;
    /**
     * Read only by getDataType, at index 4, which runs just for new-sensor charts.
     */
    public byte[] params;

    public ResultBean(int type, Object tag, byte[] resultData, byte[] params) {
        this.type = type;
        this.tag = tag;
        this.resultData = resultData;
        this.newSensor = false;
        this.params = params;

        // Parsing runs here, so the fields a type uses are filled when the constructor returns,
        // and the others stay null.
        parseData();
    }

    public ResultBean(int type, Object tag, byte[] resultData, boolean newSensor, byte[] params) {
        this.type = type;
        this.tag = tag;
        this.resultData = resultData;
        this.newSensor = newSensor;
        this.params = params;

        parseData();
    }

    private void parseData() {
        switch (type) {
            case SensorBase.TEMPERATURE:// 温度
                result = ParseUtils.parseTemperature(resultData);
                break;
            case SensorBase.ROTATING_SPEED:// 转速
                result = ParseUtils.parseRotatingSpeed(resultData);
                break;
            case SensorBase.VIBRATION_JSD:// 加速度
            case SensorBase.VIBRATION_SD:// 速度
            case SensorBase.VIBRATION_WY:// 位移
            case SensorBase.VIBRATION_BLZ:// 包络时域
                vibrationResult = ParseUtils.parseVibration(resultData);
                XLogUtils.d("解析振动数据：" + type + "   " + Arrays.toString(vibrationResult));
                // JSD and BLZ take value 0, WY value 1 and SD value 2. A failed header check
                // leaves result null.
                if (vibrationResult != null)
                    switch (type) {
                        case SensorBase.VIBRATION_JSD:// 加速度
                        case SensorBase.VIBRATION_BLZ:// 包络时域
                            result = String.valueOf(vibrationResult[0]);
                            break;
                        case SensorBase.VIBRATION_WY:// 位移
                            result = String.valueOf(vibrationResult[1]);
                            break;
                        case SensorBase.VIBRATION_SD:// 速度
                            result = String.valueOf(vibrationResult[2]);
                            break;
                        default:
                            break;
                    }
                break;
            case SensorBase.QUANTITY_OF_ELECTRICITY:// 电量
                result = ParseUtils.parseQuantityOfElectricity(resultData);
                break;
            // 波形图
            case SensorBase.VIBRATION_JSD_PY:
            case SensorBase.VIBRATION_JSD_SY:
            case SensorBase.VIBRATION_WY_PY:
            case SensorBase.VIBRATION_WY_SY:
            case SensorBase.VIBRATION_SD_PY:
            case SensorBase.VIBRATION_SD_SY:
            case SensorBase.VIBRATION_BLXH:
            case SensorBase.VIBRATION_BLP:
                parseChartData();
                break;
            default:
                break;
        }
    }

    /**
     * 打印数据的长度和前后10个数据
     *
     * @param tab
     * @param list
     */
    private void logChartData(String tab, List<Float> list) {
        // The min and max clamps make a list shorter than ten print whole in both lines, and an
        // empty list prints [].
        int length = list.size();
        XLogUtils.d(tab + "数据长度:" + length);
        XLogUtils.d(tab + "数据前十位:" + list.subList(0, Math.min(10, length)));
        XLogUtils.d(tab + "数据后十位:" + list.subList(Math.max(0, length - 10), length));
    }

    private void parseChartData() {
        if (newSensor) {
            parseNewSensorChart();
            return;
        }

        // The lists are created before the length check, so frames shorter than 10 bytes leave
        // them empty rather than null.
        yData = new ArrayList<>();
        xData = new ArrayList<>();
        if (resultData.length < 10) {
            return;
        }
        byte[] s = new byte[2];
        byte[] t = new byte[2];
        // 6,7两个字节代表采样点数
        // 8,9两个字节代表采样频率
        s[0] = resultData[6];
        s[1] = resultData[7];
        int pointCount = ParseUtils.bytes2Int2(s);
        t[0] = resultData[8];
        t[1] = resultData[9];
        int frequency = ParseUtils.bytes2Int2(t);
        XLogUtils.d("波形图数据长度：" + resultData.length + "   采样点数：" + pointCount + "     采样频率：" + frequency);
        // (length - 10) / 2 samples fit, so a 266-byte frame allows 128 and a 100-byte frame
        // allows 45.
        int fixedCount = limitPoints(128);
        int sampleCount = limitPoints(pointCount);
        // 频域图固定读取128个点
        switch (type) {
            case SensorBase.VIBRATION_JSD_PY:
            case SensorBase.VIBRATION_WY_PY:
            case SensorBase.VIBRATION_SD_PY:
                // Each sample at 10 + 2i is two swapped bytes forming the upper half of a float,
                // with no rounding.
                for (int i = 0; i < fixedCount; i++) {
                    byte[] w = new byte[4];
                    w[0] = resultData[11 + i * 2];
                    w[1] = resultData[10 + i * 2];
                    w[2] = 0x00;
                    w[3] = 0x00;

                    float value = ParseUtils.byte2Float2(w);
                    yData.add(value);
                }
                // The x axis gets 128 entries even when fewer y values fit, running from 0 toward
                // frequency / 8. Frequency 1024 gives 0, 1, up to 127.
                double[] rx = ParseUtils.parsing(0, frequency * 0.125, 128);
                for (double aRx : rx) {
                    float parseX = Float.parseFloat(ParseUtils.df.format(aRx));
                    xData.add(parseX);
                }
                logChartData("频域图X轴", xData);
                logChartData("频域图Y轴", yData);
                break;
            case SensorBase.VIBRATION_JSD_SY:
            case SensorBase.VIBRATION_WY_SY:
            case SensorBase.VIBRATION_SD_SY:
            case SensorBase.VIBRATION_BLXH:
                for (int i = 0; i < sampleCount; i++) {
                    byte[] w = new byte[4];
                    w[0] = resultData[11 + i * 2];
                    w[1] = resultData[10 + i * 2];
                    w[2] = 0x00;
                    w[3] = 0x00;
                    float value = ParseUtils.byte2Float2(w);
                    yData.add(value);
                }
                // This uses the raw pointCount, not sampleCount. For 1024 points at 2560 the step
                // is about 0.00039, so after df rounding x values 0 to 12 all become 0.0.
                double[] rx1 = ParseUtils.parsing(0, (pointCount - 1.0) / frequency, pointCount);
                for (double aRx1 : rx1) {
                    float parseX = Float.parseFloat(ParseUtils.df.format(aRx1));
                    xData.add(parseX);
                }
                break;

            case SensorBase.VIBRATION_BLP:
                for (int i = 0; i < fixedCount; i++) {
                    byte[] w = new byte[4];
                    w[0] = resultData[11 + i * 2];
                    w[1] = resultData[10 + i * 2];
                    w[2] = 0x00;
                    w[3] = 0x00;

                    float value = ParseUtils.byte2Float2(w);
                    yData.add(value);
                }
                // Same decoding and 128-entry axis as the frequency branch, without logging.
                double[] rx2 = ParseUtils.parsing(0, frequency * 0.125, 128);
                for (double aRx2 : rx2) {
                    float parseX = Float.parseFloat(ParseUtils.df.format(aRx2));
                    xData.add(parseX);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The last index read, 11 + 2(n - 1), stays inside resultData. Negative counts and frames
     * under 12 bytes give 0.
     */
    private int limitPoints(int count) {
        int available = Math.max(0, (resultData.length - 10) / 2);
        return Math.max(0, Math.min(count, available));
    }

    /**
     * Bytes 6 and 7 as a signed big-endian short. copyOfRange pads with zeros for 6- or 7-byte
     * data and throws below 6 bytes.
     */
    public static int parsePointCount(byte[] data) {
        return ParseUtils.bytes2Int2(Arrays.copyOfRange(data, 6, 8));
    }

    public static int parseFrequency(byte[] data) {
        return ParseUtils.bytes2Int2(Arrays.copyOfRange(data, 8, 10));
    }

    /**
     * 0x01 to 0x03 and 0x12 give 0, and 0x04 to 0x06 and 0x13 give 1. params needs at least five
     * bytes.
     */
    private int getDataType() {
        // 0 时域，1 频域，其他为2
        switch (params[4]) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x12:
                return 0;

            case 0x04:
            case 0x05:
            case 0x06:
            case 0x13:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Data type 2 leaves both lists empty, and frames under 8 bytes make parseFrequency throw.
     */
    private void parseNewSensorChart() {
        yData = new ArrayList<>();
        xData = new ArrayList<>();

        int pointCount = parsePointCount(resultData);
        int frequency = parseFrequency(resultData);
        if (getDataType() == 1) {
            // The header count is halved before limiting, so 2048 becomes 1024.
            pointCount = pointCount / 2;
        }
        pointCount = limitPoints(pointCount);

        if (getDataType() == 0) {
            for (int i = 0; i < pointCount; i++) {
                byte[] w = new byte[4];
                w[0] = resultData[11 + i * 2];
                w[1] = resultData[10 + i * 2];
                w[2] = 0x00;
                w[3] = 0x00;

                float value = byte2Float(w);
                yData.add(value);
            }

            for (int i = 0; i < pointCount; i++) {
                // The step is 1 / frequency, which is 0.000390625 at 2560. Neither axis here is
                // rounded through df.
                xData.add(i * (1f / frequency));
            }
        } else if (getDataType() == 1) {
            for (int i = 0; i < pointCount; i++) {
                byte[] w = new byte[4];
                w[0] = resultData[11 + i * 2];
                w[1] = resultData[10 + i * 2];
                w[2] = 0x00;
                w[3] = 0x00;

                float value = byte2Float(w);
                yData.add(value);
            }

            for (int i = 0; i < pointCount; i++) {
                // The axis runs from 0 toward frequency / 2 over the limited count, so 1024 points
                // at 2560 step by 1.25.
                xData.add((float) i * frequency / 2f / pointCount);
            }
        }
    }

    @Override
    public String toString() {
        // Reports only the length of resultData and omits params and the chart lists.
        return "ResultBean{" +
                "type=" + type +
                ", tag=" + tag +
                ", resultData长度=" + resultData.length +
                ", result='" + result + '\'' +
                ", vibrationResult=" + Arrays.toString(vibrationResult) +
                '}';
    }

    /**
     * Reads the first four bytes as a big-endian float without rounding, for the new-sensor
     * charts.
     */
    public static float byte2Float(byte... b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.order(ByteOrder.BIG_ENDIAN);
        return buf.getFloat();
    }
}
