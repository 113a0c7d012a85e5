package com.ixsarix.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.Contact;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.email.EmailUtils;
import com.ixsarix.managers.DeviceAdminManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class CommonPhoneUtils {

	/**
	 * MCC to calling code lookup.
	 */
	private static HashMap<String, String> mccToCallingCode = new HashMap<String, String>();

	/**
	 * MCC+MNC (or MCC) to international dial prefix lookup. Only used for the
	 * exceptional cases which require a prefix other than '+'
	 */
	private static HashMap<String, String> mccMncToDialPrefix = new HashMap<String, String>();

	/**
	 * MCC to national prefix lookup
	 */
	private static HashMap<String, String> mccToNationalPrefix = new HashMap<String, String>();

	private static HashMap<String, String> mccCache = null;

	private static HashMap<Locale, String> localeToMcc = new HashMap<Locale, String>();

	private static HashMap<String, String> spareMap = null;
	private static HashMap<String, String> spareMapTwo = null;
	private static boolean spareFlag = false;
	private static boolean overrideFlag = false;

	private static boolean initialized = false;

	static BroadcastReceiver screenReceiver = null;
	static ArrayList<String> deviceModels = new ArrayList<String>();
	static ArrayList<String> deviceManufacturers = new ArrayList<String>();
	static ArrayList<String> tabletModels = new ArrayList<String>();
	static ArrayList<String> unknownValues = new ArrayList<String>();
	static BroadcastReceiver secondaryReceiver = null;
	private static StringBuffer spareBuffer = null;
	private static ArrayList<String> supportedMccs = new ArrayList<String>();
	private static ArrayList<String> supportedMncs = new ArrayList<String>();
	static int spareState = -1;

	private static Set<String> spareSet = null;

	static {
		populateDialPrefixes();
		populateDeviceManufacturers();
		populateUnknownValues();
		populateSupportedCodes();
	}

	/**
	 * Return the MCC of the network. MCC is used for service provider
	 * identification. Returns MCC from the current network operator. If network
	 * is roaming, then read it from the current SIM card
	 *
	 * @param context
	 * @return The MCC String.
	 */
	public static String getMcc(Context context) {
		String mcc = "";
		try {
			// The network operator string is MCC followed by MNC, so the first three characters
			// are the MCC; a string of exactly three characters is skipped here and falls through
			// to the IMSI path.
			String networkOpr = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperator();
			if (networkOpr != null && !"null".equalsIgnoreCase(networkOpr)
					&& networkOpr.length() > 3) {
				// While roaming, the visited network's MCC is not the home country, so it is left
				// blank and the IMSI below supplies the home MCC instead.
				if (!isDeviceRoaming(context)) {
					mcc = networkOpr.substring(0, 3);
					if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
						DebugLog.debug("PhoneUtils", "Network Operator MCC = " + mcc);
					}
				}
			} // Try to read MCC from IMSI if network opr returns null
			// For CDMA phones network operator will be null
			if (mcc.equals("") || mcc.equals("000")) {
				DebugLog.debug("PhoneUtils", "CDMA phone and MCC returned was blank");
				String imsi = getImsi(context);
				// Try to read MCC from IMSI.
				DebugLog.debug("PhoneUtils", "Trying to get MCC from IMSI");
				// getImsi returns "0" for an absent SIM and "" when unavailable, and both fail
				// this length check and fall back to the locale.
				if (imsi != null && imsi.length() > 3) {
					mcc = imsi.substring(0, 3);
					if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
						DebugLog.debug("PhoneUtils", "IMSI MCC = " + mcc);
					}
				} else { // IMSI null or too short
					final Locale locale = Locale.getDefault();
					// getMccForLocale never returns null, so mcc ends as three digits unless an
					// exception was thrown first.
					mcc = getMccForLocale(locale);
					if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
						DebugLog.debug("PhoneUtils", "Locale MCC = " + mcc);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure leaves whatever mcc held at that point, possibly "", so callers must
			// accept an empty result.
			DebugLog.warnThrowable("PhoneUtils", "Exception thrown getMCC", ex);
		}
		return mcc;
	}

	/**
	 * Returns the national prefix defined for the current MCC. If none is
	 * defined, returns the given phone number (without any leading '+')
	 * prefixed with '+'.
	 *
	 * @param context
	 * @param destinationAddress
	 * @return national prefix for the current MCC, or the '+' prefixed address
	 */
	public static String formatWithCountryCode(Context context,
			String destinationAddress) {
		// Throws StringIndexOutOfBoundsException below if destinationAddress is empty, since
		// charAt(0) is read without a length check.
		String mcc = getMcc(context);
		String strippedDestAddress;
		if (mcc == null) {
			mcc = "";
		}
		if (destinationAddress.charAt(0) == '+') {
			strippedDestAddress = destinationAddress.substring(1);
		} else {
			strippedDestAddress = destinationAddress;
		}

		// Only the MCCs filled in populateDialPrefixes have an entry, and each maps to "", so for
		// those the result is an empty string rather than the number.
		String nationalPrefix = mccToNationalPrefix.get(mcc);
		if (nationalPrefix == null) {
			// Example: "+15551234" or "15551234" both give "+15551234", because any single leading
			// '+' is removed first.
			nationalPrefix = "+" + strippedDestAddress;
		} else {
			nationalPrefix = mccToNationalPrefix.get(mcc);
		}
		return nationalPrefix;
	}

	/**
	 * Returns MSISDN after stripping out the country code and prefixing it
	 * with '0'. This is only done for the supported MCC MNC pairs, otherwise
	 * the MSISDN is returned unchanged.
	 *
	 * @return MSISDN to use for almessages
	 */
	public static String normalizeMsisdnForSms(String msisdn, Context context) {
		DebugLog.debug("PhoneUtils", "Entering processMSISDNForSMSMO");
		// Both lists are filled once in the static initializer with a single MCC and a single MNC,
		// so only that one pair is rewritten; every other network returns the input untouched.
		if (!TextUtils.isEmpty(msisdn)
				&& (supportedMccs.contains(getMcc(context)))
				&& (supportedMncs.contains(getMnc(context)))) {
			// replace removes every '+', not just a leading one.
			if (msisdn.startsWith("+")) {
				msisdn = msisdn.replace("+", "");
			}

			// Strips leading zeros but keeps one zero when the string is all zeros; example:
			// "0082101234" becomes "82101234", "000" becomes "0".
			String msisdnNoZero = msisdn.replaceFirst("^0+(?!$)", "");
			String countryCallingCode = getCountryCallingCode(context);
			// getCountryCallingCode always returns a '+' prefixed code, falling back to "+65" when
			// the MCC is unknown.
			countryCallingCode = countryCallingCode.replace("+", "");
			if (msisdnNoZero.startsWith(countryCallingCode)) {
				// replaceFirst treats the code as a regex; calling codes are digits only, so this
				// removes the leading occurrence just tested by startsWith.
				msisdnNoZero = msisdnNoZero.replaceFirst(countryCallingCode, "");
			}
			// Example with calling code "82": "+82101234" becomes "0101234".
			msisdn = "0" + msisdnNoZero;
		}
		DebugLog.debug("PhoneUtils", "Exiting processMSISDNForSMSMO. msisdn - " + msisdn);
		return msisdn;
	}

	public static String getMccForLocale(final Locale locale) {
		// Lazily fills the table on first use; getCountryCallingCode may also fill it, and
		// repeated puts of the same keys are harmless.
		if (localeToMcc.size() == 0) {
			populateLocaleMccs();
		}

		String mcc;
		mcc = localeToMcc.get(locale);
		// Locale lookup is by exact Locale equality, so e.g. en_AU matches nothing and gets the
		// "310" default.
		if (mcc == null) {
			mcc = "310";
		}
		return mcc;
	}

	public static void registerScreenReceiver(Context c,
			boolean StartMonitoringService) {
		// Registered at most once per process; the static field is the only record, so
		// unregisterScreenReceiver must be given a Context on which registering is valid to undo
		// it.
		if (CommonPhoneUtils.getOsVersion(c) >= Build.VERSION_CODES.FROYO) {
			if (StartMonitoringService) {
				c.startService(QuaveVexIntents.MONITORING_SERVICE.toIntent(c));
			}

			if (screenReceiver == null) {
				DebugLog.debug("PhoneUtils", "register receiver");
				screenReceiver = new ScreenOnReceiver();
				IntentFilter i = new IntentFilter(Intent.ACTION_SCREEN_ON);
				c.registerReceiver(screenReceiver, i);
			}
		}
	}

	public static void setDrawables(final TextView view,
			int left, int top, int right, int bottom) {

		// API 17 added relative (start/end) drawables, which follow RTL layout; older versions
		// only support absolute left/right.
		if (Build.VERSION.SDK_INT >= 17) {
			view.setCompoundDrawablesRelativeWithIntrinsicBounds(left,
					top, right, bottom);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		}

	}

	public static void setOverrideFlag(boolean flag) {
		overrideFlag = flag;
	}

	public static boolean getOverrideFlag() {
		return overrideFlag;
	}

	private static void populateDialCodes() {
		// Not called from the static initializer; filled on first getCountryCallingCode call. Keys
		// must be three-digit MCC strings exactly as taken from getMcc.
		mccToCallingCode.put("289", "995"); // Georgia
		mccToCallingCode.put("412", "93"); // Afghanistan
		mccToCallingCode.put("276", "355"); // Albania
		mccToCallingCode.put("603", "213"); // Algeria
		mccToCallingCode.put("544", "1684"); // American Samoa
		mccToCallingCode.put("213", "376"); // Andorra
		mccToCallingCode.put("631", "244"); // Angola
		mccToCallingCode.put("365", "1264"); // Anguilla
		mccToCallingCode.put("344", "1268"); // Antigua and Barbuda
		mccToCallingCode.put("722", "54"); // Argentina
		mccToCallingCode.put("283", "374"); // Armenia
		mccToCallingCode.put("363", "297"); // Aruba
		mccToCallingCode.put("505", "61"); // Australia
		mccToCallingCode.put("232", "43"); // Austria
		mccToCallingCode.put("400", "994"); // Azerbaijan
		mccToCallingCode.put("364", "1242"); // Bahamas
		mccToCallingCode.put("426", "973"); // Bahrain
		mccToCallingCode.put("470", "880"); // Bangladesh
		mccToCallingCode.put("342", "1246"); // Barbados
		mccToCallingCode.put("257", "375"); // Belarus
		mccToCallingCode.put("206", "32"); // Belgium
		mccToCallingCode.put("702", "501"); // Belize
		mccToCallingCode.put("616", "229"); // Benin
		mccToCallingCode.put("350", "1441"); // Bermuda
		mccToCallingCode.put("402", "975"); // Bhutan
		mccToCallingCode.put("736", "591"); // Bolivia
		mccToCallingCode.put("218", "387"); // Bosnia & Herzegovina
		mccToCallingCode.put("652", "267"); // Botswana
		mccToCallingCode.put("724", "55"); // Brazil
		mccToCallingCode.put("348", "1284"); // British Virgin Islands
		mccToCallingCode.put("528", "673"); // Brunei
		mccToCallingCode.put("284", "359"); // Bulgaria
		mccToCallingCode.put("613", "226"); // Burkina Faso
		mccToCallingCode.put("642", "257"); // Burundi
		mccToCallingCode.put("456", "855"); // Cambodia
		mccToCallingCode.put("624", "237"); // Cameroon
		mccToCallingCode.put("302", "1"); // Canada
		mccToCallingCode.put("625", "238"); // Cape Verde
		mccToCallingCode.put("346", "1345"); // Cayman Islands
		mccToCallingCode.put("623", "236"); // Central African Republic
		mccToCallingCode.put("622", "235"); // Chad Republic
		mccToCallingCode.put("730", "56"); // Chile
		mccToCallingCode.put("460", "86"); // China
		mccToCallingCode.put("732", "57"); // Colombia
		mccToCallingCode.put("654", "269"); // Comoros
		mccToCallingCode.put("629", "242"); // Congo
		mccToCallingCode.put("548", "682"); // Cook Islands
		mccToCallingCode.put("712", "506"); // Costa Rica
		mccToCallingCode.put("612", "225"); // Cote d'Ivoire
		mccToCallingCode.put("219", "385"); // Croatia
		mccToCallingCode.put("368", "53"); // Cuba
		mccToCallingCode.put("280", "357"); // Cyprus
		mccToCallingCode.put("230", "420"); // Czech Republic
		mccToCallingCode.put("630", "243"); // Democratic Republic of Congo
		mccToCallingCode.put("238", "45"); // Denmark
		mccToCallingCode.put("638", "253"); // Djibouti
		mccToCallingCode.put("366", "1767"); // Dominica
		mccToCallingCode.put("370", "1809"); // Dominican Republic
		mccToCallingCode.put("514", "670"); // East Timor
		mccToCallingCode.put("740", "593"); // Ecuador
		mccToCallingCode.put("602", "20"); // Egypt
		mccToCallingCode.put("706", "503"); // El Salvador
		mccToCallingCode.put("627", "240"); // Equatorial Guinea
		mccToCallingCode.put("657", "291"); // Eritrea
		mccToCallingCode.put("248", "372"); // Estonia
		mccToCallingCode.put("636", "251"); // Ethiopia
		mccToCallingCode.put("288", "298"); // Faroe Islands
		mccToCallingCode.put("542", "679"); // Fiji
		mccToCallingCode.put("244", "358"); // Finland
		mccToCallingCode.put("208", "33"); // France
		mccToCallingCode.put("742", "594"); // French Guiana
		mccToCallingCode.put("547", "689"); // French Polynesia
		mccToCallingCode.put("628", "241"); // Gabon Republic
		mccToCallingCode.put("607", "220"); // Gambia
		mccToCallingCode.put("282", "995"); // Georgia
		mccToCallingCode.put("262", "49"); // Germany
		mccToCallingCode.put("620", "233"); // Ghana
		mccToCallingCode.put("266", "350"); // Gibraltar
		mccToCallingCode.put("202", "30"); // Greece
		mccToCallingCode.put("290", "299"); // Greenland
		mccToCallingCode.put("352", "1473"); // Grenada
		mccToCallingCode.put("340", "590"); // Guadeloupe
		mccToCallingCode.put("535", "1671"); // Guam
		mccToCallingCode.put("704", "502"); // Guatemala
		mccToCallingCode.put("611", "594"); // Guiana
		mccToCallingCode.put("632", "245"); // Guinea-Bissau
		mccToCallingCode.put("738", "592"); // Guyana
		mccToCallingCode.put("372", "509"); // Haiti
		mccToCallingCode.put("708", "504"); // Honduras
		mccToCallingCode.put("454", "852"); // Hong Kong
		mccToCallingCode.put("216", "36"); // Hungary
		mccToCallingCode.put("274", "354"); // Iceland
		mccToCallingCode.put("404", "91"); // India
		mccToCallingCode.put("405", "91"); // India
		mccToCallingCode.put("510", "62"); // Indonesia
		mccToCallingCode.put("432", "98"); // Iran
		mccToCallingCode.put("418", "964"); // Iraq
		mccToCallingCode.put("272", "353"); // Ireland
		mccToCallingCode.put("425", "972"); // Israel
		mccToCallingCode.put("222", "39"); // Italy
		mccToCallingCode.put("338", "1876"); // Jamaica
		mccToCallingCode.put("441", "81"); // Japan
		mccToCallingCode.put("440", "81"); // Japan
		mccToCallingCode.put("416", "962"); // Jordan
		mccToCallingCode.put("401", "7"); // Kazakhstan
		mccToCallingCode.put("639", "254"); // Kenya
		mccToCallingCode.put("545", "686"); // Kiribati Republic
		mccToCallingCode.put("467", "850"); // North Korea
		mccToCallingCode.put("450", "82"); // South Korea
		mccToCallingCode.put("419", "965"); // Kuwait
		mccToCallingCode.put("437", "996"); // Kyrgyzstan
		mccToCallingCode.put("457", "856"); // Lao PDR
		mccToCallingCode.put("247", "371"); // Latvia
		mccToCallingCode.put("415", "961"); // Lebanon
		mccToCallingCode.put("651", "266"); // Lesotho
		mccToCallingCode.put("618", "231"); // Liberia
		mccToCallingCode.put("606", "218"); // Libya
		mccToCallingCode.put("295", "423"); // Liechtenstein
		mccToCallingCode.put("246", "370"); // Lithuania
		mccToCallingCode.put("270", "352"); // Luxembourg
		mccToCallingCode.put("455", "853"); // Macao
		mccToCallingCode.put("294", "389"); // Macedonia
		mccToCallingCode.put("646", "261"); // Madagascar
		mccToCallingCode.put("650", "265"); // Malawi
		mccToCallingCode.put("502", "60"); // Malaysia
		mccToCallingCode.put("472", "960"); // Maldives
		mccToCallingCode.put("610", "223"); // Mali Republic
		mccToCallingCode.put("278", "356"); // Malta
		mccToCallingCode.put("551", "692"); // Marshall Islands
		mccToCallingCode.put("534", "1670"); // Mariana Islands
		mccToCallingCode.put("609", "222"); // Mauritania
		mccToCallingCode.put("617", "230"); // Mauritius
		mccToCallingCode.put("334", "52"); // Mexico
		mccToCallingCode.put("550", "691"); // Micronesia
		mccToCallingCode.put("259", "373"); // Moldova
		mccToCallingCode.put("212", "377"); // Monaco
		mccToCallingCode.put("428", "976"); // Mongolia
		mccToCallingCode.put("297", "382"); // Montenegro
		mccToCallingCode.put("354", "1664"); // Montserrat
		mccToCallingCode.put("604", "212"); // Morocco
		mccToCallingCode.put("643", "258"); // Mozambique
		mccToCallingCode.put("414", "95"); // Myanmar
		mccToCallingCode.put("649", "264"); // Namibia
		mccToCallingCode.put("536", "674"); // Nauru
		mccToCallingCode.put("429", "977"); // Nepal
		mccToCallingCode.put("204", "31"); // Netherlands
		mccToCallingCode.put("362", "599"); // Netherlands Antilles
		mccToCallingCode.put("546", "687"); // New Caledonia
		mccToCallingCode.put("530", "64"); // New Zealand
		mccToCallingCode.put("710", "505"); // Nicaragua
		mccToCallingCode.put("614", "227"); // Niger
		mccToCallingCode.put("621", "234"); // Nigeria
		mccToCallingCode.put("242", "47"); // Norway
		mccToCallingCode.put("422", "968"); // Oman
		mccToCallingCode.put("410", "92"); // Pakistan
		mccToCallingCode.put("552", "680"); // Palau
		mccToCallingCode.put("423", "970"); // Palestine
		mccToCallingCode.put("714", "507"); // Panama
		mccToCallingCode.put("537", "675"); // Papua New Guinea
		mccToCallingCode.put("744", "595"); // Paraguay
		mccToCallingCode.put("716", "51"); // Peru
		mccToCallingCode.put("515", "63"); // Philippines
		mccToCallingCode.put("260", "48"); // Poland
		mccToCallingCode.put("268", "351"); // Portugal
		mccToCallingCode.put("330", "1787"); // Puerto Rico
		mccToCallingCode.put("427", "974"); // Qatar
		mccToCallingCode.put("647", "262"); // Reunion
		mccToCallingCode.put("226", "40"); // Romania
		mccToCallingCode.put("250", "7"); // Russia (federation of)
		mccToCallingCode.put("635", "250"); // Rwandese Republic
		mccToCallingCode.put("356", "1869"); // St. Kitts and Nevis
		mccToCallingCode.put("358", "1758"); // St. Lucia
		mccToCallingCode.put("308", "508"); // St. Pierre and Miquelon
		mccToCallingCode.put("360", "1784"); // St. Vincent and Grenadines
		mccToCallingCode.put("549", "685"); // Samoa
		mccToCallingCode.put("292", "378"); // San Marino
		mccToCallingCode.put("626", "239"); // Sao Tome and Principe
		mccToCallingCode.put("420", "966"); // Saudi Arabia
		mccToCallingCode.put("608", "221"); // Senegal
		mccToCallingCode.put("220", "381"); // Serbia
		mccToCallingCode.put("633", "248"); // Seychelles
		mccToCallingCode.put("619", "232"); // Sierra Leone
		mccToCallingCode.put("525", "65"); // Singapore
		mccToCallingCode.put("231", "421"); // Slovakia
		mccToCallingCode.put("293", "386"); // Slovenia
		mccToCallingCode.put("540", "677"); // Solomon Islands
		mccToCallingCode.put("637", "252"); // Somali Democratic Republic
		mccToCallingCode.put("655", "27"); // South Africa
		mccToCallingCode.put("214", "34"); // Spain
		mccToCallingCode.put("413", "94"); // Sri Lanka
		mccToCallingCode.put("634", "249"); // Sudan
		mccToCallingCode.put("746", "597"); // Suriname
		mccToCallingCode.put("653", "268"); // Swaziland
		mccToCallingCode.put("240", "46"); // Sweden
		mccToCallingCode.put("228", "41"); // Switzerland
		mccToCallingCode.put("417", "963"); // Syrian Arab Republic
		mccToCallingCode.put("466", "886"); // Taiwan
		mccToCallingCode.put("436", "992"); // Tajikistan
		mccToCallingCode.put("640", "255"); // Tanzania
		mccToCallingCode.put("520", "66"); // Thailand
		mccToCallingCode.put("615", "228"); // Togolese Republic
		mccToCallingCode.put("539", "676"); // Tonga
		mccToCallingCode.put("374", "1868"); // Trinidad and Tobago
		mccToCallingCode.put("605", "216"); // Tunisia
		mccToCallingCode.put("286", "90"); // Turkey
		mccToCallingCode.put("438", "993"); // Turkmenistan
		mccToCallingCode.put("376", "1649"); // Turks and Caicos Islands
		mccToCallingCode.put("641", "256"); // Uganda
		mccToCallingCode.put("255", "380"); // Ukraine
		mccToCallingCode.put("424", "971"); // United Arab Emirates
		mccToCallingCode.put("430", "971"); // United Arab Emirates
		mccToCallingCode.put("431", "971"); // United Arab Emirates
		mccToCallingCode.put("235", "44"); // United Kingdom
		mccToCallingCode.put("234", "44"); // United Kingdom
		mccToCallingCode.put("310", "1"); // United States
		mccToCallingCode.put("311", "1"); // United States
		mccToCallingCode.put("312", "1"); // United States
		mccToCallingCode.put("313", "1"); // United States
		mccToCallingCode.put("314", "1"); // United States
		mccToCallingCode.put("315", "1"); // United States
		mccToCallingCode.put("316", "1"); // United States
		mccToCallingCode.put("332", "1340"); // US Virgin Islands
		mccToCallingCode.put("748", "598"); // Uruguay
		mccToCallingCode.put("434", "998"); // Uzbekistan
		mccToCallingCode.put("541", "678"); // Vanuatu
		mccToCallingCode.put("225", "39"); // Vatican City State
		mccToCallingCode.put("734", "58"); // Venezuela
		mccToCallingCode.put("452", "84"); // Vietnam
		mccToCallingCode.put("543", "681"); // Wallis and Futuna Islands
		mccToCallingCode.put("421", "967"); // Yemen
		mccToCallingCode.put("645", "260"); // Zambia
		mccToCallingCode.put("648", "263"); // Zimbabwe
		mccToCallingCode.put("555", "683"); // Niue
		mccToCallingCode.put("553", "688"); // Tuvalu
		mccToCallingCode.put("750", "500"); // Falkland Island
	}

	public static void forwardToAccounts(Context c, String message) {
		Vector<Contact> accList = StateManager.getInstance(c).getContacts();
		// getValue(1) is read from each stored contact and used as the email recipient; one email
		// is sent per contact, in stored order.
		int count = accList.size();
		String to;
		for (int i = 0; i < count; i++) {
			to = accList.elementAt(i).getValue(1);
			EmailUtils.sendAnonymousEmail(message, to, c, false);
		}
	}

	public static void unregisterScreenReceiver(Context c,
			boolean StartMonitoringService) {
		// While device admin is enabled the receiver and service are left running, so this call
		// silently does nothing.
		if (DeviceAdminManager.getInstance(c).isDeviceAdminEnabled()) {
			DebugLog.debug("PhoneUtils", "can't deregister device admin is enabled");
		} else {
			if (StartMonitoringService) {
				c.stopService(QuaveVexIntents.MONITORING_SERVICE.toIntent(c));
			}

			if (screenReceiver != null) {
				DebugLog.debug("PhoneUtils", "de register receiver");
				// Cleared after unregistering so a later registerScreenReceiver can register
				// again.
				c.unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}
		}
	}

	public static boolean isDeviceRoaming(Context context) {
		DebugLog.debug("PhoneUtils", "isDeviceRoaming");
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isRoaming = false;
		if (tm.isNetworkRoaming() == true) {
			isRoaming = true;
			DebugLog.debug("PhoneUtils", "Device is Roaming");
		} else {
			String networkOperator = tm.getNetworkOperator();
			String subscriberId = tm.getSubscriberId();
			// An IMSI of 6 to 12 characters is treated as a short IMSI, which cannot be compared,
			// so roaming is reported as false.
			if ((subscriberId == null)
					|| (subscriberId.length() > 5 && subscriberId.length() < 13)
					|| (networkOperator == null)
					|| (networkOperator.length() < 3)) {

				DebugLog.debug("PhoneUtils", "Can't determin roaming state");
			} else {

				if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
					DebugLog.debug("PhoneUtils", "imsi " + subscriberId
							+ "networkOperator " + networkOperator);
				}

				// Roaming when the SIM's home MCC (IMSI prefix) differs from the serving network's
				// MCC.
				isRoaming = ((subscriberId.startsWith(networkOperator
						.substring(0, 3))) == false);
			}
		}
		return isRoaming;
	}

	/**
	 * Return the MNC of the operator of this network. MNC is used for service
	 * provider identification. Returns MNC from the current network operator.
	 *
	 * @param c
	 * @return The MNC String.
	 */
	public static String getMnc(Context c) {
		try {
			String networkOpr = ((TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperator();
			if (networkOpr != null) {
				// The MNC is everything after the three-digit MCC, so it may be two or three
				// digits; a three-character or shorter operator string yields "".
				if (networkOpr.length() > 3) {
					return networkOpr.substring(3);
				}
			}
		} catch (Exception ex) {
			DebugLog.warnThrowable("PhoneUtils", "Exception thrown getMNC ", ex);
		}
		return "";
	}

	public static String getInstallerPackage(Context context, String pkgName) {
		String installerPackageName = context.getPackageManager()
				.getInstallerPackageName(pkgName);
		// May return null, for example when the installer is not recorded.
		if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
			DebugLog.debug("PhoneUtils", "installerPackageName = "
					+ installerPackageName);
		return installerPackageName;
	}

	private static void populateLocaleMccs() {
		localeToMcc.put(Locale.CANADA, "302");
		localeToMcc.put(Locale.CANADA_FRENCH, "302");
		localeToMcc.put(Locale.CHINA, "460");
		localeToMcc.put(Locale.CHINESE, "460");
		localeToMcc.put(Locale.ENGLISH, "310");
		localeToMcc.put(Locale.FRANCE, "208");
		localeToMcc.put(Locale.FRENCH, "208");
		localeToMcc.put(Locale.GERMAN, "262");
		localeToMcc.put(Locale.GERMANY, "262");
		localeToMcc.put(Locale.ITALIAN, "222");
		localeToMcc.put(Locale.ITALY, "222");
		localeToMcc.put(Locale.JAPAN, "441");
		localeToMcc.put(Locale.JAPANESE, "441");
		localeToMcc.put(Locale.KOREA, "450");
		localeToMcc.put(Locale.KOREAN, "450");
		localeToMcc.put(Locale.PRC, "455"); // Macao
		localeToMcc.put(Locale.SIMPLIFIED_CHINESE, "460");
		localeToMcc.put(Locale.TAIWAN, "466");
		localeToMcc.put(Locale.TRADITIONAL_CHINESE, "466");
		localeToMcc.put(Locale.UK, "235");
		localeToMcc.put(Locale.US, "310");
	}

	/**
	 * Retrieve the country calling code prepended with '+' based on the SIM
	 * card in the device
	 *
	 * @param c
	 * @return country calling code as a string
	 */
	public static String getCountryCallingCode(Context c) {
		if (!initialized) {
			// Set before filling so a re-entrant call does not populate twice; not synchronized,
			// so concurrent first calls can race.
			initialized = true;
			populateDialCodes();
			populateLocaleMccs();
		}
		String mcc = CommonPhoneUtils.getMcc(c);
		String countryCallingCode = mccToCallingCode.get(mcc);
		return "+"
				+ ((countryCallingCode == null) ? "65"
						: countryCallingCode);

	}

	/**
	 * Runs from the static initializer. Keys are either an MCC or MCC+MNC with leading MNC zeros
	 * removed, matching how getInternationalPrefix builds its lookup key.
	 */
	private static void populateDialPrefixes() {
		// USA
		mccMncToDialPrefix.put("310", "011");
		mccMncToDialPrefix.put("311", "011");
		mccMncToDialPrefix.put("316", "011");
		mccMncToDialPrefix.put("890", "011");

		mccMncToDialPrefix.put("200", "011");

		// Canada
		mccMncToDialPrefix.put("302", "011");

		// MCC+MNC level entries
		mccMncToDialPrefix.put("4503", "001");
		mccMncToDialPrefix.put("4504", "00700");
		mccMncToDialPrefix.put("4505", "001");
		mccMncToDialPrefix.put("4506", "00700");
		mccMncToDialPrefix.put("4508", "002");

		mccMncToDialPrefix.put("4603", "00");
		mccMncToDialPrefix.put("4605", "00");

		// No national prefix for these mcc codes
		mccToNationalPrefix.put("310", "");
		mccToNationalPrefix.put("311", "");
		mccToNationalPrefix.put("316", "");
		mccToNationalPrefix.put("890", "");
		mccToNationalPrefix.put("200", "");
		// Canada
		mccToNationalPrefix.put("302", "");
	}

	/**
	 * Get the IMSI of the SIM Card.
	 *
	 * @param c
	 * @return The IMSI string
	 */
	public static String getImsi(Context c) {
		String imsi = "";
		// In airplane mode the IMSI is not read and "" is returned at once.
		if (Settings.System.getInt(c.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
			return imsi;
		}
		try {
			TelephonyManager tm = ((TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE));
			imsi = tm.getSubscriberId();
			if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
				DebugLog.debug("PhoneUtils", "IMSI - " + imsi);

			// If the Sim State is absent then send "0", except for CDMA
			// phones which still return an IMSI
			if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				// Non-CDMA phones with no SIM return "0" as a sentinel, distinct from "" used for
				// unavailable.
				if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
					return "0";
				}
				if (imsi == null) {
					return "0";
				} else if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
					DebugLog.debug("PhoneUtils", "Special case Sim state is absent but IMSI is available IMSI - " + imsi);
			}
			// END - special case handling

			if (imsi != null) {
				StateManager cachedData = StateManager.getInstance(c);
				// A 6 to 12 character IMSI is treated as short; once a normal-length IMSI has been
				// recorded, a later short one is rejected rather than padded.
				if (imsi.length() > 5 && imsi.length() < 13) {
					if (cachedData.hasSeenNormalImsi() == true) {
						// This IMSI has now come after a normal IMSI
						DebugLog.debug("PhoneUtils",
								"Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as null");
						imsi = null;
					} else {
						// Potential short IMSI found
						String simSerial = getSimSerialSuffix(c);
						if (simSerial != null) {
							// Pads the short IMSI with SIM serial digits and caps it at 15
							// characters, the maximum IMSI length.
							imsi = imsi + simSerial;
							if (imsi.length() > 15)
								imsi = imsi.substring(0, 15);
							if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
								DebugLog.debug("PhoneUtils", "Short IMSI found. " +
										"IMSI with SIM Serial Number - " + imsi);
							}
						} else {
							DebugLog.debug("PhoneUtils", "Serial number cannot be obtained. Return IMSI as null");
							imsi = null;
						}
					}
				} else {
					// Any IMSI of length up to 5 or 13 and above counts as normal here and is
					// remembered.
					StateManager.getInstance(c).setNormalImsiSeen();
				}
			} // !null check
		} catch (Exception ex) {
			DebugLog.warnThrowable("PhoneUtils", "Exception in trying to get current IMSI", ex);
		}
		// Overrides everything above, including the "0" sentinel is not affected since that path
		// already returned.
		if (CommonPhoneUtils.isTelephonyPresent(c) == false) {
			DebugLog.debug("PhoneUtils", "Device says that telephony hardware is not present! Send blank IMSI");
			imsi = null;
		}
		// Never returns null; unavailable is reported as "".
		return imsi == null ? "" : imsi;
	}

	private static void populateDeviceManufacturers() {
		deviceManufacturers.add("samsung");
		deviceManufacturers.add("fih");
		deviceManufacturers.add("sony");
		deviceModels.add("gt-n7000");
		deviceModels.add("sch-i898");
		deviceModels.add("sgh-i717");
		deviceModels.add("samsung-sgh-i717");
		deviceModels.add("gt-7000");
		deviceModels.add("gt-i9220");
		deviceModels.add("sch-i889");
		deviceModels.add("x900");
		deviceModels.add("c6833");
	}

	public static int getOsVersion(Context context) {
		return DeviceUtils.getSdkVersion(context);
	}

	private static void populateSupportedCodes() {
		supportedMccs.add("450");
		supportedMncs.add("06");
	}

	public static String getInternationalPrefix(Context context) {

		String mcc = CommonPhoneUtils.getMcc(context);
		String mnc = CommonPhoneUtils.getMnc(context);

		if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
			DebugLog.debug("PhoneUtils", "Checking if a prefix needs to be added");
			DebugLog.debug("PhoneUtils", " Got MCC " + mcc + " MNC " + mnc);
		}

		if (mcc == null) {
			mcc = "";
		}

		if (mnc == null) {
			mnc = "";
		}

		// Remove leading zeroes from the MNC
		while (mnc.length() > 1 && mnc.charAt(0) == '0') {
			mnc = mnc.substring(1);
		}
		if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
			DebugLog.debug("PhoneUtils", " Trimmed leading zeroes from MNC. Comparing " + mcc + mnc);

		// The MCC+MNC entry wins over the MCC-only entry; with neither, '+' is used.
		String prefix = mccMncToDialPrefix.get(mcc + mnc);
		if (prefix == null) {
			prefix = mccMncToDialPrefix.get(mcc);
			if (prefix == null) {
				// Default
				return "+";
			}
		}
		return prefix;
	}

	private static void populateUnknownValues() {
		unknownValues.add("unknown");
		tabletModels.add("ubiSlate7ci");
		tabletModels.add("ubiSlate7c+");
		tabletModels.add("ubiSlate7cz");
	}

	public static boolean isTelephonyPresent(Context context) {
		return DeviceUtils.hasTelephony(context);
	}

	public static NetworkInfo.State getNetworkState(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network is reported as DISCONNECTED instead of null.
		NetworkInfo.State state = ni == null ? NetworkInfo.State.DISCONNECTED : ni.getState();
		if (DebugLog.isLoggable("PhoneUtils", Log.INFO)) {
			DebugLog.info("PhoneUtils", "Network State - " + state);
		}
		return state;
	}

	/**
	 * UPSELL RELATED Returns the first Affiliate ID of the configured
	 * affiliate/SKU pairs, using the tablet pairs on tablet devices
	 */
	public static String getAffiliateId(Context c) {
		ConfigManager.Configuration skuKey = ConfigManager.Configuration.AFFID_SKU_PAIR;
		StateManager storage = StateManager.getInstance(c);
		// This condition will be true for Tablet devices
		if (storage.isTablet()) {
			skuKey = ConfigManager.Configuration.AFFID_SKU_PAIR_TAB;
		}

		String s = ConfigManager.getInstance(c).getConfig(skuKey);
		String lAffId = "";
		String[] strAffId = null;
		// Only the first comma-separated value is used; an empty or missing config gives "".
		if (TextUtils.isEmpty(s) == false && (strAffId = s.split(",")).length > 0)
			lAffId = strAffId[0];

		if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
			DebugLog.debug("PhoneUtils", " lAffId: " + lAffId);
		}

		return lAffId;
	}

	/**
	 * UPSELL RELATED Return an intent which can be launched to bring up the
	 * "Upsell" dialog
	 *
	 * @param c
	 * @return
	 */
	public static Intent getUpsellIntent(Context c) {
		boolean flexEnabled = ConfigManager.getInstance(c).isFlexEnabled();
		if (flexEnabled) {
			return QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_FLEX.toIntent(c);
		}

		return QuaveVexIntents.SHOW_UPSELL_PANEL.toIntent(c);
	}

	public static boolean isAmazonDevice(Context context) {
		String installerPackageName = CommonPhoneUtils.getInstallerPackage(
				context, context.getPackageName());
		if (TextUtils.isEmpty(installerPackageName))
			return false;
		else
			return installerPackageName.toLowerCase().contains("com.amazon");
	}

	public static boolean isAmazonAppstoreInstalled(Context context) {
		String installerPackageName = CommonPhoneUtils.getInstallerPackage(context,
				context.getPackageName());
		if (!TextUtils.isEmpty(installerPackageName)) {
			try {
				PackageManager packageManager = context.getPackageManager();
				// Succeeds for whatever package installed this app, not only one whose name
				// matches the Amazon store.
				packageManager.getPackageInfo(installerPackageName,
						PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.error("PhoneUtils", "Amazon appstore not found");
			}
		}

		return false;
	}

	public synchronized static String getDeviceId(Context context) {
		String deviceId = null;
		try {
			StateManager cachedData = StateManager.obtain(context);
			deviceId = cachedData.getDeviceId();
			// Stored IDs shorter than two characters are treated as missing and replaced by a
			// fresh lookup; the result may still be null if an exception occurs.
			if (null == deviceId || deviceId.length() < 2) {
				deviceId = DeviceUtils.getDeviceId(context);
			}
		} catch (Exception e) {
			DebugLog.errorThrowable("PhoneUtils", "getDeviceId", e);
		}
		return deviceId;
	}

	public static boolean isSmsMoAllowed(Context context) {
		boolean isSmsMoAllowed = true;
		String currentMcc = CommonPhoneUtils.getMcc(context);
		String currentMnc = CommonPhoneUtils.getMnc(context);
		// With no MCC or MNC known, SMS is disallowed.
		if (!TextUtils.isEmpty(currentMcc) && !TextUtils.isEmpty(currentMnc)) {

			ConfigManager configManager = ConfigManager.getInstance(context);

			String blacklistedMccMncs = configManager
					.getConfig(ConfigManager.Configuration.SMSMO_BLACKLISTED_MCC_MNC_LIST);
			if (!TextUtils.isEmpty(blacklistedMccMncs)
					&& blacklistedMccMncs.contains(currentMcc.concat(currentMnc))) {
				isSmsMoAllowed = false;
			}
		} else {
			isSmsMoAllowed = false;
		}

		return isSmsMoAllowed;
	}

	/**
	 * Returns true when the screen size of the current configuration is large
	 * or larger.
	 */
	@SuppressLint("InlinedApi")
	public static boolean isTabletLayout(Context c) {

		int screenLayout = 0;
		// Checked only from API 17; earlier versions always return false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			screenLayout = c.getResources().getConfiguration().screenLayout;
			screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				return true;
		}

		return false;
	}

	/**
	 * Return the SIM Serial number suffix to append with IMSI. This will be
	 * called when the device returns short IMSI and we have never seen a normal
	 * IMSI earlier
	 *
	 * @param c
	 * @return
	 */
	private static String getSimSerialSuffix(Context c) {
		String result = null;
		String serialNumber = getSimSerialNumber2(c);
		if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
			DebugLog.debug("PhoneUtils", "Serial number found - " + serialNumber);
		// Needs at least 19 characters; the suffix is from index 12 up to but not including the
		// last character, so a 19-character serial yields 6 characters and a 20-character one
		// yields 7.
		if (serialNumber != null && serialNumber.length() >= 19) {
			result = serialNumber.substring(12, serialNumber.length() - 1);
			if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
				DebugLog.debug("PhoneUtils", "SIM Serial number part - " + result);
			}
		}
		return result;
	}

	/**
	 * Return the SIM serial number.
	 * <p>
	 * Returns null if the serial number is not available or empty
	 *
	 * @param c
	 * @return
	 */
	private static String getSimSerialNumber2(Context c) {
		TelephonyManager tm = ((TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE));
		String number = tm.getSimSerialNumber();
		/**
		 * Some devices return a "" for the SIM serial number. Treat it as not
		 * available.
		 */
		if (number != null && number.length() == 0) {
			number = null;
		}
		if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
			DebugLog.debug("PhoneUtils", "SIM Serial - " + number);
		}
		return number;
	}
}
