package com.obdaria;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131099729;
        public static final int activity_vertical_margin = 2131099730;
    }

    public static final class id {
        private id() {}

        public static final int action_log = 2131230782;
        public static final int action_refresh = 2131230788;
        public static final int action_settings = 2131230789;
        public static final int action_settings_peerpw = 2131230790;
        public static final int action_settings_tunnels = 2131230791;
        public static final int disconnect_button = 2131230885;
        public static final int editText1 = 2131230901;
        public static final int editText2 = 2131230902;
        public static final int editText3 = 2131230903;
        public static final int editTunnels = 2131230904;
        public static final int endcall = 2131230911;
        public static final int flowBox = 2131230931;
        public static final int groupPassword = 2131230941;
        public static final int group_pass = 2131230943;
        public static final int groups_list = 2131230946;
        public static final int hide = 2131230948;
        public static final int info1 = 2131230967;
        public static final int info2 = 2131230968;
        public static final int info3 = 2131230969;
        public static final int info4 = 2131230970;
        public static final int info5 = 2131230971;
        public static final int info6 = 2131230972;
        public static final int info7 = 2131230973;
        public static final int initial = 2131230974;
        public static final int initial_peers = 2131230975;
        public static final int map = 2131231264;
        public static final int map_history = 2131230994;
        public static final int map_show = 2131230995;
        public static final int mediator = 2131231021;
        public static final int menu_group_settings_password = 2131231022;
        public static final int menu_peers_settings_password = 2131231023;
        public static final int menu_peers_tunnels = 2131231024;
        public static final int menu_settings = 2131231025;
        public static final int menu_version = 2131231026;
        public static final int messageBox = 2131231028;
        public static final int pass_text1 = 2131231106;
        public static final int peerPassword = 2131231111;
        public static final int peers_list = 2131231112;
        public static final int radio_loc = 2131231121;
        public static final int radio_other = 2131231122;
        public static final int radio_rdp = 2131231123;
        public static final int radio_ssh = 2131231124;
        public static final int radio_vnc = 2131231125;
        public static final int radio_voice = 2131231126;
        public static final int save_button = 2131231138;
        public static final int save_button1 = 2131231139;
        public static final int save_group_password_button = 2131231140;
        public static final int save_peer_password_button = 2131231143;
        public static final int save_tunnels_button = 2131231144;
        public static final int server_settings = 2131231166;
        public static final int stop_searching = 2131231201;
        public static final int stop_service = 2131231202;
        public static final int tunnel_button = 2131231257;
        public static final int user_text1 = 2131231263;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_answer_call = 2131427356;
        public static final int activity_connection_flow = 2131427357;
        public static final int activity_connection_log = 2131427358;
        public static final int activity_global_conf = 2131427359;
        public static final int activity_group_settings_password = 2131427360;
        public static final int activity_main = 2131427361;
        public static final int activity_maps = 2131427451;
        public static final int activity_peer_settings_password = 2131427362;
        public static final int activity_peers = 2131427363;
        public static final int activity_services = 2131427364;
        public static final int activity_set_servers = 2131427365;
        public static final int activity_set_tunnels = 2131427366;
        public static final int list_groups = 2131427388;
        public static final int peer_row = 2131427446;
        public static final int services_row = 2131427450;
    }

    public static final class menu {
        private menu() {}

        public static final int answer_call = 2131558400;
        public static final int connection_flow = 2131558401;
        public static final int connection_log = 2131558402;
        public static final int global_conf = 2131558403;
        public static final int group_settings = 2131558404;
        public static final int main = 2131558405;
        public static final int p2_pgroups = 2131558406;
        public static final int p2p_group_item_longpress = 2131558407;
        public static final int peer_settings_password = 2131558408;
        public static final int peers = 2131558409;
        public static final int peers_item_longpress = 2131558410;
        public static final int services = 2131558411;
        public static final int set_servers = 2131558412;
        public static final int set_tunnels = 2131558413;
        public static final int udp_test = 2131558414;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {}

        public static final int ring = 2131755009;
    }

    public static final class string {
        private string() {}

        public static final int action_forgot_password = 2131820571;
        public static final int action_log = 2131820572;
        public static final int action_refresh = 2131820573;
        public static final int action_settings = 2131820574;
        public static final int action_sign_in_register = 2131820575;
        public static final int action_sign_in_short = 2131820576;
        public static final int answercall = 2131820578;
        public static final int app_name = 2131820579;
        public static final int background_mode = 2131820581;
        public static final int connect_txt = 2131820617;
        public static final int connecting_message = 2131820618;
        public static final int default_web_client_id = 2131820619;
        public static final int disconnect = 2131820620;
        public static final int disconnect_exit = 2131820621;
        public static final int endcall = 2131820622;
        public static final int error_field_required = 2131820624;
        public static final int error_incorrect_password = 2131820626;
        public static final int error_invalid_email = 2131820627;
        public static final int error_invalid_password = 2131820628;
        public static final int firebase_database_url = 2131820633;
        public static final int gcm_defaultSenderId = 2131820634;
        public static final int google_api_key = 2131820635;
        public static final int google_app_id = 2131820636;
        public static final int google_crash_reporting_api_key = 2131820637;
        public static final int google_maps_key = 2131820638;
        public static final int google_storage_bucket = 2131820639;
        public static final int group_password = 2131820640;
        public static final int hello_world = 2131820641;
        public static final int hide = 2131820642;
        public static final int location_txt = 2131820646;
        public static final int login_progress_signing_in = 2131820647;
        public static final int mediator = 2131820686;
        public static final int menu_group_settings_password = 2131820687;
        public static final int menu_peers_settings_password = 2131820688;
        public static final int menu_peers_tunnels = 2131820689;
        public static final int menu_settings = 2131820690;
        public static final int menu_version = 2131820691;
        public static final int no_groups = 2131820754;
        public static final int no_peers = 2131820755;
        public static final int notify_background_mode = 2131820756;
        public static final int password = 2131820757;
        public static final int peer_password = 2131820763;
        public static final int project_id = 2131820764;
        public static final int prompt_email = 2131820765;
        public static final int prompt_password = 2131820766;
        public static final int rdptunnel_txt = 2131820767;
        public static final int save_cfg = 2131820768;
        public static final int server_settings = 2131820773;
        public static final int show_groups = 2131820774;
        public static final int sshtunnel_txt = 2131820777;
        public static final int stop_searching = 2131820779;
        public static final int stop_service = 2131820780;
        public static final int stun1 = 2131820781;
        public static final int stun2 = 2131820782;
        public static final int title_activity_answer_call = 2131820783;
        public static final int title_activity_connection_flow = 2131820784;
        public static final int title_activity_connection_log = 2131820785;
        public static final int title_activity_global_conf = 2131820786;
        public static final int title_activity_group_settings = 2131820787;
        public static final int title_activity_login = 2131820788;
        public static final int title_activity_maps = 2131820789;
        public static final int title_activity_p2_pgroups = 2131820790;
        public static final int title_activity_peer_settings_password = 2131820791;
        public static final int title_activity_peers = 2131820792;
        public static final int title_activity_services = 2131820793;
        public static final int title_activity_set_servers = 2131820794;
        public static final int title_activity_set_tunnels = 2131820795;
        public static final int title_activity_udp_test = 2131820796;
        public static final int title_background_mode = 2131820797;
        public static final int title_groups_name = 2131820798;
        public static final int tunnel_hint = 2131820799;
        public static final int tunnel_txt = 2131820800;
        public static final int user_name = 2131820801;
        public static final int username = 2131820802;
        public static final int vnctunnel_txt = 2131820803;
        public static final int voice_txt = 2131820804;
        public static final int whoiscalling = 2131820805;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131886091;
        public static final int AppTheme = 2131886092;
        public static final int LoginFormContainer = 2131886372;
    }
}
