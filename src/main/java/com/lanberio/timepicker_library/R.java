package com.lanberio.timepicker_library;

public final class R {

    public static final class attr {
        public static final int clock_color = 0x7f040100;
        public static final int dial_color = 0x7f040192;
        public static final int disable_touch = 0x7f04019d;
        public static final int text_color = 0x7f040477;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f120025;

        private string() {
        }
    }

    public static final class styleable {
        public static final int TimePicker_clock_color = 0x00000000;
        public static final int TimePicker_dial_color = 0x00000001;
        public static final int TimePicker_disable_touch = 0x00000002;
        public static final int TimePicker_text_color = 0x00000003;
        public static final int[] TimePicker = {R.attr.clock_color, R.attr.dial_color, R.attr.disable_touch, R.attr.text_color};

        private styleable() {
        }
    }

    private R() {
    }
}
