/*
 * Derives a device identifier string. A device without telephony hardware uses the Android ID from
 * secure settings. Otherwise, or when that ID is missing or contains a rejected value, the
 * hardware serial is read (SDK 9 and up), and if it is empty, "unknown" or all zeros, a "DMY"
 * string built from the build ID and current time is used instead. Any SDK below ECLAIR_MR1 counts
 * as having telephony. combineToHex mixes an ID with a repeating key into uppercase hex digits
 * through toHexChar.
 */
package com.ixsarix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

public class DeviceIdUtils {
	
	/**
	 * Returns the Android ID only on the no-telephony path when it is non-null; every other path
	 * ends in getFallbackDeviceId, so the result is never null.
	 */
	static String getDeviceId(Context context) {
		String deviceId = null;
		boolean hasTelephony = hasTelephony(context);
		
		// android ID can be used when there is no telephony hardware
		if (!hasTelephony) {
			deviceId = getAndroidId(context);
			if (DebugLog.isLoggable("DeviceIdUtils", Log.DEBUG)) {
				DebugLog.debug("DeviceIdUtils", "USE_ANDROID_ID_AS_DEVICE_ID is false . Android ID found is " + deviceId);
			}
			if(deviceId != null)
			{
				return deviceId;
			}
		}
		
		if (deviceId == null) {
			deviceId = getFallbackDeviceId(context);
			
			if (hasTelephony) {
				DebugLog.debug("DeviceIdUtils", "Telephony hardware present but NULL imei returned. Try to get the non telephony device id");
			}
		}

		return deviceId;
	}
	
	private static String getAndroidId(Context context) {
		ContentResolver cr = context.getContentResolver();
		String androidId = Secure.getString(cr, Secure.ANDROID_ID);
		
		// An ID containing this value becomes null, which sends getDeviceId on to the fallback.
		if (null != androidId 
			&& androidId.contains("9774d56d682e549c")) 
		{
			androidId = null;
		}
		
		return androidId;
	}
	
	private static String getFallbackDeviceId(Context context) {
		String deviceId = null;
		
		// use serial if available on sdk version >= 9
		if (getSdkVersion(context) >= 9) {
			deviceId = DeviceSerialUtils.getSerial();
		}
		
		if (isEmptyId(deviceId)) {
			DebugLog.debug("DeviceIdUtils", "Test device or emulator detected");
			deviceId = null;
		}
		
		if (deviceId == null) {
			// Calls made at different times get different IDs here, e.g. Build.ID "ABC" at 1000 ms
			// gives "DMYABC1000".
			deviceId = "DMY" +Build.ID + System.currentTimeMillis();
		}
		
		if (DebugLog.isLoggable("DeviceIdUtils", Log.DEBUG)) {
			DebugLog.debug("DeviceIdUtils", "No telephony hardware. Using device Id - " + deviceId);
		}

		return deviceId;
	}	
	
	/**
	 * Leading zeros are stripped, so "000" ends empty and counts as empty, while "00A1" leaves
	 * "A1" and does not.
	 */
	private static boolean isEmptyId(String id) {
		boolean isEmptyId = false;
		
		if ((id == null) || (id.equalsIgnoreCase("unknown"))) {
			// if empty, make it null to assign the fallback Id
			isEmptyId = true;
			
		} else {
			// look for 000000000 id
			while ((id.length() > 0) && (id.charAt(0) == '0')) {
				id = id.substring(1);
			}
			
			// if all zeroes found then id is empty
			if (id.length() == 0) {
				isEmptyId = true;
				
			}
		}
		
		return isEmptyId;
	}

	public static int getSdkVersion(Context context) {
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean hasTelephony(Context context) {
		return (getSdkVersion(context) < Build.VERSION_CODES.ECLAIR_MR1) || TelephonyUtils.isTelephonyPresent(context);
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String combineToHex(String androidId, String encKey, Context context) 
	{
		StringBuffer hex = new StringBuffer(androidId.length());
		char[] parts = androidId.toCharArray();
		int i = 0;

		for (char key : parts) {
			char enc = encKey.charAt(i++ % encKey.length());
			// Adds the two character codes and keeps the remainder mod 16, e.g. "ab" with key "1"
			// gives 97+49=146 -> 2 and 98+49=147 -> 3, so "23". The output has one digit per input
			// character, and an empty encKey makes the modulo throw ArithmeticException.
			int c = (key + enc) % 16;
			
			char hexChar = toHexChar(c);
			hex.append(hexChar);
		}

		return hex.toString();
	}

	public static char toHexChar(int i) {
		switch (i) {
		  case 0: return '0';
		  case 1: return '1';
		  case 2: return '2';
		  case 3: return '3';
		  case 4: return '4';
		  case 5: return '5';
		  case 6: return '6';
		  case 7: return '7';
		  case 8: return '8';
		  case 9: return '9';
		  case 10: return 'A';
		  case 11: return 'B';
		  case 12: return 'C';
		  case 13: return 'D';
		  case 14: return 'E';
		  case 15: return 'F';
		}
		
		// values outside 0..15 map to '0'
		return '0';
	}
	
}
