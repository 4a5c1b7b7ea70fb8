package cn.belvolor.btlibrary;

import android.bluetooth.BluetoothSocket;

public interface SensorBase {
    // 温度
    int TEMPERATURE = 1;
    // 转速
    int ROTATING_SPEED = 2;
    // 包络时域
    int VIBRATION_BLZ = 11;

    // 加速度
    int VIBRATION_JSD = 4;
    // 速度
    int VIBRATION_SD = 5;
    // 位移
    int VIBRATION_WY = 6;
    // 电量
    int QUANTITY_OF_ELECTRICITY = 7;

    // 加速度时域
    int VIBRATION_JSD_SY = 72;
    // 加速度频域
    int VIBRATION_JSD_PY = 71;
    // 位移时域
    int VIBRATION_WY_SY = 92;
    // 位移频域
    int VIBRATION_WY_PY = 91;
    // 速度时域
    int VIBRATION_SD_SY = 82;
    // 速度频域
    int VIBRATION_SD_PY = 81;
    // 包络线频域图
    int VIBRATION_BLXH = 12;
    // 包络线频谱图
    int VIBRATION_BLP = 13;

    void setSensorCallback(SensorCallback callback);

    void start();

    void stop();

    void destroy();

    void setBtSocket(BluetoothSocket socket) throws Exception;

    /**
     * 设置类型
     *
     * @param type 类型，如加速度、转速等
     * @param tag  标签
     */
    void setType(int type, Object tag, boolean newSensor);

    void setDebugMode(boolean isDebugMode);
}
