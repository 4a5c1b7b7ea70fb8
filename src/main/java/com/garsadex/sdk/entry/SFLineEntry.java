/*
 * Wraps a native line-selection handle and passes the stored pointer to native cancel and
 * start-selection calls under the instance lock. The pointer is final, so a zero from the
 * constructor makes every call throw.
 */
package com.garsadex.sdk.entry;

public class SFLineEntry {
	private final long mNativePtr;

	public SFLineEntry(long mNativePtr) {
		this.mNativePtr = mNativePtr;
	}

	public synchronized void cancel() {
		ensureNativePtr();
		cancelNative(mNativePtr);
	}

	public synchronized void startSelectLine(String strRouteStamp) {
		ensureNativePtr();
		startSelectLineNative(mNativePtr,strRouteStamp);
	}

	private void ensureNativePtr() {
		if (0 == mNativePtr) {
			throw new RuntimeException("native引用为空! 可能原因\n1.您未初始化(请初始化)\n2.初始化失败(检查初始化时传入参数是否正确)");
		}
	}

	private native void cancelNative(long ptr);
 	private native void startSelectLineNative(long ptr,String strRouteStamp);
}
