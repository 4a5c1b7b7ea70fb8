/*
 * Carries a token authentication result: the base message's code and error text plus a type, a
 * status and TOTP parameters kept as strings. The query methods match type and status
 * case-insensitively, and isTotpNeedBinded also reads a local bind flag that only setBindStatus
 * changes, so after setBindStatus(true) it returns false whatever the status.
 */
package com.garsadex.sdk.base;

public class SFTokenMessage extends SFBaseMessage {
    /**
     * Compared with equalsIgnoreCase in isTotpAuth, so "TOTP" also matches; setTypeToTotp writes
     * this exact value.
     */
    private final String TYPE_TOTP="totp";
    private final String TOTP_BIND="Bind";
    private final String TOTP_UNBIND="UnBind";
    /**
     * Matched with case-sensitive equals: only the exact string "1" sets mTotpIsAllowBind; "true",
     * "01" or null give false.
     */
    private final String TOTP_ALLOW_REBIND="1";

    public SFTokenMessage(String type, String status, String totpAllowBind, String totpUser, String totpPeriod, String totpDigits, String totpAlgorithm, String totpSecret, String totpIssuer, int code, String error, String errorDescription) {
        super(code, error, errorDescription);
        this.mType = type;
        this.mStatus = status;
        this.mTotpIsAllowBind = TOTP_ALLOW_REBIND.equals(totpAllowBind);
        this.mTotpUser = totpUser;
        this.mTotpPeriod = totpPeriod;
        this.mTotpDigits = totpDigits;
        this.mTotpAlgorithm = totpAlgorithm;
        this.mTotpSecret = totpSecret;
        this.mTotpIssuer = totpIssuer;
    }

    public boolean isTotpAuth() {
        return TYPE_TOTP.equalsIgnoreCase(mType);
    }

    public boolean isTotpBinded() {
        return TOTP_BIND.equalsIgnoreCase(mStatus);
    }

    /**
     * Needs status "UnBind" in any case and mIsBinded false; for example, status "unbind" gives
     * true until setBindStatus(true) is called.
     */
    public boolean isTotpNeedBinded() {
        return TOTP_UNBIND.equalsIgnoreCase(mStatus) && !mIsBinded;
    }

    /**
     * Error-only form: type, status and all TOTP fields stay null and both flags false, so
     * isTotpAuth, isTotpBinded and isTotpNeedBinded all return false.
     */
    public SFTokenMessage(int code, String error, String errorDescription) {
        super(code, error, errorDescription);
    }

    /**
     * Same field setup as the first constructor, but also hands the error tip and format arguments
     * to the base class.
     */
    public SFTokenMessage(String type, String status, String totpAllowBind, String totpUser, String totpPeriod, String totpDigits, String totpAlgorithm, String totpSecret, String totpIssuer, int code, String error, String errorDescription, String errorTip, String[] formatArgs, Object[] formatObjs) {
        super(code, error, errorDescription, errorTip, formatArgs, formatObjs);
        this.mType = type;
        this.mStatus = status;
        this.mTotpIsAllowBind = TOTP_ALLOW_REBIND.equals(totpAllowBind);
        this.mTotpUser = totpUser;
        this.mTotpPeriod = totpPeriod;
        this.mTotpDigits = totpDigits;
        this.mTotpAlgorithm = totpAlgorithm;
        this.mTotpSecret = totpSecret;
        this.mTotpIssuer = totpIssuer;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTotpAlgorithm() {
        return mTotpAlgorithm;
    }

    public String getTotpDigits() {
        return mTotpDigits;
    }

    public String getTotpIssuer() {
        return mTotpIssuer;
    }

    public String getTotpPeriod() {
        return mTotpPeriod;
    }

    public String getTotpSecret() {
        return mTotpSecret;
    }

    public String getTotpUser() {
        return mTotpUser;
    }

    public String getType() {
        return mType;
    }

    public boolean isTotpAllowReBind() {
        return this.mTotpIsAllowBind;
    }

    /**
     * Only writer of mIsBinded, which starts false; it affects isTotpNeedBinded alone.
     */
    public void setBindStatus(boolean binded) {
        mIsBinded = binded;
    }

    public void setTypeToTotp() {
        this.mType = TYPE_TOTP;
    }

    protected String mType;
    protected String mStatus;
    protected boolean mTotpIsAllowBind;
    protected String mTotpUser;
    protected String mTotpPeriod;
    protected String mTotpDigits;
    protected String mTotpAlgorithm;
    protected String mTotpSecret;
    protected String mTotpIssuer;

    protected boolean mIsBinded;
}
