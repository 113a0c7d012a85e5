/*
 * Configures the AppsFlyer SDK with a dev key and a USD currency code once an application context
 * is held, and drops reports until that context exists and the user has accepted the EULA. The
 * inflater-style constructor sets the context and configures the SDK with the default key. A later
 * initialize() call swaps in a real key and configures again. isReady() only checks that a context
 * is held.
 */
package com.zenrivio.channel;

import android.content.Context;
import android.util.AttributeSet;

import com.appsflyer.AppsFlyerLib;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.report.EventReport;
import com.zenrivio.report.Report;
import com.zenrivio.settings.UserInfo;

public class AppsFlyerReportChannel implements ReportChannel, Inflatable {
	public static final String TAG = AppsFlyerReportChannel.class.getSimpleName();
	
	private String devKey = "YOUR_APPSFLYER_DEV_KEY";
	private Context context = null;
	
	public AppsFlyerReportChannel(Context context, AttributeSet attrset) {
		setContext(context);
	}
	
	private void setContext(Context context) {
		DebugLog.info(TAG, "Set Context");
		// Only the first context is kept and configured; a second call would neither replace the
		// context nor configure the SDK again.
		if (this.context == null) {
			this.context = context.getApplicationContext();
			initializeAppsFlyer();
		}
	}
	/**
	 * Initialize the channel with the given parameters.
	 *
	 * @param context
	 * @param devKey
	 */
	public void initialize(Context context, String devKey) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
		}
		// The key is overwritten and the SDK configured again on every call, even when a context
		// was already set.
		this.devKey = devKey;
		initializeAppsFlyer ();
	}
	
	 private void initializeAppsFlyer() {
		  DebugLog.info(TAG, "initialize channel variables");

		  AppsFlyerLib.setAppsFlyerKey(devKey);
		  AppsFlyerLib.setCurrencyCode ("USD");
		  AppsFlyerLib.a(false);
	}

	@Override
	public void sendReport(Report report) {
		if (context == null) {
			DebugLog.error(TAG, "Context cannot be null");
			return;
		}
	
		// Reports are dropped while the stored user_accepted_eula flag is false.
		if (!UserInfo.getBoolean(context,"user_accepted_eula")) {
		      DebugLog.error (TAG, "Eula hasn't been accepted yet!");
		      return;
		}
		if (report instanceof EventReport) {
			report.getValue(Report.Keys.string_name1);
			report.getValue(Report.Keys.string_name2);
			report.getValue(Report.Keys.string_name3);
			report.getValue(Report.Keys.long_value1);
		}
		
	}

	@Override
	public boolean isReady() {
		return (context!=null);
	}
}
