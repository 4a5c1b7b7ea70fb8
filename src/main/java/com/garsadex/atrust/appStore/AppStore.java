/*
 * Launches, installs and inspects apps described by JSON, through one singleton. launchApp reads
 * packageID and appType and picks a route: types 1, 2 and 4 start the package's launcher activity,
 * type 3 opens its url through a browser manager class found by reflection, and any other type
 * returns false. installApp records the package-to-id pair in a map that getAppIds exposes, then
 * hands the file path to the installer. Signature information saved by saveBeforeHookSignInfos is
 * returned by getSignInfo in place of a fresh lookup. The static getString and getInt helpers
 * return the given default on empty input or JSON errors.
 */
package com.garsadex.atrust.appStore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.garsadex.atrust.SdpLog.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * | 1: wrap应用|2:sdk应用|3：h5应用|4:通用app |
 */

public class AppStore {
    /**
     * Holder idiom: the singleton is built on first getInstance call, once, by class
     * initialization.
     */
    private static final class InstanceHolder {
        static final AppStore INSTANCE = new AppStore();
    }

    public static AppStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final String TAG = "AppStore";

    public static final String APPSTORE_UNINSTALL = "appStoreEvent|uninstall";

    public static final String APPSTORE_REFRESH = "appStoreEvent|refresh";
    
    public static final String APPSTORE_INSTALL_RESULT = "appStoreEvent|installResult";

    private static final String JSON_DEFAULT_STRING_VALUE = "";

    private static final String JSON_KEY_PACKAGE_ID = "packageID";

    private static final String JSON_KEY_APP_TYPE = "appType";

    private static final String JSON_KEY_H5_URL = "url";

    private static final int TYPE_NONE = 0;

    public static final String LAUNCH_REASON_K_LAUNCH_LOGIN_BACK = "kLaunchLoginBack";

    /**
     * 应用包装后的应用
     */
    
    private static final int TYPE_WRAPAPP = 1;
    /**
     * sdk应用
     */
    private static final int TYPE_SDKAPP = 2;
    /**
     * H5应用
     */
    private static final int TYPE_H5APP = 3;
    private static final int TYPE_GENERALAPP = 4;

    /**
     * Set by saveBeforeHookSignInfos; while it is non-null, getSignInfo returns it and ignores its
     * path argument.
     */
    private ArrayList<String> mBeforeHookSignInfos;

    /**
     * Maps package name to the id from installApp's JSON; installing the same package again
     * overwrites the id.
     */
    private Map<String, String> mAppIds = new HashMap<String, String>();
    
    /**
     * Parses the whole string on each call; an empty json or a null key returns def without
     * logging, while malformed JSON, a missing key or a non-integer value logs and returns def.
     * Example: ("{\"appType\":3}", "appType", 0) gives 3, and ("{}", "appType", 0) gives 0.
     */
    public static int getInt(String json, String key, int def) {
        if (!TextUtils.isEmpty(json) && key != null) {
            try {
                return new JSONObject(json).getInt(key);
            } catch (JSONException e) {
                Log.e(TAG, "Error,", e);

            }
        }
        return def;
    }

