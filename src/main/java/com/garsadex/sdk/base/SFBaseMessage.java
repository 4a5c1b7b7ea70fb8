/*
 * Carries a numeric code and an error string; each constructor keeps only those two and drops the
 * rest of its arguments.
 */
package com.garsadex.sdk.base;

/**
 * A reply's code and text.
 */
public class SFBaseMessage {
    public int mErrCode;
    public String mErrStr;

    public SFBaseMessage(int code, String error, String errorDescription) {
        mErrCode = code;
        mErrStr = error;
    }

    public SFBaseMessage(int code, String error, String errorDescription, String errorTip, String[] formatArgs, Object[] formatObjs) {
        this(code, error, errorDescription);
    }
}
