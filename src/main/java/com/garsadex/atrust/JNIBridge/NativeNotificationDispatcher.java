/*
 * Routes push-notification calls between native code and a pluggable push agent through one shared
 * singleton. Badge, token, notification-switch and registration calls forward to the agent set by
 * configPushAgent. When no agent is set, each one logs a warning and does nothing or returns 0, ""
 * or false, so configPushAgent must be called first for them to have any effect. Events travel the
 * other way through the static notify method, which hands them to the single listener stored by
 * registerListener. The native methods are implemented outside Java.
 */
package com.garsadex.atrust.JNIBridge;

import com.garsadex.sdk.utils.SFLogN;

public class NativeNotificationDispatcher<T extends IPushAgent> {

    private static final String TAG = "NativeNotificationDispatcher";

    private NotifyListener mListener;

    private T mPushAgent;

    private NativeNotificationDispatcher() {}

    /**
     * Shared guard for every forwarding method; it logs and returns false instead of throwing, so
     * callers fall back to their default result.
     */
    private boolean isConfigAgent() {
        if (mPushAgent == null) {
            SFLogN.warn2(TAG, "PushAgent`s method called failed", "PushAgent set nothing, we should config PushAgent");
            return false;
        }
        return true;
    }

    /**
     * The holder class delays creating the singleton until getInstance first runs, and class
     * initialization makes that happen once. The raw type means configPushAgent on the returned
     * instance accepts any IPushAgent.
     */
    private static class InstanceHolder {
        private static final NativeNotificationDispatcher INSTANCE = new NativeNotificationDispatcher<IPushAgent>();
    }

    public static NativeNotificationDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 通知监听者事件
     */
    public static boolean notify(String eName, String title, String content, boolean bForeground) {
        // Static so native code can call it without an instance; it reads the singleton's listener
        // and returns true only when a listener was present and onEvent ran, otherwise it logs and
        // returns false.
        NotifyListener listener = NativeNotificationDispatcher.getInstance().mListener;
        if (listener != null) {
            listener.onEvent(eName, title, content, bForeground);
            return true;
        } else {
            SFLogN.info(TAG, "listeners is Empty");
        }
        return false;
    }

    /**
     * 清除系统通知栏推送消息
     */
    public void clearNotifationMessage() {
        if (isConfigAgent()) mPushAgent.clearNotifationMessage();
    }

    /**
     * 获取桌面图标未读消息个数
     */
    public int getBadgeNum() {
        // With no agent this yields 0, so callers cannot tell an empty badge from a missing agent.
        if (isConfigAgent()) return mPushAgent.getBadgeNum();
        return 0;
    }

    /**
     * 获取设备的PushToken
     */
    public String getPushToken() {
        if (isConfigAgent()) return mPushAgent.getPushToken();
        return "";
    }

    /**
     * 用以获取系统的推送通知是否开启
     */
    public boolean isSysNotificationEnabled() {
        if (isConfigAgent()) return mPushAgent.isSysNotificationEnabled();
        return false;
    }

    /**
     * 打开系统通知页面
     */
    public void launchSysNotificationPage() {
        if (isConfigAgent()) mPushAgent.launchSysNotificationPage();
    }

    /**
     * 注册监听推送事件的回调
     * 
     */
    public void registerListener(NotifyListener listener) {
        // Only one listener is kept: each call replaces the previous one, and passing null stops
        // delivery so that notify returns false.
        synchronized (this) {
            mListener = listener;
        }
    }

    /**
     * 主动注册推送
     */
    public void registerUPush() {
        if (isConfigAgent()) mPushAgent.registerUPush();
    }

    /**
     * 设置桌面图标未读消息个数
     * 
     * @param num 桌面图标未读消息个数
     */
    public void setBadgeNum(int num) {
        if (isConfigAgent()) mPushAgent.setBadgeNum(num);
    }

    /**
     * 打开/关闭 推送通知开关
     * 
     * @param enable 是否开启
     */
    public void setPushNotificationEnable(boolean enable) {
        if (isConfigAgent()) mPushAgent.setPushNotificationEnable(enable);
    }

    /**
     * 推送通知被点击
     * 
     * @param pushId 推送消息的id
     * @param category 消息的分类
     * @param title 推送标题
     * @param extra 携带的附加值
     */
    public native void notifyClickedEvent(String pushId, String category, String title, int n, String extra);

    /**
     * 推送通知开关信息
     * 
     * @param enabled PUSH标志
     * @param sysEnabled 系统通知是否开启
     */
    public native void notifyPushEnableEvent(boolean enabled, boolean sysEnabled);

    /**
     *  收到推送消息
     * 
     * @param category 消息的分类
     * @param title 推送标题
     */
    public native void notifyReceivedEvent(String category, String title, int n);

    /**
     * 设置token值
     */
    public native void setPushToken(String token);

    public interface NotifyListener {

        /**
         * 分发app推送事件
         * 
         * @param eName 事件名
         * @param title 通知bar标题
         * @param content 通知bar内容
         * @param foreground 是否在前台
         */
        void onEvent(String eName, String title, String content, boolean foreground);
    }

    /**
     * Sets or replaces the agent used by every forwarding method; passing null makes them all fall
     * back to their defaults again.
     */
    public void configPushAgent(T agent) {
        this.mPushAgent = agent;
    }
}
