package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network util class
 * 
 */

public class NetworkUtils {
	/**
	 * get network type,current network
	 * 
	 * @param context
	 *            Context object for the whole applicatoin
	 * @return 0 none connected, 1 wifi, 2 mobile, 3 unknown
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns 0 only when both infos are non-null and disconnected. Mobile is checked before
		// wifi, so 2 wins when both report connected.
		if ((mobileInfo != null && !mobileInfo.isConnected())
				&& (wifiInfo != null && !wifiInfo.isConnected()))
			return 0;
		else if ((mobileInfo != null && mobileInfo.isConnected())) {
			// Reached when mobile is connected, whatever the wifi state.
			return 2;
		} else if ((wifiInfo != null && wifiInfo.isConnected()))
			return 1;
		else
			return 3;
	}
}
