package com.zalrevan.app;

public final class R {
  private R() {}

  public static final class bool {
    public static int mobile_hero_full_bleed = 0x7f050006;

    private bool() {}
  }

  public static final class color {
    public static int accent_magenta = 0x7f060019;

    public static int accent_neon = 0x7f06001c;

    public static int approved_episode_stroke = 0x7f06001f;

    public static int black = 0x7f060024;

    public static int card_background = 0x7f06002f;

    public static int card_stroke_color = 0x7f060030;

    public static int cinema_black = 0x7f06004a;

    public static int cinema_black_deep = 0x7f06004b;

    public static int cinema_card_stroke = 0x7f06004c;

    public static int cinema_card_stroke_focus = 0x7f06004d;

    public static int cinema_electric_blue = 0x7f06004e;

    public static int cinema_hero_stroke = 0x7f06004f;

    public static int cinema_hot_pink = 0x7f060050;

    public static int cinema_hot_red = 0x7f060051;

    public static int cinema_lilac = 0x7f060052;

    public static int cinema_outline = 0x7f060053;

    public static int cinema_purple = 0x7f060054;

    public static int cinema_purple_dark = 0x7f060055;

    public static int cinema_purple_deep = 0x7f060056;

    public static int cinema_surface = 0x7f060057;

    public static int cinema_surface_raised = 0x7f060058;

    public static int cinema_wine = 0x7f060059;

    public static int cinema_wine_soft = 0x7f06005a;

    public static int error_cinematic = 0x7f060090;

    public static int login_button_stroke = 0x7f06009f;

    public static int login_input_stroke = 0x7f0600a0;

    public static int nav_bar = 0x7f060340;

    public static int nav_item_color = 0x7f060341;

    public static int netflix_black = 0x7f060342;

    public static int netflix_dark_gray = 0x7f060343;

    public static int netflix_gray = 0x7f060344;

    public static int netflix_light_gray = 0x7f060345;

    public static int netflix_red = 0x7f060346;

    public static int netflix_red_dark = 0x7f060347;

    public static int status_bar = 0x7f060359;

    public static int text_primary = 0x7f060360;

    public static int text_secondary = 0x7f060361;

    public static int white = 0x7f060364;

    private color() {}
  }

  public static final class dimen {
    public static int banner_art_width = 0x7f070052;

    public static int banner_content_padding = 0x7f070053;

    public static int banner_eyebrow_size = 0x7f070054;

    public static int banner_height = 0x7f070055;

    public static int banner_meta_size = 0x7f070056;

    public static int banner_title_size = 0x7f070057;

    public static int card_corner_radius = 0x7f070058;

    public static int card_height = 0x7f070059;

    public static int card_info_padding = 0x7f07005a;

    public static int card_margin = 0x7f07005b;

    public static int card_meta_size = 0x7f07005c;

    public static int card_poster_height = 0x7f07005d;

    public static int card_title_size = 0x7f07005e;

    public static int card_width = 0x7f07005f;

    public static int category_spacing = 0x7f070087;

    public static int category_title_size = 0x7f070088;

    public static int content_padding = 0x7f070091;

    public static int detail_banner_height = 0x7f0700c3;

    public static int detail_content_padding = 0x7f0700c4;

    public static int detail_title_size = 0x7f0700c5;

    public static int dot_margin = 0x7f0700c8;

    public static int dot_size = 0x7f0700c9;

    public static int drawer_width = 0x7f0700ca;

    public static int episode_list_max_height = 0x7f0700cb;

    public static int episode_thumbnail_height = 0x7f0700cc;

    public static int episode_thumbnail_width = 0x7f0700cd;

    public static int featured_height = 0x7f0700f4;

    public static int grid_card_min_width = 0x7f0700f5;

    public static int home_banner_height = 0x7f0700fd;

    public static int home_horizontal_margin = 0x7f0700fe;

    public static int live_card_logo_height = 0x7f070102;

    public static int live_logo_padding = 0x7f070103;

    public static int streaming_hub_height = 0x7f070396;

    public static int streaming_hub_width = 0x7f070397;

    public static int tab_horizontal_padding = 0x7f070398;

    public static int tab_spacing = 0x7f070399;

    public static int tab_text_size = 0x7f07039a;

    public static int tab_vertical_padding = 0x7f07039b;

    public static int tv_card_height = 0x7f0703a4;

    public static int tv_card_width = 0x7f0703a5;

    public static int tv_nav_icon_size = 0x7f0703a6;

    public static int tv_nav_item_height = 0x7f0703a7;

    public static int tv_nav_item_padding = 0x7f0703a8;

    public static int tv_nav_top_gap = 0x7f0703a9;

    public static int tv_rail_gap = 0x7f0703aa;

    public static int tv_rail_width = 0x7f0703ab;

    public static int tv_safe_horizontal = 0x7f0703ac;

    public static int tv_safe_vertical = 0x7f0703ad;

    private dimen() {}
  }

  public static final class drawable {
    public static int actor_silhouette = 0x7f080077;

    public static int approved_back = 0x7f080078;

    public static int approved_button = 0x7f080079;

    public static int approved_fire = 0x7f08007a;

    public static int approved_hero_scrim = 0x7f08007b;

    public static int approved_menu_animes = 0x7f08007c;

    public static int approved_menu_doramas = 0x7f08007d;

    public static int approved_menu_drawer = 0x7f08007e;

    public static int approved_menu_kids = 0x7f08007f;

    public static int approved_menu_live = 0x7f080080;

    public static int approved_menu_movies = 0x7f080081;

    public static int approved_menu_series = 0x7f080082;

    public static int approved_menu_sports = 0x7f080083;

    public static int approved_outline = 0x7f080084;

    public static int approved_quiet = 0x7f080085;

    public static int bg_account_action = 0x7f080088;

    public static int bg_banner_frame = 0x7f080089;

    public static int bg_card_badge = 0x7f08008a;

    public static int bg_card_surface = 0x7f08008b;

    public static int bg_cinematic = 0x7f08008c;

    public static int bg_double_tap_circle = 0x7f08008d;

    public static int bg_drawer_cinematic = 0x7f08008e;

    public static int bg_episode_item = 0x7f08008f;

    public static int bg_glass_chip = 0x7f080090;

    public static int bg_hub_card_fade = 0x7f080091;

    public static int bg_hub_header_fade = 0x7f080092;

    public static int bg_hub_icon_surface = 0x7f080093;

    public static int bg_hub_toolbar_button = 0x7f080094;

    public static int bg_language_badge = 0x7f080095;

    public static int bg_live_artwork = 0x7f080096;

    public static int bg_live_logo_surface = 0x7f080097;

    public static int bg_lock_button = 0x7f080098;

    public static int bg_login_panel = 0x7f080099;

    public static int bg_nav_tablet = 0x7f08009a;

    public static int bg_player_btn_round = 0x7f08009b;

    public static int bg_player_controls = 0x7f08009c;

    public static int bg_player_top = 0x7f08009d;

    public static int bg_radial_glow = 0x7f08009e;

    public static int bg_rating_chip = 0x7f08009f;

    public static int bg_recovery_link = 0x7f0800a0;

