/*
 * Error categories with stable integer values and fixed descriptions, used when
 * CspManager.createError builds an error.
 */
package com.zenrivio.csp.common.constants;

public enum CspErrorType {
    UNKNOWN(0),

    CLIENTAPI(1),

    NETWORK(2),

    RESTAPI(3),

    INVALID_INPUT(4);


    private final int value;
    private String errorCode, errorDesc;

    private CspErrorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        String errorString;
        // Switches on the integer value rather than the constant, so INVALID_INPUT, with value 4,
        // yields Invalid Client Input; the default branch gives Unknown Error.
        switch(value) {
            case 0:
                errorString = "Unknown Error";
                break;

            case 1:
                errorString = "Client API Error";
                break;

            case 2:
                errorString = "Network Error";
                break;

            case 3:
                errorString = "REST API Error";
                break;

            case 4:
                errorString = "Invalid Client Input";
                break;


            default:
                errorString = "Unknown Error";
                break;
        }

        return errorString;
    }
}
