/*
 * Builds a frozen report with the activity name in string_name1 and the fragment's simple class
 * name in string_name2; a null for either argument yields null.
 */
package com.zenrivio.report;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class FragmentReport extends Report {
	public static Report create(Activity activity, Fragment fragment) {
		if (activity == null || fragment == null) {
			return null;
		}

		Report report = new FragmentReport();
		report.putActivityName(activity);
		report.putFragmentName(fragment);
		report.getValues();
		return report;
	}
}