    public static int bg_section_accent = 0x7f0800a1;

    public static int bg_section_orb = 0x7f0800a2;

    public static int bg_tab_focused_glass = 0x7f0800a3;

    public static int bg_tab_focused_selected = 0x7f0800a4;

    public static int bg_tab_selected = 0x7f0800a5;

    public static int bg_tab_unselected = 0x7f0800a6;

    public static int bg_team_crest_placeholder = 0x7f0800a7;

    public static int bg_tv_hub_scene_fade = 0x7f0800a8;

    public static int bg_tv_nav_item = 0x7f0800a9;

    public static int bg_tv_rail = 0x7f0800aa;

    public static int btn_gradient_outline = 0x7f0800af;

    public static int btn_gradient_purple = 0x7f0800b0;

    public static int btn_gradient_purple_focused = 0x7f0800b1;

    public static int btn_login_tv_focus = 0x7f0800b2;

    public static int card_border_neon = 0x7f0800b7;

    public static int card_poster_overlay = 0x7f0800b8;

    public static int catalog_filter_control = 0x7f0800f1;

    public static int channel_card_adult_swim = 0x7f0800f2;

    public static int channel_card_ae = 0x7f0800f3;

    public static int channel_card_amc = 0x7f0800f4;

    public static int channel_card_animal_planet = 0x7f0800f5;

    public static int channel_card_aparecida = 0x7f0800f6;

    public static int channel_card_arte1 = 0x7f0800f7;

    public static int channel_card_axn = 0x7f0800f8;

    public static int channel_card_band_sports = 0x7f0800f9;

    public static int channel_card_box_kids = 0x7f0800fa;

    public static int channel_card_canal_brasil = 0x7f0800fb;

    public static int channel_card_cancao_nova = 0x7f0800fc;

    public static int channel_card_cazetv = 0x7f0800fd;

    public static int channel_card_cinemax = 0x7f0800fe;

    public static int channel_card_cnn_brasil = 0x7f0800ff;

    public static int channel_card_cnn_money = 0x7f080100;

    public static int channel_card_comedy_central = 0x7f080101;

    public static int channel_card_curta = 0x7f080102;

    public static int channel_card_discovery = 0x7f080103;

    public static int channel_card_discovery_science = 0x7f080104;

    public static int channel_card_discovery_theater = 0x7f080105;

    public static int channel_card_discovery_turbo = 0x7f080106;

    public static int channel_card_discovery_world = 0x7f080107;

    public static int channel_card_disney_channel = 0x7f080108;

    public static int channel_card_disney_plus = 0x7f080109;

    public static int channel_card_dpa_fast = 0x7f08010a;

    public static int channel_card_espn_3 = 0x7f08010b;

    public static int channel_card_espn_4 = 0x7f08010c;

    public static int channel_card_espn_5 = 0x7f08010d;

    public static int channel_card_food_network = 0x7f08010e;

    public static int channel_card_fx = 0x7f08010f;

    public static int channel_card_ge_fast = 0x7f080110;

    public static int channel_card_generic = 0x7f080111;

    public static int channel_card_gloobinho = 0x7f080112;

    public static int channel_card_h2 = 0x7f080113;

    public static int channel_card_hbo_mundi = 0x7f080114;

    public static int channel_card_hbo_pop = 0x7f080115;

    public static int channel_card_hbo_xtreme = 0x7f080116;

    public static int channel_card_hgtv = 0x7f080117;

    public static int channel_card_history = 0x7f080118;

    public static int channel_card_home_health = 0x7f080119;

    public static int channel_card_investigation_discovery = 0x7f08011a;

    public static int channel_card_lifetime = 0x7f08011b;

    public static int channel_card_malhacao_fast = 0x7f08011c;

    public static int channel_card_max = 0x7f08011d;

    public static int channel_card_megapix = 0x7f08011e;

    public static int channel_card_modo_viagem = 0x7f08011f;

    public static int channel_card_mtv = 0x7f080120;

    public static int channel_card_music_box_brazil = 0x7f080121;

    public static int channel_card_natgeo = 0x7f080122;

    public static int channel_card_nba = 0x7f080123;

    public static int channel_card_nfl = 0x7f080124;

    public static int channel_card_nick_jr = 0x7f080125;

    public static int channel_card_nickelodeon = 0x7f080126;

    public static int channel_card_prime_box_brazil = 0x7f080127;

    public static int channel_card_receitas_fast = 0x7f080128;

    public static int channel_card_record = 0x7f080129;

    public static int channel_card_rede_vida = 0x7f08012a;

    public static int channel_card_rit = 0x7f08012b;

    public static int channel_card_sbt_news = 0x7f08012c;

    public static int channel_card_sony = 0x7f08012d;

    public static int channel_card_space = 0x7f08012e;

    public static int channel_card_sportv_2 = 0x7f08012f;

    public static int channel_card_sportv_3 = 0x7f080130;

    public static int channel_card_star_channel = 0x7f080131;

    public static int channel_card_studio_universal = 0x7f080132;

    public static int channel_card_syfy = 0x7f080133;

    public static int channel_card_telecine_action = 0x7f080134;

    public static int channel_card_telecine_cult = 0x7f080135;

    public static int channel_card_telecine_fun = 0x7f080136;

    public static int channel_card_telecine_pipoca = 0x7f080137;

    public static int channel_card_telecine_premium = 0x7f080138;

    public static int channel_card_telecine_touch = 0x7f080139;

    public static int channel_card_tlc = 0x7f08013a;

    public static int channel_card_tnt = 0x7f08013b;

    public static int channel_card_tnt_sports = 0x7f08013c;

    public static int channel_card_travel_box = 0x7f08013d;

    public static int channel_card_tv_brasil = 0x7f08013e;

    public static int channel_card_tv_camara = 0x7f08013f;

    public static int channel_card_tv_senado = 0x7f080140;

    public static int channel_card_universal = 0x7f080141;

    public static int channel_card_warner = 0x7f080142;

    public static int channel_card_woohoo = 0x7f080143;

    public static int channel_card_xsports = 0x7f080144;

    public static int content_request_header = 0x7f080158;

    public static int drawer_card_animes = 0x7f08015e;

    public static int drawer_card_doramas = 0x7f08015f;

    public static int drawer_card_kids = 0x7f080160;

    public static int drawer_card_live = 0x7f080161;

    public static int drawer_card_movies = 0x7f080162;

    public static int drawer_card_series = 0x7f080163;

    public static int drawer_card_sports = 0x7f080164;

    public static int drawer_final_documentaries = 0x7f080165;

    public static int drawer_final_dramas = 0x7f080166;

    public static int drawer_final_religious = 0x7f080167;

    public static int gradient_hero_left = 0x7f0801b9;

    public static int gradient_overlay = 0x7f0801ba;

    public static int hero_compact_button = 0x7f0801bb;

    public static int hero_compact_favorite = 0x7f0801bc;

    public static int home_athlete_silhouette = 0x7f0801bd;

    public static int home_glass_nav = 0x7f0801be;

    public static int home_glass_pill = 0x7f0801bf;

    public static int home_nav_item = 0x7f0801c0;

