/*
 * Carries one watermark configuration: text, colours, sizes, rotation, spacing, which user details
 * to show, and a sparse switch. Numeric settings arrive as strings and are parsed on read. Each
 * numeric getter logs and returns 0 for an empty or non-integer string instead of throwing
 * NumberFormatException. The two NewVersion spacings are also passed through UIHelper.dp2px with
 * the context from GarsadexCore, while the older spacings are returned as parsed. The remaining
 * members store and return values without checks.
 */
package com.garsadex.sdk.sandbox.config;

import android.text.TextUtils;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.sso.activity.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class WatermarkBean {
    private boolean enabled; // 水印是否开启
    private String text; // 水印文本
    private int textColor; // 十进制颜色值
    private String textSize; // 字号大小
    private int borderColor; // 十进制边框颜色
    private String borderSize; // 边框宽度
    private String gradient; // 水印角度
    private String horizontalSpacing; // 横向水印间距
    private String lineSpacing; // 纵向水印间距
    private String userName; // 载入的水印用户名
    private boolean timeStampOn; // 是否显示时间戳
    private boolean showUserName; // 是否显示用户名
    private boolean showDisplayUserName; // 是否显示用户工号
    private boolean showPhoneNumber; // 是否显示手机号
    private String displayUserName; // 显示的用户名
    private List<String> userNames; // 备用用户名
    private String horizontalSpacingNewVersion; // 新配置后台下发的横向水印间距
    private String lineSpacingNewVersion; // 新配置后台下发的纵向水印间距
    private String enableSparse; // 是否启用分散开关
    /**
     * Stored and returned as given with no parsing, and left out of toString.
     */
    private String textFont;

    public String getTextFont() {
        return textFont;
    }

    public void setTextFont(String textFont) {
        this.textFont = textFont;
    }



    /**
     * 获取水印旋转角度
     *
     * @return 水印旋转角度
     */
    public int getGradient() {
        // Null and "" both count as empty, so an unset angle reads as 0.
        if (TextUtils.isEmpty(gradient)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkBean",
                    "water mark config error,mGradient invalid");
            return 0;
        }

        try {
            // Integer.parseInt accepts an optional sign, so "-30" gives -30 and "45" gives 45. But
            // "45.0" or " 45" throws, and the catch returns 0.
            return Integer.parseInt(gradient);
        } catch (NumberFormatException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "water mark config error,mGradient StringToInt NumberFormatException");
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "set water mark config mGradient: [%d]", gradient);
            return 0;
        }
    }

    /**
     * 获取水印横向间距
     *
     * @return 水印横向间距
     */
    public int getHorizontalSpacing() {
        // Returned in whatever unit the config string carries, with no dp conversion, unlike
        // getHorizontalSpacingNewVersion.
        if (TextUtils.isEmpty(horizontalSpacing)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkBean",
                    "water mark config error,mHorizontalSpacing invalid");
            return 0;
        }

        try {
            return Integer.parseInt(horizontalSpacing);
        } catch (NumberFormatException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "water mark config error,mHorizontalSpacing StringToInt NumberFormatException");
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "set water mark config mHorizontalSpacing: [%d]", horizontalSpacing);
            return 0;
        }
    }

    /**
     * 获取水印纵向间距
     *
     * @return 水印纵向间距
     */
    public int getLineSpacing() {
        // Same rule as the horizontal spacing: "12" gives 12, "" or null gives 0, and "1.5" fails
        // the parse and gives 0.
        if (TextUtils.isEmpty(lineSpacing)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkBean",
                    "water mark config error,mLineSpacing invalid");
            return 0;
        }

        try {
            return Integer.parseInt(lineSpacing);
        } catch (NumberFormatException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "water mark config error,mLineSpacing StringToInt NumberFormatException");
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "set water mark config mLineSpacing: [%d]", lineSpacing);
            return 0;
        }
    }

    /**
     * 获取水印字号
     *
     * @return 水印字号.
     */
    public int getTextSize() {
        // Text size is stored as a string as well. A value out of int range, such as "3000000000",
        // also throws NumberFormatException and yields 0.
        if (TextUtils.isEmpty(textSize)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkBean",
                    "water mark config error,mTextSize invalid");
            return 0;
        }

        try {
            return Integer.parseInt(textSize);
        } catch (NumberFormatException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "water mark config error,mTextSize StringToInt NumberFormatException");
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "set water mark config mTextSize: [%d]", 0);
            return 0;
        }
    }

    @Override
    public String toString() {
        // Leaves out enabled, displayUserName, userNames and textFont, so a logged bean does not
        // show them.
        return "WatermarkBean{" +
                "mText='" + text + '\'' +
                ", mTextColor=" + textColor +
                ", mTextSize='" + textSize + '\'' +
                ", mBorderColor=" + borderColor +
                ", mBorderSize='" + borderSize + '\'' +
                ", mGradient='" + gradient + '\'' +
                ", mHorizontalSpacing='" + horizontalSpacing + '\'' +
                ", mLineSpacing='" + lineSpacing + '\'' +
                ", mUserName='" + userName + '\'' +
                ", mIsTimeStampOn=" + timeStampOn +
                ", mIsShowUserName=" + showUserName +
                ", mIsShowDisplayUserName=" + showDisplayUserName +
                ", mIsShowPhoneNumber=" + showPhoneNumber +
                ", mHorizontalSpacingNewVersion='" + horizontalSpacingNewVersion + '\'' +
                ", mLineSpacingNewVersion='" + lineSpacingNewVersion + '\'' +
                ", mEnableSparse='" + enableSparse + '\'' +
                '}';
    }

    /**
     * 获取水印边框大小
     *
     * @return 水印边框大小
     */
    public int getBorderSize() {
        // Border width follows the same rule, where empty or unparsable gives 0. For example, "2"
        // gives 2 and "2px" gives 0.
        if (TextUtils.isEmpty(borderSize)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkBean",
                    "water mark config error,mBorderSize invalid");
            return 0;
        }

        try {
            return Integer.parseInt(borderSize);
        } catch (NumberFormatException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "water mark config error,mBorderSize StringToInt NumberFormatException");
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "set water mark config mBorderSize: [%d]", 0);
            return 0;
        }
    }

    /**
     * 获取新配置后台下发约定单位为dp的横向水印间距
     *
     * @return 新版本的水印横向间距
     */
    public int getHorizontalSpacingNewVersion() {
        if (TextUtils.isEmpty(horizontalSpacingNewVersion)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkBean",
                    "water mark config error,mHorizontalSpacingNewVersion invalid");
            return 0;
        }

        try {
            // The parsed number goes to UIHelper.dp2px, which the doc comment says treats it as
            // dp. So "10" yields the result of that call, not 10.
            return UIHelper.dp2px(GarsadexCore.getContext(), Integer.parseInt(horizontalSpacingNewVersion));
        } catch (NumberFormatException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "water mark config error,mHorizontalSpacingNewVersion StringToInt NumberFormatException");
            return 0;
        }
    }

    /**
     * 获取新配置后台下发约定单位为dp的纵向水印间距
     *
     * @return 新版本的水印纵向间距
     */
    public int getLineSpacingNewVersion() {
        if (TextUtils.isEmpty(lineSpacingNewVersion)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("WatermarkBean",
                    "water mark config error,mLineSpacingNewVersion invalid");
            return 0;
        }

        try {
            // The catch covers only NumberFormatException, so a failure thrown from UIHelper.dp2px
            // or GarsadexCore.getContext still reaches the caller.
            return UIHelper.dp2px(GarsadexCore.getContext(), Integer.parseInt(lineSpacingNewVersion));
        } catch (NumberFormatException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("WatermarkBean",
                    "water mark config error,mLineSpacingNewVersion StringToInt NumberFormatException");
            return 0;
        }
    }

    /**
     * 是否启用分散开关
     *
     * @return 是否启用分散开关
     */
    public boolean isSparseEnabled() {
        // Only the exact string "1" turns sparse on; null, "true", "0" or " 1" all give false.
        // TextUtils.equals accepts null without throwing.
        if (TextUtils.equals(enableSparse, "1")) {
            return true;
        }
        return false;
    }

    public void setUserNames(List<String> userNames) {
        // A null list is ignored and the previous list is kept. Otherwise a new ArrayList copy is
        // stored, so later changes to the caller's list do not reach this bean.
        if (userNames != null) {
            this.userNames = new ArrayList<>(userNames);
        }
    }

    /**
     * borderColor and textColor are stored as plain ints, unlike the sizes, so they need no
     * parsing and default to 0 when never set.
     */
    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderSize(String borderSize) {
        this.borderSize = borderSize;
    }

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTimeStampOn(boolean timeStampOn) {
        this.timeStampOn = timeStampOn;
    }

    public void setEnableSparse(String enableSparse) {
        this.enableSparse = enableSparse;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGradient(String gradient) {
        this.gradient = gradient;
    }

    public void setShowDisplayUserName(boolean showDisplayUserName) {
        this.showDisplayUserName = showDisplayUserName;
    }

    public void setHorizontalSpacing(String horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setShowPhoneNumber(boolean showPhoneNumber) {
        this.showPhoneNumber = showPhoneNumber;
    }

    public void setHorizontalSpacingNewVersion(String horizontalSpacingNewVersion) {
        this.horizontalSpacingNewVersion = horizontalSpacingNewVersion;
    }

    public void setLineSpacing(String lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setLineSpacingNewVersion(String lineSpacingNewVersion) {
        this.lineSpacingNewVersion = lineSpacingNewVersion;
    }

    public void setDisplayUserName(String displayUserName) {
        this.displayUserName = displayUserName;
    }

    public String getDisplayUserName() {
        return displayUserName;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the stored list itself, not a copy, so edits by the caller change this bean's list.
     * It is null if setUserNames never got a non-null list.
     */
    public List<String> getUserNames() {
        return userNames;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getText() {
        return text;
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isShowUserName() {
        return showUserName;
    }

    public boolean isTimeStampOn() {
        return timeStampOn;
    }

    public boolean isShowDisplayUserName() {
        return showDisplayUserName;
    }

    public boolean isShowPhoneNumber() {
        return showPhoneNumber;
    }

    /**
     * enabled is only read back here. None of the getters above check it, so they still parse and
     * return values when it is false.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
