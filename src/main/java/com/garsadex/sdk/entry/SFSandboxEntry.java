/*
 * Wraps a native sandbox handle: getPolicyProvider wraps each nonzero pointer the native side
 * returns in a new SFSandboxPolicyProvider, and the two update calls hand file paths to native
 * code and return its boolean result. All three lock on the instance and throw if the handle is
 * zero.
 */
package com.garsadex.sdk.entry;

/**
 * 沙箱入口
 */
public class SFSandboxEntry {
    private final long mNativePtr;

    public SFSandboxEntry(long ptr) {
        mNativePtr = ptr;
    }

    /**
     * 获取策略提供器
     */
    synchronized public SFSandboxPolicyProvider getPolicyProvider() {
        ensureNativePtr();
        long ptr = getPolicyProviderNative(mNativePtr);
        // A zero pointer yields null, so callers must check; each non-null result is a fresh
        // wrapper needing its own destory.
        if (ptr == 0L) {
            return null;
        } else {
            return new SFSandboxPolicyProvider(ptr);
        }
    }

    /**
     * 更新配置信息
     */
    synchronized public boolean updateConfig(String configSavePath) {
        ensureNativePtr();
        return updateConfigNative(mNativePtr, configSavePath);
    }

    /**
     * 更新策略内容
     */
    synchronized public boolean updatePolicy(String policySavePath) {
        ensureNativePtr();
        return updatePolicyNative(mNativePtr, policySavePath);
    }

    private void ensureNativePtr() {
        if (mNativePtr == 0L) {
            throw new RuntimeException("native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }

    native private long getPolicyProviderNative(long ptr);

    native private boolean updatePolicyNative(long ptr, String policySavePath);

    native private boolean updateConfigNative(long ptr, String configSavePath);
}