    public static int hub_v3_animes_01_art = 0x7f0801c1;

    public static int hub_v3_animes_01_icon = 0x7f0801c2;

    public static int hub_v3_animes_02_art = 0x7f0801c3;

    public static int hub_v3_animes_02_icon = 0x7f0801c4;

    public static int hub_v3_animes_03_art = 0x7f0801c5;

    public static int hub_v3_animes_03_icon = 0x7f0801c6;

    public static int hub_v3_animes_04_art = 0x7f0801c7;

    public static int hub_v3_animes_04_icon = 0x7f0801c8;

    public static int hub_v3_animes_05_art = 0x7f0801c9;

    public static int hub_v3_animes_05_icon = 0x7f0801ca;

    public static int hub_v3_animes_06_art = 0x7f0801cb;

    public static int hub_v3_animes_06_icon = 0x7f0801cc;

    public static int hub_v3_animes_07_art = 0x7f0801cd;

    public static int hub_v3_animes_07_icon = 0x7f0801ce;

    public static int hub_v3_animes_09_art = 0x7f0801cf;

    public static int hub_v3_animes_09_icon = 0x7f0801d0;

    public static int hub_v3_animes_10_art = 0x7f0801d1;

    public static int hub_v3_animes_10_icon = 0x7f0801d2;

    public static int hub_v3_animes_hero = 0x7f0801d3;

    public static int hub_v3_doramas_01_art = 0x7f0801d4;

    public static int hub_v3_doramas_01_icon = 0x7f0801d5;

    public static int hub_v3_doramas_02_art = 0x7f0801d6;

    public static int hub_v3_doramas_02_icon = 0x7f0801d7;

    public static int hub_v3_doramas_03_art = 0x7f0801d8;

    public static int hub_v3_doramas_03_icon = 0x7f0801d9;

    public static int hub_v3_doramas_04_art = 0x7f0801da;

    public static int hub_v3_doramas_04_icon = 0x7f0801db;

    public static int hub_v3_doramas_05_art = 0x7f0801dc;

    public static int hub_v3_doramas_05_icon = 0x7f0801dd;

    public static int hub_v3_doramas_06_art = 0x7f0801de;

    public static int hub_v3_doramas_06_icon = 0x7f0801df;

    public static int hub_v3_doramas_07_art = 0x7f0801e0;

    public static int hub_v3_doramas_07_icon = 0x7f0801e1;

    public static int hub_v3_doramas_08_art = 0x7f0801e2;

    public static int hub_v3_doramas_08_icon = 0x7f0801e3;

    public static int hub_v3_doramas_09_art = 0x7f0801e4;

    public static int hub_v3_doramas_09_icon = 0x7f0801e5;

    public static int hub_v3_doramas_hero = 0x7f0801e6;

    public static int hub_v3_kids_01_art = 0x7f0801e7;

    public static int hub_v3_kids_01_icon = 0x7f0801e8;

    public static int hub_v3_kids_02_art = 0x7f0801e9;

    public static int hub_v3_kids_02_icon = 0x7f0801ea;

    public static int hub_v3_kids_03_art = 0x7f0801eb;

    public static int hub_v3_kids_03_icon = 0x7f0801ec;

    public static int hub_v3_kids_04_art = 0x7f0801ed;

    public static int hub_v3_kids_04_icon = 0x7f0801ee;

    public static int hub_v3_kids_05_art = 0x7f0801ef;

    public static int hub_v3_kids_05_icon = 0x7f0801f0;

    public static int hub_v3_kids_06_art = 0x7f0801f1;

    public static int hub_v3_kids_06_icon = 0x7f0801f2;

    public static int hub_v3_kids_07_art = 0x7f0801f3;

    public static int hub_v3_kids_07_icon = 0x7f0801f4;

    public static int hub_v3_kids_08_art = 0x7f0801f5;

    public static int hub_v3_kids_08_icon = 0x7f0801f6;

    public static int hub_v3_kids_09_art = 0x7f0801f7;

    public static int hub_v3_kids_09_icon = 0x7f0801f8;

    public static int hub_v3_kids_10_art = 0x7f0801f9;

    public static int hub_v3_kids_10_icon = 0x7f0801fa;

    public static int hub_v3_kids_11_art = 0x7f0801fb;

    public static int hub_v3_kids_11_icon = 0x7f0801fc;

    public static int hub_v3_kids_12_art = 0x7f0801fd;

    public static int hub_v3_kids_hero = 0x7f0801fe;

    public static int hub_v3_live_01_art = 0x7f0801ff;

    public static int hub_v3_live_01_icon = 0x7f080200;

    public static int hub_v3_live_02_art = 0x7f080201;

    public static int hub_v3_live_02_icon = 0x7f080202;

    public static int hub_v3_live_03_art = 0x7f080203;

    public static int hub_v3_live_03_icon = 0x7f080204;

    public static int hub_v3_live_04_art = 0x7f080205;

    public static int hub_v3_live_04_icon = 0x7f080206;

    public static int hub_v3_live_05_art = 0x7f080207;

    public static int hub_v3_live_05_icon = 0x7f080208;

    public static int hub_v3_live_06_art = 0x7f080209;

    public static int hub_v3_live_06_icon = 0x7f08020a;

    public static int hub_v3_live_07_art = 0x7f08020b;

    public static int hub_v3_live_07_icon = 0x7f08020c;

    public static int hub_v3_live_08_art = 0x7f08020d;

    public static int hub_v3_live_08_icon = 0x7f08020e;

    public static int hub_v3_live_09_art = 0x7f08020f;

    public static int hub_v3_live_09_icon = 0x7f080210;

    public static int hub_v3_live_hero = 0x7f080211;

    public static int hub_v3_movies_01_art = 0x7f080212;

    public static int hub_v3_movies_01_icon = 0x7f080213;

    public static int hub_v3_movies_02_art = 0x7f080214;

    public static int hub_v3_movies_02_icon = 0x7f080215;

    public static int hub_v3_movies_03_art = 0x7f080216;

    public static int hub_v3_movies_03_icon = 0x7f080217;

    public static int hub_v3_movies_04_art = 0x7f080218;

    public static int hub_v3_movies_04_icon = 0x7f080219;

    public static int hub_v3_movies_05_art = 0x7f08021a;

    public static int hub_v3_movies_05_icon = 0x7f08021b;

    public static int hub_v3_movies_06_art = 0x7f08021c;

    public static int hub_v3_movies_06_icon = 0x7f08021d;

    public static int hub_v3_movies_07_art = 0x7f08021e;

    public static int hub_v3_movies_07_icon = 0x7f08021f;

    public static int hub_v3_movies_08_art = 0x7f080220;

    public static int hub_v3_movies_08_icon = 0x7f080221;

    public static int hub_v3_movies_09_art = 0x7f080222;

    public static int hub_v3_movies_09_icon = 0x7f080223;

    public static int hub_v3_movies_10_art = 0x7f080224;

    public static int hub_v3_movies_10_icon = 0x7f080225;

    public static int hub_v3_movies_11_art = 0x7f080226;

    public static int hub_v3_movies_11_icon = 0x7f080227;

