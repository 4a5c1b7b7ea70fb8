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
     * Only 0 maps back. Any other value throws IllegalArgumentException, 1 and 2 included.
     */
    public static SFEventType valueOf(int value) {
        switch (value) {
            case 0:
                return SFEventTypeACL;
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
