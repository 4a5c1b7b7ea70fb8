/*
 * Shows one toast at a time from shared static state and cancels it after a caller-chosen delay;
 * each call replaces the previous toast and its pending cancel.
 */
package com.example.SppFastBleLib.SSP;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

public class CustomToast {
    private static Toast mToast;
    /**
     * Handler() binds to the Looper of the thread that first loads this class, so hideTask runs on
     * that thread and it must have a Looper.
     */
    private static Handler mHandler = new Handler();
    private static Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            try {
                mToast.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static void showToast(final Activity activity, String text, int time) {
        try {
            // Also false for null, so a null activity does nothing.
            if (activity instanceof Activity) {
                if (activity.isFinishing()) {
                    return;
                }
                // Drops the earlier pending hide so it cannot cancel the new toast early.
                mHandler.removeCallbacks(hideTask);
                mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                // time is in milliseconds; 1000 cancels the toast one second after posting.
                mHandler.postDelayed(hideTask, time);
                mToast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
