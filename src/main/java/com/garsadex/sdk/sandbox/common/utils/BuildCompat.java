/*
 * Answers platform and install questions for the sandbox. It checks the API level against
 * Build.VERSION.SDK_INT and reads the preview SDK number, giving 0 on failure. Several feature
 * checks return fixed values. hasGarsadexSdk reads another installed app's manifest meta-data
 * through PackageManager. The methods are static and keep no state, so they can be called in any
 * order.
 */
package com.garsadex.sdk.sandbox.common.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.sdk.utils.SFLogN;

/**
 * 对于系统的版本兼容判断
 */
public class BuildCompat {

    public static boolean isFeatureC() {
        return true;
    }

    public static boolean isFeatureD() {
        return true;
    }

    /**
     * 是否为安卓9及以上版本系统
     * @return 返回是否大于等于Android 9
     */
    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isFeatureF() {
        return false;
    }

    /**
      * 是否为安卓10及以上版本系统
      * @return 返回是否大于等于Android 10
      */
    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * On a platform without PREVIEW_SDK_INT, reading the field fails with an Error rather than an
     * Exception, which is why the catch takes Throwable. A release build reports 0 as well, so 0
     * alone does not tell the two cases apart.
     */
    public static int getPreviewSdkInt() {
        try {
            return Build.VERSION.PREVIEW_SDK_INT;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean isFeatureG() { return false; }

    public static boolean isFeatureH() { return true; }

    public static boolean isFeatureI() { return true; }

    /**
     * A null packageManager or an empty package name returns false before any lookup, each with a
     * warning log.
     */
    public static boolean hasGarsadexSdk(PackageManager packageManager, String appPackageName) {
        if (packageManager == null) {
            SFLogN.warn2("BuildCompat", appPackageName + "not contain garsadex sdk.", "packageManager is null.");
            return false;
        }

        if (TextUtils.isEmpty(appPackageName)) {
            SFLogN.warn2("BuildCompat", "not contain garsadex sdk.", "appPackageName is empty.");
            return false;
        }
        try {
            ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
            // metaData is null when the package declares no meta-data at all, and that counts as
            // not integrated.
            Bundle mateData = applicationInfo.metaData;
            if (null == mateData) {
                SFLogN.warn2("BuildCompat", "not secure app", appPackageName + " not have garsadex sdk.");
                return false;
            }

            // 存在任何一个字段，都说明是接入了sdk的应用
            String hostData = applicationInfo.metaData.getString("host_data", null);
            String injectSdkVersion = applicationInfo.metaData.getString("com.garsadex.inject.easyapp_sdk_version", null);
            String garsadexSdkVersion = applicationInfo.metaData.getString("garsadex_sdk_version", null);

            SFLogN.info(
                    "BuildCompat",
                    "hostData: "
                            + hostData
                            + "  injectSdkVersion: "
                            + injectSdkVersion
                            + "  garsadexSdkVersion:"
                            + garsadexSdkVersion);
            // Any one of the three keys with a non-empty string value is enough. For example, only
            // garsadex_sdk_version set gives true, while keys present with empty values give
            // false.
            return !TextUtils.isEmpty(hostData) || !TextUtils.isEmpty(injectSdkVersion) || !TextUtils.isEmpty(
                    garsadexSdkVersion);

        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled or unknown package raises NameNotFoundException, which is logged, and
            // the method falls through to false.
            SFLogN.error2("BuildCompat", appPackageName + "not contain garsadex sdk.", "packageManager.getApplicationInfo error", e);
        }
        return false;
    }
}
