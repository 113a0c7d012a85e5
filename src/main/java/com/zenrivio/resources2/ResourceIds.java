/*
 * Holds a fixed table of named int identifiers, grouped under the nested Strings class, for other
 * code to read by field name. Almost every field is a compile-time constant, so the compiler
 * copies its number into each class that reads it, and a changed value here reaches those readers
 * only after they are recompiled. The four dm_unit fields differ: they get their values in a
 * static initializer when Strings is first initialized, so code reads them through the field at
 * run time instead of having them inlined. Nothing here holds mutable state, and no call order is
 * needed.
 */
package com.zenrivio.resources2;

/**
 * Serves only as the container for the nested table; it declares no fields or methods of its own,
 * so every identifier is reached as ResourceIds.Strings.name.
 */
public final class ResourceIds {

    /**
     * A flat table of public static final ints with no methods. The numbers are not assigned in
     * field order and have gaps, so callers must refer to a field by its name rather than by its
     * position or by doing arithmetic on a neighbouring value.
     */
    public static final class Strings {
        /**
         * Declared first, but its value 2131361897 is higher than every value in the run that
         * follows through ok (2131361792 to 2131361873), which shows that where a field sits in
         * the class says nothing about its number.
         */
        public final static int app_name=2131361897;

        /**
         * From this field through ok, the values rise by exactly one per field in declaration
         * order, from 2131361792 to 2131361873. Each value is written as a literal rather than
         * computed, so adding or removing a field in this run leaves every other value unchanged.
         */
        public final static int abc_action_bar_home_description=2131361792;
        public final static int abc_action_bar_home_description_format=2131361793;
        public final static int abc_action_bar_home_subtitle_description_format=2131361794;
        public final static int abc_action_bar_up_description=2131361795;
        public final static int abc_action_menu_overflow_description=2131361796;
        public final static int abc_action_mode_done=2131361797;
        public final static int abc_activity_chooser_view_see_all=2131361798;
        public final static int abc_activitychooserview_choose_application=2131361799;
        public final static int abc_capital_off=2131361800;
        public final static int abc_capital_on=2131361801;
        public final static int abc_search_hint=2131361802;
        public final static int abc_searchview_description_clear=2131361803;
        public final static int abc_searchview_description_query=2131361804;
        public final static int abc_searchview_description_search=2131361805;
        public final static int abc_searchview_description_submit=2131361806;
        public final static int abc_searchview_description_voice=2131361807;
        public final static int abc_shareactionprovider_share_with=2131361808;
        public final static int abc_shareactionprovider_share_with_application=2131361809;
        public final static int abc_toolbar_collapse_description=2131361810;

        /**
         * accept (2131361811) and aceept_string (2131361885) are separate constants with different
         * numbers, so code reading one never gets the other's value.
         */
        public final static int accept=2131361811;

        /**
         * This prefix group fills 2131361812 to 2131361833 without gaps. One member of the same
         * prefix, com_facebook_smart_login_confirmation_continue_as, is declared much further down
         * with 2131362673, so it falls outside this range.
         */
        public final static int com_facebook_device_auth_instructions=2131361812;
        public final static int com_facebook_image_download_unknown_error=2131361813;
        public final static int com_facebook_internet_permission_error_message=2131361814;
        public final static int com_facebook_internet_permission_error_title=2131361815;
        public final static int com_facebook_like_button_liked=2131361816;
        public final static int com_facebook_like_button_not_liked=2131361817;
        public final static int com_facebook_loading=2131361818;
        public final static int com_facebook_loginview_cancel_action=2131361819;
        public final static int com_facebook_loginview_log_in_button=2131361820;
        public final static int com_facebook_loginview_log_in_button_continue=2131361821;
        public final static int com_facebook_loginview_log_in_button_long=2131361822;
        public final static int com_facebook_loginview_log_out_action=2131361823;
        public final static int com_facebook_loginview_log_out_button=2131361824;
        public final static int com_facebook_loginview_logged_in_as=2131361825;
        public final static int com_facebook_loginview_logged_in_using_facebook=2131361826;
        public final static int com_facebook_send_button_text=2131361827;
        public final static int com_facebook_share_button_text=2131361828;
        public final static int com_facebook_smart_device_instructions=2131361829;
        public final static int com_facebook_smart_device_instructions_or=2131361830;
        public final static int com_facebook_smart_login_confirmation_cancel=2131361831;
        public final static int com_facebook_smart_login_confirmation_title=2131361832;
        public final static int com_facebook_tooltip_default=2131361833;

