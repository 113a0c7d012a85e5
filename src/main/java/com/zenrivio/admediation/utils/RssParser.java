/*
 * Parses a JSON array of feed entries for one source into RssItem objects and stores the list in a
 * private file named after the source. When at least one item is kept, it adds the source to the
 * tech success set in preferences. Malformed JSON is logged and nothing is saved.
 */
package com.zenrivio.admediation.utils;

import android.content.Context;

import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.PreferenceStore;
import com.zenrivio.android.b.LogFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssParser {
    private static final String TAG = RssParser.class.getSimpleName();
    private Context context;

    public RssParser(Context context) {
        this.context = context;
    }

    public void parseRssItems(String source, String feed) {
        try {
            // The logo carries over from item to item: an entry without logo_url gets the last
            // logo seen earlier in the array, and entries before any logo get null.
            String logoUrl = null;
            JSONArray jsonArray = new JSONArray(feed);
            ArrayList<RssItem> page = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    RssItem rssItem = new RssItem();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("logo_url")) {
                        logoUrl = jsonObject.getString("logo_url");
                    }
                    if (jsonObject.has("title")) {
                        rssItem.setTitle(jsonObject.getString("title"));
                    }
                    if (jsonObject.has("thumbnail")) {
                        rssItem.setThumbnailURL(jsonObject.getString("thumbnail"));
                    }
                    if (jsonObject.has("article_link")) {
                        rssItem.setLink(jsonObject.getString("article_link"));
                    }
                    if (jsonObject.has("published_time")) {
                        // The epoch value is stored as its decimal string.
                        rssItem.setPublishedTime("" + jsonObject.getLong("published_time"));
                    }


                    // Items that RssItem reports as empty are dropped.
                    if (!rssItem.isEmpty()) {
                        rssItem.setIconUrl(logoUrl);
                        page.add(rssItem);
                    }
                }
                // Saved even when empty, which replaces any earlier list for this source. A
                // JSONException on any entry skips the save completely.
                AdUtils.saveObject(context, page, source);
                if(page.size() != 0) {
                    markTechSourceSuccess(source);
                }
            }
        } catch (JSONException e) {
            LogFacade.logInfo(TAG, "Exception : " + e.getMessage());
        }
    }

    private void markTechSourceSuccess(String source) {
        PreferenceStore oMSConfigMgr = ConfigurationHolder.getPreferences();
        // Read, add and write back, starting from a new empty set when the preference is missing.
        Set<String> successSources = oMSConfigMgr.getStringSet("tech_success_sources", new HashSet());
        successSources.add(source);
        oMSConfigMgr.putStringSet("tech_success_sources", successSources);
    }

}
