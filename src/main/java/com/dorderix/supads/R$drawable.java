/*
 * Gives each drawable a name and maps it to the int resource ID that Android calls, such as
 * Resources.getDrawable or ImageView.setImageResource, accept, so calling code names an image by
 * field instead of by a raw number. Every field is a public static final int set from a literal,
 * which makes it a compile-time constant: the Java compiler copies the value into every class that
 * reads it, and the field can serve as a switch case label. Because of that copying, changing a
 * value here does nothing to classes already compiled against the old value. The class keeps no
 * other state, so its fields can be read in any order.
 */
package com.dorderix.supads;

/**
 * The class is final and holds only constants. The fields are listed by name prefix and then
 * roughly by name, not by numeric value, so an ID cannot be inferred from a field's position in
 * this list.
 */
public final class R$drawable {
  /**
   * Each ID follows Android's 0xPPTTEEEE resource layout: 0x7f is the package byte, 0x08 is the
   * type byte that almost every field here shares, and the last four hex digits are the entry
   * index. For this field, 0x004e gives entry 78. Every value shown begins with 0x7f, so each is a
   * positive int and none equals 0.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08004e;
  
  public static final int abc_action_bar_item_background_material = 0x7f08004f;
  
  public static final int abc_btn_borderless_material = 0x7f080050;
  
  public static final int abc_btn_check_material = 0x7f080051;
  
  /**
   * Entry indices are not contiguous. This field is 0x7f080053 and abc_btn_check_material is
   * 0x7f080051, and no field in this class holds 0x7f080052. Code must not step from one ID to the
   * next by adding 1 and expect to land on a declared drawable.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080053;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080054;
  
  public static final int abc_btn_colored_material = 0x7f080055;
  
  public static final int abc_btn_default_mtrl_shape = 0x7f080056;
  
  public static final int abc_btn_radio_material = 0x7f080057;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080059;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08005a;
  
  /**
   * The two switch frames, 0x7f08005b and 0x7f08005c, are adjacent entries 91 and 92. Like the
   * check and radio pairs above them, the suffix in the name does not determine the value.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08005b;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08005c;
  
  public static final int abc_cab_background_internal_bg = 0x7f08005d;
  
  public static final int abc_cab_background_top_material = 0x7f08005e;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f08005f;
  
  public static final int abc_control_background_material = 0x7f080060;
  
  public static final int abc_dialog_material_background = 0x7f080061;
  
  public static final int abc_edit_text_material = 0x7f080062;
  
  public static final int abc_ic_ab_back_material = 0x7f080063;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080064;
  
  public static final int abc_ic_clear_material = 0x7f080065;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080066;
  
  public static final int abc_ic_go_search_api_material = 0x7f080067;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080068;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080069;
  
  public static final int abc_ic_menu_overflow_material = 0x7f08006a;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08006b;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08006c;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08006d;
  
  public static final int abc_ic_search_api_material = 0x7f08006e;
  
  /**
   * The star icons break the ascending run around them. This one is 0x7f080326, which is entry
   * 806, while abc_ic_search_api_material just above is 0x7f08006e (entry 110) and
   * abc_ic_voice_search_api_material just below is 0x7f08006f (entry 111). The six star fields
   * take the consecutive values 0x7f080326 to 0x7f08032b.
   */
  public static final int abc_ic_star_black_16dp = 0x7f080326;
  
  public static final int abc_ic_star_black_36dp = 0x7f080327;
  
  public static final int abc_ic_star_black_48dp = 0x7f080328;
  
  public static final int abc_ic_star_half_black_16dp = 0x7f080329;
  
  public static final int abc_ic_star_half_black_36dp = 0x7f08032a;
  
  public static final int abc_ic_star_half_black_48dp = 0x7f08032b;
  
  public static final int abc_ic_voice_search_api_material = 0x7f08006f;
  
  public static final int abc_item_background_holo_dark = 0x7f080070;
  
  public static final int abc_item_background_holo_light = 0x7f080071;
  
  public static final int abc_list_divider_material = 0x7f080072;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f080073;
  
  public static final int abc_list_focused_holo = 0x7f080074;
  
  public static final int abc_list_longpressed_holo = 0x7f080075;
  
  public static final int abc_list_pressed_holo_dark = 0x7f080076;
  
  public static final int abc_list_pressed_holo_light = 0x7f080077;
  
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080078;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080079;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f08007a;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f08007b;
  
