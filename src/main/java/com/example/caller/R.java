package com.example.caller;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
        public static int icon = 2131165333;

        private drawable() {}
    }

    public static final class id {
        public static int llybuttom = 2131230958;
        public static int main = 2131230960;
        public static int web = 2131231207;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int income = 2131689472;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Caller = 2131820633;
        public static int Theme_Caller = 2131821090;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;

        private xml() {}
    }
}
