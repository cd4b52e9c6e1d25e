package tv.own.owntv;

/**
 * Resource identifiers for the app's resources.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131755038;

        private string() {}
    }

    public static final class color {
        public static int owntv_icon_bg = 2131099722;
        public static int owntv_window_bg = 2131099723;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230894;
        public static int ic_launcher_foreground = 2131230895;
        public static int owntv_wordmark = 2131230909;
        public static int telegram_qr = 2131230910;
        public static int tv_banner = 2131230914;

        private drawable() {}
    }

    public static final class font {
        public static int cairo_variable = 2131296256;
        public static int inter_variable = 2131296257;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_OwnTV = 2131820846;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {}
    }
}
