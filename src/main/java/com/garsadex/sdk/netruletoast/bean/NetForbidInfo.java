/*
 * Mutable data holder describing an app whose network access is forbidden, with a plain getter and
 * setter for each of its six fields.
 */
package com.garsadex.sdk.netruletoast.bean;

/**
 * 禁止访问的应用信息实体类
 */
public class NetForbidInfo {
    /**
     * Fields are package-private, so code in this package can set them without the setters; unset
     * fields stay 0, null or false.
     */
    int accessLevel;//访问限制级别
    String appName;//应用名称
    String forbidAddress;//被禁止的域名/IP或IP段
    int forbidPort;
    String sdpcUrl;//该应用所属sdpc服务地址
    boolean toastSwitch;

    @Override
    public String toString() {
        // Null strings print as the text null, so an unset appName appears as appName='null';
        // accessLevel is printed last although it is declared first.
        return "NetForbidInfo{" +
                "appName='" + appName + '\'' +
                ", forbidAddress='" + forbidAddress + '\'' +
                ", forbidPort=" + forbidPort +
                ", sdpcUrl='" + sdpcUrl + '\'' +
                ", toastSwitch=" + toastSwitch +
                ", accessLevel=" + accessLevel +
                '}';
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public String getAppName() {
        return appName;
    }

    public String getForbidAddress() {
        return forbidAddress;
    }

    public int getForbidPort() {
        return forbidPort;
    }

    public String getSdpcUrl() {
        return sdpcUrl;
    }

    public boolean isToastSwitch() {
        return toastSwitch;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setForbidAddress(String forbidAddress) {
        this.forbidAddress = forbidAddress;
    }

    public void setForbidPort(int forbidPort) {
        this.forbidPort = forbidPort;
    }

    public void setSdpcUrl(String sdpcUrl) {
        this.sdpcUrl = sdpcUrl;
    }

    public void setToastSwitch(boolean toastSwitch) {
        this.toastSwitch = toastSwitch;
    }
}
