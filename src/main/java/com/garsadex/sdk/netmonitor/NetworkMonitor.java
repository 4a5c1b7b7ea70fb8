/*
 * Keeps one process-wide broadcast receiver for connectivity and WiFi state broadcasts, and lets
 * callers add or remove listeners on it. init must run before any register call: until then, and
 * again after release, every register and unregister method returns false because no receiver
 * exists. Each release discards the receiver, so listeners added earlier are not carried over to
 * the receiver that the next init creates.
 */
package com.garsadex.sdk.netmonitor;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.device.utils.RomUtils;
import com.garsadex.sdk.utils.SFLogN;

/**
 * @className: NetworkMonitor
 * @classDescription: 网络监听接口，监听网络变化和WiFi状态变化
 */
public class NetworkMonitor {

    private Context mContext;
    private NetworkMonitorReceiver mReceiver = null;

    /**
     * The holder class is loaded on the first call, so the single instance is created lazily
     * without any locking.
     */
    public static final NetworkMonitor getInstance() {
        return NetworkMonitor.SingletonHolder.INSTANCE;
    }

    private NetworkMonitor() {
    }

    /**
     * The context argument is not used; the context comes from GarsadexCore. A second call while a
     * receiver is registered only refreshes mContext and registers nothing new.
     */
    public void init(Context context) {
        GarsadexCore.getInstance();
        mContext = GarsadexCore.getContext();
        if (mReceiver == null) {
            mReceiver = new NetworkMonitorReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            //Android 10
            if (RomUtils.checkVersionAboveAndroid10()) {
                // On Android 10 or above, as RomUtils reports it, the receiver is registered with
                // the exported flag; older versions use the two-argument form.
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
        }
    }

    /**
     * Nulling mReceiver lets a later init register a fresh receiver and makes register calls fail
     * until then; a second release skips unregistering because the receiver is already null.
     */
    public void release(Context context) {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        this.mContext = null;
    }

    /**
     * 取消注册一个网络状态监听器
     */
    public boolean unregisterNetworkListener(NetworkListener listener) {
        if (null == listener || mReceiver == null) {
            SFLogN.error("NetworkMonitor",
                    "Unregister network monitor fail, NetworkListener is null");
            return false;
        }
        // The boolean result comes back from the receiver unchanged.
        return mReceiver.unregisterNetworkListener(listener);
    }

    /**
     * 注册一个网络状态监听器,当网络发生变化时回调listener的onNetworkChanged()
     */
    public boolean registerNetworkListener(NetworkListener listener) {
        if (null == listener || mReceiver == null) {
            SFLogN.error("NetworkMonitor",
                    "Register network monitor fail, NetworkListener is null");
            return false;
        }
        return mReceiver.registerNetworkListener(listener);
    }

    /**
     * 取消注册被监听WiFi变化事件
     */
    public boolean unregisterWiFiListener(WiFiStateListener listener) {
        if (null == listener || mReceiver == null) {
            SFLogN.error("NetworkMonitor",
                    "Unregister wifi change listener fail, WiFiStateListener is null");
            return false;
        }
        return mReceiver.unregisterWiFiListener(listener);
    }

    /**
     * 注册监听WiFi变化事件
     */
    public boolean registerWiFiListener(WiFiStateListener listener) {
        if (null == listener || mReceiver == null) {
            SFLogN.error("NetworkMonitor",
                    "Register wifi change listener fail, WiFiStateListener is null");
            return false;
        }
        return mReceiver.registerWiFiListener(listener);
    }

    // 网络状态变化事件监听
    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo networkInfo, boolean isAuthEnd);
    }

    public interface WiFiStateListener {

        void onWiFiChanged(int oldState, int state, NetworkInfo networkInfo);
    }

    private static class SingletonHolder {

        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

}
