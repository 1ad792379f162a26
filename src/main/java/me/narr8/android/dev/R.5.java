package me.narr8.android.dev;

public final class R {
    public static final class id {
        public static final int none =               0x7f080000;
        public static final int normal =             0x7f080003;
        public static final int satellite =          0x7f080004;
        public static final int terrain =            0x7f080005;

        public static final int pullDownFromTop = 0x7f080007;
        public static final int pullUpFromBottom = 0x7f080008;

        public static final int match_parent =     0x7f080011;
        public static final int wrap_content =     0x7f080012;

        public static final int list_serial;
        public static final int my_friends =       0x7f0800ce;


        public static final int lbl_title;
        public static final int lbl_title2 =       0x7f0800d0;
        public static final int lbl_percent =      0x7f0800d3;
        public static final int ll_loading_wrapper =0x7f0800d2;

        public static final int list_episodes =    0x7f0800e2;
        public static final int ll_body =          0x7f0800dc;
        public static final int rl_book =          0x7f0800dd;

        public static final int lbl_type =         0x7f080060;
        public static final int myseries_header =  0x7f080040;
        public static final int top =              0x7f080068;
        public static final int ll_episode =       0x7f080046;
        public static final int ll_info =          0x7f08004c;


        public static final int lbl_desc_sep =      0x7f080224;


        public static final int ll_titles =        0x7f08027a;

        public static final int socials_top_view =  0x7f080257;
        public static final int ll_controls =      0x7f08025a;

        public static final int ll_navigation_top = 0x7f080044;


        public static final int rl_filter_title =   0x7f0801eb;
        public static final int lbl_f1 =            0x7f08017f;
        public static final int lbl_f2 =            0x7f080182;
        public static final int lbl_f3 =            0x7f080185;


        public static final int ll_row_view =      0x7f0801b7;


        public static final int main =              0x7f0801d8;
        public static final int subscribe_progress = 0x7f08027c;

        /* Catalog */
        public static final int rl_catalog_year =   0x7f080246;
        public static final int lbl_catalog_year =  0x7f080244;
        public static final int rl_catalog_genre =  0x7f080247;
        public static final int lbl_catalog_genre = 0x7f080245;
        public static final int ll_catalog_options = 0x7f080248;

        /* Settings */
        public static final int ll_settings =      0x7f080288;


        public static final int lbl_csTitle = 0x7f080283;

        public static final int ll_support =        0x7f0801b5;

        public static final int picker_subtitle   = 0x7f08008a;

        public static final int ll_social;


        public static final int rl_tabs_catalog;

        /** Id of the bottom border View. */
        public static final int rl_bottom_border;
        public static final int rl_bottom;


        public static final int ll_dummy;
        public static final int ll_bonus_wrapper;
        public static final int top_anchor;
        public static final int wrapper;
        public static final int ll_balance_r;
        public static final int share_sep2;
        public static final int lbl_rating;
        public static final int ll_buyButtons;
        public static final int lbl_myserieslist_filter;
        public static final int menu_user_btn_settings;
        /** Id of the Icon ImageView. */
        public static final int pull_to_refresh_image =   0x7f080290;

        public static final int ll_forgot_password = 0x7f0800ca;
        public static final int ll_inputs = 0x7f0800cb;
        public static final int rl_forgot_password;
        public static final int rl_cover_wrapper;
        public static final int rl_serial_cover_wrapper = 0x7f0800ad;
        public static final int rl_wrappe = 0x7f0800f8;
        public static final int lbl_day;
        public static final int lbl_time;
        public static final int ll_serialButtons;
        public static final int rl_nextEpisode;
        public static final int lbl_nextEp;
        public static final int lbl_nextEpisodeTitle;
        public static final int vv_player;
        public static final int sv_description = 0x7f080225;
        public static final int lbl_cs;
        public static final int rl_top_gradient = 0x7f080168;
        public static final int rl_top = 0x7f08016a;
        public static final int rl_bottom_gradient = 0x7f08016d;
        public static final int lbl_country = 0x7f080237;
        public static final int lbl_number;
        public static final int lbl_name;
        public static final int lbl_email;
        public static final int lbl_description;
        public static final int rl_bottom_wrapper= 0x7f080277;
        public static final int lbl_loading;
        public static final int rate_value;
        public static final int rate_count_value;
        public static final int tv_forgot_password;
        public static final int rl_balance_wrapper;
        public static final int rl_updating;
        public static final int lbl_date;
        public static final int lbl_state;
        public static final int lbl_time_remaining;
        public static final int user_notif;
        public static final int rl_wrapper;
        public static final int ll_postregister;
        public static final int ll_signin;
        public static final int txt_email;
        public static final int txt_problem;
        public static final int rl_notif = 0x7f080022;
        public static final int lbl_counter_notif = 0x7f080023;

        public static final int lbl_category;
        public static final int single_app_waiting;
        public static final int rl_transition;
        public static final int lbl_contents;
        public static final int rb_comment;
        public static final int rb_episode;
        public static final int txt_promo;
        public static final int ll_buttons;
        public static final int rl_tabs_owned = 0x7f080240;
        public static final int rl_tabs_downloaded = 0x7f08023f;
        public static final int ll_unathorized;
        public static final int ll_authorized_l;
        public static final int pb_refresh_friends;
        public static final int rl_tabs_fanfic;
        public static final int sel_type;
        public static final int popup_line;
        public static final int lbl_language;
        public static final int txt_password;
        public static final int txt_passConfirm;
        public static final int txt_nick;
        public static final int txt_name;
        public static final int ll_signup;
        public static final int rl_loading = 0x7f0800d1;
        public static final int title;
        public static final int ll_rating;
        public static final int rl_corner;
        public static final int rl_header = 0x7f080098;
        public static final int ll_options;

