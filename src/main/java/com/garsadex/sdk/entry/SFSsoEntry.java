/*
 * Forwards single sign-on calls to a native instance: most take a JSON request string and return
 * the native string result unchanged, and the credential getters return values read from native
 * code. Every method first requires a nonzero handle. Only ssoDecode and ssoEncode lock on the
 * instance; the others call native code without synchronization.
 */
package com.garsadex.sdk.entry;

public class SFSsoEntry {
    private static final String TAG = "SFSsoEntry";

    /**
     * Set once in the constructor; zero means no native instance, and every method then throws.
     */
    private final long mNativePtr;

    public SFSsoEntry(long ptr) {
        mNativePtr = ptr;
    }

    public String getCustomFileName() {
        ensureNativePtr();
        return getCustomFileNameNative(mNativePtr);
    }

    native private String getCustomFileNameNative(long ptr);

    /**
     * Returns whatever the native side holds; this class keeps no copy.
     */
    public String getSSOPassword() {
        ensureNativePtr();
        return getSSOPasswordNative(mNativePtr);
    }

    native private String getSSOPasswordNative(long ptr);

    public String getSSOUserName() {
        ensureNativePtr();
        return getSSOUserNameNative(mNativePtr);
    }

    native private String getSSOUserNameNative(long ptr);

    /**
     * The JSON request and key go to native code unchanged; ssoEncode below handles its key
     * parameter the same way.
     */
    synchronized public String ssoDecode(String jsonRequest, String keyForEncryptD) {
        ensureNativePtr();
        return ssoDecodeNative(mNativePtr, jsonRequest, keyForEncryptD);
    }

    native private String ssoDecodeNative(long ptr, String jsonRequest, String keyForEncryptD);

    synchronized public String ssoEncode(String jsonRequest, String keyForEncryptE) {
        ensureNativePtr();
        return ssoEncodeNative(mNativePtr, jsonRequest, keyForEncryptE);
    }

    native private String ssoEncodeNative(long ptr, String jsonRequest, String keyForEncryptE);

    /**
     * 用户名口令短信认证二次验证码。
     */
    public String ssoForVerifyCode(String jsonRequest) {
        // Returns the native response string as is; any parsing is left to the caller.
        ensureNativePtr();
        return ssoForVerifyCodeNative(mNativePtr, jsonRequest);
    }

    native private String ssoForVerifyCodeNative(long ptr, String jsonRequest);

    /**
     * 获取mptoken。
     */
    public String ssoGetMpToken(String jsonRequest) {
        ensureNativePtr();
        return ssoGetMpTokenNative(mNativePtr, jsonRequest);
    }

    native private String ssoGetMpTokenNative(long ptr, String jsonRequest);

    /**
     * 获取SSO代填信息。
     */
    public String ssoGetSsoInfo() {
        ensureNativePtr();
        return ssoGetSsoInfoNative(mNativePtr);
    }

    native private String ssoGetSsoInfoNative(long ptr);

    /**
     * 查询短信状态
     */
    public String ssoQueryStatus(String jsonRequest) {
        ensureNativePtr();
        return ssoQueryStatusNative(mNativePtr, jsonRequest);
    }

    native private String ssoQueryStatusNative(long ptr, String jsonRequest);

    /**
     * 上传SSO代填信息
     */
    public String ssoUploadSsoInfo(String userName, String passWord, String jsonRequest) {
        ensureNativePtr();
        return ssoUploadSsoInfoNative(mNativePtr, userName, passWord, jsonRequest);
    }

    native private String ssoUploadSsoInfoNative(long ptr, String userName, String passWord, String jsonRequest);

    private void ensureNativePtr() {
        if (mNativePtr == 0L) {
            throw new RuntimeException("native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }
}
