package com.welnemex.application.motion;

public final class R {

    public static final class array {
        public static final int accel_scale_human = 2131034112;
        public static final int accel_scale_values = 2131034113;
        public static final int gyro_full_scale_human = 2131034114;
        public static final int gyro_full_scale_values = 2131034115;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int chroma = 2131099648;
        public static final int clima = 2131099649;
        public static final int connected = 2131099650;
        public static final int disconnected = 2131099651;
        public static final int gps = 2131099652;
        public static final int luma = 2131099653;
        public static final int motion = 2131099654;
        public static final int node_blue = 2131099655;
        public static final int node_start_gradient = 2131099656;
        public static final int node_stop_gradient = 2131099657;
        public static final int oxa = 2131099658;
        public static final int therma = 2131099659;
        public static final int thermocouple = 2131099660;
        public static final int white = 2131099661;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
        public static final int app_icon_padding = 2131165186;
    }

    public static final class drawable {
        public static final int blue_cube = 2130837504;
        public static final int chroma = 2130837505;
        public static final int clima = 2130837506;
        public static final int drawer_shadow = 2130837507;
        public static final int gps = 2130837508;
        public static final int ic_app_chroma = 2130837509;
        public static final int ic_app_clima = 2130837510;
        public static final int ic_app_luma = 2130837511;
        public static final int ic_app_motion = 2130837512;
        public static final int ic_app_oxa = 2130837513;
        public static final int ic_app_therma = 2130837514;
        public static final int ic_apps = 2130837515;
        public static final int ic_bluetooth = 2130837516;
        public static final int ic_check = 2130837517;
        public static final int ic_drawer = 2130837518;
        public static final int ic_info = 2130837519;
        public static final int ic_launcher = 2130837520;
        public static final int ic_menu_navigation_refresh = 2130837521;
        public static final int ic_node_app = 2130837522;
        public static final int ic_recording_off = 2130837523;
        public static final int ic_recording_on = 2130837524;
        public static final int ic_view_mode = 2130837525;
        public static final int luma = 2130837526;
        public static final int motion = 2130837527;
        public static final int node_chroma_white = 2130837528;
        public static final int node_clima_white = 2130837529;
        public static final int node_gradient = 2130837530;
        public static final int node_luma_white = 2130837531;
        public static final int node_motion_white = 2130837532;
        public static final int node_oxa_white = 2130837533;
        public static final int node_therma_white = 2130837534;
        public static final int oxa = 2130837535;
        public static final int recording_on = 2130837536;
        public static final int spl_node_motion = 2130837537;
        public static final int therma = 2130837538;
        public static final int thermocouple = 2130837539;
    }

    public static final class id {
        public static final int accelChart = 2131492882;
        public static final int action_apps = 2131492885;
        public static final int action_recording = 2131492886;
        public static final int action_remove = 2131492888;
        public static final int action_share = 2131492887;
        public static final int center_fragment_container = 2131492865;
        public static final int childImage = 2131492868;
        public static final int childText = 2131492869;
        public static final int desc = 2131492873;
        public static final int drawer_layout = 2131492864;
        public static final int firstLine = 2131492879;
        public static final int group_row_text = 2131492874;
        public static final int gyroChart = 2131492884;
        public static final int history_list_view = 2131492877;
        public static final int icon = 2131492871;
        public static final int imgExtra = 2131492870;
        public static final int inputSearch = 2131492875;
        public static final int left_drawer = 2131492866;
        public static final int list_item_check_box = 2131492878;
        public static final int magnetChart = 2131492883;
        public static final int motionLayout = 2131492881;
        public static final int progressBar = 2131492876;
        public static final int right_drawer = 2131492867;
        public static final int secondLine = 2131492880;
        public static final int title = 2131492872;
    }

    public static final class integer {
        public static final int chroma_image_level = 2131230720;
        public static final int clima_image_level = 2131230721;
        public static final int gps_image_level = 2131230722;
        public static final int luma_image_level = 2131230723;
        public static final int oxa_image_level = 2131230724;
        public static final int therma_image_level = 2131230725;
        public static final int thermocouple_image_level = 2131230726;
    }

    public static final class layout {
        public static final int base_activity = 2130903040;
        public static final int child_row = 2130903041;
        public static final int cube = 2130903042;
        public static final int drawer_list_item = 2130903043;
        public static final int group_row = 2130903044;
        public static final int history = 2130903045;
        public static final int history_list_item = 2130903046;
        public static final int motion = 2130903047;
    }

    public static final class menu {
        public static final int menu = 2131427328;
        public static final int menu_recording = 2131427329;
    }

    public static final class string {
        public static final int accelerometer = 2131296256;
        public static final int action_settings = 2131296257;
        public static final int app_name = 2131296258;
        public static final int chroma = 2131296259;
        public static final int clima = 2131296260;
        public static final int connect = 2131296261;
        public static final int create_new_recording_group = 2131296262;
        public static final int disconnect = 2131296263;
        public static final int drawer_close = 2131296264;
        public static final int drawer_open = 2131296265;
        public static final int gyroscope = 2131296266;
        public static final int luma = 2131296267;
        public static final int luma_intent_action = 2131296268;
        public static final int luma_root_package_name = 2131296269;
        public static final int motion = 2131296270;
        public static final int node = 2131296271;
        public static final int output_time_format_key = 2131296272;
        public static final int oxa = 2131296273;
        public static final int oxa_intent_action = 2131296274;
        public static final int oxa_root_package_name = 2131296275;
        public static final int sensitivity = 2131296276;
        public static final int setting_accelerometer_sensitivity = 2131296277;
        public static final int setting_auto_connect_previous = 2131296278;
        public static final int setting_gyroscope_sensitivity = 2131296279;
        public static final int setting_recording_list = 2131296280;
        public static final int showAxisKey = 2131296281;
        public static final int therma = 2131296282;
        public static final int thermocouple = 2131296283;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
    }

    public static final class xml {
        public static final int preferences = 2130968576;
    }
}
