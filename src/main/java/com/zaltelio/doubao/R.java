package com.zaltelio.doubao;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int xianyu_purchase_qr = 0x7f050000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f040000;

        private xml() {
        }
    }
}
