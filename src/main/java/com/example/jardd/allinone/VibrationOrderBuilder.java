/*
 * Builds hexadecimal command strings for vibration, wave, temperature and revolution collection.
 * The public methods append a command segment to the caller's prefix, and most paths then call
 * getOrder, which adds a one-byte checksum that hexSum computes over every two-digit pair. The
 * EWG01P model gets its own wave and temperature encodings.
 */
package com.example.jardd.allinone;

public class VibrationOrderBuilder {

    /**
     * 取频率位值 适用 EWG01P
     */
    private static String getFrequencyPosition_EWG01P(String vibType, String mode) {
        String sPos = "";
        // Mode "00" or "01" picks the low digit and the collection type picks the high digit. Any
        // other pair yields an empty string, so the wave order gets no frequency byte.
        if (mode.equals("00")) {
            if ("COLLECTION_TYPE_SPEED".equals(vibType))
                sPos = "10";
            else if ("COLLECTION_TYPE_ACCELERATION".equals(vibType))
                sPos = "00";
            else if ("COLLECTION_TYPE_DISPLACEMENT".equals(vibType))
                sPos = "20";
            else
                sPos = "";
        }
        else if (mode.equals("01")) {
            if ("COLLECTION_TYPE_SPEED".equals(vibType))
                sPos = "11";
            else if ("COLLECTION_TYPE_ACCELERATION".equals(vibType))
                sPos = "01";
            else if ("COLLECTION_TYPE_DISPLACEMENT".equals(vibType))
                sPos = "21";
            else
                sPos = "";
        }
        return sPos;
    }

    /**
     * 16进制求和
     */
    private static String hexSum(String s) {
        int sum = 0;
        // The input must have an even length of hex digits, or substring overruns or parseInt
        // throws.
        for (int i = 0, len = s.length(); i < len; i += 2)
            sum += Integer.parseInt(s.substring(i, i + 2), 16);
        // Only the low byte is kept, so "80710000" gives 0x80+0x71 = 241, which is "f1".
        sum %= 256;
        String sum16 = Integer.toHexString(sum);/* 算出的校验和值 */
        // A single digit is padded, so 5 gives "05". The output is lowercase.
        return (sum16.length() < 2) ? "0" + sum16 : sum16;
    }

    /**追加校验和 */
    private static String getOrder(String s){
        return s + hexSum(s);
    }

    public static String getRevOrder(String prefOrder){
        return getOrder(prefOrder + "80710000");
    }

    public static String getTmpOrder(String prefOrder, String deviceModel, String tmpString){
        if(deviceModel.equals("EWG01P")){
            // "0" is treated as 0.95, and "1" sends the fixed value 0x64.
            if("0".equals(tmpString)){
                tmpString = "0.95";
            }else if("1".equals(tmpString)){
                return getOrder(prefOrder + "80610064");
            }
            // Only the fraction is used and it is cut or padded to two digits, so "0.5" gives 50
            // and "0.957" gives 95 (0x5f). A value with no dot throws.
            String str = tmpString.split("\\.")[1];
            if(str.length() == 1){
                str += "0";
            }else if(str.length() > 2){
                str = str.substring(0, 2);
            }
            return getOrder(prefOrder + "806100" + String.format("%02x", Integer.valueOf(str)));
        }else{
            // The final byte here is a fixed literal, not hexSum, so it does not depend on the
            // prefix.
            return prefOrder + "80610000" + "E2";
        }
    }

    /**振动采集 */
    public static String getVibOrder(String vibType, String prefOrder, String revTimeLen){
        // revTimeLen is inserted unchanged. An unknown type returns "" with no checksum.
        if(vibType.equals("COLLECTION_TYPE_ACCELERATION"))
            prefOrder += "801100" + revTimeLen;
        else if(vibType.equals("COLLECTION_TYPE_SPEED"))
            prefOrder += "802100" + revTimeLen;
        else if(vibType.equals("COLLECTION_TYPE_DISPLACEMENT"))
            prefOrder += "803100" + revTimeLen;
        else
            return "";
        return getOrder(prefOrder);
    }

    /**振动波形采集 */
    public static String getVibWaveOrder(String vibType, String prefOrder, String freqRange, String bip, String deviceModel){
        if("EWG01P".equals(deviceModel)) {
            // For EWG01P, freqRange is a mode code that is merged with the type into one byte.
            return getOrder(prefOrder + "804400" + bip + getFrequencyPosition_EWG01P(vibType, freqRange));
        }else {
            if (vibType.equals("COLLECTION_TYPE_ACCELERATION"))
                prefOrder += "801400";
            else if (vibType.equals("COLLECTION_TYPE_SPEED"))
                prefOrder += "802400";
            else if (vibType.equals("COLLECTION_TYPE_DISPLACEMENT"))
                prefOrder += "803400";
            else
                return "";
            return getOrder(prefOrder + bip + freqRange);
        }
    }

}
