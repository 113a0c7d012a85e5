/*
 * Keeps a sticky-notification flag and a title and message for eight kinds of notification
 * (battery, junk, temperature, memory, photos, data, ad junk, unused apps) in static fields
 * annotated with the Leanplum @Variable annotation. saveVariables copies the current field values
 * into the private preferences file "pref_lpvariables". The getters never read the fields; they
 * read that file back key by key. When a key has not been saved, the getters fall back to
 * lookupTitleDefault or lookupMessageDefault, which hold the same literals the fields start with.
 * Until saveVariables has run once, every getter therefore returns those built-in texts, and
 * isStickyNotificationShown returns false.
 */
package com.zenrivio.feature;

import android.content.Context;
import android.content.SharedPreferences;

import com.leanplum.annotations.Variable;

public class NotificationVariables {
	/**
	 * Written to preferences only by saveVariables. isStickyNotificationShown reads the stored
	 * copy, so changing this field has no effect on it until the next save.
	 */
	@Variable
	public static boolean showStickyNotification = false;
	
	/**
	 * Each title and message field's initial literal is repeated in lookupTitleDefault or
	 * lookupMessageDefault. Change both places together, or a getter shows one text before the
	 * first save and another after it.
	 */
	@Variable
	public static String notificationTitleOfBattery = "Want longer battery life?";
	
	@Variable
	public static String notificationTitleOfJunk = "Enough with the junk?";
	
	@Variable
	public static String notificationTitleOfTemperature = "Cool down your device";
	
	@Variable
	public static String notificationTitleOfMemory = "Hate a slow device?";
	
	@Variable
	public static String notificationTitleOfPhotos = "Taking too long to find a photo?";
	
	@Variable
	public static String notificationTitleOfData = "Save your data!";
	
	@Variable
	public static String notificationTitleOfAdJunk = "Ads suck… up space.";
	
	@Variable
	public static String notificationTitleOfUnusedApps = "Want to clear some storage space?";
	
	/**
	 * Each message is paired with a title by notification kind. Its preference key uses the
	 * key_notification_msg_ prefix with the same suffix as the title's key_notification_title_
	 * key.
	 */
	@Variable
	public static String notificationMessageOfBattery = "Then let's close some apps.";
	
	@Variable
	public static String notificationMessageOfJunk = "Let's clean up more than 100 MB of junk.";
	
	@Variable
	public static String notificationMessageOfTemperature = "Let's close apps to avoid overheating.";
	
	@Variable
	public static String notificationMessageOfMemory = "Let's close apps to speed it up.";
	
	@Variable
	public static String notificationMessageOfPhotos = "Let's delete some similar and blurry photos.";
	
	@Variable
	public static String notificationMessageOfData = "Let's stop background apps that are using it up.";
	
	@Variable
	public static String notificationMessageOfAdJunk = "Let's delete files that ads left behind.";
	
	@Variable
	public static String notificationMessageOfUnusedApps = "Let's delete some unused apps.";

	/**
	 * Snapshots all seventeen fields (one flag, eight titles and eight messages) in a single edit.
	 * Call it once the fields hold the values the getters should return, because the getters only
	 * see what was saved here.
	 */
	public static void saveVariables(Context context) {
		// Every getter reopens this same file name in MODE_PRIVATE. A different name here would
		// leave the getters reading an empty file and returning defaults.
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Each key string written here must match the key in the corresponding getter and in the
		// default lookups character for character.
		edit.putBoolean("key_show_sticky_notification", showStickyNotification);
		
		edit.putString("key_notification_title_battery", notificationTitleOfBattery);
		edit.putString("key_notification_title_junk", notificationTitleOfJunk);
		edit.putString("key_notification_title_temperature", notificationTitleOfTemperature);
		edit.putString("key_notification_title_memory", notificationTitleOfMemory);
		edit.putString("key_notification_title_photos", notificationTitleOfPhotos);
		edit.putString("key_notification_title_data", notificationTitleOfData);
		edit.putString("key_notification_title_ad_junk", notificationTitleOfAdJunk);
		edit.putString("key_notification_title_unused_apps", notificationTitleOfUnusedApps);
		
		edit.putString("key_notification_msg_battery", notificationMessageOfBattery);
		edit.putString("key_notification_msg_junk", notificationMessageOfJunk);
		edit.putString("key_notification_msg_temperature", notificationMessageOfTemperature);
		edit.putString("key_notification_msg_memory", notificationMessageOfMemory);
		edit.putString("key_notification_msg_photos", notificationMessageOfPhotos);
		edit.putString("key_notification_msg_data", notificationMessageOfData);
		edit.putString("key_notification_msg_ad_junk", notificationMessageOfAdJunk);
		edit.putString("key_notification_msg_unused_apps", notificationMessageOfUnusedApps);
		
		// commit writes synchronously on the calling thread, so the stored values are readable by
		// the getters as soon as this method returns.
		edit.commit();
	}
	
	/**
	 * Returns false when the flag has never been saved, whatever the field currently holds.
	 */
	public static boolean isStickyNotificationShown(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		boolean isShown = prefs.getBoolean("key_show_sticky_notification", false);
		return isShown;
	}
	
