/*
 * Holds a serializable trusted-device configuration: an enable value, three numeric limits (PC,
 * mobile and one general), a self-unbind switch and two text fields. Each field has a plain getter
 * and setter, and toString prints all seven.
 */
package com.garsadex.sdk.base.authdevice;

import java.io.Serializable;

/**
 * 可信设备配置
 */
public class TrustDeviceConfig implements Serializable {

    /**
     * Stored as a long, and isEnable returns that long unchanged, so callers compare it against a
     * number rather than test it as a boolean.
     */
    private long enable;
    private long pcLimit;
    /**
     * Separate from pcLimit and mobileLimit; nothing in this class derives one limit from the
     * others.
     */
    private long limit;
    private long mobileLimit;
    /**
     * Also a long switch rather than a boolean, read through getDisableSelfUnbind.
     */
    private long disableSelfUnbind;
    private String mobileEn;
    private String mobileZh;

    @Override
    public String toString() {
        return "TrustDeviceConfig{" +
                "enable=" + enable +
                ", pcLimit=" + pcLimit +
                ", limit=" + limit +
                ", mobileLimit=" + mobileLimit +
                ", disableSelfUnbind=" + disableSelfUnbind +
                ", mobileEn='" + mobileEn + '\'' +
                ", mobileZh='" + mobileZh + '\'' +
                '}';
    }

    public long getDisableSelfUnbind() {
        return disableSelfUnbind;
    }

    public long getLimit() {
        return limit;
    }

    public String getMobileEn() {
        return mobileEn;
    }

    public long getMobileLimit() {
        return mobileLimit;
    }

    public String getMobileZh() {
        return mobileZh;
    }

    public long getPcLimit() {
        return pcLimit;
    }

    public long isEnable() {
        return enable;
    }

    public void setDisableSelfUnbind(long disableSelfUnbind) {
        this.disableSelfUnbind = disableSelfUnbind;
    }

    public void setEnable(long enable) {
        this.enable = enable;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setMobileEn(String mobileEn) {
        this.mobileEn = mobileEn;
    }

    public void setMobileLimit(long mobileLimit) {
        this.mobileLimit = mobileLimit;
    }

    public void setMobileZh(String mobileZh) {
        this.mobileZh = mobileZh;
    }

    public void setPcLimit(long pcLimit) {
        this.pcLimit = pcLimit;
    }
}
