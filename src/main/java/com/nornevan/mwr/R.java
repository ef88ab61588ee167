package com.nornevan.mwr;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int enableNotification = 0x7f040002;
        public static int enableSiteSettingsShortcut = 0x7f040003;
    }
    public static final class color {
        private color() {}

        public static int backgroundColor = 0x7f05001d;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int ic_launcher_background = 0x7f050047;
        public static int navigationColor = 0x7f050054;
        public static int navigationColorDark = 0x7f050055;
        public static int navigationDividerColor = 0x7f050056;
        public static int navigationDividerColorDark = 0x7f050057;
        public static int shortcut_background = 0x7f050068;

    }
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_notification_icon = 0x7f070074;
        public static int ic_notification_large = 0x7f070075;
        public static int shortcut_legacy_background = 0x7f070083;
        public static int splash = 0x7f070084;
        public static int splash_ikon = 0x7f070085;
        public static int splash_layar = 0x7f070086;
        public static int splash_logo = 0x7f070087;

    }
    public static final class integer {
        private integer() {}

        public static int splashScreenFadeOutDuration = 0x7f090005;

    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_maskable = 0x7f0c0001;

    }
    public static final class raw {
        private raw() {}

        public static int web_app_manifest = 0x7f0d0001;

    }
    public static final class string {
        private string() {}

        public static int appName = 0x7f0e001c;
        public static int assetStatements = 0x7f0e001e;
        public static int fallbackType = 0x7f0e0039;
        public static int fullScopeUrl = 0x7f0e003e;
        public static int gcm_defaultSenderId = 0x7f0e003f;
        public static int generatorApp = 0x7f0e0040;
        public static int google_api_key = 0x7f0e0041;
        public static int google_app_id = 0x7f0e0042;
        public static int google_crash_reporting_api_key = 0x7f0e0043;
        public static int google_storage_bucket = 0x7f0e0044;
        public static int hostName = 0x7f0e0045;
        public static int launchUrl = 0x7f0e0046;
        public static int launcherName = 0x7f0e0047;
        public static int orientation = 0x7f0e004b;
        public static int project_id = 0x7f0e004c;
        public static int providerAuthority = 0x7f0e004d;
        public static int webManifestUrl = 0x7f0e0051;

    }
    public static final class style {
        private style() {}

        public static int Theme_Mulus = 0x7f0f010a;

    }
    public static final class xml {
        private xml() {}

        public static int filepaths = 0x7f110000;
        public static int shortcuts = 0x7f110002;

    }

}
