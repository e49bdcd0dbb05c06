package com.galronor.android.library.common;

public final class R
{
    private R() {}

    public static final class attr {
        private attr() {}
        public static final int buttonSize = 0x7F030000;
        public static final int circleCrop = 0x7F030001;
        public static final int colorScheme = 0x7F030002;
        public static final int imageAspectRatio = 0x7F03000C;
        public static final int imageAspectRatioAdjust = 0x7F03000D;
        public static final int scopeUris = 0x7F03000E;
    }

    public static final class color {
        private color() {}
        public static final int common_google_signin_btn_text_dark = 0x7F050007;
        public static final int common_google_signin_btn_text_dark_default = 0x7F050008;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7F050009;
        public static final int common_google_signin_btn_text_dark_focused = 0x7F05000A;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7F05000B;
        public static final int common_google_signin_btn_text_light = 0x7F05000C;
        public static final int common_google_signin_btn_text_light_default = 0x7F05000D;
        public static final int common_google_signin_btn_text_light_disabled = 0x7F05000E;
        public static final int common_google_signin_btn_text_light_focused = 0x7F05000F;
        public static final int common_google_signin_btn_text_light_pressed = 0x7F050010;
    }

    public static final class drawable {
        private drawable() {}
        public static final int common_full_open_on_phone = 0x7F07001A;
        public static final int common_google_signin_btn_icon_dark = 0x7F07001B;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7F07001C;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7F07001D;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7F07001E;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7F07001F;
        public static final int common_google_signin_btn_icon_light = 0x7F070020;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7F070021;
        public static final int common_google_signin_btn_icon_light_focused = 0x7F070022;
        public static final int common_google_signin_btn_icon_light_normal = 0x7F070023;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7F070024;
        public static final int common_google_signin_btn_text_dark = 0x7F070025;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7F070026;
        public static final int common_google_signin_btn_text_dark_focused = 0x7F070027;
        public static final int common_google_signin_btn_text_dark_normal = 0x7F070028;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7F070029;
        public static final int common_google_signin_btn_text_light = 0x7F07002A;
        public static final int common_google_signin_btn_text_light_disabled = 0x7F07002B;
        public static final int common_google_signin_btn_text_light_focused = 0x7F07002C;
        public static final int common_google_signin_btn_text_light_normal = 0x7F07002D;
        public static final int common_google_signin_btn_text_light_pressed = 0x7F07002E;
    }

    public static final class id {
        private id() {}
        public static final int adjust_height = 0x7F080014;
        public static final int adjust_width = 0x7F080015;
        public static final int auto = 0x7F080017;
        public static final int dark = 0x7F08001A;
        public static final int icon_only = 0x7F08001F;
        public static final int light = 0x7F080022;
        public static final int none = 0x7F080029;
        public static final int normal = 0x7F08002A;
        public static final int standard = 0x7F08006B;
        public static final int text = 0x7F08006E;
        public static final int text2 = 0x7F08006F;
        public static final int wide = 0x7F080072;
    }

    public static final class integer {
        private integer() {}
        public static final int google_play_services_version = 0x7F090000;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7F0D0000;
        public static final int common_google_play_services_enable_button = 0x7F0D0009;
        public static final int common_google_play_services_enable_text = 0x7F0D000A;
        public static final int common_google_play_services_enable_title = 0x7F0D000B;
        public static final int common_google_play_services_install_button = 0x7F0D000C;
        public static final int common_google_play_services_install_text = 0x7F0D000D;
        public static final int common_google_play_services_install_title = 0x7F0D000E;
        public static final int common_google_play_services_notification_ticker = 0x7F0D000F;
        public static final int common_google_play_services_unknown_issue = 0x7F0D0010;
        public static final int common_google_play_services_unsupported_text = 0x7F0D0011;
        public static final int common_google_play_services_update_button = 0x7F0D0012;
        public static final int common_google_play_services_update_text = 0x7F0D0013;
        public static final int common_google_play_services_update_title = 0x7F0D0014;
        public static final int common_google_play_services_updating_text = 0x7F0D0015;
        public static final int common_google_play_services_wear_update_text = 0x7F0D0016;
        public static final int common_open_on_phone = 0x7F0D0017;
        public static final int common_signin_button_text = 0x7F0D0018;
        public static final int common_signin_button_text_long = 0x7F0D0019;
        public static final int gcm_sender_id = 0x7F0D0039;
        public static final int ze_oom = 0x7F0D00F7;

        public static final int notif_channel_zcm = 0x7F0D0041;
        public static final int notif_channel_zcm_desc = 0x7F0D0042;

        public static final int ze_db = 0x7F0D00E6;

        public static final int ze_gcm_msgdeleted = 0x7F0D00E7;
        public static final int ze_gcm_msgempty = 0x7F0D00E8;
        public static final int ze_gcm_msgerror = 0x7F0D00E9;
        public static final int ze_gcm_msgunknown = 0x7F0D00EA;

        public static final int ze_http_code = 0x7F0D00EB;
        public static final int ze_http_enc = 0x7F0D00EC;
        public static final int ze_http_get = 0x7F0D00ED;
        public static final int ze_http_gzip = 0x7F0D00EE;
        public static final int ze_http_open = 0x7F0D00EF;
        public static final int ze_http_post = 0x7F0D00F0;

        public static final int ze_io = 0x7F0D00F4;

        public static final int ze_network = 0x7F0D00F6;
    }

    public static final class styleable {
        private styleable() {}
        public static final int[] LoadingImageView = { 0x7f030001, 0x7f03000c, 0x7f03000d };

        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = { 0x7f030000, 0x7f030002, 0x7f03000e };

        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