  public static final int abc_list_selector_holo_dark = 0x7f08007c;
  
  public static final int abc_list_selector_holo_light = 0x7f08007d;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08007e;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f08007f;
  
  public static final int abc_ratingbar_indicator_material = 0x7f080080;
  
  public static final int abc_ratingbar_material = 0x7f080081;
  
  public static final int abc_ratingbar_small_material = 0x7f080082;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080083;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080084;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080085;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080086;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080087;
  
  public static final int abc_seekbar_thumb_material = 0x7f080088;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f080089;
  
  public static final int abc_seekbar_track_material = 0x7f08008a;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f08008b;
  
  public static final int abc_spinner_textfield_background_material = 0x7f08008c;
  
  /**
   * Two entry indices are skipped here. abc_spinner_textfield_background_material is 0x7f08008c,
   * and this field is 0x7f08008f, so 0x7f08008d and 0x7f08008e belong to no field in this class.
   */
  public static final int abc_switch_thumb_material = 0x7f08008f;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f080090;
  
  public static final int abc_tab_indicator_material = 0x7f080091;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080092;
  
  public static final int abc_text_cursor_material = 0x7f080093;
  
  /**
   * The six text-select-handle fields run consecutively from 0x7f08032c (entry 812) to 0x7f080331
   * (entry 817). They continue the high run that the star icons started at 0x7f08032b, even though
   * they are declared far below those icons.
   */
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08032c;
  
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f08032d;
  
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f08032e;
  
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f08032f;
  
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080330;
  
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080331;
  
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080097;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080098;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080099;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08009a;
  
  public static final int abc_textfield_search_material = 0x7f08009b;
  
  /**
   * This entry, 0x7f08009c (entry 156), is the last of the low abc_ run that starts at 0x7f08004e.
   * Apart from the star icons and the text-select handles, every abc_ field above falls inside
   * that run.
   */
  public static final int abc_vector_test = 0x7f08009c;
  
  /**
   * The two rounded backgrounds are 0x7f080334 and 0x7f080335. They sit between the live-loading
   * pair (0x7f080332, 0x7f080333) and the first supads_ field (0x7f080336), even though they are
   * declared before both.
   */
  public static final int bg_round_blue = 0x7f080334;
  
  public static final int bg_round_white = 0x7f080335;
  
  /**
   * The two launcher fields carry type byte 0x06, not the 0x08 used by every other field in this
   * class, so their IDs belong to a different resource type of the same package. They differ only
   * in entry index: 0x59 (89) here and 0x5a (90) for the foreground.
   */
  public static final int ic_launcher_background = 0x7f060059;
  
  public static final int ic_launcher_foreground = 0x7f06005a;
  
  /**
   * This field and live_loading_background, at 0x7f080332 and 0x7f080333, follow directly after
   * the last text-select handle at 0x7f080331.
   */
  public static final int live_loading_anim = 0x7f080332;
  
  public static final int live_loading_background = 0x7f080333;
  
  /**
   * The notification fields start at 0x7f08018a, which is entry 394. The values then skip:
   * 0x7f080191, 0x7f080193, 0x7f080194 and 0x7f080198 belong to no field here, so these seven
   * background fields plus the icon fields do not form one unbroken block.
   */
  public static final int notification_action_background = 0x7f08018a;
  
  public static final int notification_bg = 0x7f08018b;
  
  public static final int notification_bg_low = 0x7f08018c;
  
  public static final int notification_bg_low_normal = 0x7f08018d;
  
  public static final int notification_bg_low_pressed = 0x7f08018e;
  
  public static final int notification_bg_normal = 0x7f08018f;
  
  public static final int notification_bg_normal_pressed = 0x7f080190;
  
  public static final int notification_icon_background = 0x7f080192;
  
  public static final int notification_template_icon_bg = 0x7f080195;
  
  public static final int notification_template_icon_low_bg = 0x7f080196;
  
  public static final int notification_tile_bg = 0x7f080197;
  
  public static final int notify_panel_notification_icon_bg = 0x7f080199;
  
  /**
   * The supads_ fields mostly occupy one consecutive run, from this field at 0x7f080336 (entry
   * 822) up to supads_vip_header at 0x7f08037d (entry 893). The four exchange icons are the
   * exception.
   */
  public static final int supads_check_agree_pp_ua_selector = 0x7f080336;
  