        /**
         * This group is contiguous too, from 2131361834 to 2131361850, with one value per field in
         * the order shown.
         */
        public final static int common_google_play_services_enable_button=2131361834;
        public final static int common_google_play_services_enable_text=2131361835;
        public final static int common_google_play_services_enable_title=2131361836;
        public final static int common_google_play_services_install_button=2131361837;
        public final static int common_google_play_services_install_text=2131361838;
        public final static int common_google_play_services_install_title=2131361839;
        public final static int common_google_play_services_notification_ticker=2131361840;
        public final static int common_google_play_services_unknown_issue=2131361841;
        public final static int common_google_play_services_unsupported_text=2131361842;
        public final static int common_google_play_services_update_button=2131361843;
        public final static int common_google_play_services_update_text=2131361844;
        public final static int common_google_play_services_update_title=2131361845;
        public final static int common_google_play_services_updating_text=2131361846;
        public final static int common_google_play_services_wear_update_text=2131361847;
        public final static int common_open_on_phone=2131361848;
        public final static int common_signin_button_text=2131361849;
        public final static int common_signin_button_text_long=2131361850;

        public final static int create_calendar_message=2131361851;
        public final static int create_calendar_title=2131361852;

        public final static int debug_menu_ad_information=2131361853;
        public final static int debug_menu_creative_preview=2131361854;
        public final static int debug_menu_title=2131361855;
        public final static int debug_menu_troubleshooting=2131361856;

        public final static int decline=2131361857;

        /**
         * The seven exo_controls fields take 2131361858 to 2131361864, one each in declaration
         * order.
         */
        public final static int exo_controls_fastforward_description=2131361858;
        public final static int exo_controls_next_description=2131361859;
        public final static int exo_controls_pause_description=2131361860;
        public final static int exo_controls_play_description=2131361861;
        public final static int exo_controls_previous_description=2131361862;
        public final static int exo_controls_rewind_description=2131361863;
        public final static int exo_controls_stop_description=2131361864;

        public final static int messenger_send_button_text=2131361865;

        public final static int search_menu_title=2131361866;

        public final static int status_bar_notification_info_overflow=2131361867;

        public final static int store_picture_message=2131361868;
        public final static int store_picture_title=2131361869;

        public final static int loading_text=2131361870;

        public final static int no_content_available=2131361871;
        public final static int no_internet_connection=2131361872;
        /**
         * ok (2131361873) and ok_string (2131362182) are distinct constants; each has its own
         * number, and picking between them is up to the reading code.
         */
        public final static int ok=2131361873;

        /**
         * The contiguous run ends at ok. 2131361874 is skipped and appears nowhere in this class,
         * so about_feedback_url is 2131361875, and ok plus one does not equal any field here.
         */
        public final static int about_feedback_url=2131361875;
        public final static int about_msg=2131361876;
        public final static int about_msg_simplified_version=2131361877;

        /**
         * From here on, the values jump between a lower band near 2131361900–2131362700 and a
         * higher band from about 2131362696 upward, for example alert_desc=2131361894 followed by
         * app_short_name=2131362705.
         */
        public final static int alert_desc=2131361894;
        /**
         * app_short_name (2131362705) and app_name (2131361897) are unrelated numbers, so neither
         * can be derived from the other.
         */
        public final static int app_short_name=2131362705;
        public final static int aceept_string=2131361885;
        public final static int activate_now=2131361893;
        public final static int ad_tag_cover_image=2131362696;
        public final static int ad_tag_fb_ad_choices=2131362697;
        public final static int advertisement=2131362698;
        public final static int appbar_scrolling_view_behavior=2131362706;
        public final static int auto_security_reminder_dialog_btn_later=2131361918;
        public final static int auto_security_reminder_dialog_btn_no=2131361919;
        public final static int auto_security_reminder_dialog_msg=2131361920;
        public final static int balloon_notification_text=2131361926;
        public final static int bottom_sheet_behavior=2131362708;
        public final static int btn_close=2131361949;
        public final static int btn_done=2131361950;
        public final static int btn_let_on=2131361951;
        public final static int btn_turn_off=2131361952;
        public final static int buy_button=2131361953;
        public final static int build_version=2131362709;
        public final static int character_counter_pattern=2131362711;
        public final static int close=2131362712;
        public final static int company_name=2131361986;
        public final static int config_about=2131361987;

        public final static int daily_deal=2131362714;
        public final static int damage_theft_insurance=2131362715;
        public final static int deals=2131362716;
        public final static int default_web_client_id=2131362717;
        public final static int disconnect_string=2131362013;
        /**
         * Declared final with no initializer, so the static block at the end must assign it
         * exactly once. Because the value is not part of the declaration, the field is not a
         * constant expression: it cannot be used as a switch case label, and it is not copied into
         * readers at compile time.
         */
        public final static int dm_unit_B;
        /**
         * Same blank-final pattern as dm_unit_B. Reading any of these four fields for the first
         * time triggers initialization of Strings, which is what gives them their values.
         */
        public final static int dm_unit_GB;
        public final static int dm_unit_KB;
        public final static int dm_unit_MB;