    public static int hub_v3_movies_12_art = 0x7f080228;

    public static int hub_v3_movies_12_icon = 0x7f080229;

    public static int hub_v3_movies_13_art = 0x7f08022a;

    public static int hub_v3_movies_13_icon = 0x7f08022b;

    public static int hub_v3_movies_hero = 0x7f08022c;

    public static int hub_v3_series_01_art = 0x7f08022d;

    public static int hub_v3_series_01_icon = 0x7f08022e;

    public static int hub_v3_series_03_art = 0x7f08022f;

    public static int hub_v3_series_03_icon = 0x7f080230;

    public static int hub_v3_series_04_art = 0x7f080231;

    public static int hub_v3_series_04_icon = 0x7f080232;

    public static int hub_v3_series_05_art = 0x7f080233;

    public static int hub_v3_series_05_icon = 0x7f080234;

    public static int hub_v3_series_06_art = 0x7f080235;

    public static int hub_v3_series_06_icon = 0x7f080236;

    public static int hub_v3_series_07_art = 0x7f080237;

    public static int hub_v3_series_07_icon = 0x7f080238;

    public static int hub_v3_series_08_art = 0x7f080239;

    public static int hub_v3_series_08_icon = 0x7f08023a;

    public static int hub_v3_series_09_art = 0x7f08023b;

    public static int hub_v3_series_09_icon = 0x7f08023c;

    public static int hub_v3_series_12_art = 0x7f08023d;

    public static int hub_v3_series_12_icon = 0x7f08023e;

    public static int hub_v3_series_hero = 0x7f08023f;

    public static int hub_v3_sports_01_art = 0x7f080240;

    public static int hub_v3_sports_01_icon = 0x7f080241;

    public static int hub_v3_sports_02_art = 0x7f080242;

    public static int hub_v3_sports_02_icon = 0x7f080243;

    public static int hub_v3_sports_03_art = 0x7f080244;

    public static int hub_v3_sports_03_icon = 0x7f080245;

    public static int hub_v3_sports_04_art = 0x7f080246;

    public static int hub_v3_sports_04_icon = 0x7f080247;

    public static int hub_v3_sports_05_art = 0x7f080248;

    public static int hub_v3_sports_05_icon = 0x7f080249;

    public static int hub_v3_sports_07_art = 0x7f08024a;

    public static int hub_v3_sports_07_icon = 0x7f08024b;

    public static int hub_v3_sports_08_art = 0x7f08024c;

    public static int hub_v3_sports_08_icon = 0x7f08024d;

    public static int hub_v3_sports_09_art = 0x7f08024e;

    public static int hub_v3_sports_09_icon = 0x7f08024f;

    public static int hub_v3_sports_hero = 0x7f080250;

    public static int ic_catalog_filter = 0x7f08025a;

    public static int ic_expand_less = 0x7f080260;

    public static int ic_expand_more = 0x7f080261;

    public static int ic_hub_chevron_right = 0x7f080282;

    public static int ic_hub_close = 0x7f080283;

    public static int ic_hub_search = 0x7f080284;

    public static int ic_launcher_background = 0x7f080286;

    public static int ic_launcher_foreground = 0x7f080287;

    public static int ic_launcher_foreground_image = 0x7f080288;

    public static int ic_menu_hamburger = 0x7f080292;

    public static int ic_my_list = 0x7f08031a;

    public static int ic_nav_home = 0x7f08031b;

    public static int ic_nav_profile = 0x7f08031c;

    public static int ic_nav_search = 0x7f08031d;

    public static int ic_notification = 0x7f08031e;

    public static int ic_player_back = 0x7f08031f;

    public static int ic_player_forward = 0x7f080320;

    public static int ic_player_lock = 0x7f080321;

    public static int ic_player_next_episode = 0x7f080322;

    public static int ic_player_pause = 0x7f080323;

    public static int ic_player_play = 0x7f080324;

    public static int ic_player_prev_episode = 0x7f080325;

    public static int ic_player_resize = 0x7f080326;

    public static int ic_player_rewind = 0x7f080327;

    public static int ic_player_rotate = 0x7f080328;

    public static int ic_player_speed = 0x7f080329;

    public static int ic_player_subtitles = 0x7f08032a;

    public static int ic_player_unlock = 0x7f08032b;

    public static int ic_player_volume = 0x7f08032c;

    public static int ic_player_volume_off = 0x7f08032d;

    public static int ic_recover_key = 0x7f08032e;

    public static int ic_screen_mirror = 0x7f08032f;

    public static int ic_support_chat = 0x7f080331;

    public static int indicator_dot_active = 0x7f08033c;

    public static int indicator_dot_inactive = 0x7f08033d;

    public static int live_artwork_arena = 0x7f08033e;

    public static int live_artwork_placeholder = 0x7f08033f;

    public static int nav_glow_background = 0x7f0803a1;

    public static int neon_border_frame = 0x7f0803a3;

    public static int placeholder_live_channel = 0x7f0803b1;

    public static int placeholder_poster = 0x7f0803b2;

    public static int plans_darkzinho = 0x7f0803b3;

    public static int plans_mobile = 0x7f0803b4;

    public static int plans_tv = 0x7f0803b5;

    public static int plans_tv_artwork = 0x7f0803b6;

    public static int source_logo_dazn = 0x7f0803e0;

    public static int source_logo_nsports = 0x7f0803e1;

    public static int source_logo_off = 0x7f0803e2;

    public static int source_logo_sportynet = 0x7f0803e3;

    public static int source_logo_ufc = 0x7f0803e4;

    public static int source_logo_usa = 0x7f0803e5;

    public static int sports_entry_v43 = 0x7f0803e6;

    public static int streaming_card_apple_tv_plus = 0x7f0803e7;

    public static int streaming_card_brasil_paralelo = 0x7f0803e8;

    public static int streaming_card_crunchyroll = 0x7f0803e9;

    public static int streaming_card_discovery_plus = 0x7f0803ea;

    public static int streaming_card_disney_plus = 0x7f0803eb;

    public static int streaming_card_globoplay = 0x7f0803ec;

    public static int streaming_card_max = 0x7f0803ed;

    public static int streaming_card_netflix = 0x7f0803ee;

    public static int streaming_card_paramount_plus = 0x7f0803ef;

    public static int streaming_card_prime_video = 0x7f0803f0;

    public static int streaming_card_star_plus = 0x7f0803f1;

    public static int supplied_card_band = 0x7f0803f2;

    public static int supplied_card_bandnews = 0x7f0803f3;

    public static int supplied_card_bis = 0x7f0803f4;

    public static int supplied_card_canal_do_boi = 0x7f0803f5;

    public static int supplied_card_cartoon_network = 0x7f0803f6;

    public static int supplied_card_cartoonito = 0x7f0803f7;

    public static int supplied_card_combate = 0x7f0803f8;

    public static int supplied_card_discovery_kids = 0x7f0803f9;

    public static int supplied_card_espn = 0x7f0803fa;

    public static int supplied_card_espn_2 = 0x7f0803fb;

    public static int supplied_card_futura = 0x7f0803fc;

