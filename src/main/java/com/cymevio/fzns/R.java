package com.cymevio.fzns;

public final class R {
    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background=0x7f060097;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background=0x7f0801a2;
        public static int ic_launcher_foreground=0x7f0801a3;
        public static int splash=0x7f0802a5;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main=0x7f0d001e;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher=0x7f0f0000;
        public static int ic_launcher_background=0x7f0f0001;
        public static int ic_launcher_foreground=0x7f0f0002;
        public static int ic_launcher_round=0x7f0f0003;
    }

    public static final class raw {

        private raw() {}

        public static int cas_settings12s=0x7f110004;
    }

    public static final class string {

        private string() {}

        public static int app_name=0x7f12005b;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f12009a;
        public static int custom_url_scheme=0x7f1200b0;
        public static int default_web_client_id=0x7f1200b4;
        public static int gcm_defaultSenderId=0x7f1200df;
        public static int google_api_key=0x7f1200e3;
        public static int google_app_id=0x7f1200e4;
        public static int google_crash_reporting_api_key=0x7f1200e5;
        public static int google_storage_bucket=0x7f1200e6;
        public static int package_name=0x7f120149;
        public static int project_id=0x7f12014a;
        public static int title_activity_main=0x7f12015e;
    }

    public static final class style {

        private style() {}

        public static int AppTheme=0x7f130027;
        public static int AppTheme_NoActionBar=0x7f130028;
        public static int AppTheme_NoActionBarLaunch=0x7f130029;
    }

    public static final class xml {

        private xml() {}

        public static int config=0x7f150000;
        public static int file_paths=0x7f150002;
        public static int network_security_config=0x7f150005;
    }
}
