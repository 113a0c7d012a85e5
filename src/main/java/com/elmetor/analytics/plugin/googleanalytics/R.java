package com.elmetor.analytics.plugin.googleanalytics;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772489;
        public static final int circleCrop = 2130772323;
        public static final int colorScheme = 2130772490;
        public static final int imageAspectRatio = 2130772322;
        public static final int imageAspectRatioAdjust = 2130772321;
        public static final int scopeUris = 2130772491;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131755430;
        public static final int common_google_signin_btn_text_dark_default = 2131755156;
        public static final int common_google_signin_btn_text_dark_disabled = 2131755157;
        public static final int common_google_signin_btn_text_dark_focused = 2131755158;
        public static final int common_google_signin_btn_text_dark_pressed = 2131755159;
        public static final int common_google_signin_btn_text_light = 2131755431;
        public static final int common_google_signin_btn_text_light_default = 2131755160;
        public static final int common_google_signin_btn_text_light_disabled = 2131755161;
        public static final int common_google_signin_btn_text_light_focused = 2131755162;
        public static final int common_google_signin_btn_text_light_pressed = 2131755163;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837878;
        public static final int common_google_signin_btn_icon_dark = 2130837879;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837880;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837881;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837882;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837883;
        public static final int common_google_signin_btn_icon_light = 2130837884;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837885;
        public static final int common_google_signin_btn_icon_light_focused = 2130837886;
        public static final int common_google_signin_btn_icon_light_normal = 2130837887;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837888;
        public static final int common_google_signin_btn_text_dark = 2130837889;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837890;
        public static final int common_google_signin_btn_text_dark_focused = 2130837891;
        public static final int common_google_signin_btn_text_dark_normal = 2130837892;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837893;
        public static final int common_google_signin_btn_text_light = 2130837894;
        public static final int common_google_signin_btn_text_light_disabled = 2130837895;
        public static final int common_google_signin_btn_text_light_focused = 2130837896;
        public static final int common_google_signin_btn_text_light_normal = 2130837897;
        public static final int common_google_signin_btn_text_light_pressed = 2130837898;
    }

    public static final class id {
        public static final int adjust_height = 2131820631;
        public static final int adjust_width = 2131820632;
        public static final int auto = 2131820605;
        public static final int dark = 2131820643;
        public static final int icon_only = 2131820640;
        public static final int light = 2131820644;
        public static final int none = 2131820581;
        public static final int standard = 2131820641;
        public static final int wide = 2131820642;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492887;
    }

    public static final class raw {
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131361834;
        public static final int common_google_play_services_enable_text = 2131361835;
        public static final int common_google_play_services_enable_title = 2131361836;
        public static final int common_google_play_services_install_button = 2131361837;
        public static final int common_google_play_services_install_text = 2131361838;
        public static final int common_google_play_services_install_title = 2131361839;
        public static final int common_google_play_services_notification_ticker = 2131361840;
        public static final int common_google_play_services_unknown_issue = 2131361841;
        public static final int common_google_play_services_unsupported_text = 2131361842;
        public static final int common_google_play_services_update_button = 2131361843;
        public static final int common_google_play_services_update_text = 2131361844;
        public static final int common_google_play_services_update_title = 2131361845;
        public static final int common_google_play_services_updating_text = 2131361846;
        public static final int common_google_play_services_wear_update_text = 2131361847;
        public static final int common_open_on_phone = 2131361848;
        public static final int common_signin_button_text = 2131361849;
        public static final int common_signin_button_text_long = 2131361850;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772321, 2130772322, 2130772323};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772489, 2130772490, 2130772491};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
