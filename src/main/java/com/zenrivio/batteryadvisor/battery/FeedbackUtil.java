/*
 * Posts feedback JSON over HTTP and builds the JSON payloads it carries. sendFeedback takes the
 * URL path and builds an AuthConfig from it with the class's key and IV. It then has
 * ChallengeBuilder build the POST, records the body size with DiagnosticReporter, executes the
 * request and returns the response body, or null on failure. buildFeedbackJson makes one feedback
 * entry, and buildUserFeedbackJson wraps such an entry in a user record. getAccountEmails joins
 * the device's e-mail-like account names.
 */
package com.zenrivio.batteryadvisor.battery;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.mobile.web.challenge.ChallengeBuilder;
import com.zenrivio.mobile.web.config.AuthConfig;
import com.zenrivio.utils.UrlPathExtractor;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackUtil {
	public static final byte[] encryptionKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
	public static final byte[] encryptionIv= {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
	public static String sendFeedback(Context context, String url, String json) {
		HttpClient httpClient = new DefaultHttpClient();
		String responseText = null;

		String urlForToken = null;
		try {
			// If extraction throws, urlForToken stays null and is passed as null to
			// AuthConfig.create.
			urlForToken = UrlPathExtractor.extractPath(url);
			if (DebugLog.isLoggable("feedback", 0)) {
				DebugLog.debug("feedback", "absolutePath=" + urlForToken);
			}
		} catch (Exception e) {
			// nothing to do now
		}
		
		AuthConfig authConfig;
		try {
			authConfig = AuthConfig.create(context, urlForToken, encryptionIv, encryptionKey);
		} catch (RuntimeException e) {
			// Without its credentials the request is not sent, as for a failed request.
			DebugLog.errorThrowable("feedback", "AuthConfig", e);
			// The early return skips the finally block below, so the connection manager is shut
			// down here.
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		HttpPost httpPost = ChallengeBuilder.buildRequest(url, json, context, authConfig);

		// Make sure to debug only if we have the right severity
		if (DebugLog.isLoggable("feedback", 0)) {
			DebugLog.debug("feedback", "android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
			DebugLog.debug("feedback", "json=" + json);
			DebugLog.debug("feedback", "absolutePath=" + urlForToken);
		}
		// Any failure while recording the request size is swallowed, so diagnostics never stop the
		// upload.
		try {
			DiagnosticReporter dumpNetwork = DiagnosticReporter.getInstance(context);
			long dumpSize = httpPost.getEntity().getContentLength();
			dumpNetwork.dumpNetwork(dumpSize);
			dumpNetwork.dumpNetworkByType(6, dumpSize);
		} catch (Exception e) {
			
		}
		try {
			
			HttpResponse response = httpClient.execute(httpPost);
			// The body is read whatever the status code, so any response with a body gives a
			// non-null result.
			responseText = EntityUtils.toString(response.getEntity());

			// Make sure to debug only if we have the right severity
			if (DebugLog.isLoggable("feedback", 0)) {
				if(response != null && response.getStatusLine() != null) {
					DebugLog.debug("FeedbackUtil", "respond code = "+response.getStatusLine().getStatusCode());
				}
				DebugLog.debug("feedback", "responseText=" + responseText);
			}

		} catch (ClientProtocolException e) {
			// When execute fails, responseText is still null here and the method returns null.
			DebugLog.errorThrowable("feedback", "responseText=" + responseText, e);
		} catch (IOException e) {
			DebugLog.errorThrowable("feedback", "responseText=" + responseText, e);
		} finally {
			// Runs on every path after the request, success or exception.
			httpClient.getConnectionManager().shutdown();
		}

		return responseText;
	}
	/**
	 * Example: (0, null, 4) gives {"r":4}, and (3, "ok", 5) gives {"o":3,"m":"ok","r":5}. On a
	 * JSONException the partly filled object is returned.
	 */
	public static JSONObject buildFeedbackJson(int origin, String msg, int rating) {
		JSONObject fb = new JSONObject();
		try {
			if (origin > 0) {
				// No need to put the origin if the origin is 0
				fb.put("o", origin);
			}
			if (msg != null){
				fb.put("m", msg);
			}
			fb.put("r", rating);
		} catch (JSONException ex) {
			DebugLog.debug("FeedbackUtil", "JSONException while trying to construct JSON to save to DB" + ex);
		}
		return fb;
	}
	
	/**
	 * Retrieves the Android device unique Android ID.
	 * 
	 * @param context
	 *            - Application context.
	 * @return the device ID
	 */
	private static final String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	/**
	 * The feedback object becomes the only element of the "fb" array. If a step throws, for
	 * example getPackageInfo, the keys after it are missing from the returned object.
	 */
	public static JSONObject buildUserFeedbackJson(Context context, JSONObject feedbackJSON, String accountType, String email) {		
		JSONObject userJson = new JSONObject();
		String id = getAndroidId(context);
		try {
			userJson.put("id", id);
			userJson.put("aid", "");
			userJson.put("ov", android.os.Build.VERSION.RELEASE);
			userJson.put("av", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			JSONArray fb = new JSONArray();
			fb.put(feedbackJSON);
			userJson.put("fb", fb);
			userJson.put("an", accountType);
			userJson.put("email", email);						
		} catch (Exception e) {
			DebugLog.debugThrowable("FeedbackUtil", "preparaUserFeddback", e);
		}

		return userJson;
	}
	
	/**
	 * Returns the account names that look like e-mail addresses,
	 * comma (,)-separated.
	 * 
	 * @param context
	 *            the application context.
	 * @return A list of emails, comma (,)-separated.
	 */
	public static String getAccountEmails(Context context) {

		StringBuilder result = new StringBuilder();

		AccountManager acm = (AccountManager) context
		        .getSystemService(Context.ACCOUNT_SERVICE);
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		if (acm != null) {
			Account[] accounts = acm.getAccounts();
			for (int i = 0; i < accounts.length; i++) {
				if (emailPattern.matcher(accounts[i].name).matches()) {
					result.append(accounts[i].name).append(",");
				}
			}
		}

		// strip out the last "," if any.
		if (result.length() > 0
		        && result.toString().contains(",")) {
			return result.toString().substring(
			        0,
			        result.toString().lastIndexOf(","));
		}

		return result.toString();
	}
}
