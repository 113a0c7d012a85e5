package com.zenrivio.csp.internal.base.errorexception;

/** A CSP request that the server answered with an error status: the message, body and status. */
public class CspHttpException extends Exception {

    private final String body;
    private final int statusCode;

    public CspHttpException(String message, String body, int statusCode) {
        super(message);
        this.body = body;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
