/*
 * Converts between hex strings and byte arrays, and picks a payload string from a collection-type
 * name. buildPayload is the public entry: it routes on note and flag to private helpers, and the
 * two selectors compare collectionType against seven fixed type names, returning a string built
 * from transportKind on a match and a fallback string otherwise. The conversion methods are
 * independent and keep no state.
 */
package com.example.jardd;

/**
 * 数据转换，16进制
 */
public class HexUtil {
    /**
     * Hex digits for byte to hex conversion
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 获取数据包
     */
    private static String buildFramePayload(String collectionType, String flag) {
        // Matching uses equals, so case must be exact and a null collectionType throws
        // NullPointerException.
        if (collectionType.equals("COLLECTION_TYPE_TMP")) {
            return flag + "";
        } else if (collectionType.equals("COLLECTION_TYPE_SPEED")) {
            return flag + "";
        } else if (collectionType.equals("COLLECTION_TYPE_ACCELERATION")) {
            return flag + "";
        } else if (collectionType.equals("COLLECTION_TYPE_DISPLACEMENT")) {
            return flag + "";
        } else if (collectionType.equals("COLLECTION_TYPE_SPEED_WAVE")) {
            return flag + "";
        } else if (collectionType.equals("COLLECTION_TYPE_ACCELERATION_WAVE")) {
            return flag + "";
        } else if (collectionType.equals("COLLECTION_TYPE_DISPLACEMENT_WAVE")) {
            return flag + "";
        }
        return "";
    }

    /**
     * 返回空数据包
     */
    private static String emptyPayload(String flag, String collectionType) {
        return "";
    }

    /**
     * 根据标志和类型获取数据包
     */
    public static String buildPayload(String flag, String note, String collectionType, String transportKind) {
        // A null note throws NullPointerException before any branch is taken.
        if (note.equals("")) {
            if (flag.equals("")) {
                return buildPayloadForType(collectionType, transportKind);
            } else {
                return buildFramePayload(collectionType, transportKind);
            }
        } else {
            if (note.equals("")) {
                return emptyPayload(collectionType, transportKind);
            } else {
                return buildPayloadForType(collectionType, transportKind);
            }
        }
    }

    /**
     * buildPayload passes the type name as flag and transportKind as collectionType; the first
     * argument is matched and the second is concatenated into the result on a match.
     */
    private static String buildPayloadForType(String flag, String collectionType) {
        if (flag.equals("COLLECTION_TYPE_TMP")) {
            return collectionType + "";
        } else if (flag.equals("COLLECTION_TYPE_SPEED")) {
            return collectionType + "";
        } else if (flag.equals("COLLECTION_TYPE_ACCELERATION")) {
            return collectionType + "";
        } else if (flag.equals("COLLECTION_TYPE_DISPLACEMENT")) {
            return collectionType + "";
        } else if (flag.equals("COLLECTION_TYPE_SPEED_WAVE")) {
            return collectionType + "";
        } else if (flag.equals("COLLECTION_TYPE_ACCELERATION_WAVE")) {
            return collectionType + "";
        } else if (flag.equals("COLLECTION_TYPE_DISPLACEMENT_WAVE")) {
            return collectionType + "";
        }
        return "";
    }

    /**
     * 16进制转字节
     */
    public static byte[] hexToBytes(String hexString) {
        // The length is halved with integer division, so an odd-length string drops its last
        // character: "ABC" gives the single byte 0xAB.
        String[] hexStr = new String[hexString.length() / 2];
        int n = 0, j = 0;
        while (j < hexStr.length) {
            hexStr[j] = hexString.substring(n, n + 2);
            n = n + 2;
            j = j + 1;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexStr.length; i++) {
            // parseInt accepts 00 to FF and the cast wraps values above 127, so "FF" becomes -1; a
            // non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hexStr[i], 16);
        }
        return bytes;
    }

    /**
     * Bytes to hex string //Example: bytesToHex(new byte[] {0x01, 0x0A, -1}) =>
     * "010AFF"
     *
     * @param bytes bytes to convert
     * @return string containing hex values
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and indexes F twice
            // instead of a negative slot.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 将每个字节格式化后拼接
     */
    public static String formatBytes(byte[] b) {
        // Appends one formatted piece per byte in array order; an empty array gives an empty
        // string.
        StringBuilder aa = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            aa.append(String.format("", b[i]));
        }
        return aa.toString();
    }
}
