package com.zenrivio.channel;

import com.zenrivio.report.Report;

/**
 * Interface for all data channel implementation.
 */
public interface ReportChannel {

    /**
     * Send given data to the channel.
     */
	public void sendReport(Report unified_report);

    /**
     * Get the ready status of the channel.
     * @return true when channel is ready to accept data, false otherwise.
     */
    public boolean isReady();
}
