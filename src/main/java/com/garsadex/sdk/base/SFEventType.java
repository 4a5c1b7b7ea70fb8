/*
 * Lists event types, each bound through its private constructor to a fixed int code from 0 to 2;
 * intValue returns that code and valueOf(int) maps it back, so the two round-trip for every
 * member.
 */
package com.garsadex.sdk.base;

/**
 * @hide
 * 事件类型
 **/
public enum SFEventType {
    // 网络访问记录
    SFEventTypeACL(0),
    SFEventTypeLaunchApp(1),
    SFEventTypeLaunchAppPre(2),
    ;

    /**
     * 0, 1 and 2 map back to their members. Any other value throws IllegalArgumentException.
     */
    public static SFEventType valueOf(int value) {
        switch (value) {
            case 0:
                return SFEventTypeACL;
            case 1:
                return SFEventTypeLaunchApp;
            case 2:
                return SFEventTypeLaunchAppPre;
            default:
                throw new IllegalArgumentException("SFEventType valueOf failed, invalid value = " + value);
        }
    }

    public int intValue() {
        return (mValue);
    }

    private SFEventType(int value) {
        mValue = value;
    }

    private int mValue;
}