    public static int supplied_card_gazeta = 0x7f0803fd;

    public static int supplied_card_globo = 0x7f0803fe;

    public static int supplied_card_globonews = 0x7f0803ff;

    public static int supplied_card_gloob = 0x7f080400;

    public static int supplied_card_gnt = 0x7f080401;

    public static int supplied_card_hbo = 0x7f080402;

    public static int supplied_card_jovem_pan = 0x7f080403;

    public static int supplied_card_multishow = 0x7f080404;

    public static int supplied_card_nba_tv = 0x7f080405;

    public static int supplied_card_novo_tempo = 0x7f080406;

    public static int supplied_card_paramount_plus = 0x7f080407;

    public static int supplied_card_premiere = 0x7f080408;

    public static int supplied_card_record_news = 0x7f080409;

    public static int supplied_card_redetv = 0x7f08040a;

    public static int supplied_card_sbt = 0x7f08040b;

    public static int supplied_card_sportv = 0x7f08040c;

    public static int supplied_card_telecine = 0x7f08040d;

    public static int supplied_card_tv_cultura = 0x7f08040e;

    public static int supplied_card_tve = 0x7f08040f;

    public static int supplied_card_viva = 0x7f080410;

    public static int topdark_animes = 0x7f080414;

    public static int topdark_documentaries = 0x7f080415;

    public static int topdark_doramas = 0x7f080416;

    public static int topdark_dramas = 0x7f080417;

    public static int topdark_kids = 0x7f080418;

    public static int topdark_menu_documentaries = 0x7f080419;

    public static int topdark_menu_dramas = 0x7f08041a;

    public static int topdark_menu_religious = 0x7f08041b;

    public static int topdark_movies = 0x7f08041c;

    public static int topdark_religious = 0x7f08041d;

    public static int topdark_series = 0x7f08041e;

    public static int topdark_sports = 0x7f08041f;

    public static int tv_launcher_banner = 0x7f080420;

    public static int tv_player_control = 0x7f080421;

    public static int tv_player_timeline = 0x7f080422;

    public static int tv_scene_animes = 0x7f080423;

    public static int tv_scene_doramas = 0x7f080424;

    public static int tv_scene_extra_a = 0x7f080425;

    public static int tv_scene_extra_b = 0x7f080426;

    public static int tv_scene_kids = 0x7f080427;

    public static int tv_scene_live = 0x7f080428;

    public static int tv_scene_movies = 0x7f080429;

    public static int tv_scene_series = 0x7f08042a;

    public static int tv_scene_sports = 0x7f08042b;

    public static int zalrevan_wordmark = 0x7f08042c;

    public static int visual_avatar_astronauta = 0x7f08042d;

    public static int visual_avatar_cinema = 0x7f08042e;

    public static int visual_avatar_classico = 0x7f08042f;

    public static int visual_avatar_explorador = 0x7f080430;

    public static int visual_avatar_gamer = 0x7f080431;

    public static int visual_avatar_musica = 0x7f080432;

    public static int visual_focus = 0x7f080433;

    public static int visual_glass = 0x7f080434;

    public static int visual_menu_animes = 0x7f080435;

    public static int visual_menu_documentaries = 0x7f080436;

    public static int visual_menu_doramas = 0x7f080437;

    public static int visual_menu_dramas = 0x7f080438;

    public static int visual_menu_kids = 0x7f080439;

    public static int visual_menu_live = 0x7f08043a;

    public static int visual_menu_movies = 0x7f08043b;

    public static int visual_menu_religious = 0x7f08043c;

    public static int visual_menu_series = 0x7f08043d;

    public static int visual_menu_sports = 0x7f08043e;

    public static int visual_sub_action_adventure = 0x7f08043f;

    public static int visual_sub_animation_family = 0x7f080440;

    public static int visual_sub_anime_action = 0x7f080441;

    public static int visual_sub_anime_adventure = 0x7f080442;

    public static int visual_sub_anime_classics = 0x7f080443;

    public static int visual_sub_anime_comedy = 0x7f080444;

    public static int visual_sub_anime_fiction_fantasy = 0x7f080445;

    public static int visual_sub_anime_isekai = 0x7f080446;

    public static int visual_sub_anime_launches = 0x7f080447;

    public static int visual_sub_anime_romance = 0x7f080448;

    public static int visual_sub_anime_suspense = 0x7f080449;

    public static int visual_sub_comedy = 0x7f08044a;

    public static int visual_sub_dc = 0x7f08044b;

    public static int visual_sub_documentaries = 0x7f08044c;

    public static int visual_sub_documentary_movies = 0x7f08044d;

    public static int visual_sub_documentary_series = 0x7f08044e;

    public static int visual_sub_dorama_action_suspense = 0x7f08044f;

    public static int visual_sub_dorama_drama = 0x7f080450;

    public static int visual_sub_dorama_fantasy = 0x7f080451;

    public static int visual_sub_dorama_historical = 0x7f080452;

    public static int visual_sub_dorama_launches = 0x7f080453;

    public static int visual_sub_dorama_popular = 0x7f080454;

    public static int visual_sub_dorama_romance = 0x7f080455;

    public static int visual_sub_dorama_romcom = 0x7f080456;

    public static int visual_sub_dorama_slice_of_life = 0x7f080457;

    public static int visual_sub_drama_shorts = 0x7f080458;

    public static int visual_sub_dramas_turcas = 0x7f080459;

    public static int visual_sub_fiction_fantasy = 0x7f08045a;

    public static int visual_sub_horror = 0x7f08045b;

    public static int visual_sub_kids_adventure = 0x7f08045c;

    public static int visual_sub_kids_cartoons = 0x7f08045d;

    public static int visual_sub_kids_classics = 0x7f08045e;

    public static int visual_sub_kids_comedy = 0x7f08045f;

    public static int visual_sub_kids_educational = 0x7f080460;

    public static int visual_sub_kids_family = 0x7f080461;

    public static int visual_sub_kids_fantasy = 0x7f080462;

    public static int visual_sub_kids_launches = 0x7f080463;

    public static int visual_sub_kids_movies = 0x7f080464;

    public static int visual_sub_kids_series = 0x7f080465;

    public static int visual_sub_kids_toddlers = 0x7f080466;

    public static int visual_sub_kids_top_rated = 0x7f080467;

    public static int visual_sub_launches = 0x7f080468;

    public static int visual_sub_launches_subtitled = 0x7f080469;

    public static int visual_sub_marvel = 0x7f08046a;

    public static int visual_sub_religious = 0x7f08046b;

    public static int visual_sub_romance = 0x7f08046c;

    public static int visual_sub_series_apple_tv = 0x7f08046d;

    public static int visual_sub_series_brasil_paralelo = 0x7f08046e;

    public static int visual_sub_series_crunchyroll = 0x7f08046f;

    public static int visual_sub_series_discovery_plus = 0x7f080470;

    public static int visual_sub_series_disney_plus = 0x7f080471;

    public static int visual_sub_series_globoplay = 0x7f080472;

    public static int visual_sub_series_hbo_max = 0x7f080473;

    public static int visual_sub_series_launches = 0x7f080474;

