package com.alnorio.widget.loading;

public final class R {

    private R() {

    }

    public static final class layout {
        public static final int loading_progressbar_vertical_material = 0x7f0a002f;

        private layout() {

        }
    }

    public static final class color {
        public static final int bg_loading_material = 0x7f040023;

        private color() {

        }
    }

    public static final class drawable {
        public static final int loading_progressbar_vertical_material = 0x7f0600a8;

        private drawable() {

        }
    }

    public static final class style {
        public static final int Widget_AppCompat_Loading = 0x7f0e014f;
        public static final int Dialog_AppCompat_Loading = 0x7f0e00a2;

        private style() {

        }
    }

    public static final class string {
        public static final int loading_default_message = 0x7f0d001c;

        private string() {

        }
    }
}
