/*
 * Supplies predicates for ActivityStack.finishActivities, which finishes each tracked activity the
 * filter accepts.
 */
package com.zenrivio.activitystack;

import android.app.Activity;

import com.zenrivio.activitystack.ActivityStack.ActivityFilter;

/**
 * Filters for finishActivities.
 */
public final class ActivityFilters {
	public static final ActivityFilter acceptAll = new AcceptAllFilter();
	
	/**
	 * Accepts every activity except the one given, compared by reference.
	 */
	public static final class NotSameActivityFilter implements ActivityFilter {
		private final Activity activity;
		
		public NotSameActivityFilter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean accept(Activity activity) {
			return this.activity != activity;
		}
	}

	public static final class SameClassFilter implements ActivityFilter {
		private final Activity activity;
		
		public SameClassFilter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean accept(Activity activity) {
			// Skips the given activity itself but accepts any other instance of its class or of a
			// subclass, via Class.isInstance.
			return this.activity != activity && this.activity.getClass().isInstance(activity);
		}
	}

	static final class AcceptAllFilter implements ActivityFilter {

		@Override
		public boolean accept(Activity activity) {
			return true;
		}
	}
}
