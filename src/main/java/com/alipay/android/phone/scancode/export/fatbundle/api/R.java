package com.alipay.android.phone.scancode.export.fatbundle.api;

public final class R {
    private R() {
    }

    public static final class color {

        private color() {
        }

        public final static int color_white = 0x7f04002a;
        public final static int title_bar_black = 0x7f040074;
    }

    public static final class drawable {

        private drawable() {
        }

        public final static int scan_aimingbox_ld = 0x7f060101;
        public final static int scan_aimingbox_lu = 0x7f060102;
        public final static int scan_aimingbox_rd = 0x7f060103;
        public final static int scan_aimingbox_ru = 0x7f060104;
        public final static int scan_flashlight_effect = 0x7f060105;
        public final static int scan_flashlight_normal = 0x7f060106;
        public final static int scan_from_album_click = 0x7f060107;
        public final static int scan_from_album_normal = 0x7f060108;
        public final static int scan_from_album_selector = 0x7f060109;
        public final static int scan_ray = 0x7f06010a;
        public final static int titlebar_back = 0x7f06011b;
        public final static int torch_off = 0x7f06011f;
        public final static int torch_on = 0x7f060120;
    }

    public static final class id {

        private id() {
        }

        public final static int back_press = 0x7f07004f;
        public final static int ma_album = 0x7f070138;
        public final static int main_container = 0x7f070139;
        public final static int scale_finder_view = 0x7f07017b;
        public final static int scan_frag_container = 0x7f07017c;
        public final static int scan_ray_view = 0x7f07017d;
        public final static int surfaceView = 0x7f0701ac;
        public final static int titleBar = 0x7f0701d0;
        public final static int title_text = 0x7f0701d3;
        public final static int top_view_container = 0x7f0701d6;
        public final static int torch_view = 0x7f0701d7;
        public final static int txt_qr_barcode_tip = 0x7f0701f0;
    }

    public static final class layout {

        private layout() {
        }

        public final static int com_alipay_android_phone_scancode_export_activity_scan = 0x7f0a001f;
        public final static int fragment_base_scan = 0x7f0a0045;
        public final static int scan_title_bar = 0x7f0a006c;
        public final static int view_ma_tool_top = 0x7f0a0081;
    }

    public static final class raw {

        private raw() {
        }

        public final static int beep = 0x7f0d0000;
    }

    public static final class string {

        private string() {
        }

        public final static int album = 0x7f0e0056;
        public final static int camera_no_permission = 0x7f0e0058;
        public final static int camera_open_error = 0x7f0e0059;
        public final static int close_page = 0x7f0e005a;
        public final static int close_torch = 0x7f0e005b;
        public final static int dummy_qr_barcode_tip = 0x7f0e018b;
        public final static int open_torch = 0x7f0e01a8;
        public final static int read_sdcard_no_permission = 0x7f0e01ab;
    }

    public static final class dimen {

        private dimen() {
        }

        public final static int bar_scan_ray_view_height = 0x7f05004e;
        public final static int bar_scan_ray_view_width = 0x7f05004f;
    }
}
