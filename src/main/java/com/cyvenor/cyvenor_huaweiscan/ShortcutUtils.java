/*
 * Creates and detects home-screen shortcuts that reopen the calling activity with a "type" value
 * of "SCANCODE". Below API 25 it goes through the launcher: it sends an install broadcast to
 * create a shortcut and queries the favorites provider, whose URI getAuthority picks by API level,
 * to detect one. From API 25 it uses ShortcutManager and matches existing shortcuts by short
 * label. In both paths the shortcut name is the key for the existence check, so addShortcut
 * returns early when a shortcut with that name is found.
 */
package com.cyvenor.cyvenor_huaweiscan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class ShortcutUtils {
    private static final String TAG = "ShortcutUtils";

    /**
     * 添加快捷方式
     */
    public static void addShortcut(Activity activity, String name, Bitmap icon) {
        // The launch intent targets the caller's own activity class, so tapping the shortcut
        // reopens that activity.
        Intent launchintent = new Intent(Intent.ACTION_MAIN);
        launchintent.setClassName(activity, activity.getClass().getName());
        launchintent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchintent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        launchintent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            if (isShortCutExist(activity, name)) {
                Log.w(TAG, "shortcut already exist.");
                return;
            }
            // Legacy path: the launcher builds the shortcut from this broadcast, and the "type"
            // extra goes on the broadcast itself, not on the launch intent.
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // 快捷方式名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            shortcut.putExtra("type", "SCANCODE");
            shortcut.putExtra("duplicate", false); // 不允许重复创建

            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);// 快捷方式的图标
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchintent);// 快捷方式的动作
            activity.sendBroadcast(shortcut);
        } else {
            ShortcutManager mShortcutManager = (ShortcutManager) activity.getSystemService(Activity.SHORTCUT_SERVICE);
            // The name serves as shortcut ID, short label and long label, so this check by short
            // label finds shortcuts created here.
            if (managerShortCutExist(activity, name)) {
                return;
            }
            // Only this path switches the action to VIEW and adds the "type" extra to the launch
            // intent itself.
            launchintent.setAction(Intent.ACTION_VIEW);
            launchintent.putExtra("type", "SCANCODE");
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, name)
                    .setShortLabel(name)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(launchintent)
                    .setLongLabel(name)
                    .build();
            // requestPinShortcut is called only from API 26, the level that provides it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The success callback is a broadcast of the launch intent with request code 0;
                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
                PendingIntent successCallback = PendingIntent.getBroadcast(activity, /* request code */ 0,
                        launchintent, /* flags */ PendingIntent.FLAG_UPDATE_CURRENT);

                mShortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
            }

        }
    }

    /**
     * 添加快捷方式
     */
    public static void addShortcut(Activity activity, String name, int res) {
        // Decodes the drawable resource with default options and delegates to the Bitmap overload.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), res, null);
        addShortcut(activity, name, bitmap);
    }

    /**
     * 安卓版本7.1 判断快捷方式是否存在
     */
    public static boolean managerShortCutExist(Activity activity, String name) {
        // Returns false below API 25, where ShortcutManager is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager mShortcutManager = (ShortcutManager) activity.getSystemService(Activity.SHORTCUT_SERVICE);
            // getPinnedShortcuts lists only this app's pinned shortcuts; a match is any whose
            // short label equals name exactly.
            List<ShortcutInfo> pinnedShortcuts = mShortcutManager.getPinnedShortcuts();
            for (ShortcutInfo s : pinnedShortcuts) {
                if (s.getShortLabel().equals(name)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * 判断快捷方式是否存在
     *
     * @param context   上下文
     * @param shortName 快捷方式名
     * @return 是否存在
     */
    public static boolean isShortCutExist(Context context, String shortName) {
        boolean result = false;
        // A null context or an empty name returns false without querying.
        if (context == null || TextUtils.isEmpty(shortName)) {
            return false;
        }
        String uriStr = getAuthority();
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        final String TITLE = "title";
        // getAuthority never returns an empty string, so this branch always runs.
        if (!TextUtils.isEmpty(uriStr)) {
            try {
                Uri uri = Uri.parse(uriStr);
                // Selects rows whose title equals the trimmed name; any matching row counts as
                // existing.
                c = cr.query(uri, new String[]{TITLE}, "title=?",
                        new String[]{shortName.trim()}, null);
                if (c != null && c.getCount() > 0) {
                    result = true;
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                // Any query failure is logged and reported as not existing.
                Log.e(TAG, "isShortCutExist:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * 获取authority
     * Get authority
     *
     * @return the authority
     */
    public static String getAuthority() {
        String uriStr;
        // The provider host is chosen by API level: "launcher" before API 8, "launcher2" up to API
        // 19 and "launcher3" above that. For example, on API 23 the query goes to
        // launcher3.settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
        } else {
            uriStr = "content://com.android.launcher3.settings/favorites?notify=true";
        }
        return uriStr;
    }


}