  /**
   * The comment-header run is eight consecutive entries, 0x7f080337 to 0x7f08033e, in the order
   * base, bird, dots, niuniu, noya, rain, show, snowy.
   */
  public static final int supads_comment_header = 0x7f080337;
  
  public static final int supads_comment_header_bird = 0x7f080338;
  
  public static final int supads_comment_header_dots = 0x7f080339;
  
  public static final int supads_comment_header_niuniu = 0x7f08033a;
  
  public static final int supads_comment_header_noya = 0x7f08033b;
  
  public static final int supads_comment_header_rain = 0x7f08033c;
  
  public static final int supads_comment_header_show = 0x7f08033d;
  
  public static final int supads_comment_header_snowy = 0x7f08033e;
  
  public static final int supads_edittext_bottom_line = 0x7f08033f;
  
  public static final int supads_enjoy_vip_open = 0x7f080340;
  
  public static final int supads_ic_about = 0x7f080341;
  
  public static final int supads_ic_adscore = 0x7f080342;
  
  public static final int supads_ic_backward = 0x7f080343;
  
  public static final int supads_ic_check_circle = 0x7f080344;
  
  public static final int supads_ic_check_circle_blue_checked = 0x7f080345;
  
  public static final int supads_ic_check_circle_blue_unchecked = 0x7f080346;
  
  public static final int supads_ic_check_circle_green = 0x7f080347;
  
  public static final int supads_ic_close = 0x7f080348;
  
  public static final int supads_ic_close_circle = 0x7f080349;
  
  public static final int supads_ic_comment = 0x7f08034a;
  
  public static final int supads_ic_crown = 0x7f08034b;
  
  public static final int supads_ic_crown_black_16 = 0x7f08034c;
  
  public static final int supads_ic_crown_gold_16 = 0x7f08034d;
  
  public static final int supads_ic_del_account = 0x7f08034e;
  
  /**
   * The four exchange icons are 0x7f08041d to 0x7f080420 (entries 1053 to 1056). That is well past
   * supads_ic_del_account just above, at 0x7f08034e (entry 846), and past the highest tt_ field,
   * so name order and ID order differ here as well.
   */
  public static final int supads_ic_exchange_1 = 0x7f08041d;
  
  public static final int supads_ic_exchange_2 = 0x7f08041e;
  
  public static final int supads_ic_exchange_3 = 0x7f08041f;
  
  public static final int supads_ic_exchange_4 = 0x7f080420;
  
  /**
   * The supads_ run picks up again at 0x7f08034f, one entry after supads_ic_del_account, because
   * the exchange icons are numbered elsewhere.
   */
  public static final int supads_ic_feedback = 0x7f08034f;
  
  public static final int supads_ic_permission = 0x7f080350;
  
  public static final int supads_ic_personalize = 0x7f080351;
  
  public static final int supads_ic_pp = 0x7f080352;
  
  public static final int supads_ic_sdk_collect = 0x7f080353;
  
  public static final int supads_ic_ua = 0x7f080354;
  
  public static final int supads_ic_user = 0x7f080355;
  
  public static final int supads_ic_user_collect = 0x7f080356;
  
  public static final int supads_ic_vertical_block = 0x7f080357;
  
  public static final int supads_ic_wxpay = 0x7f080358;
  
  public static final int supads_image_account_avatar = 0x7f080359;
  
  public static final int supads_image_account_fit_avatar = 0x7f08035a;
  
  public static final int supads_image_account_header = 0x7f08035b;
  
  public static final int supads_image_account_header2 = 0x7f08035c;
  
  public static final int supads_image_vip_right_items = 0x7f08035d;
  
  public static final int supads_pic_vipicon = 0x7f08035e;
  
  public static final int supads_radio_vip_selector = 0x7f08035f;
  
  /**
   * The 5-star button run, 0x7f080360 to 0x7f080367, uses the same eight suffixes in the same
   * order as the comment-header run. As a result, each button ID is exactly 0x29 (41) above its
   * header: for example, bird is 0x7f080338 as a header and 0x7f080361 as a button. Adding a
   * suffix to only one of the two runs would break this spacing.
   */
  public static final int supads_round_button_5star = 0x7f080360;
  
  public static final int supads_round_button_5star_bird = 0x7f080361;
  
  public static final int supads_round_button_5star_dots = 0x7f080362;
  
