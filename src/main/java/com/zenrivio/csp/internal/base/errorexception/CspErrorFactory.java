package com.zenrivio.csp.internal.base.errorexception;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.http.CspHttpResponse;

import org.json.JSONObject;

/**
 * Makes the error of a failed CSP request from the server's response: a REST API error (a network
 * error without a response) with the app id, service name and HTTP status as values, and the
 * back end's own code and message when the body is JSON with "errorCode" and "message".
 */
public final class CspErrorFactory {

    private CspErrorFactory() {
    }

    public static CspErrorException create(CspHttpResponse response, String appId, String serviceName) {
        CspErrorException error = new CspErrorException();
        error.setValue("APPID", appId);
        error.setValue("SERVICENAME", serviceName);
        if (response == null) {
            error.setErrorType(CspErrorType.NETWORK);
            return error;
        }
        error.setErrorType(CspErrorType.RESTAPI);
        error.setValue("HTTPSTATUSCODE", String.valueOf(response.getStatusCode()));
        try {
            JSONObject body = new JSONObject(response.getBody());
            String code = body.optString("errorCode", null);
            String message = body.optString("message", null);
            error.setError(ErrorInfoSerializerType.CSP_BACKEND, new CspErrorException.ServerError(code, message));
            error.setMessage(message);
        } catch (Exception e) {
            error.setMessage(response.getBody());
        }
        return error;
    }
}