    public static int visual_sub_series_netflix = 0x7f080475;

    public static int visual_sub_series_other = 0x7f080476;

    public static int visual_sub_series_paramount_plus = 0x7f080477;

    public static int visual_sub_series_prime_video = 0x7f080478;

    public static int visual_sub_series_star_plus = 0x7f080479;

    public static int visual_sub_sports_channels = 0x7f08047a;

    public static int visual_sub_sports_combate = 0x7f08047b;

    public static int visual_sub_sports_espn = 0x7f08047c;

    public static int visual_sub_sports_football = 0x7f08047d;

    public static int visual_sub_sports_nba = 0x7f08047e;

    public static int visual_sub_sports_premiere = 0x7f08047f;

    public static int visual_sub_sports_sportv = 0x7f080480;

    public static int visual_sub_suspense_thriller_crime = 0x7f080481;

    public static int visual_sub_today_games = 0x7f080482;

    public static int visual_top_animes = 0x7f080483;

    public static int visual_top_documentaries = 0x7f080484;

    public static int visual_top_doramas = 0x7f080485;

    public static int visual_top_dramas = 0x7f080486;

    public static int visual_top_kids = 0x7f080487;

    public static int visual_top_movies = 0x7f080488;

    public static int visual_top_religious = 0x7f080489;

    public static int visual_top_series = 0x7f08048a;

    public static int visual_top_sports = 0x7f08048b;

    private drawable() {}
  }

  public static final class id {
    public static int bannerContainer = 0x7f0a0064;

    public static int bottomBar = 0x7f0a006d;

    public static int bottomNav = 0x7f0a006e;

    public static int brandLogoReal = 0x7f0a0073;

    public static int btnBack = 0x7f0a0074;

    public static int btnBannerDetails = 0x7f0a0075;

    public static int btnBannerFavorite = 0x7f0a0076;

    public static int btnBannerPlay = 0x7f0a0077;

    public static int btnCatalogFilter = 0x7f0a0078;

    public static int btnContentRequest = 0x7f0a0079;

    public static int btnCopyPix = 0x7f0a007a;

    public static int btnCreateAccount = 0x7f0a007b;

    public static int btnEpisodes = 0x7f0a007c;

    public static int btnFavorites = 0x7f0a007d;

    public static int btnFinish = 0x7f0a007e;

    public static int btnForward = 0x7f0a007f;

    public static int btnHubBack = 0x7f0a0080;

    public static int btnHubFilter = 0x7f0a0081;

    public static int btnHubTopRight = 0x7f0a0082;

    public static int btnLock = 0x7f0a0083;

    public static int btnLogin = 0x7f0a0084;

    public static int btnLogout = 0x7f0a0085;

    public static int btnMyList = 0x7f0a0086;

    public static int btnNextEpisode = 0x7f0a0087;

    public static int btnPlayDetail = 0x7f0a0088;

    public static int btnPlayPause = 0x7f0a0089;

    public static int btnPlayerBack = 0x7f0a008a;

    public static int btnPrevEpisode = 0x7f0a008b;

    public static int btnProfileBack = 0x7f0a008c;

    public static int btnProviderFilter = 0x7f0a008d;

    public static int btnQrLogin = 0x7f0a008e;

    public static int btnQuality = 0x7f0a008f;

    public static int btnRecoverPassword = 0x7f0a0090;

    public static int btnRegister = 0x7f0a0091;

    public static int btnRemoveContent = 0x7f0a0092;

    public static int btnRenew = 0x7f0a0093;

    public static int btnResend = 0x7f0a0094;

    public static int btnRewind = 0x7f0a0095;

    public static int btnRotate = 0x7f0a0096;

    public static int btnScreenMirror = 0x7f0a0097;

    public static int btnSearchBack = 0x7f0a0098;

    public static int btnSearchMore = 0x7f0a0099;

    public static int btnSeasonSelector = 0x7f0a009a;

    public static int btnSectionAll = 0x7f0a009b;

    public static int btnShare = 0x7f0a009c;

    public static int btnSkipIntro = 0x7f0a009d;

    public static int btnSpeed = 0x7f0a009e;

    public static int btnSupport = 0x7f0a009f;

    public static int btnUnlock = 0x7f0a00a0;

    public static int btnVerify = 0x7f0a00a1;

    public static int btnVersions = 0x7f0a00a2;

    public static int btnVoiceSearch = 0x7f0a00a3;

    public static int btnVolume = 0x7f0a00a4;

    public static int btnWatched = 0x7f0a00a5;

    public static int cardHub = 0x7f0a00b1;

    public static int centerControls = 0x7f0a00c2;

    public static int chipSearchAll = 0x7f0a00cc;

    public static int chipSearchLive = 0x7f0a00cd;

    public static int chipSearchMovies = 0x7f0a00ce;

    public static int chipSearchSeries = 0x7f0a00cf;

    public static int controlsOverlay = 0x7f0a00e3;

    public static int detailScroll = 0x7f0a00f9;

    public static int dotsContainer = 0x7f0a0102;

    public static int drawerBrand = 0x7f0a010b;

    public static int drawerCloseButton = 0x7f0a010c;

    public static int drawerLayout = 0x7f0a010d;

    public static int drawerPanel = 0x7f0a010e;

    public static int drawerRecyclerView = 0x7f0a010f;

    public static int drawerSearchButton = 0x7f0a0110;

    public static int drawerSettingsButton = 0x7f0a0111;

    public static int durationSeparator = 0x7f0a0113;

    public static int epgProgressBar = 0x7f0a0124;

    public static int epgSection = 0x7f0a0125;

    public static int episodeProgress = 0x7f0a0126;

    public static int etCode = 0x7f0a0128;

    public static int etEmail = 0x7f0a0129;

    public static int etName = 0x7f0a012a;

    public static int etPassword = 0x7f0a012b;

    public static int etPasswordConfirm = 0x7f0a012c;

    public static int etPhone = 0x7f0a012d;

    public static int etSearch = 0x7f0a012e;

    public static int etUsername = 0x7f0a012f;

    public static int feedbackForward = 0x7f0a0166;

    public static int feedbackRewind = 0x7f0a0167;

    public static int fragmentContainer = 0x7f0a0178;

    public static int gameArtworkContainer = 0x7f0a017c;

    public static int homeAppBar = 0x7f0a018a;

    public static int hubCard = 0x7f0a018e;

    public static int hubCardAccent = 0x7f0a018f;

    public static int hubRecyclerView = 0x7f0a0190;

    public static int hubTitleAccent = 0x7f0a0191;

    public static int imgQr = 0x7f0a019a;

    public static int indicator = 0x7f0a019e;

    public static int ivAwayCrest = 0x7f0a01a5;

    public static int ivBanner = 0x7f0a01a6;

    public static int ivBannerBackdrop = 0x7f0a01a7;

    public static int ivDetailBanner = 0x7f0a01a8;

    public static int ivEpisodeThumbnail = 0x7f0a01a9;

    public static int ivExpand = 0x7f0a01aa;

    public static int ivHomeCrest = 0x7f0a01ab;

    public static int ivHubBrand = 0x7f0a01ac;

