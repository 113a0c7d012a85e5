/*
 * Wraps a numeric connection status delivered to ConnectionListener and turns it into a readable
 * name.
 */
package com.zenrivio.csp.common.api;

/**
 * Represents status code of the connection.
 */
public class StatusCode {
    private int code;

    public StatusCode(int code) {
        this.code = code;
    }

    public String getCodeName() {
        String codeName;
        // Codes 0 through 7 map to fixed names; any other value is echoed, so new
        // StatusCode(9).getCodeName() returns UNKNOWN_ERROR_CODE(9), and a negative code is
        // handled the same way.
        switch (code) {
            case 0:
                codeName = "CONNECT_SUCCESSFUL";
                break;

            case 1:
                codeName = "STOPPED";
                break;

            case 2:
                codeName = "FAILURE_DEVELOPER_ERROR";
                break;
            case 3:
                codeName = "FAILURE_NETWORK_ERROR";
                break;
            case 4:
                codeName = "FAILURE_INTERNAL_ERROR";
                break;

            case 5:
                codeName = "FAILURE_TIMEOUT";
                break;

            case 6:
                codeName = "FAILURE_INTERRUPTED";
                break;

            case 7:
                codeName = "DISCONNECT_SUCCESFULL";
                break;
            default:
                codeName = "UNKNOWN_ERROR_CODE(" + code + ")";
                break;

        }
        return codeName;
    }
}
