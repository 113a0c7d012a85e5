/*
 * Sends POST requests over HttpURLConnection, using one header map per client instance. The
 * constructor fills version, device time and locale headers; when an app id is given, it adds the
 * track app id and that app's cached config values. postRequest adds security tokens and a content
 * type, then runs doHttpCall. doHttpCall writes the body, reads the reply into a fresh
 * CspHttpResponse kept on the client, and never throws. postRequest then throws CspHttpException
 * for a status outside 200 to 300. Headers build up on the instance across calls, and getResponse
 * returns the latest response.
 */
package com.zenrivio.csp.internal.base.http;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.cache.AppConfigCache;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.security.TokenBuilder;
import com.zenrivio.csp.internal.constants.SecurityToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CspHttpClient {

    private static final String logTag = CspHttpClient.class.getSimpleName();
    /**
     * Shared by every request from this client; tokens and Content-Type added by postRequest stay
     * for later calls, and a later put with the same name replaces the value.
     */
    private HashMap<String, String> headers;
    private String baseUrl;
    private String appId;
    /**
     * Replaced at the start of each doHttpCall; holds null until the first call.
     */
    private CspHttpResponse response;
    private Context context;
    /**
     * Nothing in this class clears it, so every postRequest adds tokens.
     */
    private boolean needsSecurityTokens = true;

    public CspHttpClient(Context context, String appId, String baseUrl) {

        this.context = context;
        this.appId = appId;
        this.baseUrl = baseUrl;
        headers = new HashMap<String, String>();
        headers.put("CSP-Version", "android - " + DbUpgrader.getVersionName());
        // Taken once at construction, so a client reused later keeps sending the same device time.
        headers.put("CSP-DeviceTime", String.valueOf(CspClock.getCurrentUnixSeconds()));
        headers.put("CSP-Locale", CspClock.getLanguage());
        if (this.appId != null) {
            headers.put("CSP-TrackAppId", this.appId);
            // Config values are merged last, so a config key with the same name as one of the
            // headers above replaces it; a null or empty map adds nothing.
            HashMap<String, String> values = AppConfigCache.getInstance(context).getValues(appId);
            if (values != null && values.size() != 0) {
                headers.putAll(values);
            }
        }
    }

    /**
     * Returns false and leaves the map unchanged when either argument is null; an existing key is
     * overwritten.
     */
    public boolean addHeader(String key, String value) {
        boolean status = false;
        if (key != null && value != null) {
            headers.put(key, value);
            status = true;
        }
        return status;
    }

    /**
     * Keys and device id come from the appId argument, which can differ from the constructor's.
     * Any exception is only logged, and the request goes ahead with whatever headers are already
     * set.
     */
    private void addSecurityTokens(String httpMethod, String body, String appId) {
        try {
            KeyStore keyStore = KeyStore.getInstance(context, appId);

            String tokenDeviceId = CspManager.getInstance(context).getDeviceId();
            // A missing device id is passed to the builder as an empty string rather than null.
            if (tokenDeviceId == null || tokenDeviceId.isEmpty()) {
                tokenDeviceId = "";
            }
            TokenBuilder builder = new TokenBuilder(keyStore.getPrimaryKey(),
                    keyStore.getSecondaryKey(),
                    tokenDeviceId,
                    keyStore.getExtraKey(),
                    keyStore.getExtraValue(),
                    keyStore.getTimeoutMs(),
                    keyStore.getRetryCount());
            SecurityToken[] tokens = builder.buildTokens(httpMethod, body, CspClock.getUtcTimestamp(), CspClock.getTimeZoneOffset(), CspClock.getClockSkew(), false);
            for (SecurityToken token : tokens) {
                headers.put(token.getKey(), token.getValue());
            }
        } catch (Exception e) {
            DebugLog.warn(logTag, "Exception in addSecurityTokens() : " + e.getMessage());
        }
    }

    /**
     * type is only tested for null; any non-null value sets Content-Type to application/json.
     */
    public CspHttpResponse postRequest(String url, String data, String type, String appId) throws CspHttpException {

        if (needsSecurityTokens) {
            addSecurityTokens("POST", data, appId);
        }

        if (type != null) {
            headers.put("Content-Type", "application/json");
        }

        // doHttpCall catches its own errors. If one happens before the status is set, the status
        // code stays at its int default 0 and the body stays null, so the check below throws with
        // status 0.
        doHttpCall(url, "POST", data);

        // Both ends are inclusive: 200 and 300 pass, 204 passes, 301 and 404 throw.
        if (new Integer(response.getStatusCode()) >= 200 && new Integer(response.getStatusCode()) <= 300) {
            // success
        } else {
            DebugLog.warn(logTag, "Error in doHttPost Response is :" + response.getBody() + ", response code :" + response.getStatusCode());
            throw new CspHttpException("Network Error : Not Valid Response from Server", response.getBody(), response.getStatusCode());
        }

        return response;
    }

    /**
     * path is opened as the complete URL.
     */
    private void doHttpCall(String path, String httpMethod, String data) {
        String url = path;
        DebugLog.debug(logTag, "URL is :" + url);
        DebugLog.debug(logTag, "body is :" + data);
        response = new CspHttpResponse();
        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedReader responseReader = null;
        DataOutputStream os = null;
        try {
            URL u = new URL(url);

            conn = (HttpURLConnection) u.openConnection();

            // Only POST enables output, so other methods send no body.
            if (httpMethod.compareTo("POST") == 0) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            conn.setRequestMethod(httpMethod);
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // header values may carry security tokens, so only the name is logged
                DebugLog.debug(logTag, "Header is :" + key);
                conn.setRequestProperty(key, headers.get(key));
            }

            //Sending data to server
            if (httpMethod.compareTo("POST") == 0) {
                os = new DataOutputStream(conn.getOutputStream());
                // The body is sent as UTF-8 bytes; a null data throws here and ends in the outer
                // catch.
                os.write(data.getBytes("UTF-8"));
                os.flush();
            }

            // The code is read before the body so it is known even when getInputStream throws,
            // which HttpURLConnection does for error statuses such as 404.
            int responseCode = conn.getResponseCode();
            try {
                is = conn.getInputStream();
                responseReader = new BufferedReader(new
                        InputStreamReader(is));
            } catch (Exception ex) {
                // The error stream can be null, for example when the reply has no body; an empty
                // stream stands in so the read loop below runs the same way.
                InputStream errorStream = conn.getErrorStream();
                if (errorStream == null) {
                    errorStream = new ByteArrayInputStream(new byte[0]);
                }
                responseReader = new BufferedReader(new InputStreamReader(errorStream));
                DebugLog.error(logTag, "Exception in  doHttpCall() :" + ex.getMessage());
            }

            StringBuilder responseString = new StringBuilder();
            String line;

            // readLine drops line terminators, so a reply of two lines "a" and "b" becomes "ab".
            while ((line = responseReader.readLine()) != null) {
                responseString.append(line);
            }

            // The pattern matches the literal text "<BR>", case-sensitively, and removes every
            // occurrence.
            this.response.setBody(responseString.toString().replaceAll("\\<BR>", ""));
            this.response.setStatusCode(responseCode);
            DebugLog.debug(logTag, "Response code  is :" + this.response.getStatusCode());
            DebugLog.debug(logTag, "Response  is :" + this.response.getBody());
            try {
                // A failure here is only logged and leaves the response headers unset.
                this.response.setHeaders(conn.getHeaderFields());
            } catch (Exception ex) {
                DebugLog.warn(logTag, "Exception while reading response headers : " + ex.getMessage());
            }

        } catch (Exception ex) {
            // Errors are logged only; the response keeps whatever fields were set before the
            // failure.
            DebugLog.error(logTag, "Exception in  doHttpCall() :" + ex.getMessage());

        } finally {
            // Each stream is closed separately, and close errors are swallowed so one failure does
            // not skip the rest.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (Exception ex) {
                    // best effort
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // best effort
                }
            }
        }
    }

    public CspHttpResponse getResponse() {
        return this.response;
    }

}
