package xyz.jaltadex.client;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 0x7f020002;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_shield = 0x7f040008;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_JaltaDex = 0x7f0a000a;

        private style() {
        }
    }
}
