package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics' HitBuilders. */
public class HitBuilders {

    /**
     * Stand-in for one of HitBuilders' builders, shipped obfuscated as "a" (the app's use does not
     * show which one): it reads a campaign URL's utm parameters into hit fields.
     */
    public static class a {
        private final Map<String, String> fields = new HashMap<String, String>();

        public a setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url.indexOf('?') < 0 ? "?" + url : url);
            put("&cn", uri.getQueryParameter("utm_campaign"));
            put("&cs", uri.getQueryParameter("utm_source"));
            put("&cm", uri.getQueryParameter("utm_medium"));
            put("&ck", uri.getQueryParameter("utm_term"));
            put("&cc", uri.getQueryParameter("utm_content"));
            return this;
        }

        private void put(String key, String value) {
            if (value != null) {
                fields.put(key, value);
            }
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }
}
