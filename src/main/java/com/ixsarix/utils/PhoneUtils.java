package com.ixsarix.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import com.zenrivio.wsstorage.ParsedRow;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.sms.SmsSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class PhoneUtils {
	private static HashMap<String, String> callingCodes = new HashMap<String, String>();
	private static HashMap<String, String> dialPrefixes = new HashMap<String, String>();
	private static HashMap<String, String> dialPrefixOverrides = new HashMap<String, String>();
	private static HashMap<String, String> mccCache = null;
	private static HashMap<Locale, String> localeMccs = new HashMap<Locale, String>();
	private static HashMap<String, String> networkMap = null;
	private static HashMap<String, String> operatorMap = null;
	private static boolean loggingEnabled = false;
	private static boolean enabled = false;
	static BroadcastReceiver screenReceiver = null;
	// Define the device manufacturers
    static ArrayList<String> deviceModels = new ArrayList<String>();
    static ArrayList<String> manufacturers = new ArrayList<String>();
    static ArrayList<String> tabletModels = new ArrayList<String>();
    static ArrayList<String> unknownValues = new ArrayList<String>();
	private static StringBuffer buffer = null;
	
	/** List of MCC's for which SMS MO will be sent without a country code*/
	private static ArrayList<String> smsMoMccs = new ArrayList<String>();
	private static ArrayList<String> smsMoMncs = new ArrayList<String>();

	static BroadcastReceiver receiver = null;
	static int cachedState = -1;
	private static Set<String> cachedSet = null;
	
    public static boolean isSystemPackage(Context context, String name) {
    	boolean isAnswer = false;
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> applications = pm.getInstalledApplications(0);
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int ndx = 0; ndx < applications.size(); ndx++) {
            PackageInfo packageInfo = packages.get(ndx);
            if (packageInfo.packageName.toLowerCase().equals(name.toLowerCase())) {
            	if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
            		isAnswer = true;
            	break;
            }
        }
        return isAnswer;
     }
    
    /**
     * This method returns the Mobile Country Code if available. 
     * If the network does not give one (or the device is roaming) it is taken from
     * the IMSI, and failing that from the locale.
     * @param context
     * @return
     */
	public static String getMcc(Context context) {
		String mccFound = "";
		try {
			TelephonyManager telephonyMgr = (TelephonyManager)context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = telephonyMgr.getNetworkOperator();
			// The operator string is the MCC followed by the MNC, so more than three characters
			// are needed before the first three are taken. For example, "310260" gives the MCC
			// "310". While roaming, this MCC belongs to the visited network, so it is skipped and
			// the fallbacks below are used.
			if (networkOperator != null && !"null".equalsIgnoreCase(networkOperator) && networkOperator.length() > 3) {
				//Return this MCC only if the device is not roaming.
				if (!isDeviceRoaming(context)) {
					mccFound = networkOperator.substring(0, 3);
					if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
						DebugLog.debug("PhoneUtils", "Network Operator MCC = "
								+ mccFound);
				}
			}
			// For CDMA Devices
		 	//If not mcc found thrn try to get it from IMSI
			
			if (mccFound.equals("") || mccFound.equals("000")) {
				
				// A blank or "000" MCC from the network counts as missing, whatever the reason,
				// and falls through to the IMSI and then the locale.
				DebugLog.debug("PhoneUtils",
								"CDMA phone and MCC returned was blank");
				String imsi = getImsi(context);
				DebugLog.debug("PhoneUtils", "Trying to get MCC from IMSI");
				// An IMSI begins with the home MCC, so its first three digits stand in for the
				// network value. getImsi returns "" in airplane mode or without telephony, and "0"
				// with no SIM, so those cases go to the locale.
				if (imsi != null && imsi.length() > 3) {
					mccFound = imsi.substring(0, 3);
					if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
						DebugLog.debug("PhoneUtils", "IMSI MCC = " + mccFound);
				} else {
					// This branch never leaves the MCC blank, because getMccFromLocale always
					// returns a value. Only an exception above can make this method return "".
					mccFound = getMccFromLocale(Locale.getDefault());
					if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
						DebugLog.debug("PhoneUtils", "Locale MCC = "
								+ mccFound);
				}
			}
		} catch (Exception e) {
			DebugLog.errorThrowable("PhoneUtils", "Exception thrown getMCC", e);
		}
		// The result is "" only when an exception was thrown. Otherwise it is a three-character
		// MCC.
		return mccFound;
	}
	
	/** 
	 * Checks if the device is in roaming mode
	 * It returns true if the device is roaming and returns false if network is not available or
	 * also if the device is not in roaming.
	 */
	public static boolean isDeviceRoaming(Context context) {
		// This starts as true and stays true only when the network itself reports roaming. Every
		// path in the else branch sets it explicitly.
		boolean isRoaming = true;
		DebugLog.debug("PhoneUtils", "isDeviceRoaming");
	 	TelephonyManager m = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	 	if(m.isNetworkRoaming()) {
	 		DebugLog.debug("PhoneUtils", "Device is Roaming");
	 	}
	 	else {
	 		//NW says that it is not roaming. Compare the MCC of the imsi with
	 		//the MCC of the nw operator.
	 	    String networkOperator = m.getNetworkOperator();
	 	    String imsi = m.getSubscriberId();
	 	    // Only IMSIs that are not short (length 6 to 12) are compared
	 	    if(null != imsi && (imsi.length() <= 5 || imsi.length() >= 13) && null != networkOperator && networkOperator.length() >= 3) {
	 	    	if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) 
	 	    		DebugLog.debug("PhoneUtils", "imsi " + imsi + "networkOperator " + networkOperator);
	 	    	// The device counts as home only when the IMSI begins with the network operator's
	 	    	// MCC. For example, IMSI "310260..." with operator "310260" is not roaming.
	 	    	isRoaming = imsi.startsWith(networkOperator.substring(0, 3)) ? false : true;
	 	    }
	 	    else {
	 	    	DebugLog.debug("PhoneUtils", "Can't determin roaming state");
	 	    	// When the IMSI or operator cannot be compared, the device is reported as not
	 	    	// roaming, not as roaming.
	 	    	isRoaming = false;
	 	    }
	 	}
	 	return isRoaming;
	}

	/**
	 * This method returns the best guess for a MCC based on the locale settings of the 
	 * device.
	 * @param locale
	 * @return
	 */
	public static String getMccFromLocale(Locale locale) {
		// The table is filled lazily on first use. getCountryCallingCode may also fill it, and
		// repeated puts of the same keys are harmless.
		if (localeMccs.size() == 0)
			populateLocaleMccs();
		String mcc = localeMccs.get(locale);
		// Lookup is by exact Locale equality, so an unlisted country or variant gets the
		// last-resort value "310".
		if (mcc == null) {
			//Just send the local code for US if we have no idea. 
			//This is just last resort to make sure some mcc is set.
			mcc = "310";
		}
		return mcc;
	}

	/**
	 * Get the Mobile Network Code for the device
	 * @param context
	 * @return
	 */
	public static String getMnc(Context context) {
		String mnc = "";
		try {
			TelephonyManager telephonyMgr = (TelephonyManager)context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = telephonyMgr.getNetworkOperator();
			if (networkOperator != null && networkOperator.length() > 3) {
				// The MNC is everything after the first three characters. For example, "310260"
				// gives "260". An operator string of three characters or fewer leaves the MNC as
				// "".
				mnc = networkOperator.substring(3);
			}
		} catch (Exception e) {
			DebugLog.errorThrowable("PhoneUtils", "Exception thrown getMNC ", e);
		}
		return mnc;
	}

	/** Get the calling code or area code for the current country */
	public static String getCountryCallingCode(Context context) {
		// The flag is set before the tables are filled, so the tables are loaded only once per
		// process.
		if (!callingCodesLoaded) {
			callingCodesLoaded = true;
			populateCallingCodes();
			populateLocaleMccs();
		}
		String mcc = getMcc(context);
		String callingCode = callingCodes.get(mcc);
		// An MCC with no entry, including "", gets the calling code "65".
		if (callingCode == null) {
			// Fall back to 65 when the MCC has no known calling code.
			callingCode = "65";
		}
		// The result always carries a leading "+". For example, MCC "310" gives "+1".
		callingCode = "+" + callingCode;
		return callingCode;
	}

	/**
	 * This is a static field initialized to false, so the first call to getCountryCallingCode
	 * always loads the tables.
	 */
	private static boolean callingCodesLoaded = false;

	/**
	 * Keys are three-digit MCCs and values are calling codes without "+". Several MCCs map to the
	 * same code. Keys must match getMcc output exactly, as strings.
	 */
	private static void populateCallingCodes() {
		callingCodes.put("289", "995");
		callingCodes.put("412", "93");
		callingCodes.put("276", "355");
		callingCodes.put("603", "213");
		callingCodes.put("544", "1684");
		callingCodes.put("213", "376");
		callingCodes.put("631", "244");
		callingCodes.put("365", "1264");
		callingCodes.put("344", "1268");
		callingCodes.put("722", "54");
		callingCodes.put("283", "374");
		callingCodes.put("363", "297");
		callingCodes.put("505", "61");
		callingCodes.put("232", "43");
		callingCodes.put("400", "994");
		callingCodes.put("364", "1242");
		callingCodes.put("426", "973");
		callingCodes.put("470", "880");
		callingCodes.put("342", "1246");
		callingCodes.put("257", "375");
		callingCodes.put("206", "32");
		callingCodes.put("702", "501");
		callingCodes.put("616", "229");
		callingCodes.put("350", "1441");
		callingCodes.put("402", "975");
		callingCodes.put("736", "591");
		callingCodes.put("218", "387");
		callingCodes.put("652", "267");
		callingCodes.put("724", "55");
		callingCodes.put("348", "1284");
		callingCodes.put("528", "673");
		callingCodes.put("284", "359");
		callingCodes.put("613", "226");
		callingCodes.put("642", "257");
		callingCodes.put("456", "855");
		callingCodes.put("624", "237");
		callingCodes.put("302", "1");
		callingCodes.put("625", "238");
		callingCodes.put("346", "1345");
		callingCodes.put("623", "236");
		callingCodes.put("622", "235");
		callingCodes.put("730", "56");
		callingCodes.put("460", "86");
		callingCodes.put("732", "57");
		callingCodes.put("654", "269");
		callingCodes.put("629", "242");
		callingCodes.put("548", "682");
		callingCodes.put("712", "506");
		callingCodes.put("612", "225");
		callingCodes.put("219", "385");
		callingCodes.put("368", "53");
		callingCodes.put("280", "357");
		callingCodes.put("230", "420");
		callingCodes.put("630", "243");
		callingCodes.put("238", "45");
		callingCodes.put("638", "253");
		callingCodes.put("366", "1767");
		callingCodes.put("370", "1809");
		callingCodes.put("514", "670");
		callingCodes.put("740", "593");
		callingCodes.put("602", "20");
		callingCodes.put("706", "503");
		callingCodes.put("627", "240");
		callingCodes.put("657", "291");
		callingCodes.put("248", "372");
		callingCodes.put("636", "251");
		callingCodes.put("288", "298");
		callingCodes.put("542", "679");
		callingCodes.put("244", "358");
		callingCodes.put("208", "33");
		callingCodes.put("742", "594");
		callingCodes.put("547", "689");
		callingCodes.put("628", "241");
		callingCodes.put("607", "220");
		callingCodes.put("282", "995");
		callingCodes.put("262", "49");
		callingCodes.put("620", "233");
		callingCodes.put("266", "350");
		callingCodes.put("202", "30");
		callingCodes.put("290", "299");
		callingCodes.put("352", "1473");
		callingCodes.put("340", "590");
		callingCodes.put("535", "1671");
		callingCodes.put("704", "502");
		callingCodes.put("611", "594");
		callingCodes.put("632", "245");
		callingCodes.put("738", "592");
		callingCodes.put("372", "509");
		callingCodes.put("708", "504");
		callingCodes.put("454", "852");
		callingCodes.put("216", "36");
		callingCodes.put("274", "354");
		callingCodes.put("404", "91");
		callingCodes.put("405", "91");
		callingCodes.put("510", "62");
		callingCodes.put("432", "98");
		callingCodes.put("418", "964");
		callingCodes.put("272", "353");
		callingCodes.put("425", "972");
		callingCodes.put("222", "39");
		callingCodes.put("338", "1876");
		callingCodes.put("441", "81");
		callingCodes.put("440", "81");
		callingCodes.put("416", "962");
		callingCodes.put("401", "7");
		callingCodes.put("639", "254");
		callingCodes.put("545", "686");
		callingCodes.put("467", "850");
		callingCodes.put("450", "82");
		callingCodes.put("419", "965");
		callingCodes.put("437", "996");
		callingCodes.put("457", "856");
		callingCodes.put("247", "371");
		callingCodes.put("415", "961");
		callingCodes.put("651", "266");
		callingCodes.put("618", "231");
		callingCodes.put("606", "218");
		callingCodes.put("295", "423");
		callingCodes.put("246", "370");
		callingCodes.put("270", "352");
		callingCodes.put("455", "853");
		callingCodes.put("294", "389");
		callingCodes.put("646", "261");
		callingCodes.put("650", "265");
		callingCodes.put("502", "60");
		callingCodes.put("472", "960");
		callingCodes.put("610", "223");
		callingCodes.put("278", "356");
		callingCodes.put("551", "692");
		callingCodes.put("534", "1670");
		callingCodes.put("609", "222");
		callingCodes.put("617", "230");
		callingCodes.put("334", "52");
		callingCodes.put("550", "691");
		callingCodes.put("259", "373");
		callingCodes.put("212", "377");
		callingCodes.put("428", "976");
		callingCodes.put("297", "382");
		callingCodes.put("354", "1664");
		callingCodes.put("604", "212");
		callingCodes.put("643", "258");
		callingCodes.put("414", "95");
		callingCodes.put("649", "264");
		callingCodes.put("536", "674");
		callingCodes.put("429", "977");
		callingCodes.put("204", "31");
		callingCodes.put("362", "599");
		callingCodes.put("546", "687");
		callingCodes.put("530", "64");
		callingCodes.put("710", "505");
		callingCodes.put("614", "227");
		callingCodes.put("621", "234");
		callingCodes.put("242", "47");
		callingCodes.put("422", "968");
		callingCodes.put("410", "92");
		callingCodes.put("552", "680");
		callingCodes.put("423", "970");
		callingCodes.put("714", "507");
		callingCodes.put("537", "675");
		callingCodes.put("744", "595");
		callingCodes.put("716", "51");
		callingCodes.put("515", "63");
		callingCodes.put("260", "48");
		callingCodes.put("268", "351");
		callingCodes.put("330", "1787");
		callingCodes.put("427", "974");
		callingCodes.put("647", "262");
		callingCodes.put("226", "40");
		callingCodes.put("250", "7");
		callingCodes.put("635", "250");
		callingCodes.put("356", "1869");
		callingCodes.put("358", "1758");
		callingCodes.put("308", "508");
		callingCodes.put("360", "1784");
		callingCodes.put("549", "685");
		callingCodes.put("292", "378");
		callingCodes.put("626", "239");
		callingCodes.put("420", "966");
		callingCodes.put("608", "221");
		callingCodes.put("220", "381");
		callingCodes.put("633", "248");
		callingCodes.put("619", "232");
		callingCodes.put("525", "65");
		callingCodes.put("231", "421");
		callingCodes.put("293", "386");
		callingCodes.put("540", "677");
		callingCodes.put("637", "252");
		callingCodes.put("655", "27");
		callingCodes.put("214", "34");
		callingCodes.put("413", "94");
		callingCodes.put("634", "249");
		callingCodes.put("746", "597");
		callingCodes.put("653", "268");
		callingCodes.put("240", "46");
		callingCodes.put("228", "41");
		callingCodes.put("417", "963");
		callingCodes.put("466", "886");
		callingCodes.put("436", "992");
		callingCodes.put("640", "255");
		callingCodes.put("520", "66");
		callingCodes.put("615", "228");
		callingCodes.put("539", "676");
		callingCodes.put("374", "1868");
		callingCodes.put("605", "216");
		callingCodes.put("286", "90");
		callingCodes.put("438", "993");
		callingCodes.put("376", "1649");
		callingCodes.put("641", "256");
		callingCodes.put("255", "380");
		callingCodes.put("424", "971");
		callingCodes.put("430", "971");
		callingCodes.put("431", "971");
		callingCodes.put("235", "44");
		callingCodes.put("234", "44");
		callingCodes.put("310", "1");
		callingCodes.put("311", "1");
		callingCodes.put("312", "1");
		callingCodes.put("313", "1");
		callingCodes.put("314", "1");
		callingCodes.put("315", "1");
		callingCodes.put("316", "1");
		callingCodes.put("332", "1340");
		callingCodes.put("748", "598");
		callingCodes.put("434", "998");
		callingCodes.put("541", "678");
		callingCodes.put("225", "39");
		callingCodes.put("734", "58");
		callingCodes.put("452", "84");
		callingCodes.put("543", "681");
		callingCodes.put("421", "967");
		callingCodes.put("645", "260");
		callingCodes.put("648", "263");
		callingCodes.put("555", "683");
		callingCodes.put("553", "688");
		callingCodes.put("750", "500");
	}

	/**
	 * Language-only constants such as Locale.ENGLISH match only a default locale with no country.
	 * Country locales must be listed separately.
	 */
	private static void populateLocaleMccs() {
		// NOTE: We cant put Locale.default() in here since the
		// default() is not constant. It can be changed by VM.
		localeMccs.put(Locale.CANADA, "302");
		localeMccs.put(Locale.CANADA_FRENCH, "302");
		localeMccs.put(Locale.CHINA, "460");
		localeMccs.put(Locale.CHINESE, "460");
		localeMccs.put(Locale.ENGLISH, "310");
		localeMccs.put(Locale.FRANCE, "208");
		localeMccs.put(Locale.FRENCH, "208");
		localeMccs.put(Locale.GERMAN, "262");
		localeMccs.put(Locale.GERMANY, "262");
		localeMccs.put(Locale.ITALIAN, "222");
		localeMccs.put(Locale.ITALY, "222");
		localeMccs.put(Locale.JAPAN, "441");
		localeMccs.put(Locale.JAPANESE, "441");
		localeMccs.put(Locale.KOREA, "450");
		localeMccs.put(Locale.KOREAN, "450");
		localeMccs.put(Locale.PRC, "455");
		localeMccs.put(Locale.SIMPLIFIED_CHINESE, "460");
		localeMccs.put(Locale.TAIWAN, "466");
		localeMccs.put(Locale.TRADITIONAL_CHINESE, "466");
		localeMccs.put(Locale.UK, "235");
		localeMccs.put(Locale.US, "310");
	}

	/**
	 * Gets the current IMSI of the phone. A short IMSI is extended with
	 * part of the SIM serial number.
	 * @param context
	 * @return
	 */
    public static String getImsi (Context context) {
    	// In airplane mode the method returns "" without touching telephony or the short-IMSI
    	// state.
    	String imsi = "";
    	if (Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
    		// Airplane mode: no IMSI
    	} else {
    		try {
    		    TelephonyManager telephonyMgr =
    		        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    		    imsi = telephonyMgr.getSubscriberId();
    		    if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) DebugLog.debug("PhoneUtils","IMSI - " + imsi);
    		    // State 1 is TelephonyManager.SIM_STATE_ABSENT and phone type 2 is
    		    // PHONE_TYPE_CDMA. Only a CDMA device with an IMSI gets past this check when no
    		    // SIM is reported.
    		    if((telephonyMgr.getSimState() == 1)) {
    		    	// This condition also includes devices that don't have a SIM card too.
    		        if((telephonyMgr.getPhoneType() == 2) && (null != imsi)) {
    		        	// Special case for CDMA devices where Sim state is absent but IMSI is available
    		        	if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) DebugLog.debug("PhoneUtils",
    		        			"Special case Sim state is absent but IMSI is available IMSI - " + imsi);
    		        } else {
    		        	// "0" is returned directly, so neither the short-IMSI handling nor the
    		        	// telephony-present check below applies to it.
    		        	return "0";
    		        }
    		    }
    		    // check for short IMSIs
    		    if(null != imsi) {
    		    	// If Normal IMSI has been used all across, just return the IMSI as is
    		    	StateManager sMgr = StateManager.getInstance(context);
    		    	// An IMSI of 6 to 12 characters counts as short. Anything else counts as
    		    	// normal and sets the persistent flag below.
    		    	if(imsi.length() > 5 && imsi.length() < 13 ) { // Short IMSI Found
    		    		// Once a normal IMSI has been seen, any later short IMSI is returned as
    		    		// "". It is never extended, so the identity cannot switch between the two
    		    		// forms.
    		    		if(!sMgr.isNormalImsiUsed()) {
    		    			String serialNumber = getImsiSerialSuffix(context);
    		    			if(null == serialNumber) {
    		    				DebugLog.debug("PhoneUtils","Serial number cannot be obtained. Return IMSI as null");
    		    				imsi = null;
    		    			} else {
    		    				// The extended IMSI is capped at 15 characters. For example, a
    		    				// 10-digit IMSI plus a 6-digit suffix gives 16 characters, and the
    		    				// last one is dropped.
    		    				imsi +=  serialNumber;
    		    				if (imsi.length() > 15 ) {
    		    					imsi = imsi.substring(0, 15);
    		    				}
    		    				if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) DebugLog.debug("PhoneUtils","Short IMSI found. IMSI with SIM Serial Number - " + imsi);
    		    			}
    		    		} else { // If already a Normal IMSI has been returned, just return null
    		    			DebugLog.debug("PhoneUtils","Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as null");
    		    			imsi = null; 
    		    		}
    		    	} else {
    		    		// Setting flag that Normal IMSI has been used. This flag will be used in next execution.
    		    		StateManager.getInstance(context).setNormalImsiUsed();
    		    	}
    		    }
    		}catch (Exception e) {
    			DebugLog.errorThrowable("PhoneUtils", "Exception in trying to get current IMSI", e);
    		}
    		// Devices without telephony hardware report a blank IMSI
    		if (!PhoneUtils.isTelephonyPresent(context)) {
    			DebugLog.debug("PhoneUtils","Device says that telephony hardware is not present! Send blank IMSI");
    			imsi = null;
    		}
    		// Callers never receive null from this method, only a string that may be empty.
    		if(null == imsi) {
    			imsi = "";
    		}
    	}
		return imsi;
    }
    
    /**
     * Method to get the SIM Serial Number related to a short IMSI
     * @param context
     * @return
     */
    private static String getImsiSerialSuffix(Context context) {
    	String serialSuffix = null;
    	String serialNumber = getSimSerialNumber(context);
    	if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) DebugLog.debug("PhoneUtils","Serial number found - " + serialNumber);
    	if(null != serialNumber) { // For non-null SIM Serial Numbers
    		if(serialNumber.length() >= 19) { // For SIM Serial Numbers of length, atleast 19
    			// The suffix runs from index 12 up to, but not including, the last character. A
    			// 19-character serial gives 6 characters (indices 12 to 17), and a 20-character
    			// serial gives 7.
    			serialSuffix = serialNumber.substring(12, serialNumber.length()-1);
    			if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) DebugLog.debug("PhoneUtils","SIM Serial number part - " + serialSuffix);
    		}
    	}
    	return serialSuffix;
    }
    
    /**
     *  Finds the SIM Serial Number using TelephonyManager.getSimSerialNumber().
     *  An empty serial number is returned as null.
     */
    private static String getSimSerialNumber(Context context) {
    	TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	String simNumber = mgr.getSimSerialNumber();
    	// An empty serial is turned into null, so callers only need a null check.
    	if(null != simNumber && simNumber.length() == 0) {
    		simNumber = null;
    	}
    	if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) DebugLog.debug("PhoneUtils","SIM Serial - " + simNumber);
    	return simNumber;
    }

    /**
     * Gets the ws version value from DeviceIdUtils.
     */
    public static int getWsVersion(Context context) {
    	return DeviceIdUtils.getSdkVersion(context);
    }

    /** popualtes the preferred international number codes */
    private static void populatePrefixes() {
        // Keys are either an MCC alone or an MCC followed by the MNC with its leading zeros
        // removed. getDialPrefix tries the longer key first.
        dialPrefixes.put("310", "011");
        dialPrefixes.put("311", "011");
        dialPrefixes.put("316", "011");
        dialPrefixes.put("890", "011");
        dialPrefixes.put("200", "011");
        dialPrefixes.put("302", "011");

        // For example, "4505" is MCC "450" with MNC "05" trimmed to "5".
        dialPrefixes.put("4503", "001");
        dialPrefixes.put("4504", "00700");
        dialPrefixes.put("4505", "001");
        dialPrefixes.put("4506", "00700");
        dialPrefixes.put("4508", "002");

        dialPrefixes.put("4603", "00");
        dialPrefixes.put("4605", "00");

        // The override entries map these MCCs to an empty string.
        dialPrefixOverrides.put("310", "");
        dialPrefixOverrides.put("311", "");
        dialPrefixOverrides.put("316", "");
        dialPrefixOverrides.put("890", "");
        dialPrefixOverrides.put("200", "");
        dialPrefixOverrides.put("302", "");
    }

    /**
     * Converts a number into its international form.
     *
     * @param context
     * @param number
     * @return
     */
    public static String toInternationalNumber(Context context, String number) {
        String mcc = PhoneUtils.getMcc(context);

        if (mcc == null) {
            mcc = "";
        }

        // The number must be non-null and non-empty, because charAt(0) throws on an empty string.
        if (number.charAt(0) == '+') {
            number = number.substring(1);
        }

        // For an MCC in the override table, the override value is put in front of the number.
        // For any other MCC, the result is the number with a single leading "+".
        String prefix = dialPrefixOverrides.get(mcc);
        if ( prefix == null ) {
            prefix = "+" + number;
        } else {
            prefix = dialPrefixOverrides.get(mcc) + number;
        }

        return prefix;
    }

    /**
     * This is used to get the country specific international number codes.
     * The prefix is looked up first by mcc plus mnc (with the leading zeroes
     * of the mnc removed), then by mcc alone. If neither is known "+" is returned.
     *
     * @param context
     * @return
     */
    public static String getDialPrefix(Context context) {
        String mcc = PhoneUtils.getMcc(context);
        String mnc = PhoneUtils.getMnc(context);
        String prefix = "+";
        if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
        	DebugLog.debug("PhoneUtils", "Checking if a prefix needs to be added");
        	DebugLog.debug("PhoneUtils", " Got MCC " + mcc + " MNC " + mnc);
        }

        if ( mcc == null ) {
            mcc = "";
        }

        if ( mnc == null ) {
            mnc = "";
        }

        // Remove all the leading zeros in the MNC.
        while (mnc.length() > 1 && mnc.charAt(0) == '0') {
            mnc = mnc.substring(1);
        }

        if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) DebugLog.debug("PhoneUtils", " Trimmed leading zeroes from MNC. Comparing " + mcc + mnc);
        // The lookup is MCC plus trimmed MNC first, then MCC alone, then "+". For example, MCC
        // "450" with MNC "05" gives key "4505" and the prefix "001". The trimming loop keeps at
        // least one digit, so "00" becomes "0".
        String internationalPrefix = dialPrefixes.get(mcc + mnc);
        if (internationalPrefix == null) {
            // Look for only the mcc
            internationalPrefix = dialPrefixes.get(mcc);
            if (internationalPrefix == null) {
                // If still not found then just return + as the prefix
                internationalPrefix = prefix;
            }
        }
        return internationalPrefix;
    }
    
	/**
	 * @param context
	 * @return true if the telephony stack is present on the device. All devices must respond with a value.
	 */
	public static boolean isTelephonyPresent(Context context) {
		return DeviceIdUtils.hasTelephony(context);
	}
	
	/**
	 * Method to populate the different device models and manufacturers
	 */
	private static void populateDeviceLists() {
		manufacturers.add("samsung");
		manufacturers.add("fih");
		manufacturers.add("sony");
		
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
	
	/**
	 * Method to populate the MCC and MNC lists used for SMS MO
	 */
	private static void populateSmsMoLists() {
		smsMoMccs.add("450");
		smsMoMncs.add("06");
	}
	
	/**
	 * Method to populate the Tablet models and values which do not represent any device
	 */
	private static void populateTabletLists() {
		unknownValues.add("unknown");
		tabletModels.add("ubiSlate7ci");
		tabletModels.add("ubiSlate7c+");
		tabletModels.add("ubiSlate7cz");
	}
	
	static { // Static block to populate all the lists on loading the class
		// This block runs once when the class loads, after the field initializers above, so the
		// lists already exist. The calling-code and locale tables are not filled here; they load
		// lazily.
		populatePrefixes();
		populateDeviceLists();
		populateTabletLists();
		populateSmsMoLists();
	}
	
	public static boolean getEnabled() {
	    return enabled;
	}
	
	public static void setEnabled(boolean state) {
	    enabled = state;
	}
	
	public static void startScreenMonitoring(Context context, boolean startService) {
		// Below Froyo nothing is started or registered.
		if(getWsVersion(context) >= Build.VERSION_CODES.FROYO) {
			if(startService){
				context.startService(QuaveVexIntents.MONITORING_SERVICE.createIntent(context));
			}
		// The receiver is registered only once. Repeated calls may restart the service but do not
		// add a second receiver.
		if (screenReceiver == null) {
			DebugLog.debug("PhoneUtils", "register receiver");
			screenReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null)
						context.startService(QuaveVexIntents.MONITORING_SERVICE.createIntent(context));
				}
			};
			// SCREEN_ON is delivered only to receivers registered at runtime, which is why this
			// receiver is registered in code.
			IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
			context.registerReceiver(screenReceiver, filter);
		}
		}
	}

	public static void stopScreenMonitoring(Context context, boolean stoptService) {
		// While device admin is active, this returns early and leaves both the service and the
		// receiver running.
		if(DeviceManager.getInstance(context).isAdminActive()){
			DebugLog.debug("PhoneUtils","can't deregister device admin is enabled");
			return;
		}
			if(stoptService)
				context.stopService(QuaveVexIntents.MONITORING_SERVICE.createIntent(context));
		if (screenReceiver != null) {
			DebugLog.debug("PhoneUtils", "de register receiver");
			context.unregisterReceiver(screenReceiver);
			// The field is cleared so that a later startScreenMonitoring registers again.
			screenReceiver = null;
		}
    }
	
	public static NetworkInfo.State getNetworkState(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    NetworkInfo.State state;
	    // With no active network, the state is reported as DISCONNECTED rather than null.
	    if (activeNetwork == null) {
	        state = NetworkInfo.State.DISCONNECTED;
	    } else {
	        state = activeNetwork.getState();
	    }
	    if (DebugLog.isLoggable("PhoneUtils", Log.INFO)) { 
	    	DebugLog.info("PhoneUtils", "Network State - " + state); 
	    }
	    return state;
	}

	/**
	 * Sends an sms with the given body to every buddy in the state store.
	 * @param context
	 * @param messageBody - sms body to be sent to a friend.
	 */
	public static void notifyStorageItems(Context context, String messageBody)
	{
		StateManager stateManager = StateManager.getInstance(context);
		Vector<ParsedRow> phones = stateManager.getBuddies();
		int phoneCount = phones.size();
		for (int index = 0; index < phoneCount; index++)
		{			
			// Column 1 of each buddy row is used as the destination number. Each buddy gets one
			// send, in stored order.
			SmsSender.sendSms(messageBody, phones.elementAt(index).getValue(1), context, false);
		}
	}
	
	/**
	 * This method returns the affiliate id from the configured affid/SKU pair
	 * @param context
	 * @return
	 */
	public static String getAffId(Context context)
	{
		String lAffId = "";
		String lAffidSkuPair = null;
		boolean isTablet = StateManager.getInstance(context).isTablet();
		ConfigManager.Configuration config_key;
		if(isTablet)
			config_key = ConfigManager.Configuration.AFFID_SKU_PAIR_TAB;
		else
			config_key = ConfigManager.Configuration.AFFID_SKU_PAIR;
		lAffidSkuPair = ConfigManager.getInstance(context).getStringConfig(config_key);
		if(!TextUtils.isEmpty(lAffidSkuPair))
		{
			// The config value is "affid,sku". For example, "123,abc" gives "123", and a value
			// with no comma is returned whole.
			String lAffSkuPairArr[] = lAffidSkuPair.split(",");
			// This check matters because splitting a value made only of commas, such as ",",
			// yields an empty array.
			if(lAffSkuPairArr.length > 0)
			{
				lAffId = lAffSkuPairArr[0];
			}
		}
		
		if(DebugLog.isLoggable("PhoneUtils", Log.DEBUG))
		{
			DebugLog.debug("PhoneUtils", " lAffId: "+lAffId);
		}
		
		return lAffId;
	}
	
	public static Intent getUpsellIntent(Context context) {
		Intent upsellIntent; 
		// Get a reference to config manager
        final ConfigManager configManager = ConfigManager.getInstance(context);
        boolean isFlex = configManager.isFlex();
		if (isFlex) {
			upsellIntent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_FLEX.createIntent(context);
		} else {
			upsellIntent = QuaveVexIntents.SHOW_UPSELL_PANEL.createIntent(context);
		}
		
		return upsellIntent; 
	}
	
	/**
	 * This method is used to fetch the installer package name
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static String getInstallerPackageName(Context context, String packageName) {
		String installerPackageName = null;
		PackageManager packageManager = context.getPackageManager();
		installerPackageName = packageManager.getInstallerPackageName(packageName);
		if (DebugLog.isLoggable("PhoneUtils", Log.DEBUG)) {
			DebugLog.debug("PhoneUtils", "installerPackageName = " + installerPackageName);
		}
		return installerPackageName;
	}
	
	/**
	 * To determine that the application is installed from Amazon.
	 * @param context
	 * @return
	 */
	public static boolean isInstalledFromAmazon(Context context){
		boolean isInstalledFromAmazon = false;
		String installerPackageName = null;
		installerPackageName = PhoneUtils.getInstallerPackageName(context, context.getPackageName());

		// A null or empty installer name means false. The match is a case-insensitive substring
		// test on the installer package name.
		if(!TextUtils.isEmpty(installerPackageName)) {
			isInstalledFromAmazon = installerPackageName.toLowerCase().contains("com.amazon");
		}
		return isInstalledFromAmazon;
	}
	
	/**
	 * Method to check whether Amazon appStore is present on the device
	 * @param context
	 * @return
	 */
	public static boolean isAmazonAppstoreAvailable(Context context) { // Check for the existence of Amazon appstore on the device
		boolean isAmazonAppstoreAvailable = false;
		String installerPackageName = null;
		installerPackageName = PhoneUtils.getInstallerPackageName(context, context.getPackageName());
		
		if(!TextUtils.isEmpty(installerPackageName)){
			PackageManager packManager = context.getPackageManager();
			try {
				// Only the existence of the installer package is checked. A NameNotFoundException
				// leaves the result false.
				packManager.getPackageInfo(installerPackageName, PackageManager.GET_ACTIVITIES);
				isAmazonAppstoreAvailable = true;
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.error("PhoneUtils", "Amazon appstore not found");
			}
		}
		return isAmazonAppstoreAvailable;
	}
	
	/**
     * Gets the device id from the state store, falling back to DeviceIdUtils
     * when it is missing or shorter than two characters.
     * @param context
     * @return Device id, or null if it could not be obtained
     */
	public static synchronized String getDeviceId(Context context) {
		String imei = null;
		try {
				// An existing StateManager is reused, and one is created only when none exists
				// yet.
				StateManager stateManager = StateManager.getExistingInstance(context);
				if(null == stateManager) {
					stateManager = StateManager.getInstance(context);
				}
				imei = stateManager.getImei();
				// A stored value shorter than two characters is treated as missing. Any exception
				// leaves the result null.
				if(null == imei || imei.length() < 2) {
					imei = DeviceIdUtils.getDeviceId(context);
				}
		} catch (Exception e) {
			DebugLog.debugThrowable("PhoneUtils", "getDeviceId", e);
		}
		return imei;
	}
	
	/**
	 * If invoked by Sms and MO and the device has matching mccs and mncs, this method 
	 * computes a value of msisdn which has the format - 0msisdn and return this as the
	 * value.
	 * @param msisdn
	 * @param context
	 * @return
	 */
	public static String processMsisdnForSmsMo(String msisdn, Context context) {
		DebugLog.debug("PhoneUtils", "Entering processMSISDNForSMSMO");
		// Processing happens only when the number is non-empty and both the current MCC and MNC
		// are in the SMS MO lists. Otherwise the number is returned unchanged.
		if(!TextUtils.isEmpty(msisdn) && smsMoMccs.contains(getMcc(context)) && smsMoMncs.contains(getMnc(context))) {
			// For the specified MCCs and MNCs, msisdns are supposed to have '0' prepended always.
			// Therefore these steps would follow:
			// 1. Replace all '+' characters from the msisdn
			// 2. Remove all pre-pended 0's from the msisdn
			// 3. Remove the country calling code from the msidn
			// 4. Finally, pre-pend a '0' in the msidn
			if(msisdn.startsWith("+")) {
				msisdn = msisdn.replace("+", "");
			}
			// This removes leading zeros but keeps a lone final zero, so "000" becomes "0" rather
			// than "".
			msisdn = msisdn.replaceFirst("^0+(?!$)", "");
			String cCode = getCountryCallingCode(context).replace("+", "");
			if(msisdn.startsWith(cCode)) {
				// For example, "+82101234567" with calling code "82" becomes "101234567", and then
				// "0101234567" after the prefix below.
				msisdn = msisdn.replaceFirst(cCode, "");
			}
			msisdn = "0" + msisdn;
		}
		DebugLog.debug("PhoneUtils", "Exiting processMSISDNForSMSMO. msisdn - " + msisdn);
		return msisdn;
	}
	
	/**
	 * Method to decide whether to send the sms - MO
	 * A blacklist of mcc and mnc list is used in this case
	 * Null or blank entries for the mcc and mnc will return false as the response of this method
	 * @param context
	 * @return
	 */
	public static boolean isSmsMoAllowed(Context context) {
		boolean isAllowed = true;
		String mccFound = getMcc(context);
		String mncFound = getMnc(context);
		if(TextUtils.isEmpty(mccFound) || TextUtils.isEmpty(mncFound)) {
			isAllowed = false;
		}else {
			String mcc_mnc_blackList = ConfigManager.getInstance(context).
					getStringConfig(ConfigManager.Configuration.SMSMO_BLACKLISTED_MCC_MNC_LIST);
			// The blacklist is matched by substring on MCC followed by MNC. For example, "45006"
			// matches any list containing that text.
			if(!TextUtils.isEmpty(mcc_mnc_blackList) && mcc_mnc_blackList.contains(mccFound.concat(mncFound))) {
				isAllowed = false;
			}
		}
		return isAllowed;
	}
	
	 @SuppressLint("InlinedApi")
	 public static boolean isTablet(Context context) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        // Checks the screen size bits for a large or larger screen
		        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
		 	               >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		     }
		     return false;
		  }
	 
	/**
	 * The intent of the screen where the user turns on the features a disabled one needs: the
	 * EULA screen, whose acceptance enables them.
	 */
	public static Intent getPurchaseIntent(Context context) {
		return com.zenrivio.app.IntentHelper.createPackageIntent(context, "com.zenrivio.batteryoptimizer.action.Eula");
	}

	public static void setDrawables(TextView textView, int start, int top, int end, int bottom) {
		 // The relative start and end variant exists only from API 17 onward. Older versions use
		 // left and right.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			 textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
		 else
			 textView.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
	 }
	 
	 public static String getAppLabel(Context context, String packageId)
	 {
		 PackageManager pm = null; 
		 ApplicationInfo ai = null;
		 try
		 {
			 pm = context.getPackageManager();
			 ai = pm.getApplicationInfo(packageId, 0);
		 }
		 catch (PackageManager.NameNotFoundException e)
		 {
		     ai = null;
		 }
		 catch (Exception e) {
			
		}
		 // When the package is missing, or any exception occurs, the label is "(unknown)".
		 final String applicationName = String.valueOf(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		 return applicationName;
	 }
	 
}
