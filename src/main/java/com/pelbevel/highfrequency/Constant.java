/*
 * Builds the hex command strings sent to the sensor and sorts collection types. getHighFOrder and
 * getTmpOrder join a caller-supplied address prefix, a fixed command body and two-character codes
 * looked up from frequency, point count or emissivity. getOrder then appends a one-byte checksum
 * that hexSum computes over the whole string. A lookup that does not recognise its input returns
 * an empty string, so the order comes out shorter instead of failing. All members are static and
 * no state is kept.
 */
package com.pelbevel.highfrequency;

public class Constant {

    //速度
    public static final String COLLECTION_TYPE_SPEED = "COLLECTION_TYPE_SPEED";
    //加速度
    public static final String COLLECTION_TYPE_ACCELERATION = "COLLECTION_TYPE_ACCELERATION";
    //位移
    public static final String COLLECTION_TYPE_DISPLACEMENT = "COLLECTION_TYPE_DISPLACEMENT";
    //速度波形
    public static final String COLLECTION_TYPE_SPEED_WAVE = "COLLECTION_TYPE_SPEED_WAVE";
    //加速度波形
    public static final String COLLECTION_TYPE_ACCELERATION_WAVE = "COLLECTION_TYPE_ACCELERATION_WAVE";
    //位移波形
    public static final String COLLECTION_TYPE_DISPLACEMENT_WAVE = "COLLECTION_TYPE_DISPLACEMENT_WAVE";
    //全部波形
    public static final String COLLECTION_TYPE_SPEED_WAVE_ALL = "COLLECTION_TYPE_SPEED_WAVE_ALL";
    public static final String COLLECTION_TYPE_ACCELERATION_WAVE_ALL = "COLLECTION_TYPE_ACCELERATION_WAVE_ALL";
    public static final String COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL = "COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL";

    //温度
    public static final String COLLECTION_TYPE_TMP = "COLLECTION_TYPE_TMP";
    //转频
    public static final String COLLECTION_TYPE_REV = "COLLECTION_TYPE_REV";
    //标定
    public static final String CALIBRATION_TYPE_REV = "CALIBRATION_TYPE_REV";

    //频率
    public static final String COLLECTION_FREQUENCY_5120 = "5120";
    public static final String COLLECTION_FREQUENCY_12800 = "12800";

    //采点点数
    public static final String COLLECTION_POINT_256 = "256";
    public static final String COLLECTION_POINT_512 = "512";
    public static final String COLLECTION_POINT_1024 = "1024";
    public static final String COLLECTION_POINT_2048 = "2048";

    public static final String SENSOR_TYPE_ZD710 = "SENSOR_TYPE_ZD710";
    public static final String SENSOR_TYPE_EWG01 = "SENSOR_TYPE_EWG01";
    public static final String SENSOR_TYPE_EWG01P = "SENSOR_TYPE_EWG01P";

    /**
     * True for the three single wave types and the three _ALL wave types, and false for scalar,
     * temperature and rev types. A null argument throws because equals is called on it.
     */
    public static boolean isHighFWave(String collectionType) {
        return collectionType.equals(COLLECTION_TYPE_SPEED_WAVE) || collectionType.equals(COLLECTION_TYPE_ACCELERATION_WAVE)
                || collectionType.equals(COLLECTION_TYPE_DISPLACEMENT_WAVE) || collectionType.equals(COLLECTION_TYPE_SPEED_WAVE_ALL)
                || collectionType.equals(COLLECTION_TYPE_ACCELERATION_WAVE_ALL) || collectionType.equals(COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL);

    }

    /**
     * Only the EWG01P branch goes through getOrder and gets a computed checksum; every other
     * sensor type gets a fixed suffix appended straight to the address.
     */
    public static String getTmpOrder(String characteristicAddress, String sensorType, String emissivity) {
        if (sensorType.equals(SENSOR_TYPE_EWG01P)) {
            String temp = emissivity;
            // Emissivity "0" is encoded as 0.95, while "1" returns a fixed payload at once.
            if ("0".equals(emissivity)) {
                temp = "0.95";
            } else if ("1".equals(emissivity)) {
                return getOrder(characteristicAddress + "80610064");
            }
            // Multiplies the emissivity by 100 as a float, keeps the first two characters of its
            // text and writes them as an uppercase two-digit hex byte. Example: "0.95" gives 95.0,
            // text "95.0", prefix "95", hex "5F".
            return getOrder(characteristicAddress + "806100" + String.format("%02x", Integer.parseInt(String.valueOf(Float.valueOf(temp) * 100).substring(0, 2))).toUpperCase());
        } else {
            return characteristicAddress + "80610000E2";
        }
    }


