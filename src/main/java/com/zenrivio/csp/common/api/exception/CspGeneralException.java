/*
 * Checked exception holding a message, also passed to Exception, and a description, such as the
 * module class name CspApi.Builder reports on a version mismatch.
 */
package com.zenrivio.csp.common.api.exception;

public class CspGeneralException extends Exception {

    private String exceptionMsg;
    private String exceptionDescription;
    private static final long serialVersionUID = 4646638656598514091L;

    public CspGeneralException(String msg, String description) {
        super(msg);
        this.exceptionMsg = msg;
        this.exceptionDescription = description;
    }
}
