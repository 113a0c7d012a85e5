/*
 * Holds one client enrollment: the client info, the enrollment time and a status string. Expiry
 * compares the client's TTL with the current clock in Unix seconds, so a TTL of 1000 at clock 1001
 * counts as expired.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;

public class EnrollmentRecord {
    private ClientEnrollment clientInfo;
    /**
     * Saved as text in the lastEnrollmentTime column and parsed back with Long.valueOf on load.
     */
    private long enrollTime;
    /**
     * EnrollmentTask compares this case-insensitively with the OFFLINE status value.
     */
    private String status;

    private static final String logTag = EnrollmentRecord.class.getSimpleName();

    public ClientEnrollment getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientEnrollment clientInfo) {
        this.clientInfo = clientInfo;
    }

    public long getEnrollTime() {
        return enrollTime;
    }

    public void setEnrollTime(long enrollTime) {
        this.enrollTime = enrollTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Enrollment is expired when there is no client info or its TTL has passed.
     */
    public boolean isExpired() {
    	return (clientInfo == null
                || clientInfo.getTtl() < CspClock.getCurrentUnixSeconds());
	}
}
