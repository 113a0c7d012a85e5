/*
 * Performs a cloud app lookup for the installed packages. It lists installed packages with their
 * version codes, skipping those ApplicationUtils.isSafeProcess accepts, turns them into JSON with
 * JsonFormatter, and POSTs it over HTTPS to an address built from the request plus the URL-encoded
 * device model. A 200 response is read whole, its size is reported to DiagnosticReporter, and it
 * is parsed into CloudAppInfo entries. A non-empty result replaces everything in CloudDataStore.
 * On no network, an error, a non-200 code or an empty parse, the stored data is left unchanged.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.network.CommonURLConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CloudLookupTask implements CloudSender {
    private Context appContext;

    public CloudLookupTask(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void send(CloudRequest request) {
        if (DebugLog.isLoggable("BatteryDrain", 0)) {
            DebugLog.debug("BatteryDrain", "CloudLookupTask execute run!");
        }
        // Built before the connectivity check, so the package scan runs even when nothing is sent.
        JSONObject requestBody = buildRequestJson(appContext);

        if (NetworkUtil.isNetworkConnected(appContext)) {
            String rawResponse = sendRequest(request, requestBody);
            if (rawResponse != null && rawResponse.length() != 0) {
                List<CloudAppInfo> cloudAppInfos = JsonFormatter.fromJson(appContext, rawResponse);
                // An empty or null parse result leaves the existing store untouched instead of
                // clearing it.
                if (cloudAppInfos != null && cloudAppInfos.size() > 0) {
                    uploadResults(cloudAppInfos);
                }
            }
        }
    }

    private void uploadResults(List<CloudAppInfo> appInfos) {
        CloudDataStore dataStore = new CloudDataStore(appContext);
        // Replaces the whole stored set, so apps missing from the response drop out of the store.
        dataStore.replaceAll(appInfos);
    }

    private String sendRequest(CloudRequest request, JSONObject requestBody) {
		return postRequest(request, requestBody);
	}

	private String postRequest(CloudRequest request, JSONObject requestBody) {
		String responseText = null;
		HttpsURLConnection conn = null;
		try {
			String androidMode = Build.MODEL;
			DebugLog.debug("cloud_data", "androidMode=" + androidMode);
			DebugLog.debug("cloud_data", "androidMode=" + androidMode);
			// Encoding keeps the model safe as a path segment, e.g. "Model X 1" becomes
			// "Model+X+1", giving address + "Model+X+1/apps"; the address must therefore end with
			// its own separator.
			androidMode = URLEncoder.encode(androidMode, "utf-8");
			String url = request.address + androidMode + "/apps";
			if (DebugLog.isLoggable("CloudLookupTask", 0)) {
				DebugLog.debug("CloudLookupTask", "url=" + url
						+ ";json=" + requestBody.toString());
			}
			URL icu = new URL(url);
			conn = (HttpsURLConnection) CommonURLConnection.openConnection(appContext, icu);
			// Connect and read each time out after 5000 ms, and the timeout surfaces as an
			// exception handled below.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000); 
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			conn.setRequestMethod("POST"); 
			conn.setDoOutput(true); 
			conn.setDoInput(true); 
			// The API version, API name and key travel as custom headers taken from the request
			// fields.
			conn.setRequestProperty("X-McAfee-REP-API", request.apiVersion);
			conn.setRequestProperty("X-McAfee-REP-APINAME", request.api);
			conn.setRequestProperty("X-McAfee-MAC-KEY", request.key);
			if (DebugLog.isLoggable("CloudLookupTask", 0)) {
				// The key value is logged as asterisks only.
				DebugLog.debug("CloudLookupTask", "X-McAfee-REP-API=" + request.apiVersion
						+ ";X-McAfee-REP-APINAME=" + request.api
						+ ";X-McAfee-MAC-KEY=***");
			}

			// Writing the body sends the request, which must happen before getResponseCode; the
			// finally closes the stream even when a write fails.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());  
			try {
				dos.writeBytes(requestBody.toString());  
				dos.flush();  
			} finally {
				dos.close();
			}

			int resultCode = conn.getResponseCode();
			if (DebugLog.isLoggable("CloudLookupTask", 0)) {
				DebugLog.debug("CloudLookupTask", "responseCode=" + resultCode);
			}
			// Only HTTP 200 produces a body; any other code leaves responseText null, which send
			// treats as no result.
			if (resultCode == HttpsURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;  
				StringBuilder sb = new StringBuilder();
				try {
					// Lines are joined with no separator, which is harmless for JSON but removes
					// any newlines.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}  
				} finally {
					br.close();
				}

				responseText = sb.toString();
                // Report cloud data
                DiagnosticReporter diagReporter = DiagnosticReporter.getInstance(appContext);
                // Reports the response length in characters, both in total and under type code 2.
                diagReporter.dumpNetwork(responseText.length());
                diagReporter.dumpNetworkByType(2, responseText.length());
                if (DebugLog.isLoggable("CloudLookupTask", 0)) {
                    DebugLog.debug("CloudLookupTask", "responseText=" + responseText);
                }
			}
		} catch (Exception e) {
			// Any failure, including URL, I/O and cast errors, is logged and leaves responseText
			// as it was, usually null.
			DebugLog.debugThrowable("CloudLookupTask", "sendRequest", e);
		} finally {
			// Disconnect runs on every path so the connection is released even after an exception.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return responseText;
	}
	
	private JSONObject buildRequestJson(Context context) {
		JSONObject result = null;
		List<PackageVersion> installedPackages = collectInstalledApps();
		// Returns null when no packages were collected, skipping the JSON conversion.
		if (installedPackages != null && !installedPackages.isEmpty()) {
			result = JsonFormatter.toJson(context, installedPackages);
		}
		return result;
	}

	
	private List<PackageVersion> collectInstalledApps() {
		List<PackageVersion> installations = new LinkedList<PackageVersion>();
		
		try {
			PackageManager pm = appContext.getPackageManager();
			if (pm != null) {
				// Flags 0 return basic package info with versionCode and applicationInfo.
				List<PackageInfo> list = pm.getInstalledPackages(0);
				if (list != null) {
					PackageVersion info;
					for (PackageInfo pkg : list) {
						info = new PackageVersion();

                        if (DebugLog.isLoggable("CloudLookupTask", Log.DEBUG)) {
                            DebugLog.debug("getInstallApps","info.packageName:"+pkg.packageName
                                    + ";info.versionCode:"+pkg.versionCode);
                        }

                        // Packages the check accepts are left out of the lookup request entirely.
                        if(ApplicationUtils.isSafeProcess(appContext, pkg.applicationInfo.uid,pkg.packageName))
                            continue;

                        info.setPack(pkg.packageName);
						info.setVer(pkg.versionCode);
						installations.add(info);

                        if (DebugLog.isLoggable("CloudLookupTask", Log.DEBUG)) {
                            DebugLog.debug("CloudLookupTask","info.packageName:"+pkg.packageName
                                    + ";info.versionCode:"+pkg.versionCode);
                        }
					}
				}
			}
		} catch (Exception e) {
		}
		
		return installations;
	}


}
