package com.cisco.proximity.client;

public final class R {
    public R() {
    }

    public static final class anim {
        public static final int rotate = 2130968576;

        public anim() {
        }
    }

    public static final class array {
        public static final int dialer_contacts_filters = 2131165184;

        public array() {
        }
    }

    public static final class attr {
        public attr() {
        }
    }

    public static final class bool {
        public static final int force_portrait = 2131296256;

        public bool() {
        }
    }

    public static final class color {
        public static final int list_item_address_text_color_selector = 2131099650;
        public static final int list_item_name_text_color_selector = 2131099651;
        public static final int open_spark_button_text_color_selector = 2131099652;
        public static final int text = 2131099648;
        public static final int text_gray = 2131099649;

        public color() {
        }
    }

    public static final class dimen {
        public static final int keypad_button_height = 2131230720;
        public static final int keypad_button_width = 2131230721;
        public static final int menubar_bottom_margin = 2131230726;
        public static final int menubar_button_height = 2131230724;
        public static final int menubar_button_width = 2131230725;
        public static final int menubar_text_padding = 2131230727;
        public static final int qr_preferred_preview_height = 2131230723;
        public static final int stage_height = 2131230729;
        public static final int stage_width = 2131230728;
        public static final int text = 2131230722;

        public dimen() {
        }
    }

    public static final class drawable {
        public static final int alpha_app_icon = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int avatar_icon = 2130837506;
        public static final int background_gray = 2130837507;
        public static final int background_nocorners = 2130837508;
        public static final int background_stage = 2130837509;
        public static final int background_stage_avatar = 2130837510;
        public static final int cc_add_icon = 2130837511;
        public static final int cc_dtmf_icon = 2130837512;
        public static final int cc_mute_icon = 2130837513;
        public static final int cc_share_icon = 2130837514;
        public static final int cc_snapshot_icon = 2130837515;
        public static final int cisco_logo = 2130837516;
        public static final int close_cross = 2130837517;
        public static final int dialpad_call_button_default = 2130837518;
        public static final int dialpad_call_button_pressed = 2130837519;
        public static final int dialpad_call_button_selector = 2130837520;
        public static final int dialpad_list_background = 2130837521;
        public static final int dialpad_searchfield_background = 2130837522;
        public static final int end_call_btn = 2130837523;
        public static final int illustration_about = 2130837524;
        public static final int incoming_call_icon = 2130837525;
        public static final int keypad_arrow = 2130837526;
        public static final int keypad_background = 2130837527;
        public static final int keypad_button_background_default = 2130837528;
        public static final int keypad_button_background_pressed = 2130837529;
        public static final int keypad_button_background_selector = 2130837530;
        public static final int list_background_default = 2130837531;
        public static final int list_background_pressed = 2130837532;
        public static final int list_background_selector = 2130837533;
        public static final int menubar_separator = 2130837534;
        public static final int menubar_textcolor_selector = 2130837535;
        public static final int missed_call_icon = 2130837536;
        public static final int open_spark_button_default = 2130837537;
        public static final int open_spark_button_pressed = 2130837538;
        public static final int open_spark_button_selector = 2130837539;
        public static final int outgoing_call_icon = 2130837540;
        public static final int pairing_background = 2130837541;
        public static final int presentation_pip = 2130837542;
        public static final int proximity_icon = 2130837543;
        public static final int screen_icon = 2130837544;
        public static final int search_icon = 2130837545;
        public static final int searchinput_spinner_animation = 2130837546;
        public static final int small_proximity_icon = 2130837547;
        public static final int small_proximity_icon_white = 2130837548;
        public static final int small_spinner = 2130837549;
        public static final int spinner = 2130837550;
        public static final int spinner_2 = 2130837551;
        public static final int stage_incall_avatar_scaleable = 2130837552;
        public static final int volume_slider_background = 2130837553;
        public static final int volumeslider_speaker_1 = 2130837554;
        public static final int volumeslider_speaker_2 = 2130837555;
        public static final int volumeslider_speaker_3 = 2130837556;
        public static final int volumeslider_speaker_strike = 2130837557;

        public drawable() {
        }
    }

