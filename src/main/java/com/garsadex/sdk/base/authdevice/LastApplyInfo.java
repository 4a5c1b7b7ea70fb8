/*
 * Holds one serializable record of a device application: an applied flag, a status code, a time
 * string, the user, the reason, the device name and the MAC address. Plain getters and setters
 * read and write these fields with no checks or conversion, and toString prints all seven.
 */
package com.garsadex.sdk.base.authdevice;

import java.io.Serializable;

/**
 * 最后一次的申请信息
 */
public class LastApplyInfo implements Serializable {

    private int applied;
    /**
     * Exposed as getStatus and setStatus rather than through accessors named after the field.
     */
    private int applyStatus;
    /**
     * Kept as a string as given; nothing here parses or checks its format.
     */
    private String time;
    private String userName;
    private String reason;
    private String deviceName;
    private String macAddress;

    @Override
    public String toString() {
        return "LastApplyInfo{" +
                "applied=" + applied +
                ", applyStatus=" + applyStatus +
                ", time='" + time + '\'' +
                ", userName='" + userName + '\'' +
                ", reason='" + reason + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }

    public int getApplied() {
        return applied;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getReason() {
        return reason;
    }

    /**
     * 获取申请状态
     */
    public int getStatus() {
        return applyStatus;
    }

    public String getTime() {
        return time;
    }

    public String getUserName() {
        return userName;
    }

    public void setApplied(int applied) {
        this.applied = applied;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setStatus(int applyStatus) {
        this.applyStatus = applyStatus;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