  public static final int supads_round_button_5star_niuniu = 0x7f080363;
  
  public static final int supads_round_button_5star_noya = 0x7f080364;
  
  public static final int supads_round_button_5star_rain = 0x7f080365;
  
  public static final int supads_round_button_5star_show = 0x7f080366;
  
  public static final int supads_round_button_5star_snowy = 0x7f080367;
  
  /**
   * The remaining round_button fields continue without a gap from 0x7f080368 (adscore) to
   * 0x7f08036e (white), seven consecutive entries.
   */
  public static final int supads_round_button_adscore = 0x7f080368;
  
  public static final int supads_round_button_agree = 0x7f080369;
  
  public static final int supads_round_button_commit = 0x7f08036a;
  
  public static final int supads_round_button_disagree = 0x7f08036b;
  
  public static final int supads_round_button_pay = 0x7f08036c;
  
  public static final int supads_round_button_prime = 0x7f08036d;
  
  public static final int supads_round_button_white = 0x7f08036e;
  
  /**
   * From here to supads_vip_header, the round_ colour and dialog fields fill 0x7f08036f to
   * 0x7f08037d without a gap. This closes the supads_ run at entry 893.
   */
  public static final int supads_round_colors = 0x7f08036f;
  
  public static final int supads_round_dialog_adscore = 0x7f080370;
  
  public static final int supads_round_dialog_adscore_item = 0x7f080371;
  
  public static final int supads_round_dialog_comment = 0x7f080372;
  
  public static final int supads_round_dialog_exit = 0x7f080373;
  
  public static final int supads_round_dialog_login = 0x7f080374;
  
  public static final int supads_round_gray5 = 0x7f080375;
  
  public static final int supads_round_gray_10 = 0x7f080376;
  
  public static final int supads_round_logout = 0x7f080377;
  
  public static final int supads_round_orange = 0x7f080378;
  
  public static final int supads_round_transparent = 0x7f080379;
  
  public static final int supads_round_transparent_20 = 0x7f08037a;
  
  public static final int supads_round_yellow_10 = 0x7f08037b;
  
  public static final int supads_round_yellow_20 = 0x7f08037c;
  
  public static final int supads_vip_header = 0x7f08037d;
  
  /**
   * The two tooltip frames are adjacent entries, 0x7f080203 (515) and 0x7f080204 (516). They lie
   * between the notification block and the high runs above 0x7f080326.
   */
  public static final int tooltip_frame_dark = 0x7f080203;
  
  public static final int tooltip_frame_light = 0x7f080204;
  
  /**
   * The two gdt_ fields, 0x7f0803b3 and 0x7f0803b4, come right after the last ttdownloader_ value,
   * 0x7f0803b2, even though they are declared before every tt_ field.
   */
  public static final int gdt_ic_express_pause = 0x7f0803b3;
  
  public static final int gdt_ic_express_play = 0x7f0803b4;
  
  /**
   * The tt_ fields draw from two separate ranges that are interleaved by name. This one is
   * 0x7f08037e (entry 894), directly after supads_vip_header. tt_ad_logo below is 0x7f0803b5
   * (entry 949), directly after the gdt_ pair. The lower range runs up to 0x7f0803a7, and the
   * upper range runs up to 0x7f08041c.
   */
  public static final int tt_ad_download_progress_bar_horizontal = 0x7f08037e;
  
  public static final int tt_ad_logo = 0x7f0803b5;
  
  public static final int tt_ad_logo_backup = 0x7f0803b6;
  
  public static final int tt_ad_logo_new = 0x7f0803b7;
  
  public static final int tt_ad_logo_small = 0x7f0803b8;
  
  public static final int tt_ad_skip_btn_bg = 0x7f08037f;
  
  /**
   * The three adapter logos are consecutive, 0x7f0803b9 to 0x7f0803bb, within the upper tt_ range.
   * They follow the four tt_ad_logo fields at 0x7f0803b5 to 0x7f0803b8.
   */
  public static final int tt_adapter_baidu_logo = 0x7f0803b9;
  
  public static final int tt_adapter_gdt_logo = 0x7f0803ba;
  
  public static final int tt_adapter_ks_logo = 0x7f0803bb;
  
  public static final int tt_adl_action_bg = 0x7f080380;
  
  public static final int tt_adl_action_new_bg = 0x7f080381;
  
