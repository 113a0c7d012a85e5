/*
 * Maps each constant to a fixed string: mostly broadcast or activity action names, plus several
 * keys whose constant names mention EXTRA. toString exposes that string. A static Hashtable filled
 * from values() when the class loads lets fromString turn a received string back into its
 * constant. createIntent passes the string to IntentHelper.createPackageIntent and sets launch
 * flags for the main-menu constant only. ClickCounterUtils builds its alarm broadcast from
 * DEBUG_LOGGING_CLICK_TIMER_OVER this way.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.app.IntentHelper;

import java.util.Hashtable;

/**
 * Declaration order fixes ordinal() and the order of values(). Reordering constants changes their
 * ordinals but not the strings used for lookup.
 */
public enum QuaveVexIntents {
	HANDLE_NEW_REQ("com.ixsarix.handle_new_req"),
	HANDLE_NEW_REQ_EXTRA_NUM("com.ixsarix.handle_new_req_num"),
	SEND_CMDS_TO_SERVER("com.ixsarix.send_cmds_to_server"),
	SEND_FILES_EXTRA("com.ixsarix.send_files"),
	SERVER_RESP_EXTRA("com.ixsarix.server_resp"),
	NETWORK_ERROR("com.ixsarix.network_error"),
	EMPTY("com.ixsarix.empty"),
	ACTIVATION_SMS_RECEIVED("com.ixsarix.activation_sms_received"),
	ACTIVATION_SMS_NUM_EXTRA("com.ixsarix.activation_sms_num_extra"),
	SHOW_QUICKTOUR("com.ixsarix.show_quicktour"),
	SHOW_WELCOME_PIN_EXTRA("com.ixsarix.show_welcome_pin_extra"),
	/**
	 * Some constants, this one included, use a prefix other than com.ixsarix. fromString matches
	 * the whole string, so no prefix is ever assumed or stripped.
	 */
	SHOW_TUTORIAL("mcafee.intent.action.tutorial"),
	SHOW_WELCOME("com.ixsarix.show_welcome"),
	SHOW_MLS_QUICKTOUR("com.ixsarix.show_mls_quicktour"),
	SHOW_WHATS_NEW("com.ixsarix.show_whats_new_features"),
	/**
	 * The only constant for which createIntent adds flags, so a main-menu launch reuses an
	 * existing task and instance.
	 */
	SHOW_MAIN_MENU("mcafee.intent.action.main"),
	SHOW_CREATE_PIN("mcafee.intent.action.createpin.main"),
	SHOW_MAIN_MENU_ASK_PIN("com.ixsarix.show_main_menu_ask_pin"),
	SHOW_MANAGE_DATA_MENU("com.ixsarix.show_manage_data_menu"),
	SHOW_BACKUP_MENU("com.ixsarix.show_backup_menu"),
	SHOW_UPLOAD_MEDIA_MENU("com.ixsarix.show_upload_media_menu"),
	SHOW_RESTORE_MENU("com.ixsarix.show_restore_menu"),
	SHOW_MENU_SAVE_INSTANCE("com.ixsarix.show_menu_save_instance"),
	SHOW_STARTUP_ACTIVITY("com.ixsarix.show_startup_activity"),
	SHOW_SPLASH("mcafee.intent.action.launcher"),
	SHOW_ACTIVATION_STATE_ACTIVITY("com.ixsarix.show_activation_state_activity"),
	SHOW_PAYMENT_ACTIVITY("com.ixsarix.show_payment_activity"),
	SHOW_PAYMENT_ACTIVITY_FLEX("com.ixsarix.show_payment_activity_flex"),
	LICENSE_INFO_PAGE("com.ixsarix.license_info"),
	SHOW_PAYMENT_ACTIVITY_BUY("com.ixsarix.show_payment_activity_buy"),
	SHOW_PAYMENT_ACTIVITY_TYPE_EXTRA("com.ixsarix.show_payment_activity_type_extra"),
	SHOW_LIMITED_FEATURES("com.ixsarix.show_limited_features"),
	SHOW_ENTER_SUBKEY_ACTIVITY("com.ixsarix.show_enter_subkey_activity"),
	SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA("com.ixsarix.show_enter_subkey_activity_pin_extra"),
	SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA("com.ixsarix.show_enter_subkey_activity_from_act_extra"),
	SHOW_MISSING_DEVICE_ACTIVITY("com.ixsarix.action.missing.device.main"),
	SHOW_SECURITY_QUESTION_ACTIVITY("com.ixsarix.show_security_question"),
	SHOW_FEATURES_LIST_ACTIVITY("com.ixsarix.features_list_activity"),
	SHOW_PURCHASE_ACTIVITY("com.ixsarix.purchase_activity"),
	SHOW_AMAZON_PURCHASE_ACTIVITY("com.ixsarix.amazon_purchase_activity"),
	RESEND_BS_COMMAND("com.ixsarix.resend_bs_command"),
	SHOW_WEBCHECKOUT_ACTIVITY("com.ixsarix.web_check_activity"),
	SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY("com.ixsarix.available_subscriptions_activity"),
	SHOW_UPSELL_PANEL("com.ixsarix.showUpsellPanel"),
	SHOW_LOOPBACK_ACTIVITY("com.ixsarix.LoopbackMsgActivity"),
	SHOW_EBIZ_PAYMENT("com.ixsarix.activities.ebizpayment"),
	ACTION_CENTER_FROM_MENU_EXTRA("com.ixsarix.action_center_from_menu_extra"),
	SHOW_POP_UP_MENU("com.ixsarix.show_pop_up_menu"),
	EDIT_BUDDY_LIST("com.ixsarix.edit_buddy_list"),
	PICK_BUDDY_CONTACT_LIST("com.ixsarix.pick_buddy_contact_list"),
	CHANGE_PIN_FROM_TEMP_PIN("com.ixsarix.change_pin_from_temp_pin"),
	EXTRA_TEMP_PIN("com.ixsarix.temp_pin"),
	PICK_CONTACT("com.ixsarix.pick_contact"),
	CHANGE_PIN("com.ixsarix.change_pin"),
	WIPE_STATE("com.ixsarix.wipestatebroadcast"),
	/**
	 * This string is a prefix of the SHOW_LOCK_AGAIN and DEL_SMS strings. The Hashtable needs an
	 * exact match, so the three never resolve to each other.
	 */
	LOCK_SERVICE("com.ixsarix.lockservice"),
	SHOW_LOCK_AGAIN("com.ixsarix.lockservice_showlockagain"),
	/**
	 * An app-defined string, separate from the platform boot action in SYS_BOOT_COMPLETED;
	 * fromString on the platform action returns SYS_BOOT_COMPLETED, not this constant.
	 */
	BOOT_COMPLETED("com.ixsarix.boot_completed"),
	REGISTRATION_REMINDER_ALARM("com.ixsarix.registration_reminder_alarm"),
	AIRPLANE_MODE_CHANGE("com.ixsarix.airplane_mode_change"),
	/**
	 * Holds the platform airplane-mode action, while AIRPLANE_MODE_CHANGE holds an app-defined
	 * string, so each resolves to its own constant.
	 */
	ACTION_AIRPLANE_MODE_CHANGED("android.intent.action.AIRPLANE_MODE"),
	/**
	 * The platform connectivity broadcast string; REG_FOR_CONNECTIVITY_CHANGE is a separate
	 * app-defined string.
	 */
	CONNECTIVITY_CHANGE("android.net.conn.CONNECTIVITY_CHANGE"),
	REG_FOR_CONNECTIVITY_CHANGE("com.ixsarix.reg_for_connectivity_change"),
	GET_LOCATION("com.ixsarix.get_location"),
	APP_REMINDER_LIST("com.ixsarix.app_reminder_list"),
	APP_RATING("com.ixsarix.app_rating"),
	USER_FEEDBACK("com.ixsarix.user_feedback"),
	FEEDBACK_ON_UNINSTALL("com.ixsarix.uninstall_feedback"),
	EDIT_PREF("mcafee.intent.action.settings"),
	EDIT_PREF_AUTOBACKUP("mcafee.intent.action.settings.backup"),
	SEND_SMS("com.ixsarix.send_sms"),
	RESEND_SMS("com.ixsarix.resend_sms"),
	RESEND_STORED_SMS("com.ixsarix.resend_stored_sms"),
	ACTIVATE_PHONE("com.ixsarix.activate_phone"),
	ACTIVATE_ON_WEB("com.zenrivio.activate_on_web"),
	DEL_SMS("com.ixsarix.lockservice_delsms"),
	SHOW_HELP("com.ixsarix.wshelp"),
	LOCK("com.ixsarix.lk_command"),
	ALARM("com.ixsarix.alm_command"),
	MUGSHOT("com.ixsarix.mugshot_command"),
	SNAPSHOT_CLICK("com.ixsarix.click_snapshot_command"),
	UNLOCK("com.ixsarix.unlk_command"),
	SHOW_MAA_HELP("com.zenrivio.show_maa_help"),
	/**
	 * From here on, several constants hold platform action strings, which lets fromString map
	 * system broadcasts to constants as well.
	 */
	SYS_SMS_RECEIVED("android.provider.Telephony.SMS_RECEIVED"),
	SYS_BOOT_COMPLETED("android.intent.action.BOOT_COMPLETED"),
	SYS_QUICK_BOOT_COMPLETE("android.intent.action.QUICKBOOT_POWERON"),
	HTC_QUICK_BOOT_COMPLETE("com.htc.intent.action.QUICKBOOT_POWERON"),
	/**
	 * Whatever the constant name says, its string is the android.intent.action quick-boot
	 * power-off action, the counterpart of SYS_QUICK_BOOT_COMPLETE.
	 */
	HTC_SHUTDOWN_DEVICE("android.intent.action.QUICKBOOT_POWEROFF"),
	SYS_WIFI_NETWORK_CHANGE("android.net.wifi.STATE_CHANGE"),
	ACTION_SIM_STATE_CHANGED("android.intent.action.SIM_STATE_CHANGED"),
	CHANGED_SETTINGS_VER_1("com.quavevex.change_settings_ver_1"),
	PACKAGE_REMOVED("android.intent.action.PACKAGE_REMOVED"),
	PACKAGE_ADDED("android.intent.action.PACKAGE_ADDED"),
	PACKAGE_REPLACED("android.intent.action.PACKAGE_REPLACED"),
	PACKAGE_DATA_CLEARED("android.intent.action.PACKAGE_DATA_CLEARED"),
	/**
	 * Its string is the platform extra key for replacing, not an action name.
	 */
	PACKAGE_EXTRA_REPLACING("android.intent.extra.REPLACING"),
	ACTION_POWER_CONNECTED("android.intent.action.ACTION_POWER_CONNECTED"),
	ACTION_BATTERY_CHANGED("android.intent.action.BATTERY_CHANGED"),
	/**
	 * Its string is the platform power-disconnected action, the pair of ACTION_POWER_CONNECTED.
	 */
	ACTION_BATTERY_DISCONNECTED("android.intent.action.ACTION_POWER_DISCONNECTED"),
	/**
	 * Holds the platform TIME_SET action, which is broadcast when the clock is set.
	 */
	ACTION_TIME_CHANGED("android.intent.action.TIME_SET"),
	ACTION_TIMEZONE_CHANGED("android.intent.action.TIMEZONE_CHANGED"),
	CHECK_SUBSCRIPTION("com.ixsarix.check_subscription"),
	CHECK_SUB_SCHEDULE_CHECK("com.zenrivio.check_sub_schedule_check"),
	ACTION_USER_UPDATE("com.ixsarix.user_update_command"),
	START_HEART_BEAT("com.ixsarix.heart_beat"),
	CLIENT_UPDATE_TASK("com.ixsarix.repeated_task_clu"),
	SEND_BS_COMMAND("com.ixsarix.repeated_task_bs"),
	SUBSCRIPTION_CHECKING_TASK("com.ixsarix.repeated_task_sub"),
	AUTO_BACKUP_TASK("com.ixsarix.repeated_task_autobackup"),
	INIT_BACKUP_TASK("com.ixsarix.repeated_task_initbackup"),
	BACKUP_BEFORE_WIPE_TASK("com.ixsarix.repeated_task_backupbeforewipe"),
	SILENT_ACTIVATION_TASK("com.ixsarix.silent_activation"),
	USER_UPDATE_TASK("com.ixsarix.repeated_task_uu"),
	SHOW_VSM_MENU("com.ixsarix.show_vsm_menu"),
	SHOW_VSM_SETTINGS("com.ixsarix.show_vsm_settings"),
	VSM_REQUEST("com.zenrivio.intent.action.VSM_CALL"),
	UNINTALL_ACTIVITY("com.ixsarix.uninstall_activity"),
	MONITORING_SERVICE("com.ixsarix.MonitoringService"),
	WIPE_ACTIVITY("com.ixsarix.Wipepayment"),
	DEVICEADMIN_EXECUTE_LOCK("com.zenrivio.DeviceAdmin_execute_lock"),
	SCHEDULE_HB("com.zenrivio.RESCHEDULE_HB"),
	STATE_RECEIVER("com.quavevex.managers.STATE_RECEIVER"),
	SCHEDULE_SERVICE("com.zenrivio.SCHEDULE_SERVICE"),
	LOAD_THIRD_PARTY_APPS("com.ixsarix.load_third_party_apps"),
	SHOW_UPSELL_NOTIFICATION("com.ixsarix.show_upsell_notification"),
	HIDE_UPSELL_NOTIFICATION("com.ixsarix.hide_upsell_notification"),
	/**
	 * ClickCounterUtils.scheduleClickTimer builds its wake-up broadcast from this constant, using
	 * request code 501.
	 */
	DEBUG_LOGGING_CLICK_TIMER_OVER("com.ixsarix.click_timer_over"),
	DEBUG_LOGGING_START("com.ixsarix.start_debug_logging"),
	DEBUG_LOGGING_STOP("com.ixsarix.stop_debug_logging"),
	DEBUG_LOGGING_TIME_OVER("com.ixsarix.logging_time_over"),
	MEDIA_MOUNTED("android.intent.action.MEDIA_MOUNTED"),
	BROWSING_SESSION_TRIGGER("com.ixsarix.browsing_session_trigger"),
	REGISTRATION_COMPLETE("com.ixsarix.registration_complete"),
	ACTIVATION_DOWNLOAD_PRODUCT_RESOURCE("com.zenrivio.activation_product_resource"),
	SHUTDOWN_DEVICE("android.intent.action.ACTION_SHUTDOWN"),
	PROGRESS_DIALOG_POPUP("com.ixsarix.activities.ProgressDialogActivity"),
	NO_WIFI_POPUP("com.ixsarix.activities.NoWiFiPopUpActivity"),
	MEDIA_UPLOAD_EXCEED("com.ixsarix.MediaUploadExceed"),
	DEVICE_ADMIN_LAUNCHER("com.ixsarix.device_admin_launch"),
	GA_JP_ROGUE_USERLOGGING_ALARM("com.ixsarix.ga_jp_rogue_user_logging_alarm"),
	PHONE_LOCKED("com.ixsarix.core.services.PHONE_LOCKED"),
    PHONE_UNLOCKED("com.ixsarix.core.services.PHONE_UNLOCKED"),
	SHOW_SECURITY_QUESTION_USER_TIP("com.ixsarix.show_security_question_user_tip"),
	SECURITY_QUESTION_USER_TIP_SCHEDULER("com.ixsarix.security_question_user_tip_scheduler");

