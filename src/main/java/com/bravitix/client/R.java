package com.bravitix.client;

/** Central index of resource ids. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755037;
        public static int app_version = 2131755038;
        public static int connect = 2131755058;
        public static int disconnect = 2131755061;
        public static int play = 2131755176;
        public static int command_hint = 2131755057;
        public static int add_character = 2131755035;
        public static int send = 2131755181;
        public static int connected = 2131755059;
        public static int disconnected = 2131755062;
        public static int connecting = 2131755060;
    }

    public static final class layout {
        private layout() {}
        public static int activity_character_select = 2131492892;
        public static int item_character = 2131492929;
        public static int activity_game = 2131492894;
        public static int item_alias = 2131492927;
        public static int item_trigger = 2131492935;
        public static int item_timer = 2131492934;
        public static int item_variable = 2131492936;
        public static int item_help_section = 2131492932;
        public static int dialog_stats_popup = 2131492919;
        public static int dialog_tell_chat = 2131492920;
        public static int activity_chat = 2131492893;
        public static int dialog_affects_popup = 2131492914;
        public static int dialog_room_popup = 2131492917;
        public static int dialog_travel_dashboard = 2131492922;
        public static int dialog_channel_chat = 2131492916;
        public static int popup_quick_channels = 2131492995;
        public static int inc_tab_icons_bar = 2131492926;
        public static int popup_send_tell_confirm = 2131492996;
        public static int item_chat_bubble = 2131492930;
        public static int nav_session_drawer = 2131492988;
        public static int dialog_stats = 2131492918;
        public static int dialog_bottom_drawer = 2131492915;
        public static int dialog_tools = 2131492921;
        public static int item_channel_pref = 2131492928;
        public static int item_custom_channel = 2131492931;
        public static int inc_sel_action_bar = 2131492925;
        public static int item_session = 2131492933;
        public static int activity_script_editor = 2131492895;
        public static int activity_script_help = 2131492896;
        public static int activity_trigger_wizard = 2131492897;
    }

    public static final class color {
        private color() {}
        public static int bg_primary      = 2131099682;
        public static int bg_card         = 2131099681;
        public static int bg_surface      = 2131099683;
        public static int text_primary    = 2131100427;
        public static int text_secondary  = 2131100428;
        public static int text_dim        = 2131100426;
        public static int red_disconnected = 2131100412;
        public static int green_connected = 2131099747;
        public static int red_unread     = 2131100413;
        public static int gold            = 2131099745;
        public static int gold_dark       = 2131099746;
        public static int border          = 2131099684;
        public static int orange_section  = 2131100403;
    }

    public static final class anim {
        private anim() {}
        public static int channel_chat_enter = 2130771992;
        public static int channel_chat_exit  = 2130771993;
    }

    public static final class array {
        private array() {}
        public static int joystick_points    = 2130903040;
        public static int joystick_selectors = 2130903041;
    }

    /** Drawable resource ids — mirrors {@code @drawable/...} in XML
     *  files (vector icons, shape backgrounds). */
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background              = 2131230880;
        public static int ic_launcher_foreground              = 2131230881;
        public static int circle                              = 2131230860;
        public static int visual_button                       = 2131230973;
        public static int visual_card                         = 2131230974;
        public static int ic_drag_handle                      = 2131230878;
        public static int ic_arrow_up                         = 2131230869;
        public static int ic_arrow_down                       = 2131230867;
        public static int ic_arrow_right                      = 2131230868;
        public static int bg_input                            = 2131230845;
        public static int bg_chat_bubble                      = 2131230842;
        public static int bg_chat_bubble_system               = 2131230843;
        public static int bg_tab_card                         = 2131230851;
        public static int bg_tab_badge                        = 2131230850;
        public static int bg_quick_bubble                     = 2131230846;
        public static int bg_quick_bubble_row                 = 2131230847;
        public static int bg_chat_dot                         = 2131230844;
        public static int bg_send_tell_confirm                = 2131230849;
        public static int ic_settings_gear                    = 2131230890;
        public static int ic_tab_chat                         = 2131230893;
        public static int ic_tab_tracker                      = 2131230896;
        public static int ic_tab_room                         = 2131230894;
        public static int ic_tab_affects                      = 2131230892;
        public static int ic_tab_stats                        = 2131230895;
        public static int ic_stat_bravitix_2d                    = 2131230891;
        public static int bg_channel_chat_dialog              = 2131230841;
        public static int bg_sel_action_bar                   = 2131230848;
        public static int joystick_wheel_diagram              = 2131230897;
    }

    /** View / widget ids — mirrors {@code @id/...} in XML files. */
    public static final class id {
        private id() {}
        public static int btn_delete         = 2131296367;
        public static int btn_edit           = 2131296371;
        public static int btn_disconnect     = 2131296368;
        public static int btn_live           = 2131296380;
        public static int btn_settings       = 2131296391;
        public static int btn_startstop      = 2131296392;
        public static int btn_add            = 2131296361;
        public static int btn_add_session    = 2131296362;
        public static int btn_drawer         = 2131296369;
        public static int btn_import_android = 2131296378;
        public static int btn_main_menu      = 2131296382;
        public static int btn_quick_connect  = 2131296385;
        public static int btn_update_available = 2131296395;
        public static int toolbar            = 2131296899;
        public static int vitals_bar         = 2131296951;
        public static int combo_bar          = 2131296447;
        public static int bar_pl             = 2131296349;
        public static int bar_ki             = 2131296347;
        public static int label_ki           = 2131296604;
        public static int bar_opponent       = 2131296348;
        public static int tv_opponent_name   = 2131296922;
        public static int tv_opponent_pct    = 2131296923;
        public static int opponent_bar       = 2131296710;
        public static int flame_overlay      = 2131296553;
        public static int container_fat      = 2131296453;
        public static int bar_fat            = 2131296346;
        public static int character_monogram = 2131296419;
        public static int tv_combo           = 2131296917;
        public static int tv_char_name       = 2131296913;
        public static int dir_bar            = 2131296480;
        public static int btn_n              = 2131296383;
        public static int btn_u              = 2131296394;
        public static int btn_s              = 2131296388;
        public static int btn_e              = 2131296370;
        public static int btn_w              = 2131296396;
        public static int btn_d              = 2131296366;
        public static int btn_look           = 2131296381;
        public static int btn_fly            = 2131296373;
        public static int btn_land           = 2131296379;
        public static int btn_recall         = 2131296386;
        public static int btn_flee           = 2131296372;
        public static int btn_where          = 2131296397;
        public static int command_bar        = 2131296448;
        public static int btn_tools          = 2131296393;
        public static int btn_history_up     = 2131296377;
        public static int tv_prompt          = 2131296925;
        public static int btn_history_down   = 2131296376;
        public static int et_command         = 2131296537;
        public static int btn_send           = 2131296389;
        public static int btn_font_up        = 2131296375;
        public static int btn_font_down      = 2131296374;
        public static int btn_reconnect      = 2131296387;
        public static int tv_terminal        = 2131296930;
        public static int tv_version          = 2131296936;
        public static int tab_features        = 2131296840;
        public static int tab_joystick        = 2131296842;
        public static int tab_popup           = 2131296844;
        public static int cb_popup            = 2131296404;
        public static int cb_notif            = 2131296403;
        public static int tab_profile         = 2131296845;
        public static int joystick_left       = 2131296600;
        public static int joystick_right      = 2131296601;
        public static int tab_aliases         = 2131296838;
        public static int tab_triggers        = 2131296849;
        public static int tab_timers          = 2131296848;
        public static int tab_variables       = 2131296850;
        public static int tab_plugins         = 2131296843;
        public static int rv_characters       = 2131296751;
        public static int tv_empty_characters = 2131296918;
        public static int rv_sessions         = 2131296752;
        public static int btn_session_close   = 2131296390;
        public static int terminal_container  = 2131296877;
        public static int tv_terminal_live    = 2131296931;
        public static int tv_status           = 2131296928;
        public static int tv_status_dot       = 2131296929;
        public static int rp_close            = 2131296748;
        public static int rp_name             = 2131296749;
        public static int rp_subtitle         = 2131296750;
        public static int rp_body             = 2131296747;
        public static int btn_play            = 2131296384;
        public static int sp_close            = 2131296799;
        public static int sp_name             = 2131296800;
        public static int sp_subtitle         = 2131296801;
        public static int split_guide         = 2131296807;
        public static int sp_body             = 2131296798;
        public static int ap_close            = 2131296337;
        public static int ap_subtitle         = 2131296338;
        public static int ap_body             = 2131296336;
        public static int td_close            = 2131296875;
        public static int td_subtitle         = 2131296876;
        public static int td_body             = 2131296874;
        public static int stc_cancel          = 2131296825;
        public static int stc_label           = 2131296826;
        public static int stc_send            = 2131296827;
        public static int ck_chat_badge       = 2131296430;
        public static int prompt_box          = 2131296733;
        public static int quick_actions       = 2131296734;
        public static int popup_container     = 2131296727;
        public static int tab_chat            = 2131296839;
        public static int tab_icons_bar       = 2131296841;
        public static int tab_tracker         = 2131296839 + 0 == 0 ? 0 : 0;
    }
}
