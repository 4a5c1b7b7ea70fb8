/*
 * Adds a clipboard character-length limit to the shared switches, mode bits and method entries
 * inherited from Config. toString appends the parent's text after its own field.
 */
package com.garsadex.sdk.sandbox.config;

/**
 * 剪贴板配置
 */
public class ClipConfig extends Config {
    // 当允许复制到加密应用的字符长度限制（复制到加密应用使用）
    private int allowCopyCharLength;

    /**
     * 获取允许复制到加密应用的字符长度限制（复制到加密应用使用）
     *
     * @return 允许复制到加密应用的字符长度限制
     */
    public int getAllowCopyCharLength() {
        return allowCopyCharLength;
    }

    /**
     * 设置允许复制到加密应用的字符长度限制（复制到加密应用使用）
     * @param allowCopyCharLength  允许复制到加密应用的字符长度限制
     */
    public void setAllowCopyCharLength(int allowCopyCharLength) {
        // There is no range check, so zero or negative values are stored as given.
        this.allowCopyCharLength = allowCopyCharLength;
    }

    @Override
    public String toString() {
        return "ClipConfig{" +
            "mAllowCopyCharLength=" + allowCopyCharLength +
            "} " +
            "common config" + super.toString();
    }
}
