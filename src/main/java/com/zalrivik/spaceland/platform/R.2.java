package com.zalrivik.spaceland.platform;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int logo = 0x7f0700a8;
    }

    public static final class id {
        private id() { }

        public static int obb_background = 0x7f08014a;
        public static int obb_button = 0x7f08014b;
        public static int obb_logo = 0x7f08014c;
        public static int obb_logo_top_guideline = 0x7f08014d;
        public static int obb_output = 0x7f08014e;
    }

    public static final class layout {
        private layout() { }

        public static int activity_obb = 0x7f0b001c;
    }

    public static final class style {
        private style() { }

        public static int BaseObbTheme = 0x7f11011f;
        public static int ObbThemeSelector = 0x7f110138;
        public static int ObbThemeSelector_Translucent = 0x7f110139;
    }
}