  public static final int tt_adl_download_progress_bar_horizontal = 0x7f080382;
  
  public static final int tt_adl_download_progress_bar_horizontal_new = 0x7f080383;
  
  public static final int tt_adl_install_action_bg = 0x7f080384;
  
  public static final int tt_app_detail_back_btn = 0x7f0803bc;
  
  public static final int tt_app_detail_black = 0x7f0803bd;
  
  public static final int tt_app_detail_info = 0x7f0803be;
  
  /**
   * The seven tt_appdownloader_ fields are consecutive in the lower range, 0x7f080385 to
   * 0x7f08038b. They sit between the tt_adl_ fields (0x7f080380 to 0x7f080384) and
   * tt_browser_progress_style at 0x7f08038c.
   */
  public static final int tt_appdownloader_action_bg = 0x7f080385;
  
  public static final int tt_appdownloader_action_new_bg = 0x7f080386;
  
  public static final int tt_appdownloader_ad_detail_download_progress = 0x7f080387;
  
  public static final int tt_appdownloader_detail_download_success_bg = 0x7f080388;
  
  public static final int tt_appdownloader_download_progress_bar_horizontal = 0x7f080389;
  
  public static final int tt_appdownloader_download_progress_bar_horizontal_new = 0x7f08038a;
  
  public static final int tt_appdownloader_download_progress_bar_horizontal_night = 0x7f08038b;
  
  public static final int tt_arrow_down = 0x7f0803bf;
  
  public static final int tt_arrow_left = 0x7f0803c0;
  
  public static final int tt_arrow_right = 0x7f0803c1;
  
  public static final int tt_arrow_up = 0x7f0803c2;
  
  public static final int tt_back_video = 0x7f0803c3;
  
  public static final int tt_blue_hand = 0x7f0803c4;
  
  public static final int tt_browser_progress_style = 0x7f08038c;
  
  public static final int tt_close_btn = 0x7f0803c5;
  
  public static final int tt_close_move_details_normal = 0x7f0803c6;
  
  public static final int tt_copy_privacy_url_btn = 0x7f0803c7;
  
  public static final int tt_coupon_bg = 0x7f0803c8;
  
  public static final int tt_dislike_icon = 0x7f0803c9;
  
  public static final int tt_dislike_icon2 = 0x7f0803ca;
  
  public static final int tt_dislike_icon_inter_night = 0x7f0803cb;
  
  public static final int tt_dislike_icon_night = 0x7f0803cc;
  
  public static final int tt_download_btn_bg = 0x7f0803cd;
  
  public static final int tt_download_dialog_btn_bg = 0x7f0803ce;
  
  public static final int tt_ecomm_page_backup_img = 0x7f0803cf;
  
  public static final int tt_ecomm_page_btn_bg = 0x7f0803d0;
  
  public static final int tt_ecomm_page_line = 0x7f0803d1;
  
  public static final int tt_enlarge_video = 0x7f0803d2;
  
  public static final int tt_forward_video = 0x7f0803d3;
  
  /**
   * The three tt_ic_ fields, 0x7f08038d to 0x7f08038f, return to the lower range. The neighbouring
   * tt_forward_video and tt_icon_live_video belong to the upper range, at 0x7f0803d3 and
   * 0x7f0803d4.
   */
  public static final int tt_ic_back_light = 0x7f08038d;
  
  public static final int tt_ic_top_again_bg = 0x7f08038e;
  
  public static final int tt_ic_top_arrow_right = 0x7f08038f;
  
  public static final int tt_icon_live_video = 0x7f0803d4;
  
  public static final int tt_im_fs_handle = 0x7f0803d5;
  
  public static final int tt_im_fs_tip = 0x7f0803d6;
  
  public static final int tt_live_ad_loading_btn_status = 0x7f0803d7;
  
  public static final int tt_live_ad_status_icon = 0x7f0803d8;
  
  public static final int tt_live_avatar_bg = 0x7f0803d9;
  
  public static final int tt_live_feed_status_icon = 0x7f0803da;
  
  public static final int tt_live_icon_red = 0x7f0803db;
  
  public static final int tt_live_loading = 0x7f0803dc;
  
  public static final int tt_live_video_loading_progress = 0x7f080390;
  
  public static final int tt_lu_backup_img = 0x7f0803dd;
  
  public static final int tt_mute = 0x7f0803de;
  
  public static final int tt_new_pause_video = 0x7f0803df;
  
