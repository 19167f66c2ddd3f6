package org.telbenor.appbatterystats;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int colorPrimaryDark = 2131034160;
        public static int purple_200 = 2131035044;
        public static int purple_500 = 2131035045;
        public static int purple_700 = 2131035046;
        public static int teal_200 = 2131035059;
        public static int teal_700 = 2131035060;
        public static int white = 2131035063;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_battery_stats_background = 2131165304;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
    }

    public static final class id {
        private id() {}

        public static int about = 2131230734;
        public static int androidSystemSwitch = 2131230798;
        public static int app_icon = 2131230803;
        public static int app_mah = 2131230804;
        public static int app_name = 2131230805;
        public static int button = 2131230827;
        public static int doneButton = 2131230885;
        public static int ipAddressEditText = 2131230958;
        public static int ipPortEditText = 2131230959;
        public static int linearLayout = 2131230972;
        public static int oemSystemSwitch = 2131231055;
        public static int options = 2131231075;
        public static int pairingCodeEditText = 2131231080;
        public static int pairingPortEditText = 2131231081;
        public static int recycler_view = 2131231101;
        public static int setup = 2131231134;
        public static int startupScreenTextView = 2131231167;
        public static int swipe_dismiss_root = 2131231175;
        public static int thirdPartySwitch = 2131231206;
        public static int video_install = 2131231233;
        public static int video_use = 2131231234;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int item_battery_row = 2131427375;
        public static int options_layout = 2131427435;
        public static int setup_pairing_layout = 2131427439;
        public static int startup_screen_layout = 2131427440;
        public static int user_information_layout = 2131427442;
    }

    public static final class menu {
        private menu() {}

        public static int menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int app_battery_stats = 2131623936;
        public static int app_battery_stats_foreground = 2131623937;
        public static int app_battery_stats_round = 2131623938;
        public static int ic_launcher = 2131623939;
        public static int ic_launcher_round = 2131623940;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Theme_AppBatteryStats = 2131821135;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
