package com.zenrivio.csp.internal.constants;

/**Context Enrollment Triggers Enumeration 
 * all possible values that we can have for our trigger flag
 */
public enum ContextEnrollmentTriggerFlag {
	
	/**
	 * Each constant carries the lowercase string form used for the trigger flag; getValue returns
	 * that string, not the constant name.
	 */
	NETWORK("network"),
	APPSTATUS("appstatus"),
	ENROLL_IMMEDIATE("enroll_immediate"),
	ENROLL_REGULAR("enroll_regular"),
	HEARTBEAT("heartbeat");
	
	private final String value;

	private ContextEnrollmentTriggerFlag(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
}