  public static final int tt_new_play_video = 0x7f0803e0;
  
  public static final int tt_normalscreen_loading = 0x7f0803e1;
  
  public static final int tt_open_app_detail_download_btn_bg = 0x7f0803e2;
  
  public static final int tt_open_app_detail_list_item = 0x7f0803e3;
  
  public static final int tt_play_movebar_textpage = 0x7f080391;
  
  public static final int tt_playable_btn_bk = 0x7f080392;
  
  public static final int tt_playable_game_icon = 0x7f0803e4;
  
  public static final int tt_ratingbar_empty_star2 = 0x7f0803e5;
  
  public static final int tt_ratingbar_full_star2 = 0x7f0803e6;
  
  public static final int tt_refreshing_video_textpage = 0x7f080393;
  
  public static final int tt_refreshing_video_textpage_normal = 0x7f0803e7;
  
  public static final int tt_refreshing_video_textpage_pressed = 0x7f0803e8;
  
  public static final int tt_retain_gift = 0x7f0803e9;
  
  public static final int tt_reward_again_gift = 0x7f0803ea;
  
  /**
   * Lower-range and upper-range values alternate closely here. tt_reward_auth_gold_icon is
   * 0x7f080394, tt_reward_box_time_bg is 0x7f0803eb, and tt_reward_chest_btn_bg is 0x7f080395.
   * Comparing two tt_reward_ IDs says nothing about how their names sort.
   */
  public static final int tt_reward_auth_gold_icon = 0x7f080394;
  
  public static final int tt_reward_box_time_bg = 0x7f0803eb;
  
  public static final int tt_reward_browse_multi_icon = 0x7f0803ec;
  
  public static final int tt_reward_chest_box = 0x7f0803ed;
  
  public static final int tt_reward_chest_btn_bg = 0x7f080395;
  
  public static final int tt_reward_chest_gift2 = 0x7f0803ee;
  
  public static final int tt_reward_chest_gift_open2 = 0x7f0803ef;
  
  public static final int tt_reward_chest_tip = 0x7f080396;
  
  public static final int tt_reward_coin = 0x7f0803f0;
  
  public static final int tt_reward_dislike_icon = 0x7f0803f1;
  
  public static final int tt_reward_full_feedback = 0x7f0803f2;
  
  public static final int tt_reward_full_mute = 0x7f0803f3;
  
  public static final int tt_reward_full_unmute = 0x7f0803f4;
  
  public static final int tt_right_arrow = 0x7f0803f5;
  
  public static final int tt_saas_close = 0x7f0803f6;
  
  public static final int tt_shadow_fullscreen_top = 0x7f0803f7;
  
  public static final int tt_shop_page_red_bag = 0x7f0803f8;
  
  public static final int tt_shop_page_return = 0x7f0803f9;
  
  public static final int tt_shrink_fullscreen = 0x7f0803fa;
  
  public static final int tt_shrink_video = 0x7f0803fb;
  
  public static final int tt_skip_btn = 0x7f0803fc;
  
  /**
   * The seven tt_splash_ card and backup fields are consecutive lower-range entries, 0x7f080397 to
   * 0x7f08039d. The tt_splash_ fields after them switch to the upper range, starting at
   * 0x7f0803fd.
   */
  public static final int tt_splash_ad_backup_bg = 0x7f080397;
  
  public static final int tt_splash_ad_backup_btn_bg = 0x7f080398;
  
  public static final int tt_splash_arrow = 0x7f080399;
  
  public static final int tt_splash_card_btn_bg = 0x7f08039a;
  
  public static final int tt_splash_card_close = 0x7f08039b;
  
  public static final int tt_splash_card_feedback_bg = 0x7f08039c;
  
  public static final int tt_splash_card_shake = 0x7f08039d;
  
  public static final int tt_splash_click_bar_go = 0x7f0803fd;
  
  public static final int tt_splash_hand = 0x7f0803fe;
  
  public static final int tt_splash_hand2 = 0x7f0803ff;
  
  public static final int tt_splash_hand3 = 0x7f080400;
  
  public static final int tt_splash_mute = 0x7f080401;
  
  public static final int tt_splash_rock = 0x7f080402;
  
  public static final int tt_splash_shake_hand = 0x7f080403;
  
  public static final int tt_splash_slide_right_bg = 0x7f080404;
  
