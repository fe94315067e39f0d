package com.velnenor.gagtmhelper;

public final class R {
    public static final class attr {
        public static final int imageAspectRatioAdjust = 2130771968;
        public static final int imageAspectRatio = 2130771969;
        public static final int circleCrop = 2130771970;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 2131230720;
        public static final int common_signin_btn_default_background = 2131230725;
        public static final int common_signin_btn_light_text_default = 2131230726;
        public static final int common_signin_btn_light_text_disabled = 2131230727;
        public static final int common_signin_btn_light_text_focused = 2131230728;
        public static final int common_signin_btn_light_text_pressed = 2131230729;
        public static final int common_signin_btn_dark_text_default = 2131230721;
        public static final int common_signin_btn_dark_text_disabled = 2131230722;
        public static final int common_signin_btn_dark_text_focused = 2131230723;
        public static final int common_signin_btn_dark_text_pressed = 2131230724;
        public static final int common_signin_btn_text_dark = 2131230739;
        public static final int common_signin_btn_text_light = 2131230740;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837520;
        public static final int common_ic_googleplayservices = 2130837521;
        public static final int common_signin_btn_icon_dark = 2130837522;
        public static final int common_signin_btn_icon_disabled_dark = 2130837523;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837524;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837525;
        public static final int common_signin_btn_icon_disabled_light = 2130837526;
        public static final int common_signin_btn_icon_focus_dark = 2130837527;
        public static final int common_signin_btn_icon_focus_light = 2130837528;
        public static final int common_signin_btn_icon_light = 2130837529;
        public static final int common_signin_btn_icon_normal_dark = 2130837530;
        public static final int common_signin_btn_icon_normal_light = 2130837531;
        public static final int common_signin_btn_icon_pressed_dark = 2130837532;
        public static final int common_signin_btn_icon_pressed_light = 2130837533;
        public static final int common_signin_btn_text_dark = 2130837534;
        public static final int common_signin_btn_text_disabled_dark = 2130837535;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837536;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837537;
        public static final int common_signin_btn_text_disabled_light = 2130837538;
        public static final int common_signin_btn_text_focus_dark = 2130837539;
        public static final int common_signin_btn_text_focus_light = 2130837540;
        public static final int common_signin_btn_text_light = 2130837541;
        public static final int common_signin_btn_text_normal_dark = 2130837542;
        public static final int common_signin_btn_text_normal_light = 2130837543;
        public static final int common_signin_btn_text_pressed_dark = 2130837544;
        public static final int common_signin_btn_text_pressed_light = 2130837545;
        public static final int ic_plusone_medium_off_client = 2130837567;
        public static final int ic_plusone_small_off_client = 2130837568;
        public static final int ic_plusone_standard_off_client = 2130837569;
        public static final int ic_plusone_tall_off_client = 2130837570;
    }
    public static final class id {
        public static final int none = 2131361802;
        public static final int adjust_width = 2131361801;
        public static final int adjust_height = 2131361800;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131427338;
    }
    public static final class raw {
        public static final int gtm_analytics = 2131034113;
    }
    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 2131558422;
        public static final int common_android_wear_update_text = 2131558423;
        public static final int common_android_wear_update_title = 2131558424;
        public static final int common_google_play_services_enable_button = 2131558425;
        public static final int common_google_play_services_enable_text = 2131558426;
        public static final int common_google_play_services_enable_title = 2131558427;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131558428;
        public static final int common_google_play_services_install_button = 2131558429;
        public static final int common_google_play_services_install_text_phone = 2131558430;
        public static final int common_google_play_services_install_text_tablet = 2131558431;
        public static final int common_google_play_services_install_title = 2131558432;
        public static final int common_google_play_services_invalid_account_text = 2131558433;
        public static final int common_google_play_services_invalid_account_title = 2131558434;
        public static final int common_google_play_services_needs_enabling_title = 2131558435;
        public static final int common_google_play_services_network_error_text = 2131558436;
        public static final int common_google_play_services_network_error_title = 2131558437;
        public static final int common_google_play_services_notification_needs_installation_title = 2131558438;
        public static final int common_google_play_services_notification_needs_update_title = 2131558439;
        public static final int common_google_play_services_notification_ticker = 2131558440;
        public static final int common_google_play_services_sign_in_failed_text = 2131558441;
        public static final int common_google_play_services_sign_in_failed_title = 2131558442;
        public static final int common_google_play_services_unknown_issue = 2131558443;
        public static final int common_google_play_services_unsupported_text = 2131558444;
        public static final int common_google_play_services_unsupported_title = 2131558445;
        public static final int common_google_play_services_update_button = 2131558446;
        public static final int common_google_play_services_update_text = 2131558447;
        public static final int common_google_play_services_update_title = 2131558448;
        public static final int common_open_on_phone = 2131558449;
        public static final int common_signin_button_text = 2131558450;
        public static final int common_signin_button_text_long = 2131558451;
        public static final int commono_google_play_services_api_unavailable_text = 2131558452;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 2130771968, 2130771969, 2130771970 };
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
    }
}
