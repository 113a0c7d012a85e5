/*
 * Base for report sources that submit themselves to the shared DiagnosticReporter when it exists
 * and is enabled.
 */
package com.zenrivio.diagnostic;

import android.content.Context;

public abstract class ReportingTask implements ReportSource {

	public void submitReport(Context context) {
		DiagnosticReporter reporter = DiagnosticReporter.getInstance(context);
		if (reporter != null && reporter.isEnabled()) {
			reporter.reportIfNeeded(this);
		}		
	}
	
}
