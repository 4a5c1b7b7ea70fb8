package cn.belvolor.btlibrary.utils;

import android.bluetooth.BluetoothDevice;

/**
 * Reaches BluetoothDevice's bonding methods through reflection on the device's class.
 */
public class ClsUtils {
    /**
     * The PIN offered while bonding. The sensors' PIN is not named anywhere in this library;
     * 1234 is the common default of serial Bluetooth modules.
     */
    static final String PIN = "1234";

    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(device);
    }

    public static boolean setPin(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(device, (Object) PIN.getBytes());
    }
}
