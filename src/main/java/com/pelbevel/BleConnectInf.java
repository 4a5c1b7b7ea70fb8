package com.pelbevel;

/**
 * 蓝牙连接信息接口
 */
public interface BleConnectInf {
    //回调方法
    public void connectBleResponse(int response, String value);
}