        public final static int empty=2131362724;

        public final static int facebook_offerid=2131362728;
        public final static int fb_ad_impression=2131362729;
        /**
         * The feature_ values come from both bands: feature_aa is 2131362731, but
         * feature_expired_subtext, the next field, is 2131362069. So the alphabetical grouping by
         * name does not match numeric order.
         */
        public final static int feature_aa=2131362731;
        public final static int feature_expired_subtext=2131362069;
        public final static int feature_lock=2131362739;
        public final static int feature_mmc=2131362070;
        public final static int feature_mugshot=2131362741;
        public final static int feature_sa=2131362744;
        public final static int feature_so=2131362746;
        public final static int feature_track=2131362748;
        public final static int feature_track_sim=2131362749;
        public final static int feature_vsm=2131362750;
        public final static int feature_wipe=2131362751;
        public final static int feature_ws=2131362752;
        public final static int firebase_database_url=2131362753;

        /**
         * The ga_ fields are sparse. ga_action_activity_report is 2131362755, but the next field,
         * ga_action_backup, is 2131362763, so these values cannot be walked by counting up from
         * the first one.
         */
        public final static int ga_action_activate_event=2131362754;
        public final static int ga_action_activity_report=2131362755;
        public final static int ga_action_backup=2131362763;
        public final static int ga_action_find_device=2131362774;
        public final static int ga_action_help=2131362780;
        public final static int ga_action_privacy=2131362802;
        public final static int ga_action_quicktour_action=2131362803;
        public final static int ga_action_security_scan=2131362807;
        public final static int ga_action_settings=2131362811;
        public final static int ga_action_web_security=2131362820;
        public final static int ga_action_wrong_password_attempt=2131362821;
        public final static int ga_category_device_admin_event=2131362836;
        public final static int ga_category_main_entry=2131362845;
        public final static int ga_category_menu=2131362849;
        public final static int ga_category_quicktour=2131362854;
        public final static int ga_label_activate_event=2131363213;
        public final static int ga_label_activity_report_selected=2131363214;
        public final static int ga_label_help_selected=2131363231;
        public final static int ga_label_mugshot_event=2131363235;
        public final static int ga_label_quicktour_visited_page=2131363237;
        public final static int ga_label_selected=2131363238;
        public final static int ga_label_settings_selected=2131363239;
        public final static int ga_logLevel=2131363244;
        public final static int ga_trackingId=2131363338;
        public final static int ga_upsell_notification=2131363430;
        public final static int gadgets=2131363431;
        public final static int gcm_defaultSenderId=2131363432;
        public final static int get_a_quote=2131363433;
        public final static int gizmos=2131363435;
        public final static int google_api_key=2131363437;
        public final static int google_app_id=2131363438;
        public final static int google_crash_reporting_api_key=2131363439;
        public final static int google_storage_bucket=2131363440;
        /**
         * The values drop back here: google_storage_bucket just above is 2131363440, while
         * go_to_main_menu is 2131362090.
         */
        public final static int go_to_main_menu=2131362090;
        public final static int header_enrichment_url=2131362091;
        public final static int header_notification=2131362092;
        public final static int header_recommendations=2131362093;
        public final static int help_error_no_config=2131362094;
        public final static int help_error_text=2131362095;
        public final static int help_error_title=2131362096;
        public final static int help_no_connection=2131362097;
        public final static int help_no_connection_msg_tutorial_link=2131362098;
        public final static int help_no_connection_msg_with_tutorial=2131362099;
        public final static int help_no_connection_msg_without_tutorial=2131362100;
        public final static int help_wait=2131362101;
        public final static int hot=2131363441;

        /**
         * loading (2131362106) and loading_text (2131361870) are separate ids with different
         * numbers, so they cannot be used in each other's place.
         */
        public final static int loading=2131362106;
        public final static int lockapps_string=2131362107;
        public final static int loss_cover_included=2131363448;
        public final static int loveit_coverit=2131363449;

        public final static int menu_about=2131362162;
        public final static int menu_help=2131362163;
        public final static int menu_notifications=2131362164;
        public final static int menu_open_source_licenses=2131362165;
        public final static int menu_security_report=2131362166;
        public final static int menu_settings=2131362167;
        public final static int menu_tutorial=2131362168;
        public final static int mmc_module_name=2131362169;
        public final static int mmc_module_summary=2131362170;

        public final static int news=2131363452;
        public final static int none_string=2131362171;
        public final static int notification_content_recent=2131362173;
        public final static int notification_guideline_multiple=2131362174;
        public final static int notification_guideline_one=2131362175;
        public final static int notification_multiple=2131362176;
        public final static int notification_none=2131362177;
        /**
         * notification_one is 2131362178 and notification_title is 2131362180, so 2131362179 is
         * skipped within this group.
         */
        public final static int notification_one=2131362178;
        public final static int notification_title=2131362180;

