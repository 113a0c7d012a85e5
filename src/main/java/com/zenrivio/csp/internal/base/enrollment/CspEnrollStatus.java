/*
 * Gives each enrollment state the string form that EnrollmentTask compares, ignoring case, against
 * a record's status.
 */
package com.zenrivio.csp.internal.base.enrollment;

/**
 * Enrollment status
 *
 */
public enum CspEnrollStatus {
	OFFLINE("offline"),
	REGISTERED("registered"),
	ENROLLED("enrolled");

	private final String value;

	CspEnrollStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
