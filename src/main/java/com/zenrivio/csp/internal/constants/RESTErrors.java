/*
 * Pairs named REST errors with their code strings, and toString returns the code, such as "1007"
 * for ClientIdNonceMistch.
 */
package com.zenrivio.csp.internal.constants;

public enum RESTErrors {
	
	NoSDError("0"),
	ClientIdNonceMistch("1007"),
	ErrorPendingDelivery("2017"),
	EnrollmentMismatchError("CE_1013");
	
	String restError;
	
	private RESTErrors(String restError) {
		this.restError = restError;
	}
	
	public String toString(){
        return restError;
    }
}
