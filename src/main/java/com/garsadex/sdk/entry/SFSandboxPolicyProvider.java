/*
 * Java side of a native sandbox policy object: each getter checks the handle and forwards to its
 * native counterpart under the instance lock, and destory releases the native instance and zeroes
 * the handle so every later getter throws.
 */
package com.garsadex.sdk.entry;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 沙箱策略提供器
 */
public class SFSandboxPolicyProvider {

    /**
     * Not final because destory clears it; zero marks a released or never-created instance.
     */
    private long mNativePtr;

    public SFSandboxPolicyProvider(long ptr) {
        mNativePtr = ptr;
    }

    synchronized public List<String> getAllSafeApp() {
        ensureNativePtr();
        // Arrays.asList gives a fixed-size list backed by the returned array, so add and remove
        // throw UnsupportedOperationException.
        return Arrays.asList(getAllSafeAppNative(mNativePtr));
    }

    native private String[] getAllSafeAppNative(long ptr);

    synchronized public Map<String, String> getConfig() {
        ensureNativePtr();
        return getConfigNative(mNativePtr);
    }

    native private Map<String, String> getConfigNative(long ptr);

    synchronized public String getMainAppPackageName() {
        ensureNativePtr();
        return getMainAppPackageNameNative(mNativePtr);
    }

    native private String getMainAppPackageNameNative(long ptr);

    /**
     * 获取安全策略
     */
    synchronized public String getSecurityPolicyWithIdentifier(String appIdentifier) {
        ensureNativePtr();
        // The handle is checked before the argument, so a zero handle throws RuntimeException even
        // for an empty identifier; null or "" otherwise gives IllegalArgumentException.
        if (TextUtils.isEmpty(appIdentifier)) {
            throw new IllegalArgumentException("参数不能为空！");
        }
        return getSecurityPolicyWithIdentifierNative(mNativePtr, appIdentifier);
    }

    native private String getSecurityPolicyWithIdentifierNative(long ptr, String appIdentifier);

    private void ensureNativePtr() {
        if (mNativePtr == 0L) {
            throw new RuntimeException("native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }

    synchronized public void destory() {
        // A second call sees zero and skips the native release, so repeated calls are harmless.
        if (mNativePtr != 0L) {
            destoryInstanceNative(mNativePtr);
            mNativePtr = 0L;
        }
    }

    native private void destoryInstanceNative(long ptr);
}
