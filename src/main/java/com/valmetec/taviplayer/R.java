package com.valmetec.taviplayer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131165270;
        public static int launch_background = 2131165307;
        public static int tavi_app_icon = 2131165322;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int gcm_defaultSenderId = 2131623997;
        public static int google_api_key = 2131623998;
        public static int google_app_id = 2131623999;
        public static int project_id = 2131624002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131820544;
        public static int network_security_config = 2131820547;
        public static int update_paths = 2131820548;
    }
}
