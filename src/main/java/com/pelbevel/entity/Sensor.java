/*
 * Builds a fixed snapshot of the connected sensor from the values BleInformationProvide reads.
 * Later changes to those stored values do not reach a Sensor that already exists.
 */
package com.pelbevel.entity;

import android.content.Context;

import com.pelbevel.BleInformationProvide;

/**
 * The connected sensor, as stored when it was connected.
 */
public class Sensor {
    private final String sensorType;
    private final String softCode;
    private final String snCode;

    /**
     * Only getCurrentSensor builds one.
     */
    private Sensor(String sensorType, String softCode, String snCode) {
        this.sensorType = sensorType;
        this.softCode = softCode;
        this.snCode = snCode;
    }

    public static Sensor getCurrentSensor(Context ctx) {
        BleInformationProvide provide = BleInformationProvide.getProvide();
        // softCode takes the stored firmware version and snCode the serial number.
        return new Sensor(provide.getSensorType(ctx), provide.getSensorVersion(ctx), provide.getSensorSerial(ctx));
    }

    /** The model number, e.g. EWG01P. */
    public String getSensorType() {
        return sensorType;
    }

    public String getSoftCode() {
        return softCode;
    }

    public String getSnCode() {
        return snCode;
    }

    public boolean isEwg01p() {
        // Exact, case-sensitive match, so a null type gives false. SensorData picks the EWG01P
        // decoding by it, and CollectionUtil picks the frame header size by it.
        return "EWG01P".equals(sensorType);
    }
}
