package app.yaad.customer;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int w_btn = 2131034216;
        public static int w_card = 2131034217;
        public static int w_line = 2131034218;
        public static int w_pink = 2131034219;
        public static int w_text = 2131034220;
        public static int w_text2 = 2131034221;
        public static int w_time = 2131034222;
        public static int yaad_bg = 2131034223;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_yaad = 2131165300;
        public static int splash_icon = 2131165315;
        public static int w_btn = 2131165319;
        public static int w_card = 2131165320;
        public static int w_circle = 2131165321;
        public static int w_head = 2131165322;
        public static int w_pill = 2131165323;
        public static int w_preview_big = 2131165324;
        public static int w_preview_small = 2131165325;
        private drawable() {}
    }

    public static final class id {
        public static int w_add = 2131230918;
        public static int w_call = 2131230919;
        public static int w_count = 2131230920;
        public static int w_date = 2131230921;
        public static int w_empty = 2131230922;
        public static int w_head = 2131230923;
        public static int w_list = 2131230924;
        public static int w_num = 2131230925;
        public static int w_over = 2131230926;
        public static int w_row = 2131230927;
        public static int w_sub = 2131230928;
        public static int w_time = 2131230929;
        public static int w_title = 2131230930;
        public static int w_wa = 2131230931;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_big = 2131427374;
        public static int widget_row = 2131427375;
        public static int widget_row_small = 2131427376;
        public static int widget_small = 2131427377;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
        private mipmap() {}
    }

    public static final class raw {
        public static int tone_bells = 2131558400;
        public static int tone_bloom = 2131558401;
        public static int tone_breeze = 2131558402;
        public static int tone_chime = 2131558403;
        public static int tone_classic = 2131558404;
        public static int tone_crystal = 2131558405;
        public static int tone_droplet = 2131558406;
        public static int tone_harp = 2131558407;
        public static int tone_marimba = 2131558408;
        public static int tone_pop = 2131558409;
        public static int tone_sitar = 2131558410;
        public static int tone_sunrise = 2131558411;
        public static int tone_uplift = 2131558412;
        public static int v_aisha_done = 2131558413;
        public static int v_aisha_greet_afternoon = 2131558414;
        public static int v_aisha_greet_evening = 2131558415;
        public static int v_aisha_greet_hello = 2131558416;
        public static int v_aisha_greet_morning = 2131558417;
        public static int v_aisha_main_alarm = 2131558418;
        public static int v_aisha_main_birthday = 2131558419;
        public static int v_aisha_main_call = 2131558420;
        public static int v_aisha_main_followup = 2131558421;
        public static int v_aisha_main_generic = 2131558422;
        public static int v_aisha_main_medicine = 2131558423;
        public static int v_aisha_main_meeting = 2131558424;
        public static int v_aisha_main_payment = 2131558425;
        public static int v_aisha_main_water = 2131558426;
        public static int v_aisha_pre_10 = 2131558427;
        public static int v_aisha_pre_15 = 2131558428;
        public static int v_aisha_pre_30 = 2131558429;
        public static int v_aisha_pre_5 = 2131558430;
        public static int v_aisha_pre_60 = 2131558431;
        public static int v_aisha_pre_day = 2131558432;
        public static int v_aisha_preview = 2131558433;
        public static int v_aisha_snooze_10 = 2131558434;
        public static int v_aisha_snooze_15 = 2131558435;
        public static int v_aisha_snooze_30 = 2131558436;
        public static int v_aisha_snooze_5 = 2131558437;
        public static int v_aisha_title_lead = 2131558438;
        public static int v_aisha_water_drank = 2131558439;
        public static int v_aisha_water_goal = 2131558440;
        public static int v_monika_done = 2131558441;
        public static int v_monika_greet_afternoon = 2131558442;
        public static int v_monika_greet_evening = 2131558443;
        public static int v_monika_greet_hello = 2131558444;
        public static int v_monika_greet_morning = 2131558445;
        public static int v_monika_main_alarm = 2131558446;
        public static int v_monika_main_birthday = 2131558447;
        public static int v_monika_main_call = 2131558448;
        public static int v_monika_main_followup = 2131558449;
        public static int v_monika_main_generic = 2131558450;
        public static int v_monika_main_medicine = 2131558451;
        public static int v_monika_main_meeting = 2131558452;
        public static int v_monika_main_payment = 2131558453;
        public static int v_monika_main_water = 2131558454;
        public static int v_monika_pre_10 = 2131558455;
        public static int v_monika_pre_15 = 2131558456;
        public static int v_monika_pre_30 = 2131558457;
        public static int v_monika_pre_5 = 2131558458;
        public static int v_monika_pre_60 = 2131558459;
        public static int v_monika_pre_day = 2131558460;
        public static int v_monika_preview = 2131558461;
        public static int v_monika_snooze_10 = 2131558462;
        public static int v_monika_snooze_15 = 2131558463;
        public static int v_monika_snooze_30 = 2131558464;
        public static int v_monika_snooze_5 = 2131558465;
        public static int v_monika_title_lead = 2131558466;
        public static int v_monika_water_drank = 2131558467;
        public static int v_monika_water_goal = 2131558468;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int package_name = 2131623992;
        public static int title_activity_main = 2131623995;
        public static int widget_desc = 2131623996;
        public static int widget_name_big = 2131623997;
        public static int widget_name_small = 2131623998;
        public static int yaad_update_url = 2131623999;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int CallTheme = 2131689643;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int widget_big_info = 2131820547;
        public static int widget_small_info = 2131820548;
        private xml() {}
    }
}
