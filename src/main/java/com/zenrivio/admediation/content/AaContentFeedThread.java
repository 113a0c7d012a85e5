/*
 * Background thread that downloads one content feed, hands it to RssParser and reports request,
 * success or failure to OperationalContentFeedAnalytics. run acts only on the four AA_* feed
 * types. For those it fills the configured item limit into the URL template, times the download
 * and passes the text to parseRssItems. After a failure, null is passed instead. startTimeMillis
 * is set in run and read by the timing helpers, so they report meaningful durations only after run
 * has set it.
 */
package com.zenrivio.admediation.content;

import android.content.Context;

import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.analytics.OperationalContentFeedAnalytics;
import com.zenrivio.admediation.utils.HttpDownloader;
import com.zenrivio.admediation.utils.RssParser;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.ConfigRepository;

import java.io.IOException;
import java.io.InputStream;

public class AaContentFeedThread extends Thread {
    private static final String tag = AaContentFeedThread.class.getSimpleName();
    private final Context context;
    private String feedType;
    private String urlTemplate;
    /**
     * Set in run just before the download, so the elapsed times cover only the fetch.
     */
    private long startTimeMillis;

    public AaContentFeedThread(Context context, String key, String template) {
        this.context = context;
        feedType = key;
        urlTemplate = template;
    }

    @Override
    public void run() {

        ConfigRepository adConfig = getConfig();

        // Any other feed type matches no case, and the thread ends without network access or
        // analytics.
        switch (getFeedType()) {

            case "AA_DEALS":
            case "AA_REVIEW":
            case "AA_BEST":
            case "AA_NEWS":
                long dataCount = getDownloadLimit(adConfig);
                // The limit replaces every "%#%" in the template; e.g. a template ending
                // "count=%#%" with a limit of 20 ends "count=20".
                String url = getUrlTemplate().replace("%#%", dataCount + "");

                trackRequest();
                startTimeMillis = System.currentTimeMillis();

                // On failure fetchFeed returns null, and that null is still passed to
                // parseRssItems.
                String rssFeed = fetchFeed(url);
                RssParser archive = createFeedStore();
                archive.parseRssItems(getFeedType(), rssFeed);
                break;
        }
    }

    public String getFeedType() {
        return feedType;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public long getDownloadLimit(ConfigRepository adConfig) {
        return adConfig.getLong("AA_FEED_DOWNLOAD_LIMIT");
    }

    public RssParser createFeedStore() {
        return new RssParser(context);
    }

    public ConfigRepository getConfig() {
        return ConfigurationHolder.getRepository();
    }

    /**
     * Returns the feed text, or null when the stream cannot be opened or reading throws; each
     * outcome sends exactly one success or failure event.
     */
    public String fetchFeed(String feedUrl) {

        String content = null;
        HttpDownloader downloader = createDownloader();
        InputStream is = downloader.openFeedStream(feedUrl);

        try {
            if (is != null) {
                content = downloader.readText(is);
                // The elapsed time is narrowed to int for the analytics count.
                trackSuccess((int) getElapsedMillis());
            } else {
                reportFailure();
            }
        } catch (IOException ex) {
            reportFailure();
        }
        return content;
    }

    public long getElapsedMillis() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    public HttpDownloader createDownloader() {
        return new HttpDownloader();
    }

    public void reportFailure() {
        // Both failure paths report the same AUTHORITY_ERROR type as the reason.
        trackFailure((int) getElapsedMillis(), String.valueOf(AdError.AUTHORITY_ERROR.getErrorType()));
    }

    public void trackRequest() {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.AA_CONTENT_FEED_FETCH_REQUEST);
        analytics.dispatch();
    }

    public void trackSuccess(int elapsedMillis) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.AA_CONTENT_FEED_FETCH_SUCCESS);
        analytics.setCount(elapsedMillis);
        analytics.dispatch();
    }

    public void trackFailure(int elapsedMillis, String reason) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.AA_CONTENT_FEED_FETCH_FAILED);
        analytics.setCount(elapsedMillis);
        analytics.setErrorReason(reason);
        analytics.dispatch();
    }

    public OperationalContentFeedAnalytics createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction action) {
        return new OperationalContentFeedAnalytics(action);
    }


}
