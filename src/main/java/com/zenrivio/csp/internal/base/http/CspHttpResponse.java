/*
 * Holds the result of one HTTP call: body text, numeric status code and header fields keyed by
 * name. CspHttpClient fills it through the setters after reading the connection.
 */
package com.zenrivio.csp.internal.base.http;

import java.util.List;
import java.util.Map;

public class CspHttpResponse {
    String body;
    int statusCode;
    Map<String, List<String>> headers;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