  public static final int tt_splash_slide_right_circle = 0x7f080405;
  
  public static final int tt_splash_slide_up_10 = 0x7f080406;
  
  public static final int tt_splash_slide_up_arrow = 0x7f080407;
  
  public static final int tt_splash_slide_up_bg = 0x7f080408;
  
  public static final int tt_splash_slide_up_circle = 0x7f080409;
  
  public static final int tt_splash_slide_up_finger = 0x7f08040a;
  
  public static final int tt_splash_twist = 0x7f08040b;
  
  public static final int tt_splash_unlock_btn_bg = 0x7f08040c;
  
  public static final int tt_splash_unlock_icon_empty = 0x7f08040d;
  
  public static final int tt_splash_unlock_image_arrow = 0x7f08040e;
  
  public static final int tt_splash_unlock_image_go = 0x7f08040f;
  
  public static final int tt_splash_unmute = 0x7f080410;
  
  public static final int tt_star = 0x7f080411;
  
  public static final int tt_star_empty_bg = 0x7f080412;
  
  public static final int tt_star_full_bg = 0x7f080413;
  
  public static final int tt_star_thick = 0x7f080414;
  
  public static final int tt_stop_movebar_textpage = 0x7f08039e;
  
  public static final int tt_suggestion_logo = 0x7f080415;
  
  public static final int tt_tooltip_people = 0x7f080416;
  
  /**
   * The six tt_ugen_ fields are consecutive lower-range entries, 0x7f08039f to 0x7f0803a4. They
   * directly follow tt_stop_movebar_textpage at 0x7f08039e.
   */
  public static final int tt_ugen_back = 0x7f08039f;
  
  public static final int tt_ugen_close = 0x7f0803a0;
  
  public static final int tt_ugen_logo = 0x7f0803a1;
  
  public static final int tt_ugen_muted = 0x7f0803a2;
  
  public static final int tt_ugen_rating_star = 0x7f0803a3;
  
  public static final int tt_ugen_unmuted = 0x7f0803a4;
  
  public static final int tt_unmute = 0x7f080417;
  
  public static final int tt_user = 0x7f080418;
  
  public static final int tt_video_close_drawable = 0x7f080419;
  
  public static final int tt_video_loading_progress_bar = 0x7f0803a5;
  
  public static final int tt_white_hand = 0x7f08041a;
  
  public static final int tt_white_righterbackicon_titlebar = 0x7f08041b;
  
  /**
   * This field, at 0x7f08041c (entry 1052), is the top of the upper tt_ range. The next value up,
   * 0x7f08041d, is the first supads exchange icon.
   */
  public static final int tt_white_slide_up = 0x7f08041c;
  
  /**
   * The two wriggle fields, 0x7f0803a6 and 0x7f0803a7, close the lower tt_ range. The
   * ttdownloader_ fields continue directly from 0x7f0803a8.
   */
  public static final int tt_wriggle_union = 0x7f0803a6;
  
  public static final int tt_wriggle_union_white = 0x7f0803a7;
  
  /**
   * The eleven ttdownloader_ fields are consecutive, 0x7f0803a8 to 0x7f0803b2, so together with
   * the gdt_ pair and the upper tt_ range they leave no gap between 0x7f0803a8 and 0x7f08041c.
   */
  public static final int ttdownloader_bg_appinfo_btn = 0x7f0803a8;
  
  public static final int ttdownloader_bg_appinfo_dialog = 0x7f0803a9;
  
  public static final int ttdownloader_bg_button_blue_corner = 0x7f0803aa;
  
  public static final int ttdownloader_bg_kllk_btn1 = 0x7f0803ab;
  
  public static final int ttdownloader_bg_kllk_btn2 = 0x7f0803ac;
  
  public static final int ttdownloader_bg_transparent = 0x7f0803ad;
  
  public static final int ttdownloader_bg_white_corner = 0x7f0803ae;
  
  public static final int ttdownloader_dash_line = 0x7f0803af;
  
  public static final int ttdownloader_icon_back_arrow = 0x7f0803b0;
  
  public static final int ttdownloader_icon_download = 0x7f0803b1;
  
  /**
   * This is the last field declared, but its value is not the highest in the class.
   * tt_white_slide_up at 0x7f08041c and the supads exchange icons, up to 0x7f080420, are larger.
   */
  public static final int ttdownloader_icon_yes = 0x7f0803b2;
}
