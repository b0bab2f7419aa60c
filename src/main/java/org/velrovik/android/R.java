package org.velrovik.android;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f030000;
        public static int update_manifest_url = 0x7f030001;

        private string() {}
    }

    public static final class drawable {
        public static int ic_port_full = 0x7f010000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher_port = 0x7f020000;
        private mipmap() {}
    }
}
