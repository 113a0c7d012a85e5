/*
 * A concrete report with no factory and no preset values.
 */
package com.zenrivio.report;

public class PlainReport extends Report {
}
