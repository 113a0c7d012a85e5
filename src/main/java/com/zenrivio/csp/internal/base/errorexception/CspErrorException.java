package com.zenrivio.csp.internal.base.errorexception;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.common.listener.IdProvider;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The error of a CSP call: its type, message and code, the server's own error by serializer type,
 * and named values (APPID, SERVICENAME, HTTPSTATUSCODE, or a failure such as SD_FAILED).
 */
public class CspErrorException extends Exception implements IdProvider {

    /** The server's error as its body gave it. */
    public static class ServerError {
        private final String errorCode;
        private final String message;

        public ServerError(String errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getMessage() {
            return message;
        }
    }

    private CspErrorType errorType = CspErrorType.UNKNOWN;
    private String message;
    private String description;
    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<ErrorInfoSerializerType, ServerError> errors =
            new EnumMap<ErrorInfoSerializerType, ServerError>(ErrorInfoSerializerType.class);

    /** What the error is, for a result's caller: its message, else its description. */
    @Override
    public String getKey() {
        return message != null ? message : getDescription();
    }

    public CspErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(CspErrorType errorType) {
        this.errorType = errorType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Records a failure by its code, which also becomes a value, and its description. */
    public void setError(String code, String description) {
        values.put(code, description);
        this.description = description;
        if (message == null) {
            message = description;
        }
    }

    public String getDescription() {
        return description != null ? description : errorType.getDescription();
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public ServerError getError(ErrorInfoSerializerType type) {
        return errors.get(type);
    }

    public void setError(ErrorInfoSerializerType type, ServerError error) {
        errors.put(type, error);
    }
}
