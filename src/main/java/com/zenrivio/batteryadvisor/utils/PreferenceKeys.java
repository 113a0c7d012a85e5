/*
 * Preference key names shared by callers; the fields are public and not final, so any code can
 * reassign them.
 */
package com.zenrivio.batteryadvisor.utils;

public class PreferenceKeys  {
	public static String wizardPosition = "wizard_position";
	public static String wizardInSettings = "wizard_in_settings";
	public static String wizardInWelcomePage = "wizard_in_welcome_page";
	public static String isEulaAccepted = "is_eula_accepted";
	public static String isShortcutShown = "is_shortcut_shown";
}
