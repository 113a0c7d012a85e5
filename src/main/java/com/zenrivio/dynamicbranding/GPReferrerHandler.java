/*
 * Handles a referrer intent on the IntentService worker thread once the framework reports it is
 * initialized. The referrer extra is split into decoded key/value pairs; campaign fields replace
 * everything in the branding.referrer storage, and a JSON object in utm_content is then written
 * into the same store. Parse and store errors are logged and the intent is dropped.
 */
package com.zenrivio.dynamicbranding;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.zenrivio.config.SettingBatchWriter;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GPReferrerHandler extends IntentService {
    public GPReferrerHandler() {
        // The name passed to super is used for the service's worker thread.
        super("GPReferrerHandler");
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Wait until FW is ready
        FrameworkManager.getInstance(this).waitUntilInitialized();

        try {
            // A missing or empty referrer extra gives an empty map, and nothing is stored.
            Map<String, String> params = parseReferrer(intent.getStringExtra("referrer"));
            if (!params.isEmpty()) {
                storeReferrerParams(params);
            }
        }
        catch (Exception e) {
            // Parse and store failures, including bad JSON in utm_content, are only logged;
            // campaign fields committed before the failure stay saved.
            DebugLog.warnThrowable("GPReferrerHandler", "onHandleIntent()", e);
        }
    }

    protected void storeReferrerParams(Map<String, String> params) throws JSONException {
        // Save referrer parameters
        Storage store = (Storage) new StorageManagerDelegate(this).getStorage("branding.referrer");
        Storage.StorageEditor ed = store.edit();
        // Clearing first means values from any earlier referrer are dropped instead of merged with
        // the new ones.
        ed.clear();

        // Campaign name
        String str = params.get("utm_campaign");
        // A missing utm parameter is saved as an empty string, so each of the four campaign keys
        // is always present after a commit.
        ed.putString(BrandingConstants.BRANDING_CAMPAIGN_NAME, (null == str) ? "" : str);

        // Campaign source
        str = params.get("utm_source");
        ed.putString(BrandingConstants.BRANDING_UTM_SOURCE, (null == str) ? "" : str);

        // Campaign medium
        str = params.get("utm_medium");
        ed.putString(BrandingConstants.BRANDING_UTM_MEDIUM, (null == str) ? "" : str);

        // Campaign term
        str = params.get("utm_term");
        ed.putString(BrandingConstants.BRANDING_UTM_TERM, (null == str) ? "" : str);

        // The commit comes before utm_content is written, so the clear cannot remove the branding
        // attributes written afterwards to the same store.
        ed.commit();

        // Save branding attributes
        str = params.get("utm_content");
        if (!TextUtils.isEmpty(str)) {
            SettingBatchWriter writer = new SettingBatchWriter(this);
            // utm_content must be a JSON object; anything else throws JSONException, which
            // onHandleIntent logs.
            writer.writeJson(new JSONObject(str), "branding.referrer", null);
            writer.flush();
        }
    }

    /**
     * Parse the referrer data
     *
     * @param referrer Referrer string
     * @return Referrer parameters
     * @throws UnsupportedEncodingException
     */
    private final static Map<String, String> parseReferrer(String referrer) throws UnsupportedEncodingException {
        final Map<String, String> params;
        // An empty or null referrer returns an immutable empty map.
        if (TextUtils.isEmpty(referrer)) {
            params = Collections.emptyMap();
        }
        else {
            params = new HashMap<String, String>();
            // Pairs are separated by &, and only entries with exactly one = are kept:
            // "utm_source=x&flag&a=b=c" yields only utm_source=x.
            String[] entries = referrer.split("&");
            for (String entry : entries) {
                String[] tokens = entry.split("=");
                if (2 == tokens.length) {
                    // Only the value is URL-decoded, the key is used as is; a repeated key keeps
                    // the last value.
                    params.put(tokens[0], URLDecoder.decode(tokens[1], "UTF-8"));
                }
            }
        }

        return params;
    }
}
