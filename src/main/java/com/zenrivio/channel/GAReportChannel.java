/*
 * Report channel that routes each report by its concrete type to a tracking helper: activity
 * start, screen view, fragment start, event or campaign. Each helper takes fields read from the
 * report's name and value keys. The constructor stores the application context. configure can
 * later replace the tracking id and dispatch interval. Every report is dropped unless a context
 * exists and the user_accepted_eula flag read through UserInfo is true.
 */
package com.zenrivio.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.report.ActivityReport;
import com.zenrivio.report.CampaignReport;
import com.zenrivio.report.EventReport;
import com.zenrivio.report.FragmentReport;
import com.zenrivio.report.PlainReport;
import com.zenrivio.report.Report;
import com.zenrivio.settings.UserInfo;

public class GAReportChannel implements ReportChannel, Inflatable {
	private String trackingId = "YOUR_GA_TRACKING_ID";
	private int dispatchInterval = 1;
	private Context context = null;
	/**
	 * Event and campaign tracking act only while this is non-null.
	 */
	private Object tracker = null;	
	
	public GAReportChannel(Context context, AttributeSet attrset) {
		setContext(context);
	}
	
	private void setContext(Context context) {
		DebugLog.info("GAReportChannel", "Set Context");
		// The context is captured once. Later calls, including the one from configure's path, do
		// not replace it.
		if (this.context == null) {
			this.context = context.getApplicationContext();
			initialize();
		}
	}

	/**
	 * Configure the channel with the given parameters.
	 *
	 * @param context
	 * @param trackingId
	 * @param dispatchInterval
	 */
	public void configure(Context context, String trackingId, int dispatchInterval) {
		// Keeps a context set by the constructor. It always overwrites trackingId and
		// dispatchInterval and then reruns initialize, so the most recent configure call decides
		// both values.
		if (this.context == null) {
			this.context = context.getApplicationContext();
		}
		this.trackingId = trackingId;
		this.dispatchInterval = dispatchInterval;
		initialize();
	}
	
	private void initialize() {
		DebugLog.info("GAReportChannel", "initialize channel variables");
	}

	private void trackActivityStart(String activity) {
	}
	
	private void trackScreenView(String screen) {
	}
	
	private void trackFragmentActivityStart(String activity, String fragment) {
	}

	private void trackEvent(String category, String action, String label, long value) {
		if (tracker != null) {
		}
	}
	
	private void trackCampaign(String source, String medium, String campaignName) {
		if (tracker != null) {
		}
	}

	@Override
	public void sendReport(Report report) {
		// Both gates return before any type dispatch, so a report sent before the EULA is accepted
		// is lost rather than queued.
		if (context == null) {
			DebugLog.error("GAReportChannel", "Context cannot be null");
			return;
		}
	
		if (!UserInfo.getBoolean(context,"user_accepted_eula")) {
		      DebugLog.error("GAReportChannel", "Eula hasn't been accepted yet!");
		      return;
		}
		
		// Branches are tested in this order and the first matching instanceof wins. If one listed
		// report class extends another listed earlier, the earlier branch handles it. Report types
		// not listed are ignored.
		if (report instanceof ActivityReport) {
			String activity = report.getValue(Report.Keys.string_name1);
	        // Logging is guarded by the level check, so the message string is built only when INFO
	        // is loggable.
	        if(DebugLog.isLoggable("GAReportChannel", Log.INFO)) {
	        	DebugLog.info("GAReportChannel", "trackActivityStart activity[" + activity + "]");
	        }
			trackActivityStart(activity);
	    }
		else if (report instanceof PlainReport) {
			// A PlainReport is treated as a screen view named by its first string field. Like
			// activity reports, it is not null-checked.
			String screen = report.getValue(Report.Keys.string_name1);
	        if(DebugLog.isLoggable("GAReportChannel", Log.INFO)) {
	        	DebugLog.info("GAReportChannel", "trackScreenView screen[" + screen + "]");
	        }
			trackScreenView(screen);
	    }
		else if (report instanceof FragmentReport) {
			String activity = report.getValue(Report.Keys.string_name1);
			String fragment = report.getValue(Report.Keys.string_name2);
			// A fragment start needs both the activity name and the fragment name. A report
			// missing either is dropped without a log.
			if (activity != null && fragment != null) {
		        if(DebugLog.isLoggable("GAReportChannel", Log.INFO)) {
		        	DebugLog.info("GAReportChannel", "trackFragmentActivityStart activity[" + activity + "], fragment[" + fragment + "]");
		        }
				trackFragmentActivityStart(activity, fragment);
			}
	    }
		else if (report instanceof EventReport) {
			String category = report.getValue(Report.Keys.string_name1);
			String action = report.getValue(Report.Keys.string_name2);
			String label = report.getValue(Report.Keys.string_name3);
			String value = report.getValue(Report.Keys.long_value1);
	        // All four fields must be non-null. The value arrives as a string and is parsed with
	        // Long.valueOf, so "42" becomes 42L, while a non-numeric string makes
	        // NumberFormatException propagate out of sendReport.
	        if (category != null && action != null && label != null && value != null) {
	        	if(DebugLog.isLoggable("GAReportChannel", Log.INFO)) {
	        		DebugLog.info("GAReportChannel", "TrackEvent category[" + category + "], action[" + action + "], label[" + label + "], value[" + value + "]");
	        	}
	        	trackEvent(category, action, label, Long.valueOf(value));
	        }		
	    }
		else if (report instanceof CampaignReport) {
			// Campaign fields are not null-checked, so null source, medium or campaign name are
			// passed through as they are.
			String source = report.getValue(Report.Keys.string_name1);
			String medium = report.getValue(Report.Keys.string_name2);
			String campaignName = report.getValue(Report.Keys.string_name3);	        
	        if(DebugLog.isLoggable("GAReportChannel", Log.INFO)) {
	        	DebugLog.info("GAReportChannel", "TrackCampaign source[" + source + "], Medium [" + medium + "], Campaign Name[" + campaignName + "]");
	        }
	        trackCampaign(source, medium, campaignName);
	    }
	}

	@Override
	public boolean isReady() {
		// Reflects only the context, not the EULA flag or the tracker.
		return (context!=null);
	}
}
