/*
 * A process-wide static key-value store for SSO settings. init reads the data provider that
 * SSOInfoManager already holds, and records the app id, the platform (pad or phone), a config
 * directory path and the request version. Other classes then read values by key, for example the
 * SSO token that SSOClient stores and sends.
 */
package com.garsadex.sdk.sso;

import android.content.Context;

import com.garsadex.sdk.sso.activity.utils.UIHelper;
import com.garsadex.sdk.sso.adapter.ISsoDataProvider;
import com.garsadex.sdk.utils.SFLogN;

import java.io.File;
import java.util.HashMap;

/**
 * 配置信息
 */
public final class SSOConfig {
    private static final String TAG = "SSOConfig";

    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_CONFIG_DIR = "config_dir";
    public static final String KEY_SSO_TOKEN = "sso_token";
    public static final String KEY_VPN_URL = "vpn_url";
    public static final String KEY_RECORD_URL = "record_url";
    public static final String KEY_RANDCODE = "rand_code";
    public static final String KEY_TWFID = "twf_id";
    public static final String KEY_BACK_IMAGE = "back_image";
    public static final String KEY_VERSION = "version";

    public static final String VALUE_PHONE = "phone";
    public static final String VALUE_PAD = "pad";

    public static final int VERSION_SSO_REQUEST_PROXY = 1;
    public static final int VERSION_SSO_REQUEST_NORMAL = 2;

    public static final String CHARSET = "utf-8";

    /**
     * Values are mixed types: the version is an Integer and the rest are Strings, so getString
     * returns "" for KEY_VERSION.
     */
    private static HashMap<String, Object> mSSOConfig = new HashMap<String, Object>();

    private static final String CONFIG_DIR = ".easyapp_sso";

    private static boolean mInitOk = false;
    private static boolean mSSOEnable = false;

    public static void init(Context ctx) {
        // Needs SSOInfoManager to hold a provider already; SSOInfoManager.init sets it before
        // calling here.
        ISsoDataProvider sdp = SSOInfoManager.getInstance().getDataProvider();

        mSSOEnable = sdp.ssoEnabled();
        SFLogN.info(TAG, "sso enable:" + mSSOEnable);

        mSSOConfig.put(KEY_APP_ID, sdp.getAppId());

        if (UIHelper.isTablet(ctx)) {
            mSSOConfig.put(KEY_PLATFORM, VALUE_PAD);
        } else {
            mSSOConfig.put(KEY_PLATFORM, VALUE_PHONE);
        }

        // Only a path is built and recorded; nothing here creates the directory.
        File configDir = new File(ctx.getFilesDir(), CONFIG_DIR);
        mSSOConfig.put(KEY_CONFIG_DIR, configDir.getAbsolutePath());
        mSSOConfig.put(KEY_VERSION, VERSION_SSO_REQUEST_NORMAL);
        mInitOk = true;
    }

    public static void setSSOVersion(int version) {
        mSSOConfig.put(KEY_VERSION, version);
    }

    /**
     * Returns VERSION_SSO_REQUEST_NORMAL (2) when no version was stored. The cast expects the
     * Integer put by init or setSSOVersion.
     */
    public static int getSSOVersion() {
        Object version = mSSOConfig.get(KEY_VERSION);
        if (version == null) {
            return VERSION_SSO_REQUEST_NORMAL;
        } else {
            return (Integer) version;
        }
    }

    public static void putString(String key, String value) {
        mSSOConfig.put(key, value);
    }

    /**
     * Returns "" both when the key is absent and when its value is not a String, so callers cannot
     * tell these apart from an empty value.
     */
    public static String getString(String key) {
        Object obj = mSSOConfig.get(key);
        if (obj == null) {
            return "";
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        return "";
    }

    public static void setRandcode(String randcode) {
        mSSOConfig.put(KEY_RANDCODE, randcode);
    }

    public static void setRecordUrl(String url) {
        mSSOConfig.put(KEY_RECORD_URL, url);
    }

    /**
     * Becomes true only after every step of init has run.
     */
    public static boolean initOK() {
        return mInitOk;
    }

    public static boolean isSSOEnable() {
        return mSSOEnable;
    }
}