	/**
	 * All title getters follow this pattern. The fallback is computed before the lookup, and
	 * getString returns it only when the key is absent. For example, with nothing saved this
	 * returns "Want longer battery life?". After a save, it returns whatever
	 * notificationTitleOfBattery held at that moment.
	 */
	public static String getBatteryTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_battery", lookupTitleDefault(context, "key_notification_title_battery"));
		return title;
	}
	
	public static String getJunkTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_junk", lookupTitleDefault(context, "key_notification_title_junk"));
		return title;
	}
	
	public static String getTemperatureTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_temperature", lookupTitleDefault(context, "key_notification_title_temperature"));
		return title;
	}
	
	public static String getMemoryTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_memory", lookupTitleDefault(context, "key_notification_title_memory"));
		return title;
	}
	
	public static String getPhotosTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_photos", lookupTitleDefault(context, "key_notification_title_photos"));
		return title;
	}
	
	public static String getDataTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_data", lookupTitleDefault(context, "key_notification_title_data"));
		return title;
	}
	
	public static String getAdJunkTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_ad_junk", lookupTitleDefault(context, "key_notification_title_ad_junk"));
		return title;
	}
	
	public static String getUnusedAppsTitle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String title = prefs.getString("key_notification_title_unused_apps", lookupTitleDefault(context, "key_notification_title_unused_apps"));
		return title;
	}
	
	/**
	 * Message getters mirror the title getters, using lookupMessageDefault. With nothing saved
	 * this yields "Then let's close some apps.".
	 */
	public static String getBatteryMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_battery", lookupMessageDefault(context, "key_notification_msg_battery"));
		return message;
	}
	
	public static String getJunkMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_junk", lookupMessageDefault(context, "key_notification_msg_junk"));
		return message;
	}
	
	public static String getTemperatureMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_temperature", lookupMessageDefault(context, "key_notification_msg_temperature"));
		return message;
	}
	
	public static String getMemoryMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_memory", lookupMessageDefault(context, "key_notification_msg_memory"));
		return message;
	}
	
	public static String getPhotosMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_photos", lookupMessageDefault(context, "key_notification_msg_photos"));
		return message;
	}
	
	public static String getDataMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_data", lookupMessageDefault(context, "key_notification_msg_data"));
		return message;
	}
	
	public static String getAdJunkMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_ad_junk", lookupMessageDefault(context, "key_notification_msg_ad_junk"));
		return message;
	}
	
	public static String getUnusedAppsMessage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pref_lpvariables", Context.MODE_PRIVATE);
		String message = prefs.getString("key_notification_msg_unused_apps", lookupMessageDefault(context, "key_notification_msg_unused_apps"));
		return message;
	}
	
	/**
	 * Compares keys ignoring case, so "KEY_NOTIFICATION_TITLE_JUNK" matches the junk entry.
	 * Message keys never match here because they use a different prefix.
	 */
	private static String lookupTitleDefault(Context context, String key) {
		if (key.equalsIgnoreCase("key_notification_title_battery")) {
			return "Want longer battery life?";
		}
		else if (key.equalsIgnoreCase("key_notification_title_junk")) {
			return "Enough with the junk?";
		}
		else if (key.equalsIgnoreCase("key_notification_title_temperature")) {
			return "Cool down your device";
		}
		else if (key.equalsIgnoreCase("key_notification_title_memory")) {
			return "Hate a slow device?";
		}
		else if (key.equalsIgnoreCase("key_notification_title_photos")) {
			return "Taking too long to find a photo?";
		}
		else if (key.equalsIgnoreCase("key_notification_title_data")) {
			return "Save your data!";
		}
		else if (key.equalsIgnoreCase("key_notification_title_ad_junk")) {
			return "Ads suck… up space.";
		}
		else if (key.equalsIgnoreCase("key_notification_title_unused_apps")) {
			return "Want to clear some storage space?";
		}
		
		// An unrecognised key yields an empty string rather than null.
		return "";
	}
	
	/**
	 * Same lookup as for titles, but keyed on the key_notification_msg_ prefix.
	 */
	private static String lookupMessageDefault(Context context, String key) {
		if (key.equalsIgnoreCase("key_notification_msg_battery")) {
			return "Then let's close some apps.";
		}
		else if (key.equalsIgnoreCase("key_notification_msg_junk")) {
			return "Let's clean up more than 100 MB of junk.";
		}
		else if (key.equalsIgnoreCase("key_notification_msg_temperature")) {
			return "Let's close apps to avoid overheating.";
		}
		else if (key.equalsIgnoreCase("key_notification_msg_memory")) {
			return "Let's close apps to speed it up.";
		}
		else if (key.equalsIgnoreCase("key_notification_msg_photos")) {
			return "Let's delete some similar and blurry photos.";
		}
		else if (key.equalsIgnoreCase("key_notification_msg_data")) {
			return "Let's stop background apps that are using it up.";
		}
		else if (key.equalsIgnoreCase("key_notification_msg_ad_junk")) {
			return "Let's delete files that ads left behind.";
		}
		else if (key.equalsIgnoreCase("key_notification_msg_unused_apps")) {
			return "Let's delete some unused apps.";
		}
		
		// Unknown message keys yield an empty string.
		return "";
	}
	
}
