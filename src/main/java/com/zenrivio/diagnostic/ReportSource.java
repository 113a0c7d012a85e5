/*
 * Supplies DiagnosticReporter with whether a report is due and its reason text.
 */
package com.zenrivio.diagnostic;

public interface ReportSource {
	public boolean isReportNeeded();
	public String getReportData();
}
