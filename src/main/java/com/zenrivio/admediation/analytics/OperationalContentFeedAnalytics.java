/*
 * Records the fetch lifecycle of two content-feed sources as Track events in the Content Feed
 * category, covering request, success and failure for each source. The constructor fixes the
 * action, the setters supply the source name, error reason and count, and dispatch maps each of
 * the six actions to its own track method. Request events use a fixed Scheduled trigger and carry
 * no count. Success and failure events send count as the value, and failure events add the error
 * reason as label1. No exception handling is present, so Track errors reach the caller.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class OperationalContentFeedAnalytics {


    public enum OperationalContentFeedAnalyticsAction {
        NEWSAPI_CONTENTFEED_FETCH_REQUEST,
        NEWSAPI_CONTENTFEED_FETCH_SUCCESS,
        NEWSAPI_CONTENTFEED_FETCH_FAILED,
        AA_CONTENT_FEED_FETCH_REQUEST,
        AA_CONTENT_FEED_FETCH_SUCCESS,
        AA_CONTENT_FEED_FETCH_FAILED
    }

    private OperationalContentFeedAnalyticsAction action;

    /**
     * Read only by the three NewsApi events, as label3; the three Aa events put a constant string
     * in label3 instead, so this setter does not affect them.
     */
    private String sourceName;
    private String feedTopic;
    /**
     * Sent unchanged as the event value by the success and failure events; the request events do
     * not read it.
     */
    private int count;
    /**
     * Read only by the two failure events, as label1.
     */
    private String errorReason;

    public OperationalContentFeedAnalytics(OperationalContentFeedAnalyticsAction action) { this.action = action; }

    public void setSourceName(String sourceName) { this.sourceName = sourceName; }

    public void setErrorReason(String errorReason) { this.errorReason = errorReason; }

    public void setCount(int count) { this.count = count; }

    /**
     * Each action maps to exactly one track method, and the switch has no default case, so a new
     * enum constant without a matching case makes dispatch do nothing.
     */
    public void dispatch() {
        switch (this.action) {
            case NEWSAPI_CONTENTFEED_FETCH_REQUEST:
                trackNewsApiRequest();
                break;

            case NEWSAPI_CONTENTFEED_FETCH_SUCCESS:
                trackNewsApiSuccess();
                break;

            case NEWSAPI_CONTENTFEED_FETCH_FAILED:
                trackNewsApiFailed();
                break;

            case AA_CONTENT_FEED_FETCH_REQUEST:
                trackAaRequest();
                break;

            case AA_CONTENT_FEED_FETCH_SUCCESS:
                trackAaSuccess();
                break;

            case AA_CONTENT_FEED_FETCH_FAILED:
                trackAaFailed();
                break;
        }
    }

    /**
     * The trigger is a fixed string rather than a field, and no value is attached; count goes only
     * on the outcome events.
     */
    private void trackNewsApiRequest() {
        Track
            .event("news_api_content_feed_fetch")
            .category("Content Feed")
            .action("Fetch")
            .label("News API")
            .trigger("Scheduled")
            .label2(this.feedTopic)
            .label3(this.sourceName)
            .interactive(false)
            .feature("Monetization")
            .finish();
    }

    /**
     * Failure events still send count as the value, so a count can be reported alongside the error
     * reason.
     */
    private void trackNewsApiFailed() {
        Track
           .event("news_api_content_feed_fetch_failed")
           .value(this.count)
           .category("Content Feed")
           .action("Fetch Failed")
           .label("News API")
           .label1(this.errorReason)
           .label2(this.feedTopic)
           .label3(this.sourceName)
           .interactive(false)
           .feature("Monetization")
           .finish();
    }

    private void trackNewsApiSuccess() {
        Track
            .event("news_api_content_feed_fetch_success")
            .value(this.count)
            .category("Content Feed")
            .action("Fetch Successful")
            .label("News API")
            .label2(this.feedTopic)
            .label3(this.sourceName)
            .interactive(false)
            .feature("Monetization")
            .finish();
    }
    /**
     * Mirrors trackNewsApiRequest but fills label and label3 with constants instead of sourceName.
     */
    private void trackAaRequest() {
        Track
                .event("android_authority_content_feed_fetch")
                .category("Content Feed")
                .action("Fetch")
                .label("Android Authority")
                .trigger("Scheduled")
                .label2(this.feedTopic)
                .label3("Android Authority")
                .interactive(false)
                .feature("Monetization")
                .finish();
    }

    private void trackAaSuccess() {
        Track
                .event("android_authority_content_feed_fetch_success")
                .value(this.count)
                .category("Content Feed")
                .action("Fetch Successful")
                .label("Android Authority")
                .label2(this.feedTopic)
                .label3("Android Authority")
                .interactive(false)
                .feature("Monetization")
                .finish();
    }

    private void trackAaFailed() {
        Track
                .event("android_authority_content_feed_fetch_failed")
                .value(this.count)
                .category("Content Feed")
                .action("Fetch Failed")
                .label("Android Authority")
                .label1(this.errorReason)
                .label2(this.feedTopic)
                .label3("Android Authority")
                .interactive(false)
                .feature("Monetization")
                .finish();
    }
}
