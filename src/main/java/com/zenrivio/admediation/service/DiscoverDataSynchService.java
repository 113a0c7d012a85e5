/*
 * An Android service that, on each start, reads the configured news and tech source sets from
 * preferences. For each news source it starts a NewsFeedFetcher thread against a newsapi.org URL,
 * and it asks a new ContentFeedLauncher to load each tech source. Fetchers report back through
 * onDataLoaded, which adds the source to an in-memory set and stores a copy of that set in
 * preferences as the news success list. onBind returns null, so clients cannot bind to it.
 */
package com.zenrivio.admediation.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.admediation.content.ContentFeedLauncher;
import com.zenrivio.admediation.content.NewsFeedFetcher;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.dataManager.DiscoveryDataCallback;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DiscoverDataSynchService extends Service implements DiscoveryDataCallback {

    public static final String TAG = DiscoverDataSynchService.class.getSimpleName();
    /**
     * Shared by fetcher callbacks that may run on several threads, and read or written only inside
     * the synchronized onDataLoaded. It lives as long as this service instance, so the stored list
     * holds only sources that succeeded since this instance was created.
     */
    private Set<String> newsSuccessSources = new HashSet<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // News fetches run on their own threads, so this returns before they finish and the tech
        // sync starts right away.
        fetchNewsArticles();

        syncTechSources();

        return START_NOT_STICKY;
    }

    public void fetchNewsArticles() {
        final Set<String> newsSources = getNewsSources();

        // The preference default is null, so an unset source list means no news fetch at all.
        if(newsSources == null)
            return;

        String newsApikey = getNewsApiKey();
        // A missing or empty key skips every news source, not just one.
        if(newsApikey == null || newsApikey.equals(""))
            return;

        String urlstring;
        for(int i =0; i<newsSources.size(); i++) {
            // A new array is built from the set on each pass to take element i, so the order
            // follows the set's iteration order.
            final String source = (String) newsSources.toArray()[i];

            urlstring = buildNewsApiUrl(source, newsApikey);

            NewsFeedFetcher downloader = createNewsFetcher(urlstring, source);
            // The service implements DiscoveryDataCallback, and its onDataLoaded is what records
            // successful sources.
            downloader.setRepository(this);

            // Each source gets its own unmanaged thread, so all fetches run at the same time.
            Thread th = new Thread(downloader);
            th.start();
        }

    }

    private String buildNewsApiUrl(String source, String newsApikey) {
        String urlstring = "";
        // The values are inserted as given, so source "abc" with key "k" gives
        // ...articles?source=abc&sortBy=top&apiKey=k.
        urlstring = "https://newsapi.org/v1/articles?source=" + source + "&sortBy=top&apiKey=" + newsApikey;
        return urlstring;
    }

    public NewsFeedFetcher createNewsFetcher(String url, String source) {
        return new NewsFeedFetcher(this, url, source);
    }

    public String getNewsApiKey() {
        return ConfigurationHolder.getRepository().getString("news_api_key");
    }

    public void syncTechSources() {
        Set<String> techSources = getTechSources();

        if (techSources == null)
            return;

        for (int i = 0; i < techSources.size(); i++) {
            // A separate launcher is created for each tech source.
            ContentFeedLauncher techDataSyncHandler = createTechSourceSync();
            String source = techSources.toArray()[i].toString();
            techDataSyncHandler.loadFeeds(source);
        }
    }

    public ContentFeedLauncher createTechSourceSync() {
        return new ContentFeedLauncher(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Set<String> getNewsSources() {
        PreferenceStore oMSConfigMgr = ConfigurationHolder.getPreferences();
        // A null default lets callers tell an unset preference apart from an empty set.
        return oMSConfigMgr.getStringSet("configured_news_sources", (Set) null);
    }

    public Set<String> getTechSources() {
        PreferenceStore oMSConfigMgr = ConfigurationHolder.getPreferences();
        return oMSConfigMgr.getStringSet("configured_tech_sources", (Set) null);
    }

    @Override
    public synchronized void onDataLoaded(ArrayList<DiscoverypageData> discoverySDKAds, String source) {
        newsSuccessSources.add(source);
        PreferenceStore oMSConfigMgr = ConfigurationHolder.getPreferences();
        oMSConfigMgr.putStringSet("news_success_sources", new HashSet<>(newsSuccessSources));
    }
}
