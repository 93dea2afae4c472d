package com.velnevo.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int velnevo_app_icon = 0x7f08005f;
        public static int velnevo_logo     = 0x7f080060;
        public static int velnevo_mark     = 0x7f080061;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round      = 0x7f0d0003;
        private mipmap() {}
    }

    public static final class string {
        public static int refresh = 0x7f100000;
        public static int account = 0x7f100001;
        private string() {}
    }

    public static final class style {
        public static int Theme_VelneVo = 0x7f0f010f;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 0x7f110000;
        private xml() {}
    }
}