    public static int ivHubCardArt = 0x7f0a01ad;

    public static int ivHubCardChevron = 0x7f0a01ae;

    public static int ivHubCardIcon = 0x7f0a01af;

    public static int ivHubHero = 0x7f0a01b0;

    public static int ivLiveBackground = 0x7f0a01b1;

    public static int ivOpeningFallbackLogo = 0x7f0a01b2;

    public static int ivPoster = 0x7f0a01b3;

    public static int lockOverlay = 0x7f0a01c5;

    public static int loginGuide = 0x7f0a01c6;

    public static int loginPanel = 0x7f0a01c7;

    public static int mediaRouteButton = 0x7f0a01e2;

    public static int nav_home = 0x7f0a0244;

    public static int nav_menu = 0x7f0a0245;

    public static int nav_my_list = 0x7f0a0246;

    public static int nav_profile = 0x7f0a0247;

    public static int nav_search = 0x7f0a0248;

    public static int pbOpeningSession = 0x7f0a0279;

    public static int plansContainer = 0x7f0a027d;

    public static int playerRoot = 0x7f0a027e;

    public static int playerView = 0x7f0a027f;

    public static int posterFrame = 0x7f0a0283;

    public static int posterOverlay = 0x7f0a0284;

    public static int progress = 0x7f0a0286;

    public static int progressBar = 0x7f0a0287;

    public static int progressEpg = 0x7f0a0288;

    public static int progressEpgProgramme = 0x7f0a0289;

    public static int progressLoading = 0x7f0a028a;

    public static int progressLogin = 0x7f0a028b;

    public static int progressProfile = 0x7f0a028c;

    public static int progressSearch = 0x7f0a028d;

    public static int registerFields = 0x7f0a0293;

    public static int rvCategoryGrid = 0x7f0a029c;

    public static int rvContents = 0x7f0a029d;

    public static int rvEpisodes = 0x7f0a029e;

    public static int rvGrid = 0x7f0a029f;

    public static int rvSearchResults = 0x7f0a02a0;

    public static int rvSections = 0x7f0a02a1;

    public static int rvSimilar = 0x7f0a02a2;

    public static int searchFilterGroup = 0x7f0a02ad;

    public static int searchFilterScroll = 0x7f0a02ae;

    public static int searchGuide = 0x7f0a02af;

    public static int searchInputLayout = 0x7f0a02b0;

    public static int seasonSection = 0x7f0a02bb;

    public static int seekBar = 0x7f0a02bc;

    public static int seekBarVolume = 0x7f0a02bd;

    public static int similarSection = 0x7f0a02c9;

    public static int splashPlayer = 0x7f0a02d6;

    public static int tabContainer = 0x7f0a02f2;

    public static int tabScrollView = 0x7f0a02f4;

    public static int teamMatchupRow = 0x7f0a0303;

    public static int tilPassword = 0x7f0a0317;

    public static int tilUsername = 0x7f0a0318;

    public static int topBar = 0x7f0a0323;

    public static int topDarkCards = 0x7f0a0324;

    public static int touchInterceptor = 0x7f0a0326;

    public static int tvAmount = 0x7f0a0333;

    public static int tvAppName = 0x7f0a0334;

    public static int tvAwayCrestFallback = 0x7f0a0335;

    public static int tvBadge = 0x7f0a0336;

    public static int tvBannerEyebrow = 0x7f0a0337;

    public static int tvBannerMeta = 0x7f0a0338;

    public static int tvBannerSynopsis = 0x7f0a0339;

    public static int tvBannerTitle = 0x7f0a033a;

    public static int tvBrand = 0x7f0a033b;

    public static int tvCatalogBack = 0x7f0a033c;

    public static int tvCatalogSearch = 0x7f0a033d;

    public static int tvCatalogTitle = 0x7f0a033e;

    public static int tvCatalogToolbar = 0x7f0a033f;

    public static int tvCategoryName = 0x7f0a0340;

    public static int tvCategoryStatus = 0x7f0a0341;

    public static int tvCategoryTitle = 0x7f0a0342;

    public static int tvConnections = 0x7f0a0343;

    public static int tvCurrentPlan = 0x7f0a0344;

    public static int tvCurrentTime = 0x7f0a0345;

    public static int tvDaysRemaining = 0x7f0a0346;

    public static int tvDetailTitle = 0x7f0a0347;

    public static int tvDuration = 0x7f0a0348;

    public static int tvEmptySection = 0x7f0a0349;

    public static int tvEpgNext = 0x7f0a034a;

    public static int tvEpgNextLabel = 0x7f0a034b;

    public static int tvEpgNow = 0x7f0a034c;

    public static int tvEpgNowLabel = 0x7f0a034d;

    public static int tvEpgUnavailable = 0x7f0a034e;

    public static int tvEpisodeDesc = 0x7f0a034f;

    public static int tvEpisodeDuration = 0x7f0a0350;

    public static int tvEpisodeNumber = 0x7f0a0351;

    public static int tvEpisodeStatus = 0x7f0a0352;

    public static int tvEpisodeTitle = 0x7f0a0353;

    public static int tvError = 0x7f0a0354;

    public static int tvExpiration = 0x7f0a0355;

    public static int tvForwardFeedback = 0x7f0a0356;

    public static int tvGameVersus = 0x7f0a0357;

    public static int tvGroupName = 0x7f0a0358;

    public static int tvHomeCrestFallback = 0x7f0a0359;

    public static int tvHubCardSubtitle = 0x7f0a035a;

    public static int tvHubCardTitle = 0x7f0a035b;

    public static int tvHubSubtitle = 0x7f0a035c;

    public static int tvHubTitle = 0x7f0a035d;

    public static int tvLanguageBadge = 0x7f0a035e;

    public static int tvLiveNext = 0x7f0a035f;

    public static int tvLoginMode = 0x7f0a0360;

    public static int tvMeta = 0x7f0a0361;

    public static int tvPixCode = 0x7f0a0362;

    public static int tvPlan = 0x7f0a0363;

    public static int tvPlayerTitle = 0x7f0a0364;

    public static int tvPreparation = 0x7f0a0365;

    public static int tvProfilePlan = 0x7f0a0366;

    public static int tvProfileStatus = 0x7f0a0367;

    public static int tvProfileUsername = 0x7f0a0368;

    public static int tvProgressState = 0x7f0a0369;

    public static int tvProviderDescription = 0x7f0a036a;

    public static int tvProviderTitle = 0x7f0a036b;

    public static int tvRating = 0x7f0a036c;

    public static int tvRemoteHint = 0x7f0a036d;

    public static int tvRewindFeedback = 0x7f0a036e;

    public static int tvSearchStatus = 0x7f0a036f;

    public static int tvSearchTitle = 0x7f0a0370;

    public static int tvSkipOpening = 0x7f0a0371;

    public static int tvSportArtwork = 0x7f0a0372;

    public static int tvStatus = 0x7f0a0373;

    public static int tvSynopsis = 0x7f0a0374;

    public static int tvSynopsisToggle = 0x7f0a0375;

    public static int tvTitle = 0x7f0a0376;

    public static int tvType = 0x7f0a0377;

