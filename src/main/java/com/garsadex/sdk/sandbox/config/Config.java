/*
 * Holds the on/off state of one sandbox feature. That state is an enabled switch, a forced switch,
 * a hook switch, a bit mask of modes, and a map from method name to MethodEntry saying whether
 * that method is hooked. Callers register entries with addEntry, then ask isMethodEnable,
 * isMethodFlagsMatched or isModeMatched by method name. Each of those returns false when no entry
 * exists under that name. Mode and hook writes go through a shared lock, while the other switches
 * rely on volatile fields.
 */
package com.garsadex.sdk.sandbox.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 用来表示每个功能的配置
 *
 */
public class Config {

    private static final String TAG = "Config";

    private volatile boolean mEnabled;
    //应用的强制安全开关
    private volatile boolean mForceEnabled = false;
    //hook 逻辑开关
    private volatile boolean mHookEnabled = true;

    private volatile int mMode;
    /**
     * Map --> key = methodName, value = 沙盒方法是否生效
     */
    private Map<String, MethodEntry> mConfigMap = new HashMap<String, MethodEntry>(5);
    /**
     * Guards the writes of setHookEnabled, setMode and clearMode. clearMode's read-then-write of
     * mMode needs it so that a concurrent setMode is not lost halfway.
     */
    private final Object mLockObject = new Object();

    /**
     * 具体化的功能配置
     * 剪切板
     */
    public static final String CONFIG_CLIPBOARD = "clipboard";

    /**
     * 安全分享
     */
    public static final String CONFIG_SHARE_RESTRICTION = "share_restriction";

    /**
     * 截屏录屏
     */
    public static final String CONFIG_CAPTURE_SCREEN = "capture_screen";

    /**
     * 水印
     */
    public static final String CONFIG_WATER_MARK = "water_mark";

    /**
     * 文件操作
     */
    public static final String CONFIG_FILE_OPERATION = "file_operation";

    /**
     * 他应用访问剪切板
     */
    public static final String CONFIG_OTHERAPP_CLIPBOARD = "other_app_clipboard";

    /**
     * 应用间安全分享
     */
    public static final String CONFIG_OTHERAPP_SHARE_RESTRICTION = "other_app_share_restriction";

    /**
     * 应用快捷方式
     */
    public static final String CONFIG_SHORTCUT = "shortcut";

    /**
     * web注入
     */
    public static final String CONFIG_WEBINJECT = "web_inject";

    public Config() {
        mForceEnabled = false;
    }

    public Config(boolean enabled) {
        mEnabled = enabled;
        mForceEnabled = false;
    }

    public int getMode() {
        return mMode;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isForceEnabled() {
        return mForceEnabled;
    }

    public boolean isHookEnabled() {
        return mHookEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setForceEnabled(boolean forceEnabled) {
        mForceEnabled = forceEnabled;
    }

    public void setHookEnabled(boolean hookEnabled) {
        synchronized (mLockObject){
            mHookEnabled = hookEnabled;
        }
    }

    public void setMode(int mode) {
        synchronized (mLockObject){
            mMode = mode;
        }
    }

    /**
     * Entries are keyed by their name, so a second entry with the same name replaces the first;
     * null is ignored.
     */
    public void addEntry(MethodEntry entry) {
        if(entry != null) {
            mConfigMap.put(entry.getName(), entry);
        }
    }

    private String configMapToString(){
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, MethodEntry> entry : mConfigMap.entrySet()){
            MethodEntry methodEntry = entry.getValue();
            sb.append(" method name = " + methodEntry.getName());
            sb.append("  ");
            sb.append("method hook is " + methodEntry.hooked);
        }
        return sb.toString();
    }

    public MethodEntry getEntry(String methodName) {
        return mConfigMap.get(methodName);
    }

    /**
     * 判断某个methodName是否生效
     */
    public boolean isMethodEnable(String methodName) {
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "methodName  " + methodName
                + " isEnabled  " + isEnabled() + (getEntry(methodName) != null ? " " + getEntry(methodName).isHooked() : " getEntry is null"));
        // Needs both a switch and the method's own hook flag. With mEnabled false but
        // mForceEnabled true and an entry hooked true, the answer is true. A missing or unhooked
        // entry gives false whatever the switches are, and mHookEnabled takes no part here.
        return (isEnabled() || isForceEnabled()) && getEntry(methodName) != null && getEntry(methodName).isHooked();
    }

    /**
     * 查看某个沙盒功能的每个hook点标志位是否与flags 匹配
     */
    public boolean isMethodFlagsMatched(String methodName,int flags){
        // Bitwise test: entry flags 0b0101 against flags 0b0100 gives true, and against 0b0010
        // gives false. Entries built by the constructor shown here carry flags 0, so they never
        // match.
        return getEntry(methodName) != null && (getEntry(methodName).getFlags() & flags) != 0;
    }

    /**
     * 查看某个沙盒功能的模式是否与mode匹配
     */
    public boolean isModeMatched(String methodName,int mode){
        // The method name only has to exist. The bits tested come from the feature-wide mMode, not
        // from the entry. So mMode 0b0011 with a mode argument of 0b0010 gives true for any
        // registered name.
        return getEntry(methodName) != null && (getMode() & mode) != 0;
    }


    @Override
    public String toString() {
        return "     Config{" +
                "mHookEnabled=" + mHookEnabled +
                ", mEnabled=" + mEnabled +
                ", mForceEnabled=" + mForceEnabled +
                ", mMode=" + mMode +
                ", mConfigMap=" + mConfigMap +
                '}';
    }

    /**
     * 需要精细化hook的方法配置项
     */
    public static class MethodEntry {
        private boolean hooked;
        private String name;
        // 默认flags为0
        private int flags;

        public MethodEntry(boolean hooked, String name) {
            this.hooked = hooked;
            this.name = name;
            this.flags = 0;
        }

        public int getFlags() {
            return flags;
        }

        public void setHooked(boolean hooked) {
            this.hooked = hooked;
        }

        public String getName() {
            return name;
        }

        public boolean isHooked() {
            return hooked;
        }
    }

    /**
     * 清除某个模式触发
     */
    public void clearMode(int mode){
        synchronized (mLockObject){
            // Clears just the given bits and keeps the rest: mMode 0b0110 with mode 0b0010 becomes
            // 0b0100.
            mMode =  mMode & ~mode;
        }
    }
}
