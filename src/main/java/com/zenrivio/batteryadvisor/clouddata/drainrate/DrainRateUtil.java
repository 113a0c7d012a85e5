/*
 * Builds the per-device drain-rate URL, makes a blocking HTTPS GET with headers taken from the
 * CloudRequest, and returns the body as one string. Any failure is logged and yields null, which
 * callers treat as no data. getMeanDrainRate reads back the mean that DrainRateTask stores.
 */
package com.zenrivio.batteryadvisor.clouddata.drainrate;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenrivio.batteryadvisor.clouddata.CloudRequest;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.ixsarix.utils.PhoneUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class DrainRateUtil {
    
	/**
	 * The result is address + device id + "/" + package name + "/models/" + URL-encoded model +
	 * "/battery", with every CR and LF removed, including the newline appended after the device
	 * id.
	 */
	private static String buildUrl(Context context, CloudRequest request) {
        StringBuilder urlString = new StringBuilder();
        try {
            String model = URLEncoder.encode(Build.MODEL, "UTF-8");
            urlString.append(request.address)
                     .append(PhoneUtils.getDeviceId(context)).append('\n')
                     .append('/').append(context.getPackageName())
                     .append("/models/").append(model).append("/battery");

            if (DebugLog.isLoggable("BatteryDataUtil", Log.DEBUG)) {
                DebugLog.debug("BatteryDataUtil", "DrainRateUrl=" + urlString.toString());
            }
        } catch (UnsupportedEncodingException e) {
            DebugLog.errorThrowable("BatteryDataUtil", "generateUrl", e);
        }

        return urlString.toString().replaceAll("\r|\n", "");
    }

    public static String fetchResponse(Context context, CloudRequest request) {
        String url = buildUrl(context, request);

        if (DebugLog.isLoggable("BatteryDataUtil", 0)) {
            DebugLog.debug("BatteryDataUtil", "url=" + url);
        }

        String responseText = null;
        HttpsURLConnection conn = null;
        try {
            URL connUrl = new URL(url);
            conn = (HttpsURLConnection) connUrl.openConnection();
            // Connect and read each time out after 5000 ms; a timeout throws, is caught below and
            // leaves the result null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            conn.setRequestProperty("X-McAfee-REP-API", request.apiVersion);
            conn.setRequestProperty("X-McAfee-REP-APINAME", request.api);
            // The value of this key header is masked in the debug log below.
            conn.setRequestProperty("X-McAfee-MAC-KEY", request.key);

            if (DebugLog.isLoggable("BatteryDataUtil", 0)) {
                DebugLog.debug("BatteryDataUtil", "X-McAfee-REP-API=" + request.apiVersion + ";X-McAfee-REP-APINAME="
                        + request.api + ";X-McAfee-MAC-KEY=***");
            }

            InputStream input = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder strBuilder = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line body is joined with no separators.
            while ((line = reader.readLine()) != null) {
                strBuilder.append(line);
            }
            responseText = strBuilder.toString();

            DiagnosticReporter reporter = DiagnosticReporter.getInstance(context);
            // The size reported to the diagnostic counters is the character count of the joined
            // body, not the bytes received.
            long responseSize = responseText.length();
            reporter.dumpNetwork(responseSize);
            reporter.dumpNetworkByType(2, responseSize);

            if (responseText != null) {
                DebugLog.debug("BatteryDataUtil", "responseText=" + responseText);
            }
        } catch (Exception e) {
            DebugLog.debugThrowable("BatteryDataUtil", "get", e);
        } finally {
            // Disconnect runs on both the success and the failure path.
            if (conn != null) conn.disconnect();
        }

        return responseText;
    }
    
    public static double getMeanDrainRate(Context context) {
    	// Reads the mean that DrainRateTask.parseDrainRates stores under "drain_rate_mean".
    	Double meanDrainRate = ActionRecorder.getDouble(context, "drain_rate_mean");
        if (DebugLog.isLoggable("BatteryDataUtil", Log.DEBUG)) {
            DebugLog.debug("BatteryDataUtil", "getBatteryDrainRate(),  mean:" + meanDrainRate);
        }
        return meanDrainRate;
    }
}
