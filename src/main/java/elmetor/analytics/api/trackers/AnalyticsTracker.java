/*
 * Base for analytics trackers, which fill a parameter map held by `BaseTracker` through chainable
 * calls. The constructor records the tracker type label and unique id. Later calls such as
 * `feature` or `screen` funnel through `putParameter`, each returning the same instance so that
 * calls can be chained.
 */
package elmetor.analytics.api.trackers;

import android.content.Context;

import elmetor.analytics.api.constants.Keys;
import elmetor.analytics.core.tracker.BaseTracker;

/**
 * This is the Base Class Represents the Different Types of Analytics Tracker used in the Library
 */
public abstract class AnalyticsTracker extends BaseTracker {

	/**
	 * Holds Different Types of Analytics Tracker used in the Library
	 */
	public enum AnalyticsTrackerTypes {
		CAMPAIGN("Campaign"),
		SCREEN("Screen"),
		EVENT("Event"),
		TIMING("Timing"),
		EXCEPTION("Exception"),
		TRANSACTION("Transaction");

		public String value = null;

		AnalyticsTrackerTypes(String value) {
			this.value = value;
		}
	}

	/**
	 * Holds Different Types of Type Parameter used while creating a particular Analytics Tracker
	 */
	public enum GAAnalyticsTrackerTypes {

        /**
         * Lowercase Google Analytics hit-type strings, so SCREEN maps to "screenview" rather than
         * "Screen" as in AnalyticsTrackerTypes.
         */
        CAMPAIGN("campaign"),
        SCREEN("screenview"),
        EVENT("event"),
        TIMING("timing"),
        EXCEPTION("exception"),
        TRANSACTION("transaction");

		public String value = null;

		GAAnalyticsTrackerTypes(String value) {
			this.value = value;
		}
	}

	/**
	 * Calls `super.setParameter` directly, so the override below is not run while construction is
	 * still in progress.
	 */
	protected AnalyticsTracker(Context context, AnalyticsTrackerTypes analyticsTrackerTypes, String uniqueId) {
		super(context);
		super.setParameter(Keys.TYPE.value, analyticsTrackerTypes.value);
		super.setParameter(Keys.UNIQUE_IDENTIFIER.value, uniqueId);

	}
	/**
	 * Final, so subclasses cannot change how any parameter is stored; it delegates to
	 * `BaseTracker` through `super` and returns `this`.
	 */
	public final AnalyticsTracker putParameter(String key, String value) {
		super.setParameter(key, value);
		return this;
	}

	@Override
	public BaseTracker setParameter(String key, String value) {
		return this.putParameter(key, value);
	}

	public AnalyticsTracker feature(String value) {
		return this.putParameter(Keys.FEATURE.value, value);
	}

	public AnalyticsTracker interactive(boolean interactive) {
		return this.putParameter(Keys.Engagement.INTERACTIVE.value, interactive?"Interactive":"Non-Interactive");
	}

	public AnalyticsTracker desired(boolean desired) {
		return this.putParameter(Keys.Engagement.DESIRED.value, desired?"Desired":"Undesired");
	}

	public AnalyticsTracker userInitiated() {
		return this.putParameter(Keys.Engagement.USER_INITIATED.value, "User Initiated");
	}

	public AnalyticsTracker trigger(String value) {
		return this.putParameter(Keys.TRIGGER.value, value);
	}

	public AnalyticsTracker screen(String value) {
		// Setting a screen also marks the hit "Interactive", so a caller that wants the hit
		// non-interactive must call `interactive(false)` after `screen`.
		return this.putParameter(Keys.SCREEN.value, value).interactive(true);
	}

}
