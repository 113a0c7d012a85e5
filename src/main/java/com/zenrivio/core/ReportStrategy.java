/*
 * Policy deciding how a single report reaches the given channels.
 */
package com.zenrivio.core;

import com.zenrivio.channel.ReportChannel;
import com.zenrivio.report.Report;

import java.util.Collection;

public interface ReportStrategy {
    
    void dispatch(Collection<ReportChannel> channels, Report report);
}