    public static final class id {
        public static final int about_about_image = 2131558405;
        public static final int about_bottom_container = 2131558410;
        public static final int about_center_container = 2131558404;
        public static final int about_copyright1 = 2131558413;
        public static final int about_copyright2 = 2131558414;
        public static final int about_cross = 2131558403;
        public static final int about_eula = 2131558408;
        public static final int about_privacy_statement = 2131558409;
        public static final int about_support = 2131558407;
        public static final int about_top = 2131558402;
        public static final int about_top_container = 2131558401;
        public static final int about_version_label = 2131558412;
        public static final int add_text = 2131558468;
        public static final int avatar = 2131558448;
        public static final int call_button = 2131558445;
        public static final int connected_icon = 2131558466;
        public static final int connectivity = 2131558478;
        public static final int contact_list = 2131558446;
        public static final int content = 2131558400;
        public static final int conversations_fragment_container = 2131558415;
        public static final int dialpad_cross = 2131558469;
        public static final int dialpad_list_container = 2131558447;
        public static final int download_button = 2131558475;
        public static final int keypad = 2131558429;
        public static final int keypad0 = 2131558440;
        public static final int keypad1 = 2131558430;
        public static final int keypad2 = 2131558431;
        public static final int keypad3 = 2131558432;
        public static final int keypad4 = 2131558433;
        public static final int keypad5 = 2131558434;
        public static final int keypad6 = 2131558435;
        public static final int keypad7 = 2131558436;
        public static final int keypad8 = 2131558437;
        public static final int keypad9 = 2131558438;
        public static final int keypadHash = 2131558441;
        public static final int keypadStar = 2131558439;
        public static final int keypad_arrow = 2131558442;
        public static final int list_details = 2131558450;
        public static final int list_name = 2131558449;
        public static final int menubar = 2131558422;
        public static final int menubar_add = 2131558424;
        public static final int menubar_end = 2131558428;
        public static final int menubar_innerlayout = 2131558423;
        public static final int menubar_keypad = 2131558427;
        public static final int menubar_mute = 2131558426;
        public static final int menubar_snapshot = 2131558425;
        public static final int no_presentation_text = 2131558452;
        public static final int page_counter = 2131558462;
        public static final int pairing_about_button = 2131558458;
        public static final int pairing_cisco_logo = 2131558457;
        public static final int pairing_info_text = 2131558456;
        public static final int pairing_proximity_icon = 2131558453;
        public static final int pairing_proximity_text = 2131558454;
        public static final int pairing_spinner = 2131558455;
        public static final int participant = 2131558464;
        public static final int presentation_pip = 2131558460;
        public static final int presentation_view = 2131558459;
        public static final int proximity_text = 2131558406;
        public static final int recents_indicator = 2131558451;
        public static final int screen = 2131558463;
        public static final int search_field = 2131558443;
        public static final int search_field_clear = 2131558444;
        public static final int share_viewpager = 2131558461;
        public static final int snapshot = 2131558477;
        public static final int spark_launch_button = 2131558474;
        public static final int support_id_label = 2131558411;
        public static final int system_bar = 2131558465;
        public static final int system_name = 2131558467;
        public static final int unavailable_body_text = 2131558473;
        public static final int unavailable_heading_text = 2131558472;
        public static final int unavailable_proximity_text = 2131558470;
        public static final int unavailable_system_text = 2131558471;
        public static final int volume_slider_horizontal = 2131558418;
        public static final int volume_slider_icon_horizontal = 2131558417;
        public static final int volume_slider_icon_vertical = 2131558421;
        public static final int volume_slider_layout_horizontal = 2131558416;
        public static final int volume_slider_layout_vertical = 2131558419;
        public static final int volume_slider_vertical = 2131558420;
        public static final int welcome_to_label = 2131558476;

        public id() {
        }
    }

    public static final class layout {
        public static final int about = 2130903040;
        public static final int conversations = 2130903041;
        public static final int conversations_menubar = 2130903042;
        public static final int dialpad = 2130903043;
        public static final int list_item = 2130903044;
        public static final int no_presentation_fragment = 2130903045;
        public static final int pairing = 2130903046;
        public static final int presentation_fragment = 2130903047;
        public static final int presentation_image_view = 2130903048;
        public static final int share_fragment = 2130903049;
        public static final int spinner_fragment = 2130903050;
        public static final int stage_fragment = 2130903051;
        public static final int system_bar_dark = 2130903052;
        public static final int system_bar_white = 2130903053;
        public static final int unavailable_view = 2130903054;
        public static final int update = 2130903055;
        public static final int welcome = 2130903056;

        public layout() {
        }
    }

    public static final class menu {
        public static final int popup = 2131492864;

        public menu() {
        }
    }

    public static final class raw {
        public static final int version = 2131034112;

        public raw() {
        }
    }

    public static final class string {
        public static final int application_name = 2131361792;
        public static final int crash_toast_text = 2131361815;
        public static final int default_welcome_message = 2131361812;
        public static final int dialpad_searchfield_hint = 2131361814;
        public static final int error_report_sent = 2131361808;
        public static final int no_presentation = 2131361804;
        public static final int pairing_about_button = 2131361811;
        public static final int pairing_cisco_logo_description = 2131361810;
        public static final int pairing_identifying_devices = 2131361798;
        public static final int pairing_invalid_qr_code = 2131361799;
        public static final int pairing_new_search = 2131361796;
        public static final int pairing_searching_for_video_systems = 2131361797;
        public static final int pairing_spinner_description = 2131361809;
        public static final int pairing_start = 2131361795;
        public static final int pairing_text = 2131361793;
        public static final int pairing_welcome = 2131361794;
        public static final int popup_cancel = 2131361806;
        public static final int popup_disconnect = 2131361807;
        public static final int popup_snapshot = 2131361805;
        public static final int proximity_icon = 2131361817;
        public static final int snapshot_saved = 2131361803;
        public static final int system_name_default_string = 2131361813;
        public static final int update_content = 2131361802;
        public static final int update_text = 2131361801;
        public static final int update_ticker = 2131361800;
        public static final int update_title = 2131361816;
        public static final int volume_slider = 2131361818;

        public string() {
        }
    }

    public static final class style {
        public static final int Theme_Alto = 2131427328;
        public static final int Theme_TransparentUpdateDialog = 2131427329;

        public style() {
        }
    }
}
