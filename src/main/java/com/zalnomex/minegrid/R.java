package com.zalnomex.minegrid;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_background_color = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_ptglogo_background_color = 0x7f040008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_bomb5 = 0x7f080000;
        public static int ic_bomb5_background = 0x7f080001;
        public static int ic_bomb5_foreground = 0x7f080002;
        public static int ic_bomb5_round = 0x7f080003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int GdxTheme = 0x7f0a0000;

        private style() {}
    }
}
