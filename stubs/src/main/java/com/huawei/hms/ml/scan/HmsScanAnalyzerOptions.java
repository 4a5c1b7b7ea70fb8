/*
 * Stand-in for the HMS scan kit's HmsScanAnalyzerOptions (com.huawei.hms:scan, not served): the scan
 * types ScanUtil.startScan's screen decodes. The stand-in screen has no album and no titles, so photo
 * mode and view type change nothing there.
 */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    public final int mode;

    private HmsScanAnalyzerOptions(int mode) {
        this.mode = mode;
    }

    public static class Creator {
        private int mode;

        public Creator setHmsScanTypes(int type) {
            mode = type;
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public Creator setViewType(int viewType) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode);
        }
    }
}
