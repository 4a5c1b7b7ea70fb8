package com.pelbevel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 蓝牙 连接信息提供
 */
public class BleInformationProvide {
    /**
     * Lazy singleton; every caller reads the same private "BLE" preferences file.
     */
    private static BleInformationProvide bleInfoProvide = null;
    /**
     * 实例化信息提供者
     */
    public static BleInformationProvide getProvide(){
        if(null == bleInfoProvide){
            bleInfoProvide= new BleInformationProvide();
        }
        return bleInfoProvide;
    }
    /**
     * 获取指定持久化对象
     */
    private SharedPreferences getShardBle(Context ctx){
        return ctx.getSharedPreferences("BLE", Context.MODE_PRIVATE);
    }

    /**
     * 获取传感器版本
     */
    public String getSensorVersion(Context ctx){
        String value=getShardBle(ctx).getString("SHARED_TAG_Ble_SENSOR_VERSION", "");
        // Replacing "" puts a dot before, between and after every character; the first and last
        // dots are cut off, so "102" returns "V1.0.2" and an empty stored value returns "V".
        value = value.replace("", ".");
        return "V"+value.substring(1,Math.max(1,value.length()-1));
    }

    /**
     * //传感器类型
     */
    public String getSensorType(Context ctx){
        return  getShardBle(ctx).getString("SHARED_TAG_Ble_SENSOR_TYPE", "");
    }
    /**
     * 传感器序列号
     */
    public String getSensorSerial(Context ctx){
        return getShardBle(ctx).getString("SHARED_TAG_Ble_SENSOR_SERIAL", "");
    }
}
