package com.syritia.morsera;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131034118;
        public static int ic_launcher_foreground = 2131034119;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131361795;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
    }
}
