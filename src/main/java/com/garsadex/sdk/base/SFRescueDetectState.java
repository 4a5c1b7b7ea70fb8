/*
 * Lists rescue-detection states, each bound to a fixed int code from 0 to 3. valueOf(int) maps a
 * code to its constant and throws IllegalArgumentException for any other number; intValue returns
 * the code and toString gives the constant's name.
 */
package com.garsadex.sdk.base;

/**
 * @hide
 * 救援检测状态
 */
public enum SFRescueDetectState {
    // 正在进行检测
    InDetectProgress(0),
    // 救援打开
    RescueOn(1),
    // 救援关闭
    RescueOff(2),
    // 不支持救援检测
    RescueNoSupport(3),
    ;

    public static SFRescueDetectState valueOf(int value) {
        switch (value) {
            case 0:
                return InDetectProgress;
            case 1:
                return RescueOn;
            case 2:
                return RescueOff;
            case 3:
                return RescueNoSupport;
            default:
                throw new IllegalArgumentException("SFRescueDetectState valueOf failed, invalid value = " + value);
        }
    }

    /**
     * Switches on the stored code rather than the constant: code 2 gives "RescueOff", and a code
     * outside 0 to 3 would give the UNKNOWN text with that number appended.
     */
    @Override
    public String toString() {
        switch (mValue) {
            case 0:
                return "InDetectProgress";
            case 1:
                return "RescueOn";
            case 2:
                return "RescueOff";
            case 3:
                return "RescueNoSupport";
            default:
                break;
        }
        return "SFRescueDetectState UNKNOWN:" + mValue;
    }

    public int intValue() {
        return (mValue);
    }

    private SFRescueDetectState(int value) {
        mValue = value;
    }

    private int mValue;
}
