package com.zenrira.video;

/**
 * Every field is an Android string resource ID, the value passed to Resources.getString and
 * similar lookups. Each value must match its entry in the app's compiled resource table. Java
 * copies static final int constants into every class that reads them. Changing a value here
 * therefore has no effect on callers until they are rebuilt, and until then they keep resolving
 * the old ID.
 */
public final class R$string {
    /**
     * 2131558400 is 0x7F0D0000. The top byte 0x7F marks the application package, the next byte
     * 0x0D is the resource type shared by every string here, and the low 16 bits give entry index
     * 0. The next field, 2131558401 (0x7F0D0001), is entry 1.
     */
    public static final int abc_action_bar_home_description = 2131558400;
    public static final int abc_action_bar_up_description = 2131558401;
    public static final int abc_action_menu_overflow_description = 2131558402;
    public static final int abc_action_mode_done = 2131558403;
    public static final int abc_activity_chooser_view_see_all = 2131558404;
    public static final int abc_activitychooserview_choose_application = 2131558405;
    public static final int abc_capital_off = 2131558406;
    public static final int abc_capital_on = 2131558407;
    public static final int abc_menu_alt_shortcut_label = 2131558408;
    public static final int abc_menu_ctrl_shortcut_label = 2131558409;
    public static final int abc_menu_delete_shortcut_label = 2131558410;
    public static final int abc_menu_enter_shortcut_label = 2131558411;
    public static final int abc_menu_function_shortcut_label = 2131558412;
    public static final int abc_menu_meta_shortcut_label = 2131558413;
    public static final int abc_menu_shift_shortcut_label = 2131558414;
    public static final int abc_menu_space_shortcut_label = 2131558415;
    public static final int abc_menu_sym_shortcut_label = 2131558416;
    public static final int abc_prepend_shortcut_label = 2131558417;
    public static final int abc_search_hint = 2131558418;
    public static final int abc_searchview_description_clear = 2131558419;
    public static final int abc_searchview_description_query = 2131558420;
    public static final int abc_searchview_description_search = 2131558421;
    public static final int abc_searchview_description_submit = 2131558422;
    public static final int abc_searchview_description_voice = 2131558423;
    public static final int abc_shareactionprovider_share_with = 2131558424;
    public static final int abc_shareactionprovider_share_with_application = 2131558425;
    public static final int abc_toolbar_collapse_description = 2131558426;
    /**
     * The IDs jump here from entry 0x1A (26) to entry 0x32 (50). IDs are not guaranteed to be
     * consecutive, so code must refer to a string by its name and never by arithmetic on a
     * neighbouring ID.
     */
    public static final int app_name = 2131558450;
    public static final int appbar_scrolling_view_behavior = 2131558451;
    public static final int bottom_sheet_behavior = 2131558452;
    public static final int bsyv_d_all_pause = 2131558453;
    public static final int bsyv_d_all_select = 2131558454;
    public static final int bsyv_d_all_start = 2131558455;
    public static final int bsyv_d_all_unselect = 2131558456;
    public static final int bsyv_d_chapter_index = 2131558457;
    public static final int bsyv_d_content_index = 2131558458;
    public static final int bsyv_d_delete = 2131558459;
    public static final int bsyv_d_delete_msg = 2131558460;
    public static final int bsyv_d_delete_title = 2131558461;
    public static final int bsyv_d_downloading = 2131558462;
    public static final int bsyv_d_edit = 2131558463;
    public static final int bsyv_d_is_empty = 2131558464;
    public static final int bsyv_d_my_download_title = 2131558465;
    public static final int bsyv_d_my_download_total_size = 2131558466;
    public static final int bsyv_d_part = 2131558467;
    public static final int bsyv_d_section_index = 2131558468;
    public static final int bsyv_d_unedit = 2131558469;
    public static final int bsyv_p_audio_tips = 2131558470;
    public static final int bsyv_p_buffering = 2131558471;
    public static final int bsyv_p_complete = 2131558472;
    public static final int bsyv_p_definition_tips = 2131558473;
    public static final int bsyv_p_do_pause_anim_path = 2131558474;
    public static final int bsyv_p_do_play_anim_path = 2131558475;
    public static final int bsyv_p_error_tips = 2131558476;
    public static final int bsyv_p_exit = 2131558477;
    public static final int bsyv_p_gesture_progress_time = 2131558478;
    public static final int bsyv_p_history_tips = 2131558479;
    public static final int bsyv_p_not_definitions = 2131558480;
    public static final int bsyv_p_not_support_speed = 2131558481;
    public static final int bsyv_p_part_tips = 2131558482;
    public static final int bsyv_p_play_next = 2131558483;
    public static final int bsyv_p_prepare_video = 2131558484;
    public static final int bsyv_p_reload = 2131558485;
    public static final int bsyv_p_replay = 2131558486;
    public static final int bsyv_p_resume = 2131558487;
    public static final int bsyv_p_select_play_item = 2131558488;
    public static final int bsyv_p_speed_tips = 2131558489;
    public static final int bsyv_p_switch_video = 2131558490;
    public static final int bsyv_p_use_4g_tips = 2131558491;
    public static final int bsyv_p_video_high_definition = 2131558492;
    public static final int bsyv_p_video_playlist = 2131558493;
    public static final int bsyv_p_video_speed = 2131558494;
    public static final int bsyv_screen_locked = 2131558495;
    public static final int character_counter_content_description = 2131558499;
    public static final int character_counter_pattern = 2131558500;
    public static final int fab_transformation_scrim_behavior = 2131558502;
    public static final int fab_transformation_sheet_behavior = 2131558503;
    public static final int hide_bottom_view_on_scroll_behavior = 2131558510;
    public static final int ijkplayer_dummy = 2131558511;
    public static final int mtrl_chip_close_icon_content_description = 2131558513;
    public static final int password_toggle_content_description = 2131558514;
    public static final int path_password_eye = 2131558515;
    public static final int path_password_eye_mask_strike_through = 2131558516;
    public static final int path_password_eye_mask_visible = 2131558517;
    public static final int path_password_strike_through = 2131558518;
    public static final int search_menu_title = 2131558520;
    public static final int status_bar_notification_info_overflow = 2131558521;
    public static final int white_sdk_name = 2131558522;

    /**
     * The private constructor stops instances from being created, because the class only holds
     * constants.
     */
    private R$string() {
    }
}
