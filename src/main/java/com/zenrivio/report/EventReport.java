/*
 * Puts category, action and label into the first three string slots and the value, as decimal
 * text, into long_value1, then freezes the report.
 */
package com.zenrivio.report;

public class EventReport extends Report {
	public static Report create(String category, String action, String label, long value) {
		Report report = new EventReport();
		report.putValue(Report.Keys.string_name1, category);
		report.putValue(Report.Keys.string_name2, action);
		report.putValue(Report.Keys.string_name3, label);
		report.putLongValue(Report.Keys.long_value1, value);
		report.getValues();
		return report;
	}
}
