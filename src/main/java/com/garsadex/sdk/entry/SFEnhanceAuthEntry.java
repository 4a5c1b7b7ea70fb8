/*
 * Wraps a native secondary-authentication handle held as a long pointer and forwards each public
 * call, with that pointer, to a matching native method. Every public method is synchronized on the
 * instance. Every one except destory first calls ensureNativePtr, so a zeroed handle raises a
 * RuntimeException instead of reaching native code. destory releases the native instance and
 * zeroes the pointer, so any later call fails that check.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;

import java.util.HashMap;

public class SFEnhanceAuthEntry {

	/**
	 * Not final because destory resets it to 0; it is read and written only inside synchronized
	 * methods.
	 */
	private long mNativePtr;

	public SFEnhanceAuthEntry(long mNativePtr) {
		this.mNativePtr = mNativePtr;

	}

	public synchronized void setAuthResultListener(SFAuthResultListener listener) {
		ensureNativePtr();
		setAuthResultListenerNative(mNativePtr, listener);
	}

	public synchronized void cancel() {
		ensureNativePtr();
		cancelNative(mNativePtr);
	}

	public synchronized boolean doSecondaryAuth(SFAuthType type, HashMap<String, String> pwdMap) {
		ensureNativePtr();
		// The enum reaches native code as its int value; a null type throws NullPointerException
		// before the native call.
		return doSecondaryAuthNative(mNativePtr, type.intValue(), pwdMap);
	}

	public synchronized void reGetRandCode(SFRegetRandCodeListener listener) {
		ensureNativePtr();
		reGetRandCodeNative(mNativePtr, listener);
	}

	public synchronized void reGetSmsCode(SFRegetSmsListener listener) {
		ensureNativePtr();
		reGetSmsCodeNative(mNativePtr, listener);
	}


	private void ensureNativePtr() {
		// Zero marks both a handle that was never initialized and one already released by destory.
		if (0 == mNativePtr) {
			throw new RuntimeException("native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
		}
	}

	public synchronized void destory()
	{
		// Guarding on zero makes repeated destory calls do nothing after the first.
		if(mNativePtr != 0)
		{
			destoryInstanceNative(mNativePtr);
			mNativePtr = 0;
		}

	}

	private native void setAuthResultListenerNative(long nativePtr, Object iSFEnhanceAuthCallback);
	private native void cancelNative(long nativePtr);
	private native boolean doSecondaryAuthNative(long nativePtr, int type,HashMap<String, String> pwdMap);
	private native void reGetRandCodeNative(long nativePtr, Object callback);
	private native void reGetSmsCodeNative(long nativePtr, Object callback);
	private native void destoryInstanceNative(long nativePtr);
}