    public static int tvYear = 0x7f0a0378;

    public static int vOpeningCurtain = 0x7f0a037e;

    public static int verificationFields = 0x7f0a037f;

    public static int watchProgressBar = 0x7f0a038b;

    private id() {}
  }

  public static final class layout {
    public static int activity_detail = 0x7f0d001c;

    public static int activity_login = 0x7f0d001d;

    public static int activity_main = 0x7f0d001e;

    public static int activity_payment = 0x7f0d001f;

    public static int activity_plans = 0x7f0d0020;

    public static int activity_player = 0x7f0d0021;

    public static int activity_profile = 0x7f0d0022;

    public static int activity_register = 0x7f0d0023;

    public static int activity_search = 0x7f0d0024;

    public static int activity_splash = 0x7f0d0025;

    public static int activity_streaming_hub = 0x7f0d0026;

    public static int fragment_content_hub = 0x7f0d0047;

    public static int fragment_home = 0x7f0d0048;

    public static int item_category = 0x7f0d004b;

    public static int item_content = 0x7f0d004c;

    public static int item_content_grid = 0x7f0d004d;

    public static int item_drawer_category = 0x7f0d004e;

    public static int item_drawer_group = 0x7f0d004f;

    public static int item_drawer_hub = 0x7f0d0050;

    public static int item_episode = 0x7f0d0051;

    public static int item_hub_category = 0x7f0d0052;

    public static int item_hub_header = 0x7f0d0053;

    public static int item_streaming_hub = 0x7f0d0054;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav_menu = 0x7f0f0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_round = 0x7f100001;

    private mipmap() {}
  }

  public static final class plurals {
    public static int profile_days_remaining = 0x7f110003;

    private plurals() {}
  }

  public static final class raw {
    public static int zalrevan_opening_landscape_v2 = 0x7f120000;

    public static int zalrevan_opening_portrait = 0x7f120001;

    public static int zalrevan_opening_tv = 0x7f120002;

    private raw() {}
  }

  public static final class string {
    public static int add_to_my_list = 0x7f13001b;

    public static int app_name = 0x7f13001d;

    public static int back = 0x7f130020;

    public static int cancel = 0x7f13002e;

    public static int choose_plan = 0x7f13005f;

    public static int commercial_whatsapp_number = 0x7f130061;

    public static int connect_customer_account = 0x7f130074;

    public static int continue_watching = 0x7f130075;

    public static int copy_pix = 0x7f130076;

    public static int cpf_hint = 0x7f130077;

    public static int cpf_title = 0x7f130078;

    public static int create_account = 0x7f130079;

    public static int customer_account_required = 0x7f13007a;

    public static int customer_login_action = 0x7f13007b;

    public static int customer_login_identifier = 0x7f13007c;

    public static int customer_login_mode = 0x7f13007d;

    public static int generate_pix = 0x7f1300b9;

    public static int in_my_list = 0x7f1300bd;

    public static int info = 0x7f1300be;

    public static int legacy_login = 0x7f1300c0;

    public static int legacy_login_mode = 0x7f1300c1;

    public static int login_action = 0x7f1300c2;

    public static int login_footer = 0x7f1300c3;

    public static int login_kicker = 0x7f1300c4;

    public static int login_password = 0x7f1300c5;

    public static int login_preparing = 0x7f1300c6;

    public static int login_subtitle = 0x7f1300c7;

    public static int login_username = 0x7f1300c8;

    public static int logout_action = 0x7f1300c9;

    public static int logout_message = 0x7f1300ca;

    public static int logout_title = 0x7f1300cb;

    public static int mobile_home_accessibility = 0x7f1300f9;

    public static int mobile_login_helper = 0x7f1300fa;

    public static int mobile_login_hero = 0x7f1300fb;

    public static int mobile_menu_accessibility = 0x7f1300fc;

    public static int movies = 0x7f1300fd;

    public static int my_list = 0x7f13015e;

    public static int nav_downloads = 0x7f13015f;

    public static int nav_home = 0x7f130160;

    public static int nav_menu = 0x7f130161;

    public static int nav_profile = 0x7f130162;

    public static int nav_search = 0x7f130163;

    public static int new_releases = 0x7f130164;

    public static int opening_loading_session = 0x7f130165;

    public static int opening_skip_hint = 0x7f130166;

    public static int originals = 0x7f130167;

    public static int payment_approved = 0x7f13016d;

    public static int payment_finish = 0x7f13016e;

    public static int payment_title = 0x7f13016f;

    public static int payment_waiting = 0x7f130170;

    public static int plans_subtitle = 0x7f130171;

    public static int plans_title = 0x7f130172;

    public static int play = 0x7f130173;

    public static int profile_account = 0x7f130174;

    public static int profile_active = 0x7f130175;

    public static int profile_blocked = 0x7f130176;

    public static int profile_client = 0x7f130177;

    public static int profile_connections = 0x7f130178;

    public static int profile_connections_limit = 0x7f130179;

    public static int profile_expired = 0x7f13017a;

    public static int profile_inactive = 0x7f13017b;

    public static int profile_no_expiration = 0x7f13017c;

    public static int profile_premium = 0x7f13017d;

    public static int profile_trial = 0x7f13017e;

    public static int profile_trial_status = 0x7f13017f;

    public static int profile_unavailable = 0x7f130180;

    public static int profile_updating = 0x7f130181;

    public static int profile_valid_until = 0x7f130182;

    public static int register_action = 0x7f130183;

    public static int register_email = 0x7f130184;

    public static int register_name = 0x7f130185;

    public static int register_password = 0x7f130186;

    public static int register_password_confirm = 0x7f130187;

    public static int register_phone = 0x7f130188;

    public static int register_title = 0x7f130189;

    public static int remove_from_section = 0x7f13018a;

    public static int renew_or_change_plan = 0x7f13018b;

    public static int renew_subscription = 0x7f13018c;

    public static int renew_whatsapp_message = 0x7f13018d;

    public static int series = 0x7f130192;

    public static int share_zalrevan = 0x7f130193;

    public static int share_zalrevan_message = 0x7f130194;

    public static int splash_tagline = 0x7f130197;

    public static int support_button = 0x7f130199;

    public static int support_close = 0x7f13019a;

    public static int support_instructions = 0x7f13019b;

    public static int support_phone = 0x7f13019c;

    public static int support_qr_description = 0x7f13019d;

    public static int support_title = 0x7f13019e;

    public static int support_whatsapp_message = 0x7f13019f;

    public static int talk_to_support = 0x7f1301a0;

    public static int trending = 0x7f1301a1;

    public static int tv_login_google_or_register = 0x7f1301a2;

    public static int verification_action = 0x7f1301a3;

    public static int verification_hint = 0x7f1301a4;

    public static int verification_resend = 0x7f1301a5;

    public static int verification_title = 0x7f1301a6;

    public static int you_may_also_like = 0x7f1301a7;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_ZALREVAN_Navigation = 0x7f140240;

    public static int Theme_ZALREVAN = 0x7f1402b1;

    public static int Theme_ZALREVAN_Splash = 0x7f1402b2;

    private style() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f160000;

    private xml() {}
  }
}
