/*
 * A single instance that coordinates the SSO components. init runs once with the application and a
 * data provider, and substitutes a default provider when none is given. It then initializes
 * SSOConfig, SSOMonitor and other components. Later calls check mInit and do nothing until init
 * has finished. notifyOnSsoInfoUpdated fetches SSO scripts from the provider, picks the phone or
 * pad script for the current platform and hands it to SSOMonitor, keyed by app id. The mode field
 * records whether the app is in playback or recording mode.
 */
package com.garsadex.sdk.sso;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.garsadex.sdk.sso.Garsadex_m.Garsadex_b;
import com.garsadex.sdk.sso.Garsadex_m.Garsadex_c;
import com.garsadex.sdk.sso.Garsadex_o.Garsadex_d;
import com.garsadex.sdk.sso.adapter.ISsoDataProvider;
import com.garsadex.sdk.sso.constants.SsoConsts;
import com.garsadex.sdk.sso.web.Garsadex_j;
import com.garsadex.sdk.utils.SFLogN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class SSOInfoManager {
    private static final String TAG = "SSOInfoManager";
    private static final String EMPTY_SSOINFO = "[]";

    /**
     * Null until init; SSOConfig and SSOClient reach it through getDataProvider.
     */
    private ISsoDataProvider mDataProvider;

    private boolean mInit;
    private Context mAppContext;

    /**
     * Starts in playback mode; only updateAppSsoMode changes it.
     */
    private SsoConsts.AppSsoMode mCurrentMode =  SsoConsts.AppSsoMode.MODE_PLAYBACK;

    private SSOInfoManager() {
        mInit = false;
    }

    public static SSOInfoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM runs the holder's class initialization once, on the first getInstance call, so
     * concurrent first calls get the same instance.
     */
    private static final class InstanceHolder {
        static final SSOInfoManager INSTANCE = new SSOInfoManager();
    }

    public void checkToInstallWebViewHook() {
        SFLogN.info(TAG, "checkToInstallWebViewHook call start.");
        if (!mInit) {
            SFLogN.warn2(TAG, "checkToInstallWebViewHook call, can not install webview hook.",
                    "SSOInfoManager not init, should waite init.");
            return;
        }
        if (!mDataProvider.webViewSsoEnabled()) {
            SFLogN.warn2(TAG, "checkToInstallWebViewHook call, can not install webview hook.",
                    "webview sso enable is false");
            return;
        }
        boolean isRecording = SSOMonitor.getInstance().isRequestRestartRecording();
        boolean hasWebControl = SSOMonitor.getInstance().hasRecodeWebControl();
        SFLogN.info(TAG, "checkToInstallWebViewHook call, "
                + "isRecordingMode: " + isRecording
                + "  hasWebControl: " + hasWebControl);
        // The WebView hook is installed only when a recording restart was requested or a recorded
        // web control exists; otherwise nothing is installed.
        if (isRecording || hasWebControl) {
            Garsadex_j.Garsadex_d().Garsadex_e();
            return;
        }
        SFLogN.info(TAG, "checkToInstallWebViewHook call end, not install webview hook.");
    }

    /**
     * 初始化
     */
    public void init(Application app, ISsoDataProvider dataProvider) {
        SFLogN.info(TAG, "init call.");
        // A second init is ignored, so the first provider and context stay in place even if a
        // different provider is passed.
        if (mInit) {
            SFLogN.info(TAG, "is init, can not re init");
            return;
        }
        // Uses the application itself when it reports no application context.
        mAppContext = app.getApplicationContext() == null ? app : app.getApplicationContext();
        if (dataProvider == null) {
            SFLogN.warn2(TAG, "init call, will new DefaultSsoDataProvider.", "param dataProvider is null");
            dataProvider = new com.garsadex.sdk.sso.adapter.Garsadex_a();
        }
        // Must be set before SSOConfig.init, which reads the provider back through
        // getInstance().getDataProvider().
        this.mDataProvider = dataProvider;
        SSOConfig.init(mAppContext);
        com.garsadex.sdk.sso.Garsadex_i.Garsadex_a.Garsadex_a(app);
        SSOMonitor.getInstance().init(app);
        com.garsadex.sdk.sso.Garsadex_l.Garsadex_f.Garsadex_a();
        // Set last, so the init gates stay closed if any step above throws.
        mInit = true;
    }

    /**
     * 通知控制层重新开启录屏
     */
    public void requestRestartRecording() {
        SSOMonitor.getInstance().setRequestRestartRecording(true);
    }

    /**
     * 通知控制层用户注销
     */
    public void notifyOnAuthLogout() {
        if (!mInit) {
            SFLogN.warn2(TAG, "notifyOnAuthLogout skipped",
                    "SSOInfoManager not init, should wait init.");
            return;
        }
        SSOMonitor.getInstance().notifyOnAuthLogout();
    }

    /**
     * 通知webview控制层sso信息更新
     */
    public void notifyOnSsoInfoUpdated() {
        if (!mInit) {
            SFLogN.warn2(TAG, "notifyOnAuthLogout skipped",
                    "SSOInfoManager not init, should wait init.");
            return;
        }
        SFLogN.info(TAG, "notifyOnSsoInfoUpdated call, ssoEnabled: " + mDataProvider.ssoEnabled());
        // Scripts are fetched and sent to SSOMonitor only while the provider reports SSO enabled.
        if (mDataProvider.ssoEnabled()) {
            SSOMonitor.getInstance().notifyOnSsoInfoUpdated(getSSOInfo());
        }
    }

    /**
     * 获得SSO数据
     */
    private Garsadex_b getSSOInfo() {
        String defaultAppId = SSOConfig.getString(SSOConfig.KEY_APP_ID);
        // The map holds one entry, keyed by the default app id. The loop converts each entry's
        // script string with Garsadex_d.Garsadex_a into the list stored under the same key.
        Map<String, String> mapSkip = new HashMap<String, String>();
        mapSkip.put(defaultAppId, ssoSyncGetSsoInfo());
        HashMap<String, ArrayList<Garsadex_c>> mapAll = new HashMap<String, ArrayList<Garsadex_c>>();
        Iterator<Entry<String, String>> iter = mapSkip.entrySet().iterator();
        Entry<String, String> appEntry;
        while (iter.hasNext()) {
            appEntry = iter.next();
            mapAll.put(appEntry.getKey(), Garsadex_d.Garsadex_a(appEntry.getValue()));
        }

        return new Garsadex_b(mapSkip, mapAll);
    }

    /**
     * 获得应用信息同步
     */
    private String ssoSyncGetSsoInfo() {

        String response = mDataProvider.ssoGetSsoInfo();
        SFLogN.info(TAG, "ssoSyncGetSsoInfo response length: " + response.length());
        try {
            JSONObject jsonObj = new JSONObject(response);
            String padScript = jsonObj.getString("ssoPad");
            String phoneScript = jsonObj.getString("ssoPhone");

            // Prefers the script for the current platform unless it is empty or "[]", and then
            // returns the other one, which may itself be empty. Example: on a phone with ssoPhone
            // "[]" and a non-empty ssoPad, the pad script is returned.
            if (SSOConfig.VALUE_PHONE.equals(SSOConfig.getString(SSOConfig.KEY_PLATFORM))) {
                SFLogN.info(TAG, "current platform is phone");
                if (!TextUtils.isEmpty(phoneScript) && !EMPTY_SSOINFO.equals(phoneScript)) {
                    return phoneScript;
                } else {
                    return padScript;
                }
            } else {
                SFLogN.info(TAG, "current platform is pad");
                if (!TextUtils.isEmpty(padScript) && !EMPTY_SSOINFO.equals(padScript)) {
                    return padScript;
                } else {
                    return phoneScript;
                }
            }
        } catch (Exception e) {
            // Invalid JSON, or a missing ssoPad or ssoPhone key, yields "".
            SFLogN.error2(TAG, "ssoSyncGetSsoInfo fail", "JSONObject error", e);
            return "";
        }
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public ISsoDataProvider getDataProvider() {
        return mDataProvider;
    }

    public void updateAppSsoMode(SsoConsts.AppSsoMode mode) {
        mCurrentMode = mode;
    }

    public boolean appIsRecordingMode(){
        return mCurrentMode == SsoConsts.AppSsoMode.MODE_RECORDING;
    }
}
