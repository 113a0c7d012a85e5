/*
 * Fetches a news feed on whatever thread calls run, parses its articles into DiscoverypageData
 * items, caches them and hands them to a DiscoveryDataCallback. run records the start time and
 * sends a request event, then fetchFeed downloads and reads the text and parseArticles builds the
 * list. deliverResult then sends a success or failure analytics event carrying the elapsed
 * milliseconds. A missing stream, empty text, an empty article list or an unset callback each end
 * as a failure event with no callback. During parsing the source field is replaced by the feed's
 * own source name, and the cache key, later events and the callback use that value.
 */
package com.zenrivio.admediation.content;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.analytics.OperationalContentFeedAnalytics;
import com.zenrivio.admediation.dataManager.DiscoveryDataCallback;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.HttpDownloader;
import com.zenrivio.android.b.LogFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedFetcher implements Runnable {
    private final String tag = NewsFeedFetcher.class.getSimpleName();
    private final String url;
    private final Context context;
    /**
     * Starts as the constructor value, which the request event uses; parseArticles overwrites it
     * with the feed's "source" field.
     */
    private String source;
    /**
     * Set at the start of run; deliverResult measures the elapsed time from it.
     */
    private long startTimeMillis;

    private DiscoveryDataCallback repository;

    public NewsFeedFetcher(Context context, String url, String source) {
        this.context = context;
        this.url = url;
        this.source = source;
    }

    public void setRepository(DiscoveryDataCallback repository) {
        this.repository = repository;
    }

    protected void fetchFeed() {

        InputStream is = getDownloader().openStream(url);
        if (is == null) {
            deliverResult((ArrayList<DiscoverypageData>) null);
            return;
        }

        String text = readStream(is);

        if (text==null||text.isEmpty()) {
            deliverResult((ArrayList<DiscoverypageData>) null);
            return;
        }

        ArrayList<DiscoverypageData> articleList = parseArticles(text);

        // A non-empty list is saved with AdUtils under the source name before it is delivered. An
        // empty list, including one left by a parse that failed before any article, is reported as
        // a failure.
        if (articleList.size()!=0) {
            AdUtils.saveObject(context, articleList, source);
            deliverResult(articleList);
        } else {
            deliverResult((ArrayList<DiscoverypageData>) null);
        }

        try {
            is.close();
        } catch (IOException e) {
            LogFacade.logInfo(tag, "Exception in getDiscoverDataFromServer :" + e.getMessage());
        }
    }

    /**
     * Returns null when reading fails, and fetchFeed treats that like empty text.
     */
    public String readStream(InputStream stream) {
        String newsFeed = null;
        try {
           newsFeed = getDownloader().readText(stream);
        } catch (IOException e) {
            LogFacade.logInfo(tag, "Exception : " + e.getMessage());
        }
        return newsFeed;
    }

    /**
     * A JSONException stops parsing but keeps the articles already added. A missing "articles" or
     * "source" field, or any missing field in an article, ends parsing at that point.
     */
    protected ArrayList<DiscoverypageData> parseArticles(String newsFeed) {

        ArrayList<DiscoverypageData> articleList = new ArrayList<>();

        try {
            JSONObject rootObject = new JSONObject(newsFeed);

            JSONArray result = rootObject.getJSONArray("articles");
            source = rootObject.getString("source");

            ArrayList<String> uniqueArticle = new ArrayList<>();

            for (int i = 0; i < result.length(); i++) {

                JSONObject jsonObject = result.getJSONObject(i);
                String title = jsonObject.getString("title");

                // An entry is skipped here only when its image URL was already seen and its title
                // is empty; otherwise its image URL is recorded.
                if (uniqueArticle.contains(jsonObject.getString("urlToImage")) && TextUtils.isEmpty(title))
                    continue;

                uniqueArticle.add(jsonObject.getString("urlToImage"));

                DiscoverypageData data = new DiscoverypageData();
                data.itemType = 0;

                data.title = title;
                data.subTitle = jsonObject.getString("description");
                data.url = jsonObject.getString("url");
                data.url = data.url.trim();
                data.urlToImage = jsonObject.getString("urlToImage");
                data.SourceId = source;

                // Entries with an empty title are left out of the list, though their image URL
                // stays recorded.
                if(data.title != null && !data.title.isEmpty())
                    articleList.add(data);
            }
        } catch (JSONException ex) {
            LogFacade.logVerbose(tag,"exception" + ex.getMessage());
        }

        return articleList;
    }

    public HttpDownloader getDownloader() {
        return new HttpDownloader();
    }

    /**
     * Only a non-null list together with a set callback counts as success, and the callback runs
     * after the success event.
     */
    protected void deliverResult(ArrayList<DiscoverypageData> data) {

        if (repository == null || data==null) {

            long elapsedTime = System.currentTimeMillis()-startTimeMillis;
            // Clamped so that a clock set backwards during the fetch reports 0 rather than a
            // negative duration; a start of 10,000 and an end of 10,450 report 450.
            if(elapsedTime < 0) {
                elapsedTime = 0;
            }
            trackFetchFailure(elapsedTime,  String.valueOf(AdError.NEW_API_ERROR.getErrorType()));
            return;
        }

        long elapsedTime = System.currentTimeMillis()-startTimeMillis;
        if(elapsedTime < 0) {
            elapsedTime = 0;
        }
        trackFetchSuccess(elapsedTime);

        repository.onDataLoaded(data, source);
    }

    @Override
    public void run() {

        startTimeMillis = System.currentTimeMillis();
        trackFetchRequest();
        fetchFeed();
    }

    private void trackFetchRequest() {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.NEWSAPI_CONTENTFEED_FETCH_REQUEST);
        analytics.setSourceName(source);
        analytics.dispatch();
    }


    public void trackFetchSuccess(long duration) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.NEWSAPI_CONTENTFEED_FETCH_SUCCESS);
        analytics.setSourceName(source);
        analytics.setCount((int) duration);
        analytics.dispatch();
    }

    public void trackFetchFailure(long duration, String failureCode) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.NEWSAPI_CONTENTFEED_FETCH_FAILED);
        analytics.setSourceName(source);
        analytics.setErrorReason(failureCode);
        analytics.setCount((int) duration);
        analytics.dispatch();
    }

    public OperationalContentFeedAnalytics createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction action) {
        return new OperationalContentFeedAnalytics(action);
    }

}
