package com.calrilin.aod;

public final class R {

    private R() { /* no instances */ }

    public static final class drawable {
        private drawable() { /* no instances */ }

        public static int ic_launcher_bg = 0x7F010000;
        public static int ic_launcher_fg = 0x7F010001;
        public static int theme_moon = 0x7F010002;
        public static int theme_sun = 0x7F010003;
    }

    public static final class mipmap {
        private mipmap() { /* no instances */ }

        public static int ic_launcher = 0x7F020000;
    }

    public static final class raw {
        private raw() { /* no instances */ }

        public static int adhan_shia = 0x7F030000;
        public static int adhan_sunni = 0x7F030001;
        public static int rooster = 0x7F030002;
    }
}
