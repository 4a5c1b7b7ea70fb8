package com.pelbevel;

import com.pelbevel.entity.SensorData;

/**
 * 采集回调
 */
public interface CollectedCallBack {
    /** The sensor stayed silent through two watchdog periods. */
    void onCollectAbnormal(String errorMsg);

    /** Each reply the collect loop accepted. */
    void informData(SensorData sensorData);
}
