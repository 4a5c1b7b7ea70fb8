/*
 * Holds one externally supplied share-log manager and forwards share requests to it, doing nothing
 * until one is set.
 */
package com.garsadex.sdk.netruletoast;

import android.app.Activity;

import com.garsadex.sdk.utils.SFLogN;

/**
 * 应用注册分享日志管理类（内部）
 */
public class SFSdkAppShareLogs {

    private ISdkShareLogManager mSdkShareLogManager;
    private final String TAG = "SFSdkAppShareLogs";

    public static SFSdkAppShareLogs getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The constructor is public, so any instance other than the singleton keeps its own manager.
     */
    public SFSdkAppShareLogs() {
    }

    /**
     * 由外部设置 ISdkShareLogManager 对象
     */
    public void setShareLogManager(ISdkShareLogManager manager) {
        SFLogN.info(TAG, "setShareLogManager success");
        this.mSdkShareLogManager = manager;
    }

    /**
     * 分享应用日志
     */
    public void shareFile(Activity activity) {
        // Reading the field once makes the null check and the call use the same reference; with no
        // manager set, nothing happens.
        ISdkShareLogManager manager = this.mSdkShareLogManager;
        if (manager != null) {
            manager.shareFile(activity);
        }
    }

    public ISdkShareLogManager getSdkShareLogManager() {
        return mSdkShareLogManager;
    }

    private static class SingletonHolder {

        static final SFSdkAppShareLogs INSTANCE = new SFSdkAppShareLogs();
    }
}
