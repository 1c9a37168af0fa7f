package com.obnevio.xtreamtv;

public final class R {
    public static final class attr {}

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int brand_logo = 2130837505;
        public static final int brand_logo_small = 2130837506;
        public static final int button_primary = 2130837507;
        public static final int edit_text = 2130837508;
        public static final int header_gradient = 2130837509;
        public static final int home_background = 2130837510;
        public static final int home_background_light = 2130837511;
        public static final int home_card = 2130837512;
        public static final int home_card_focused = 2130837513;
        public static final int home_card_light = 2130837514;
        public static final int home_small_button = 2130837515;
        public static final int home_small_button_focused = 2130837516;
        public static final int home_small_button_light = 2130837517;
        public static final int home_status_pill = 2130837518;
        public static final int home_status_pill_light = 2130837519;
        public static final int icon_movie = 2130837520;
        public static final int icon_series = 2130837521;
        public static final int icon_tv = 2130837522;
        public static final int list_item = 2130837523;
        public static final int login_background = 2130837524;
        public static final int login_input = 2130837525;
        public static final int login_input_focused = 2130837526;
        public static final int login_outline_button = 2130837527;
        public static final int login_outline_button_focused = 2130837528;
        public static final int login_primary_button = 2130837529;
        public static final int login_primary_button_focused = 2130837530;
        public static final int logo_variant_01 = 2130837531;
        public static final int logo_variant_02 = 2130837532;
        public static final int logo_variant_03 = 2130837533;
        public static final int logo_variant_04 = 2130837534;
        public static final int logo_variant_05 = 2130837535;
        public static final int logo_variant_06 = 2130837536;
        public static final int logo_variant_07 = 2130837537;
        public static final int logo_variant_08 = 2130837538;
        public static final int panel = 2130837539;
        public static final int player_control_bar = 2130837540;
        public static final int player_progress = 2130837541;
        public static final int playlist_circle = 2130837542;
        public static final int playlist_circle_focused = 2130837543;
        public static final int selected_item = 2130837544;
        public static final int settings_panel = 2130837545;
        public static final int settings_panel_light = 2130837546;
        public static final int settings_row = 2130837547;
        public static final int settings_row_focused = 2130837548;
        public static final int settings_row_light = 2130837549;
    }

    public static final class string {
        public static final int app_name = 2130903040;
    }

    public static final class style {
        public static final int AppTheme = 2130968576;
    }
}