        public final static int ok_string=2131362182;

        /**
         * These five fields are contiguous from 2131363468 to 2131363472 and belong to the higher
         * band.
         */
        public final static int password_toggle_content_description=2131363468;
        public final static int path_password_eye=2131363469;
        public final static int path_password_eye_mask_strike_through=2131363470;
        public final static int path_password_eye_mask_visible=2131363471;
        public final static int path_password_strike_through=2131363472;
        public final static int placeholder_bottom=2131362202;
        public final static int privacy_string=2131362214;
        public final static int protect_your_phone=2131363498;
        public final static int psst=2131363499;

        public final static int refresh=2131362250;
        public final static int refresh_string=2131362251;
        /**
         * report_state_days_1 (2131362255) and report_state_days_other (2131362256) are two
         * independent constants. Nothing in this class chooses between them, so the reading code
         * must pick one itself.
         */
        public final static int report_state_days_1=2131362255;
        public final static int report_state_days_other=2131362256;
        public final static int report_state_hours_ago=2131362257;
        public final static int report_state_lessthan_an_hour_ago=2131362258;
        public final static int report_state_over_six_months=2131362259;
        public final static int report_state_uptodate=2131362260;
        public final static int riskbanner_safe_title=2131362391;

        public final static int security_report_summary=2131362487;
        public final static int securityscan_string=2131362488;
        public final static int service_url=2131362490;
        public final static int shhh=2131363501;
        public final static int sponsored=2131363506;
        public final static int star_rated_by_defaqto=2131363507;
        /**
         * state_off and state_on are adjacent values, 2131362507 and 2131362508, declared in that
         * order.
         */
        public final static int state_off=2131362507;
        public final static int state_on=2131362508;
        public final static int suggested_service_from=2131363562;

        public final static int tech=2131363566;
        public final static int timestamp=2131363568;
        public final static int toast_logging_enabled=2131362600;
        public final static int toast_logging_stopped=2131362601;
        public final static int trending=2131363572;

        public final static int uninstall_string=2131362613;
        public final static int upsell_bar_title=2131362622;
        public final static int upsell_notification_title=2131362623;
        public final static int upsell_premium_label=2131362624;
        public final static int user_feedback_dialog_liked_no=2131362625;
        public final static int user_feedback_dialog_liked_yes=2131362626;
        public final static int user_feedback_dialog_text=2131362627;

        public final static int wifi_toast_arp_spoof_detected=2131362639;
        public final static int ws_app_locale=2131363586;
        public final static int ws_buddies_and=2131362652;
        public final static int ws_buddies_anonymous=2131362653;
        public final static int ws_buddies_comma=2131362654;
        public final static int ws_buddies_or=2131362655;
        public final static int ws_def_lock_msg=2131362656;
        public final static int ws_def_lock_msg_buddy=2131362657;
        public final static int ws_device_admin_reason=2131362658;
        /**
         * The three ws_payment_license fields are consecutive, 2131362659 to 2131362661, in the
         * order free, full, trial.
         */
        public final static int ws_payment_license_free=2131362659;
        public final static int ws_payment_license_full=2131362660;
        public final static int ws_payment_license_trial=2131362661;

        /**
         * Declared apart from its prefix group near the top. Its value 2131362673 lies in the
         * higher band, well beyond that group's last value, 2131361833.
         */
        public final static int com_facebook_smart_login_confirmation_continue_as=2131362673;

        /**
         * The twelve font-family fields are contiguous from 2131362683 to 2131362694 in
         * declaration order.
         */
        public final static int abc_font_family_body_1_material=2131362683;
        public final static int abc_font_family_body_2_material=2131362684;
        public final static int abc_font_family_button_material=2131362685;
        public final static int abc_font_family_caption_material=2131362686;
        public final static int abc_font_family_display_1_material=2131362687;
        public final static int abc_font_family_display_2_material=2131362688;
        public final static int abc_font_family_display_3_material=2131362689;
        public final static int abc_font_family_display_4_material=2131362690;
        public final static int abc_font_family_headline_material=2131362691;
        public final static int abc_font_family_menu_material=2131362692;
        public final static int abc_font_family_subhead_material=2131362693;
        public final static int abc_font_family_title_material=2131362694;

        // The size unit ids are assigned at class init, so they are not compile-time constants.
        static {
            // Gives dm_unit_B, dm_unit_GB, dm_unit_KB and dm_unit_MB the consecutive values
            // 2131362058 to 2131362061, in the order the fields are declared. Removing any of
            // these four assignments leaves a blank final unassigned, which the compiler rejects,
            // and assigning one twice is rejected as well.
            dm_unit_B=2131362058;
            dm_unit_GB=2131362059;
            dm_unit_KB=2131362060;
            dm_unit_MB=2131362061;
        }
    }
}
