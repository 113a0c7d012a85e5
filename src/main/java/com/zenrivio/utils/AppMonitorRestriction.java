/*
 * Reports a restriction whenever the app-monitor policy store holds at least one policy. One
 * shared instance is created lazily. Each check re-reads the policies, so the result is never
 * cached.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.monitor.AppMonitorPolicy;

import java.util.List;

public class AppMonitorRestriction implements Restriction {
	
	private static AppMonitorRestriction instance = null;
	
	public static synchronized Restriction getInstance() {
		if (instance == null) {
			instance = new AppMonitorRestriction();
		}
		return instance;
	}
	
	@Override
	public synchronized boolean isRestricted(Context context) {
		List<AppMonitorPolicy.MonitorPolicy> policies = AppMonitorPolicy.getInstance(context).getPolicies();
    	boolean ret = policies != null && !policies.isEmpty();
    	return ret;
	}
	
}
