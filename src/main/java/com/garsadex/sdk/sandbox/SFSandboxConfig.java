/*
 * Holds sandbox settings: whether the sandbox and file isolation are on, a file isolation white
 * list string and a set of share white list entries. They are built through the nested fluent
 * Builder, whose setters return the builder for chaining, and build() copies the values into an
 * instance that exposes read accessors.
 */
package com.garsadex.sdk.sandbox;

import java.util.HashSet;
import java.util.Set;

/**
 * 沙盒的配置信息类
 *
 */
public class SFSandboxConfig {

    private boolean enableSandbox;

    /*
   文件隔离
    */
    private boolean enableFileIsolation;

    private String fileIsolateWhiteList = "";

    private Set<String> shareWhiteList;

    @Override
    public String toString() {
        return "SFSandboxConfig{" +
                "mEnableSandbox=" + enableSandbox +
                ", mEnableFileIsolation=" + enableFileIsolation +
                ", mFileIsolateWhiteList='" + fileIsolateWhiteList + '\'' +
                ", mShareWhiteList=" + shareWhiteList +
                '}';
    }

    /**
     * Copies the builder's share set into a new HashSet, so entries added to the builder after
     * build() do not reach this config.
     */
    private SFSandboxConfig(Builder builder) {
        enableSandbox = builder.enableSandbox;
        enableFileIsolation = builder.enableFileIsolation;
        fileIsolateWhiteList = builder.fileIsolateWhiteList;
        shareWhiteList = new HashSet<>();
        for (String s : builder.shareWhiteList) {
            shareWhiteList.add(s);
        }
    }

    public boolean isFileIsolationEnabled() {
        return enableFileIsolation;
    }

    /**
     * Returns the config's own set rather than a copy, so changes made through it are seen by
     * later reads.
     */
    public Set<String> getShareWhiteList() {
        return shareWhiteList;
    }

    public String getFileIsolateWhiteList() {
        return fileIsolateWhiteList;
    }

    /**
     * {@link SFSandboxConfig}的构造器
     */
    public static class Builder {

        /**
         * Defaults are sandbox on and file isolation off until the matching setter is called.
         */
        private boolean enableSandbox = true;

        /*
        文件隔离
         */
        private boolean enableFileIsolation = false;

        private String fileIsolateWhiteList = "";

        //share_white_list
        private Set<String> shareWhiteList = new HashSet<>();

        /**
         * Adds one entry and returns this builder for chaining; adding the same entry twice leaves
         * one copy, since the set ignores duplicates.
         */
        public Builder addShareWhiteList(String whiteItem) {
            if (shareWhiteList == null) {
                shareWhiteList = new HashSet<>();
            }
            shareWhiteList.add(whiteItem);
            return this;
        }

        /**
         * Each call makes a fresh config with its own copy of the set, so one builder can produce
         * several instances that do not share share-list entries.
         */
        public SFSandboxConfig build() {
            return new SFSandboxConfig(this);
        }

        public Builder setEnableFileIsolation(boolean enable) {
            enableFileIsolation = enable;
            return this;
        }

        public Builder setFileIsolateWhiteList(String whiteList) {
            this.fileIsolateWhiteList = whiteList;
            return this;
        }

        public Builder setEnableSandbox(boolean enable) {
            enableSandbox = enable;
            return this;
        }
    }


}
