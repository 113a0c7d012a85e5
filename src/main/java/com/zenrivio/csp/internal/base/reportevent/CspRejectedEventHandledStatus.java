/*
 * Outcome codes for the event size check, each constant carrying a fixed integer status from 0 to
 * 4.
 */
package com.zenrivio.csp.internal.base.reportevent;

public enum CspRejectedEventHandledStatus {

	ERROR(0),
	NOT_REJECTED(1),
	REJECTED_AND_STORED(2),
	REJECTED_COULD_NOT_STORE(3),
	REJECTED_DONT_STORE(4);
	
	int status;
	CspRejectedEventHandledStatus(int status)
	{
		this.status = status;
	}
	
	public int getStatus()
	{
		return status;
	}
}