        public static final int main_wrapper;
        public static final int ll_banner_bottom;
        public static final int lbl_myseries_filter = 0x7f080035;


        public static final int ll_wrapper;


        public static final int lbl_section;
        public static final int web_category;
        public static final int lbl_nextEpisodeNumber;
        public static final int lbl_soundState;

        public static final int toggle_sounds;
        public static final int sb_volume;


        public static final int txt_comment;

        public static final int ll_signup_social;

        public static final int rl_serial_info;


        public static final int pull_to_refresh_text =  0x7f080292;

        public static final int text_filter_packages =  0x7f0801c4;



        public static final int lbl_serialName;

        public static final int newbookpublishers;


        public static final int pull_to_refresh_pb =      0x7f080291;


        public static final int ll_dots;
        public static final int rl_comingSoon;

        public static final int rl_invisible_header = 0x7f080169;
        public static final int rl_cover= 0x7f080048;


        public static final int production =         0x7f08000c;
        public static final int sandbox =            0x7f08000d;
        public static final int strict_sandbox =     0x7f08000e;

        public static final int lbl_count;
        public static final int lbl_counter_fan = 0x7f080202;
        public static final int lbl_counter_forum;
        public static final int lbl_counter_friends = 0x7f080206;
        public static final int lbl_counter_mySerials;
        public static final int lbl_descTitle;
        public static final int lbl_episode;
        public static final int lbl_episode_number;
        public static final int lbl_filter;
        public static final int lbl_menu_title = 0x7f080250;
        public static final int lbl_myseries = 0x7f080041;
        public static final int lbl_myserieslist_filter_container;
        public static final int lbl_pageNumber;
        public static final int lbl_privacy;
        public static final int lbl_read_more = 0x7f080264;
        public static final int lbl_serialAge;
        public static final int lbl_social;
        public static final int lbl_track_number;
        public static final int lbl_update;
        public static final int lbl_userName;
        public static final int lbl_userName_right;
        public static final int lbl_votes;
        public static final int ll = 0x7f08026d;
        public static final int ll_actions = 0x7f080171;
        public static final int ll_authorized_r;
        public static final int ll_balance = 0x7f080128;
        public static final int ll_bg;
        public static final int ll_bonuses;
        public static final int ll_btnRegisterWrapper = 0x7f080251;
        public static final int ll_container;
        public static final int ll_contents;
        public static final int ll_episodeButtons;
        public static final int ll_languages;
        public static final int ll_memory_over;
        public static final int ll_name_wrapper;
        public static final int ll_scienes;
        public static final int ll_smallBanners = 0x7f08017c;
        public static final int ll_socialGP;
        public static final int ll_socialVK;
        public static final int ll_social_tab;
        public static final int ll_unathorized_r;
        public static final int ll_userBlock;
        public static final int ll_userBlock_right;
        public static final int ll_wrapper2;
        public static final int memory_over_button;
        public static final int menu_btn_settings;
        public static final int menu_btn_social;
        public static final int menu_btn_support;
        public static final int message;
        public static final int monochrome = 0x7f080019;
        public static final int no_connection;
        public static final int notif_list;
        public static final int notif_title = 0x7f080120;
        public static final int pager;
        public static final int pb_downloading;
        public static final int pb_panelPrepare;
        public static final int pb_refresh_forum;
        public static final int pb_time;
        public static final int pb_waiting;
        public static final int pb_waiting_second;
        public static final int rate_count_title = 0x7f08009b;
        public static final int rate_title;
        public static final int right_side;
        public static final int rl_avatar = 0x7f080124;
        public static final int rl_backWrapper = 0x7f08026a;
        public static final int rl_content;
        public static final int rl_lbl_userName = 0x7f0801d5;
        public static final int rl_markNew;
        public static final int rl_nextEpisodeInfo = 0x7f08027f;
        public static final int rl_rate = 0x7f080179;
        public static final int rl_tabs_featured;
        public static final int rl_tabs_forum = 0x7f0801a6;
        public static final int rl_tabs_friends = 0x7f0801ac;
        public static final int rl_tabs_myseries;
        public static final int rl_top_actions;
        public static final int scroll_view;
        public static final int selectionDetails = 0x7f080010;
        public static final int share_sep_gplus;
        public static final int single_app_waiting_percent;
        public static final int small = 0x7f08001a;
        public static final int socials;
        public static final int sv_wrapper = 0x7f0800af;
        public static final int top_separator = 0x7f08016f;
        public static final int tv_comingSoon;
        public static final int tv_remove_favorite = 0x7f080222;
        public static final int txt_catalog_filter;
        public static final int txt_subject;
        public static final int user_bank;
        public static final int user_edit;
        public static final int user_settings;
        public static final int video_content;
        public static final int view_div1 = 0x7f080138;
        public static final int web_main;
        public static final int web_video;
        public static final int webview = 0x7f08001d;
        public static final int year = 0x7f08021e;

    }
}
