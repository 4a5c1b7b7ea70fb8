/*
 * Writes the library's debug messages to the Android log, all under one fixed tag.
 */
package cn.belvolor.btlibrary;

import android.util.Log;

/**
 * The library's debug log.
 */
public class XLogUtils {
    private static final String TAG = "btlibrary";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