    /**
     * Scalar types add only a frequency code, single wave types add a point code and then a
     * frequency code, and the three _ALL types share one body and differ only in the code from
     * getFrequencyPosition_EWG01P. Example: speed wave at 12800 with 1024 points gives address +
     * "802400" + "04" + "01" plus its checksum.
     */
    public static String getHighFOrder(String characteristicAddress, String collectionType, String frequencyPosition, String pointPosition) {
        if (collectionType.equals(Constant.COLLECTION_TYPE_SPEED)) {
            return getOrder(characteristicAddress + "802100" + Constant.getFrequencyPosition(frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_ACCELERATION)) {
            return getOrder(characteristicAddress + "801100" + Constant.getFrequencyPosition(frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_DISPLACEMENT)) {
            return getOrder(characteristicAddress + "803100" + Constant.getFrequencyPosition(frequencyPosition));
        }
        //波形数据
        else if (collectionType.equals(Constant.COLLECTION_TYPE_SPEED_WAVE)) {
            return getOrder(characteristicAddress + "802400" + Constant.getPointPosition(pointPosition) + Constant.getFrequencyPosition(frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_ACCELERATION_WAVE)) {
            return getOrder(characteristicAddress + "801400" + Constant.getPointPosition(pointPosition) + Constant.getFrequencyPosition(frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE)) {
            return getOrder(characteristicAddress + "803400" + Constant.getPointPosition(pointPosition) + Constant.getFrequencyPosition(frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_SPEED_WAVE_ALL)) {
            return getOrder(characteristicAddress + "804400" + Constant.getPointPosition(pointPosition) + Constant.getFrequencyPosition_EWG01P(Constant.COLLECTION_TYPE_SPEED_WAVE_ALL, frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_ACCELERATION_WAVE_ALL)) {
            return getOrder(characteristicAddress + "804400" + Constant.getPointPosition(pointPosition) + Constant.getFrequencyPosition_EWG01P(Constant.COLLECTION_TYPE_ACCELERATION_WAVE_ALL, frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL)) {
            return getOrder(characteristicAddress + "804400" + Constant.getPointPosition(pointPosition) + Constant.getFrequencyPosition_EWG01P(Constant.COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL, frequencyPosition));
        } else if (collectionType.equals(Constant.COLLECTION_TYPE_REV)) {
            return getOrder(characteristicAddress + "80710000");
        } else {
            return "";
        }
    }

    /**
     * The checksum covers the address prefix too, so s must be an even-length hex string.
     */
    private static String getOrder(String s) {
        return s + hexSum(s);
    }

    /**
     * Maps 5120 to "00" and 12800 to "01"; any other value gives an empty string.
     */
    private static String getFrequencyPosition(String frequencyPosition) {
        String s = "";
        if (frequencyPosition.equals(Constant.COLLECTION_FREQUENCY_5120)) {
            s = "00";
        } else if (frequencyPosition.equals(Constant.COLLECTION_FREQUENCY_12800)) {
            s = "01";
        }
        return s;
    }

    /**
     * The second digit encodes the frequency as getFrequencyPosition does, and the first digit
     * encodes the wave type: acceleration 0, speed 1, displacement 2. Example: displacement at
     * 12800 gives "21". An unknown frequency or type gives an empty string.
     */
    private static String getFrequencyPosition_EWG01P(String collectionType, String frequencyPosition) {
        String s = "";
        if (frequencyPosition.equals(Constant.COLLECTION_FREQUENCY_5120)) {
            if (COLLECTION_TYPE_SPEED_WAVE_ALL.equals(collectionType)) {
                s = "10";
            } else if (COLLECTION_TYPE_ACCELERATION_WAVE_ALL.equals(collectionType)) {
                s = "00";
            } else if (COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL.equals(collectionType)) {
                s = "20";
            }
        } else if (frequencyPosition.equals(Constant.COLLECTION_FREQUENCY_12800)) {
            if (COLLECTION_TYPE_SPEED_WAVE_ALL.equals(collectionType)) {
                s = "11";
            } else if (COLLECTION_TYPE_ACCELERATION_WAVE_ALL.equals(collectionType)) {
                s = "01";
            } else if (COLLECTION_TYPE_DISPLACEMENT_WAVE_ALL.equals(collectionType)) {
                s = "21";
            }

        }
        return s;
    }

    /**
     * Maps 256, 512, 1024 and 2048 to "01", "02", "04" and "08"; any other count gives an empty
     * string.
     */
    public static String getPointPosition(String pointPosition) {
        String s = "";
        if (pointPosition.equals(Constant.COLLECTION_POINT_256)) {
            s = "01";
        } else if (pointPosition.equals(Constant.COLLECTION_POINT_512)) {
            s = "02";
        } else if (pointPosition.equals(COLLECTION_POINT_1024)) {
            s = "04";
        } else if (pointPosition.equals(COLLECTION_POINT_2048)) {
            s = "08";
        }
        return s;
    }

    /**
     * Adds up the string two hex digits at a time and returns the low byte of the sum as lowercase
     * hex. Example: "0102FF" sums 1 + 2 + 255 = 258, and 258 % 256 = 2 gives "02". An odd length
     * or a non-hex pair throws.
     */
    public static String hexSum(String hex) {
        int sum = 0;
        for (int i = 0, length = hex.length(); i < length; i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        String s = Integer.toHexString(sum % 256);
        // Padding keeps the checksum at exactly two characters, so it always adds one byte to the
        // order.
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }
}
