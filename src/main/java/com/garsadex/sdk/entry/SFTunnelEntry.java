/*
 * Controls a native tunnel through one handle: three setters hand listener objects to native code,
 * and startTunnel and stopTunnel drive the tunnel. All methods lock on the instance and throw if
 * the handle is zero. The Java side holds no state besides the handle and enforces no call order.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFTunnelControlListener;
import com.garsadex.sdk.base.SFTunnelExitListener;
import com.garsadex.sdk.base.interval.TunnelStatusListener;

public class SFTunnelEntry {
    private final long mNativePtr;

    public SFTunnelEntry(long ptr) {
        mNativePtr = ptr;
    }

    /**
     * 设置隧道控制回调
     */
    synchronized public void setTunnelControlListener(SFTunnelControlListener listener) {
        ensureNativePtr();
        setTunnelControlListenerNative(mNativePtr, listener);
    }

    /**
     * Listeners cross to native as Object, so the typed public setter is the only place the
     * listener type is enforced.
     */
    native private void setTunnelControlListenerNative(long ptr, Object listener);

    /**
     * 设置隧道退出监听
     */
    synchronized public void setTunnelExitListener(SFTunnelExitListener listener) {
        ensureNativePtr();
        setTunnelExitListenerNative(mNativePtr, listener);
    }

    native private void setTunnelExitListenerNative(long ptr, Object listener);

    /**
     * 设置隧道状态监听
     */
    synchronized public void setTunnelStateListener(TunnelStatusListener listener) {
        ensureNativePtr();
        // The state listener is registered through setTunnelListenerNative.
        setTunnelListenerNative(mNativePtr, listener);
    }

    native private void setTunnelListenerNative(long ptr, Object listener);

    /**
     * Start and stop share the instance lock with the setters, so on one object a listener change
     * cannot interleave with a start or stop.
     */
    synchronized public void startTunnel() {
        ensureNativePtr();
        startTunnelNative(mNativePtr);
    }

    native private void startTunnelNative(long ptr);

    synchronized public void stopTunnel() {
        ensureNativePtr();
        stopTunnelNative(mNativePtr);
    }

    native private void stopTunnelNative(long ptr);

    private void ensureNativePtr() {
        if (mNativePtr == 0L) {
            throw new RuntimeException("native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }
}