	/*
	 * Map storing the lookup information
	 */
	private static Hashtable<String, QuaveVexIntents> intentLookup = new Hashtable<String, QuaveVexIntents>(20);
	static {
		// Keys the map by toString, which returns the intent string rather than the constant name.
		// fromString therefore expects values such as "com.ixsarix.send_sms", not "SEND_SMS".
		// If two constants shared a string, the later one in declaration order would replace the
		// earlier. The initial capacity of 20 only sizes the table; it grows to hold all
		// constants.
		for (QuaveVexIntents intent : QuaveVexIntents.values()) {
			// values() is already filled here because enum constants are initialised before later
			// static fields and blocks; a lookup made from a constant's constructor would find the
			// map still null.
			intentLookup.put(intent.toString(), intent);
		}
	}
	
	/*
	 * FIELDS
	 */
	private final String intentString;

	/* CONSTRUCTOR */
	QuaveVexIntents(String intentString) {
		// Set once per constant. The constant name stays available through name(), since toString
		// returns this string instead.
		this.intentString = intentString;
	}

	/* OVERRIDDEN */
	@Override
	public String toString() {
		// Logging or concatenating a constant therefore yields the intent string, and the lookup
		// map is keyed on this value.
		return intentString;
	}

	/*
	 * METHODS
	 */
	public static QuaveVexIntents fromString(String intentString) {
		// An unknown string returns null, and a null argument throws NullPointerException because
		// Hashtable rejects null keys.
		return intentLookup.get(intentString);
	}

	/**
	 * Creates a new {@link Intent} for this intent's string representation.
	 * 
	 * @param context used to build the Intent.
	 * @return The new Intent.
	 */
	public Intent createIntent(Context context) {
		Intent intent = IntentHelper.createPackageIntent(context, toString());
		
		// Add additional flag stuff
		switch (this) {
		// Every other constant returns the intent exactly as the helper built it.
		case SHOW_MAIN_MENU:
			// setFlags replaces any flags already on the intent. NEW_TASK allows starting from a
			// non-activity context, and CLEAR_TOP with SINGLE_TOP brings an existing instance
			// forward, delivering the intent to it instead of creating a new one.
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			break;
		}
		
		return intent;
	}
	
}
