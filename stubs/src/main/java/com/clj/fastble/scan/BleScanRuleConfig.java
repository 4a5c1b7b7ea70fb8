/*
 * Stand-in for FastBle's BleScanRuleConfig (com.clj.fastble, not served by the registries here):
 * which device names a scan keeps (all when none are given; fuzzy: the name contains one of them)
 * and how long it runs.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private String[] names = new String[0];
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public boolean accepts(String name) {
        if (names.length == 0) {
            return true;
        }
        for (String wanted : names) {
            if (name != null && (fuzzy ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.names = names == null ? new String[0] : names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
