/*
 * Uploads a device report: send checks connectivity, asks DataCollectionManager for the report
 * JSON, and posts it to a URL built from the request address and the device's Android ID. The
 * request's API version, API name and key go out as headers. DataCollectionManager flushes its
 * stats only after an HTTP 200 response with a body. Every error is at most logged and then
 * swallowed.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.UnsupportedCharsetException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.network.CommonHttpClient;
import com.zenrivio.sync.DataCollectionManager;
import com.zenrivio.diagnostic.DiagnosticReporter;

public class CloudReportTask implements CloudSender {

    private Context context;
    
    public CloudReportTask(Context ctx) {
        // Holding the application context avoids keeping a shorter-lived context alive through
        // this task.
        context = ctx.getApplicationContext();
    }

    @Override
    public void send(CloudRequest request) {
        
        // With no connected or connecting network, nothing is built or sent.
        if (!NetworkUtil.isNetworkConnected(context)) {
            return;
        }
        
        try {
            DataCollectionManager reporter = DataCollectionManager.getInstance(context);
            JSONObject obj = reporter.buildReportJson();
            sendRequest(request, obj);  
        } catch (Exception ex) {
            if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG)) DebugLog.debugThrowable("CloudReportTask", "", ex); 
        }
    }

    private void sendRequest(CloudRequest request, final JSONObject jsonObj) {
        // Either argument being null ends the upload silently.
        if (request == null || jsonObj == null) {
            return;
        }

        HttpPost httppost = buildPost(request);
        if (httppost == null) {
            return;
        }

        if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG)) DebugLog.debug("CloudReportTask", jsonObj.toString());

        StringEntity entity = null;
        try {
            // The body is the report serialized as UTF-8 text and labelled as JSON.
            entity = new StringEntity(jsonObj.toString(), "UTF-8");
            entity.setContentType("application/json");
            httppost.setEntity(entity);
        } catch (UnsupportedCharsetException e) {
            DebugLog.debugThrowable("CloudReportTask", "", e); 
            return;
        }
        
        HttpClient httpclient = new CommonHttpClient(context);
        if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG)) DebugLog.debug("CloudReportTask", "----badebug----sendToServer-----execute");
        
        try {
            try {
                try {
                    // Records the body length with the diagnostic reporter before sending; any
                    // failure there is swallowed so it cannot block the upload.
                    DiagnosticReporter reporter = DiagnosticReporter.getInstance(context);
                    long len = httppost.getEntity().getContentLength();
                    reporter.dumpNetwork(len);
                    reporter.dumpNetworkByType(5, len);
                } catch (Exception e) {
                    // do nothing
                }

                HttpResponse response = httpclient.execute(httppost);
                
                if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG) && (response != null) && (response.getStatusLine() != null)) {
                    DebugLog.debug("CloudReportTask", "response code = " + response.getStatusLine().getStatusCode());
                }

                if (response != null) {
                    StatusLine statusLine = response.getStatusLine();
                    HttpEntity resEntity = response.getEntity();

                    // flushStats runs only for status 200 with a response entity; other codes, a
                    // missing entity or an exception leave it uncalled.
                    if (statusLine != null && resEntity != null
                            && HttpURLConnection.HTTP_OK == statusLine.getStatusCode()) {
                        DataCollectionManager reporter = DataCollectionManager.getInstance(context);
                        reporter.flushStats();
                    }
                }

            } catch (ClientProtocolException e) {
                if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG)) DebugLog.debugThrowable("CloudReportTask", "", e);                
            } catch (Exception e) {
                if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG)) DebugLog.debugThrowable("CloudReportTask", "", e); 
            }
        } finally {
            // Shutting the connection manager down in finally releases the client's connections
            // whether the request succeeded, failed or threw.
            if (httpclient != null) {
                ClientConnectionManager clientManager = httpclient
                        .getConnectionManager();
                if (clientManager != null) {
                    clientManager.shutdown();
                }
            }
        }
    }

    private HttpPost buildPost(CloudRequest request) {
        HttpPost httppost = null;
        try { 
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // String.valueOf turns a null address into the text "null" instead of throwing. The
            // URL is the address, then the Android ID, then "/battery/status", so an address
            // ending in "/devices/" gives ".../devices/<id>/battery/status".
            StringBuilder urlBuilder = new StringBuilder(String.valueOf(request.address));
            urlBuilder.append(androidId).append("/battery/status");
            String url = urlBuilder.toString();
            if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG)) DebugLog.debug("CloudReportTask", url);
            httppost = new HttpPost(url);
            httppost.addHeader("X-McAfee-REP-API", request.apiVersion);
            httppost.addHeader("X-McAfee-REP-APINAME", request.api);
            httppost.addHeader("X-McAfee-MAC-KEY", request.key);
        } catch (Exception e) {
            if (DebugLog.isLoggable("CloudReportTask", Log.DEBUG)) DebugLog.debugThrowable("CloudReportTask", "", e);
            // Any exception yields null, which sendRequest treats as a reason to stop.
            httppost = null;
        }
        return httppost;
    }
}