    /**
     * Builds a MAIN/LAUNCHER intent limited to the package and pins it to the first matching
     * activity; if nothing matches, it falls back to the package manager's launch intent and
     * returns null only when that is missing too.
     */
    private Intent getLaunchIntent(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveInfoList.isEmpty()) {
            intent.setComponent(new ComponentName(resolveInfoList.get(0).activityInfo.packageName,
                    resolveInfoList.get(0).activityInfo.name));
        } else {
            Log.w(TAG, "queryIntentActivities ret empty.will try getLaunchIntentForPackage");
            // The fallback replaces the intent built above, so its category and target come from
            // the package manager instead.
            intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Log.w(TAG, "getLaunchIntent failed, getLaunchIntentForPackage ret null");
                return null;
            }
        }
        return intent;
    }

    /**
     * Same input checks as getInt; parse errors log here, while a missing key is logged by the
     * JSONObject overload, and both yield def.
     */
    public static String getString(String json, String key, String def) {
        if (!TextUtils.isEmpty(json) && key != null) {
            try {
                return getString(new JSONObject(json), key, def);
            } catch (JSONException e) {
                Log.e(TAG, "Error,", e);
            }
        }
        return def;
    }

    /**
     * 启动一般应用
     */
    private boolean launchGeneralApp(Context context, String packageName) {
        // Any exception from resolving or starting the activity, such as no activity handling the
        // intent, is logged and reported as false.
        try {
            Intent intent = getLaunchIntent(context, packageName);
            if (intent == null) {
                Log.w(TAG, "launchGeneralApp failed.intent is null");
                return false;
            }

            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "launch failed: " + packageName, e);
        }
        return false;
    }

    /**
     * 启动H5应用
     */
    private boolean launchH5App(Context context, String packageID, String url) {
        // Passes an empty param string and uses the package id as the last argument of
        // launchH5Page.
        return launchH5Page(context, url, "", packageID);
    }

    /**
     * 安装应用
     */
    public boolean installApp(Context context, String appInfo, boolean isSaveFile) {

        // id, packageID and destinationFilePath are all required; if any is missing, JSONException
        // is logged and false returned before the map is touched.
        try {
            JSONObject appInfoJson = new JSONObject(appInfo);
            String id = appInfoJson.getString("id");
            String packageName = appInfoJson.getString("packageID");
            String filePath = appInfoJson.getString("destinationFilePath");
            // The id is stored before installation starts, so it stays in the map even if the
            // installer returns false.
            mAppIds.put(packageName, id);
            return com.garsadex.atrust.appStore.installer.Garsadex_a.Garsadex_a(context, filePath, isSaveFile);
        } catch (JSONException e) {
            Log.e("AppStore", "installApp failed!", e);
        }
        return false;
    }

    /**
     * 启动函数
     */
    public boolean launchApp(Context context, String appInfo) {
        // A missing packageID becomes ""; a missing or invalid appType becomes 0, which reaches
        // the default branch and returns false. Example: {"appType":3,"packageID":"p","url":"u"}
        // leads to launchH5App(context, "p", "u").
        String packageId = getString(appInfo, JSON_KEY_PACKAGE_ID, JSON_DEFAULT_STRING_VALUE);
        int appType = getInt(appInfo, JSON_KEY_APP_TYPE, TYPE_NONE);
        Log.i(TAG, appInfo);
        /* 下面SDK应用走的是标准流程，或者是wrap的应用，那么是走的是通用启动流程。*/
        switch (appType) {
            case TYPE_WRAPAPP:
            case TYPE_SDKAPP:
                return launchGeneralApp(context, packageId);
            case TYPE_H5APP:
                String url = getString(appInfo, JSON_KEY_H5_URL, JSON_DEFAULT_STRING_VALUE);
                return launchH5App(context, packageId, url);
            // Type 4 follows the same launcher route as types 1 and 2.
            case TYPE_GENERALAPP:
                return launchGeneralApp(context, packageId);
            default:
                return false;
        }

    }

    /**
     * 启动H5页面
     */
    public boolean launchH5Page(Context context, String url, String param, String packageID) {
        try {
            // The browser manager is found by name at runtime, so if the class or its
            // openH5Page(Context, String, String, String) method is absent, the exception is
            // caught and false returned.
            Class mgrClass = Class.forName("com.garsadex.atrust.browser." + "H5BrowserManger");
            Method method = mgrClass.getMethod("openH5Page",
                    new Class[]{Context.class, String.class, String.class, String.class});

            // The null receiver means openH5Page is called as a static method; true only means the
            // call returned without throwing.
            method.invoke(null, new Object[]{context, url, param, packageID});
            return true;
        } catch (Exception e) {
            Log.e(TAG, "launch failed: " + url + ":" + param + ":" + packageID, e);
        }
        return false;
    }

    public void saveBeforeHookSignInfos(Context context, String path) {
        // Stores whatever the helper returns for this path with "SHA256"; a null result leaves
        // getSignInfo calling the helper each time.
        mBeforeHookSignInfos = Garsadex_a.Garsadex_a(context, path, "SHA256");
    }

    private AppStore() {
    }

    /**
     * Returns the saved list when present, otherwise calls the same helper with this path and
     * "SHA256" without storing the result.
     */
    public ArrayList<String> getSignInfo(Context context, String path) {
        if (mBeforeHookSignInfos != null) {
            return mBeforeHookSignInfos;
        }
        return Garsadex_a.Garsadex_a(context, path, "SHA256");
    }

    /**
     * Here the key must be non-empty, while the string-json overload only rejects null; a null obj
     * returns def.
     */
    public static String getString(JSONObject obj, String key, String def) {
        if (obj != null && !TextUtils.isEmpty(key)) {
            try {
                return obj.getString(key);
            } catch (JSONException e) {
                Log.e(TAG, "Error,", e);
            }
        }

        return def;
    }

    /**
     * Like the JSONObject getString: a null obj or empty key returns def, and a missing or
     * non-integer value logs and returns def.
     */
    public static int getInt(JSONObject obj, String key, int def) {
        if (obj != null && !TextUtils.isEmpty(key)) {
            try {
                return obj.getInt(key);
            } catch (JSONException e) {
                Log.e(TAG, "Error,", e);
            }
        }

        return def;
    }

    /**
     * Returns the stored map itself, so changes made by callers alter the recorded ids.
     */
    public Map<String, String> getAppIds() {
        return mAppIds;
    }

}
