/*
 * Builds a report holding an activity's local class name and freezes it through getValues; a null
 * activity yields null.
 */
package com.zenrivio.report;

import android.app.Activity;

public class ActivityReport extends Report {
	public static Report create(Activity activity) {
		if (activity == null) {
			return null;
		}

		Report report = new ActivityReport();
		report.putActivityName(activity);
		report.getValues();
		return report;
	}
}
