/*
 * Reads and switches the mobile data setting through hidden platform methods called by reflection.
 * Before Lollipop it goes through ConnectivityManager, and from Lollipop on through
 * TelephonyManager. getState reports the stored data flag as 1 or 0, with -1 when reading fails.
 * isEnabled instead reports whether the mobile network is actually connected or connecting.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenrivio.batteryadvisor.reflect.Reflect;
import com.zenrivio.utils.SystemUtils;

import java.lang.reflect.InvocationTargetException;

public class DataToggle extends NetworkSetting {

	public DataToggle(Context context, String name) {
		super(context, name);
	}

	@Override
	protected String getActionName() {
		return "android.intent.action.ANY_DATA_STATE";
	}

	@Override
	protected void setEnabled(boolean enabled) {
		try {		
			// The Boolean.TYPE parameter class makes the lookup match a primitive boolean
			// parameter, so the boxed argument is unwrapped when the method is invoked.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				ConnectivityManager connMgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				Reflect.invokeMethod(connMgr, "setMobileDataEnabled", new Object[] {enabled}, new Class[]{Boolean.TYPE});
			} else {
				TelephonyManager mgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				Reflect.invokeMethod(mgr, "setDataEnabled", new Object[] {enabled}, new Class[]{Boolean.TYPE});
			}
		} catch (Exception e) {
			
		}

	}

	@Override
	protected int getState() {
		// -1 survives only when the read throws, for example when the hidden getter is missing or
		// returns null; true maps to 1 and false to 0.
		int iState = -1;
		try {
			boolean dataEnable = registerReceiver();
			if(dataEnable) {
				iState = 1;
			} else {
				iState = 0;
			}
		} catch (Exception e) {
		}
		return iState;
	}
	
	/**
	 * Reads the data flag through the hidden getter that pairs with the setter setEnabled uses at
	 * the same API level; null argument and type arrays select a no-argument method.
	 */
	private boolean registerReceiver() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		boolean enabled = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null result fails in the Boolean unboxing, and getState then reports -1.
			enabled = (Boolean) Reflect.invokeMethod(connMgr, "getMobileDataEnabled", null, null);
		} else {
			TelephonyManager mgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			enabled = (Boolean) Reflect.invokeMethod(mgr, "getDataEnabled", null, null);
		}
		return enabled;
	}


	@Override
	@SuppressWarnings("deprecation")
	public boolean isSupported() {
		// Lollipop and later always report unsupported; earlier versions defer to
		// SystemUtils.hasNetwork.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return SystemUtils.hasNetwork(appContext);
		} else {
			return false;
		}
	}


	@Override
	protected boolean isEnabled() {
		// This checks live mobile connectivity, not the data switch read by getState; a missing
		// service or no mobile network info gives false.
		ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (info != null) {
				return info.isConnectedOrConnecting();
			}
		}

		return false;
	}

}
