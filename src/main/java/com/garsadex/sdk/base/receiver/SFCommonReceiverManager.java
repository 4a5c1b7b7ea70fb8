/*
 * Singleton that registers broadcast receivers against one stored Context and keeps them in a
 * list, so they can be unregistered singly or all at once. init must run before any other call,
 * because registerReceiver, unregisterReceiver and unregisterAllReceiver throw a RuntimeException
 * while the context is null. Each registration wraps the caller's listener in a private receiver
 * that logs the action and forwards the broadcast. Calling destroy on that wrapper drops the
 * listener, so a later broadcast is only logged.
 */
package com.garsadex.sdk.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsadex.sdk.device.utils.RomUtils;
import com.garsadex.sdk.utils.SFLogN;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共广播监听事件管理类
 */
public class SFCommonReceiverManager {

    private static final String TAG = "SFCommonReceiverManager";

    /**
     * Set once by init and used for every register and unregister call.
     */
    private Context mContext = null;

    /**
     * 是否已经初始化，不重复初始化
     */
    private boolean mInit = false;

    /**
     * 所有注册监听广播
     */
    private List<SFCommonReceiver> mGlobalReceiverList = null;

    /**
     * 初始化公共广播
     *
     * @param mContext 上下文
     */
    public void init(Context mContext) {
        SFLogN.info(TAG, "init call.");
        // Only the first call stores a context; later calls are logged and ignored, even when they
        // pass a different context.
        if (!mInit) {
            mInit = true;
            this.mContext = mContext;
        }
    }

    /**
     * 注册广播
     *
     * @param filter   广播类型
     * @param listener 外部实现的接口
     * @return 返回广播对象，方便注销
     */
    public BroadcastReceiver registerReceiver(IntentFilter filter, SFCommonReceiverListener listener) {
        if (filter == null || listener == null) {
            throw new RuntimeException("params filter and listener cannot be null");
        }
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }

        SFCommonReceiver receiver = new SFCommonReceiver(listener);
        // When the version check passes, the three-argument overload with RECEIVER_EXPORTED is
        // used, so the receiver also accepts broadcasts sent by other apps.
        if (RomUtils.checkVersionAboveAndroid10()) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
        // Tracked here so unregisterAllReceiver can reach it; the same object is returned for use
        // with unregisterReceiver.
        mGlobalReceiverList.add(receiver);
        return receiver;
    }

    /**
     * 注销所有广播
     */
    public void unregisterAllReceiver() {
        //注销所有广播
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }

        // destroy runs before unregistering, so the listener is dropped even if unregister throws;
        // the catch logs the failure and continues with the remaining receivers.
        for (SFCommonReceiver item : mGlobalReceiverList) {
            try {
                item.destroy();
                mContext.unregisterReceiver(item);
            } catch (Exception e) {
                SFLogN.error2(TAG, "unregisterReceiver error", "", e);
            }
        }
        // Cleared after the loop whether or not any unregister call failed.
        mGlobalReceiverList.clear();
    }

    /**
     * 注销指定的广播
     *
     * @param receiver registerReceiver返回的广播对象
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }
        // If the context throws here (for example, for a receiver it never registered), the remove
        // below is skipped and the entry stays in the list.
        mContext.unregisterReceiver(receiver);
        mGlobalReceiverList.remove(receiver);
    }

    public interface SFCommonReceiverListener {
        void onReceive(Context context, Intent intent);
    }

    /**
     * Creates the list at construction, so it already exists before init is called.
     */
    private SFCommonReceiverManager() {
        mGlobalReceiverList = new ArrayList<SFCommonReceiver>();
    }

    private class SFCommonReceiver extends BroadcastReceiver {

        private SFCommonReceiverListener mListener;

        public SFCommonReceiver(SFCommonReceiverListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            SFLogN.info(TAG, "SFCommonReceiver onReceive call, action: " + intent.getAction());
            // mListener is null only after destroy, which unregisterAllReceiver calls.
            if (mListener != null) {
                mListener.onReceive(context, intent);
            } else {
                SFLogN.warn2(TAG, "SFCommonReceiver onReceive call, can not call mListener.", "mListener is null");
            }
        }

        public void destroy() {
            mListener = null;
        }

    }

    private static final class SFCommonReceiverManagerHolder {
        /**
         * Built when the holder class is first loaded, which happens on the first getInstance
         * call.
         */
        private static final SFCommonReceiverManager INSTANCE = new SFCommonReceiverManager();
    }

    public static SFCommonReceiverManager getInstance() {
        return SFCommonReceiverManagerHolder.INSTANCE;
    }

}
