/*
 * Reads a JSON object from configuration under the given key and starts one AaContentFeedThread
 * for each entry, passing the entry's key and its string value. A missing or empty setting starts
 * nothing. A JSON error is logged and stops the loop, while threads that have already started keep
 * running.
 */
package com.zenrivio.admediation.content;

import android.content.Context;

import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.ConfigRepository;
import com.zenrivio.android.b.LogFacade;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentFeedLauncher {

    private static final String tag = ContentFeedLauncher.class.getSimpleName();
    public final Context context;
    /**
     * Replaced on each loadFeeds call; createFeedThread reads it, so it must be set before any
     * thread is created.
     */
    private JSONObject feedConfig;

    public ContentFeedLauncher(Context context) {
        this.context = context;
    }

    public void loadFeeds(String feedPrefs) {

        ConfigRepository adConfig = getConfig();
        try {
            String feedTypes = adConfig.getString(feedPrefs);
            if (feedTypes == null || feedTypes.equals("")) {
                return;
            }

            feedConfig = new JSONObject(feedTypes);

            // Each key gets its own thread, which is started at once rather than collected.
            for (Iterator<String> it = feedConfig.keys(); it.hasNext(); ) {
                startFeed(it.next());
            }
        } catch (JSONException ex) {
            LogFacade.logInfo(tag, " Exception : " + ex.getMessage());
        }
    }

    public void startFeed(String key) throws JSONException {
        Thread thread = createFeedThread(key);
        thread.start();
    }

    public AaContentFeedThread createFeedThread(String key) throws JSONException {
        return new AaContentFeedThread(context, key, feedConfig.getString(key));
    }

    public ConfigRepository getConfig() {
        return ConfigurationHolder.getRepository();
    }
}
