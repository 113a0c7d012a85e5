/*
 * Sends the installed-package list to the residual-file web service and returns the parsed
 * per-package results. fetchResiduals first stores a hashed suffix in Crypto's static state. It
 * then builds a signed URL from Crypto's salt, serializes the packages with JsonParser, POSTs them
 * and hands the reply body back to JsonParser. Order matters because buildUrl reads the suffix and
 * salt that Crypto holds statically, and this class reads the salt without setting it.
 */
package com.zenrivio.residualfiles.scan;

import com.zenrivio.residualfiles.storage.ResidualFileInfo;
import com.zenrivio.residualfiles.util.Crypto;
import com.zenrivio.residualfiles.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ResidualClient {
    public ResidualClient() {
    }

    /**
     * Every failure ends as null. An exception makes postRequest return null, which parseResiduals
     * returns unchanged; a non-200 status yields an empty body, which fails JSON parsing and also
     * becomes null.
     */
    public Map<String, List<ResidualFileInfo>> fetchResiduals(List<PackageEntry> pkgInfos) {
        // Fetch data from server
        String keySuffix = Crypto.md5Hex("YOUR_MAC_KEY");
        // Must run before buildUrl, since Crypto.buildKey folds the suffix into the key that is
        // signed.
        Crypto.setSuffix(keySuffix);

        String url = buildUrl();
        String params = JsonParser.buildPackagesJson(pkgInfos);

        com.zenrivio.residualfiles.util.Logger.info("ResidualServer", "url : " + url);
        com.zenrivio.residualfiles.util.Logger.info("ResidualServer", "params : " + params);
        String response = postRequest(url, params);
        com.zenrivio.residualfiles.util.Logger.info("ResidualServer", "Response: " + response);

        return JsonParser.parseResiduals(pkgInfos, response);
    }

    /**
     * The URL ends with the salt and then the signature, so the server can recompute the signature
     * from the salt it receives.
     */
    private String buildUrl() {
        String key = Crypto.buildKey();
        String sign = sign(Crypto.getSalt(), key);

        return "https://appinfo.service.example/apprep/junk/v1/sdk/app/sync/" + Crypto.getSalt() + "/" + sign;
    }

    /**
     * Hashes the path fragment, then the salt, then the key. For salt "s1" the input is
     * "v1/sdk/app/sync/s1" followed by the 32-character key hash, and the result is another
     * 32-character lowercase MD5 hex string.
     */
    private String sign(String salt, String keyInfo) {
        String tmp = "v1/sdk/app/sync/" + salt;
        tmp = tmp + keyInfo;
        return Crypto.md5Hex(tmp);
    }

    /**
     * Returns the body on HTTP 200. It returns an empty string for any other status or when no
     * connection object is obtained, and null when an exception is thrown.
     */
    private String postRequest(String url, String content) {
        String result = "";
        URL uri;
        HttpsURLConnection httpsConnection = null;

        try {
            uri = new URL(url);
            URLConnection urlConn = uri.openConnection();
            if (urlConn == null) {
                return "";
            }

            StringBuffer sb = null;
            // The cast requires an https URL; any other scheme throws ClassCastException, which
            // the catch below turns into null.
            httpsConnection = (HttpsURLConnection) urlConn;
            // Five-second connect and read limits; a timeout throws and therefore yields null.
            httpsConnection.setConnectTimeout(5000);
            httpsConnection.setReadTimeout(5000);
            httpsConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            httpsConnection.setRequestMethod("POST");
            httpsConnection.setRequestProperty("Content-Length", "" + Integer.toString(content.getBytes().length));
            httpsConnection.setRequestProperty("X-McAfee-MAC-KEY", "YOUR_MAC_KEY");
            httpsConnection.setDoInput(true);
            httpsConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(httpsConnection.getOutputStream());
            wr.writeBytes(content);
            wr.flush();
            wr.close();

            sb = new StringBuffer(512);
            int responseCode = httpsConnection.getResponseCode();
            Logger.info("ResidualServer", "responseCode: " + responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    InputStream jis = httpsConnection.getInputStream();
                    BufferedReader dis = new BufferedReader(new InputStreamReader(jis));
                    String line = null;
                    while ((line = dis.readLine()) != null) {
                        sb.append(line);
                        // Line breaks in the body become carriage returns, which JSON parsing
                        // treats as whitespace.
                        sb.append('\r');
                    }
                    dis.close();
                    break;
                default:
            }
            result = sb.toString();
            sb = null;
        } catch (Exception e) {
            Logger.error("ResidualServer", e.getMessage());
            return null;
        } finally {
            if (httpsConnection != null) {
                // Runs on both the success path and the exception path, so the connection is
                // released either way.
                httpsConnection.disconnect();
            }
        }

        return result;
    }
}
