/*
 * Creates RFCOMM sockets to Bluetooth devices and adds or removes pairing through reflection.
 * connectDevice checks the bond state and runs the ClsUtils bond and pin steps for an unbonded
 * device. Both of its branches then end in connect, which builds the socket from a service UUID
 * and falls back to a reflected channel-1 socket. Errors are printed and swallowed, so callers get
 * null, or for bonding nothing, instead of an exception.
 */
package cn.belvolor.btlibrary.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class BTUtils {
    /**
     * 连接蓝牙设备
     * @param device 蓝牙设备
     */
    public static BluetoothSocket connectDevice(BluetoothDevice device) {
        // Any exception from the bond, pin or socket steps lands in the catches below and yields
        // null; both catches behave the same.
        try {
            //判断设备状态
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                //设备未绑定，尝试绑定并连接
                ClsUtils.createBond(device.getClass(), device);
                ClsUtils.setPin(device.getClass(),device);
                // The socket is requested right after the bond and pin calls, with no second check
                // of the bond state.
                return connect(device);
            } else {
                //设备已绑定，直接连接
                return connect(device);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 连接设备
     * @param device 蓝牙设备
     */
    public static BluetoothSocket connect(BluetoothDevice device) {
        // Stays null if both creation paths fail. The socket is only created here, so the caller
        // must still call connect() on it.
        BluetoothSocket socket = null;
        try {
            //采用一个SerialPortServiceClass标签来连接设备
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException e) {
            //反射
            e.printStackTrace();
            try {
                // The fallback finds createRfcommSocket(int) by reflection and asks for RFCOMM
                // channel 1 directly instead of using the service record.
                socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
        return socket;
    }

    /**
     * 配对 或 取消配对
     * @param cmd 1创建配对 2移除配对
     * @param device 蓝牙设备
     */
    public static void createOrRemoveBond(int cmd, BluetoothDevice device) {
        // Only cmd 1 and 2 do anything; any other value returns quietly, and reflection failures
        // are printed, not rethrown.
        switch (cmd) {
            case 1:
                try {
                    BluetoothDevice.class.getMethod("createBond").invoke(device);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    BluetoothDevice.class.getMethod("removeBond").invoke(device);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            default: ;
        }
    }
}
