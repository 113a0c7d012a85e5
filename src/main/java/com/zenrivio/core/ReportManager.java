/*
 * Entry points for dispatching reports and forwarding named events to channels.
 */
package com.zenrivio.core;

import com.zenrivio.report.Report;

public interface ReportManager {

    void report(Report report);
    
    void reportEvent(String source, String event, int events);
}
