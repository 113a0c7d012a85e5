/*
 * Returns Build.SERIAL, which DeviceIdUtils uses as its fallback device identifier.
 */
package com.ixsarix.utils;

import android.os.Build;

public class DeviceSerialUtils {
	public static String getSerial() {
		return Build.SERIAL;
	}
}
