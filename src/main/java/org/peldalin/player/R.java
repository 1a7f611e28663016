package org.peldalin.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_icon_background = 0x7F030009;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7F050051;
        public static int launcher_icon_foreground = 0x7F050052;
        public static int presplash = 0x7F05005F;
        public static int tv_banner_wordmark = 0x7F050060;

        private drawable() {
        }
    }

    public static final class id {
        public static int author = 0x7F070029;
        public static int emptyText = 0x7F07002F;
        public static int icon = 0x7F070067;
        public static int projectList = 0x7F070078;
        public static int title = 0x7F07008E;

        private id() {
        }
    }

    public static final class layout {
        public static int chooser_item = 0x7F090000;
        public static int main = 0x7F09000C;
        public static int project_chooser = 0x7F090013;
        public static int project_empty = 0x7F090014;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int icon = 0x7F0A0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int channel_panel_bing = 0x7F0C0000;
        public static int channel_panel_default = 0x7F0C0001;

        private raw() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 0x7F100000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F0D0000;
        public static int presplash_color = 0x7F0D0035;
        public static int private_version = 0x7F0D0036;
        public static int urlScheme = 0x7F0D0038;

        private string() {
        }
    }
}
