package com.elmetor.analytics.framework;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.enrich.IEnrichmentItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects key-value data and enrichment requests, then broadcasts them once on finish.
 */
public abstract class Tracker implements ITrackingItem, IEnrichmentItem {

    protected Context mContext = null;
    protected final Map<String, Set<String>> enrichmentData = new HashMap<String, Set<String>>();
    private final Map<String, String> store = new HashMap<String, String>();
    private boolean isEnabled = true;
    private final EnrichmentManager enrichmentManager;

    protected Tracker() {
        // The enricher is captured when the tracker is constructed, so a tracker built before
        // initialize never enriches.
        enrichmentManager = getEnricher();
    }

    @Deprecated
    protected Tracker(Context context) {
        mContext = context;
        enrichmentManager = getEnricher();
    }

    protected EnrichmentManager getEnricher() {
        return AnalyticsContext.getContext().getEnrichmentManager();
    }

    @Override
    public Map<String, String> getData() {
        return store;
    }

    /**
     * Signals the completion of data. Call this method to inform the SDK
     * that data is ready to be handed over to the telemetry sinks.
     *
     * @return true if the tracker was finished, false if it was already finished
     * or its store is empty
     */
    public boolean finish() {
        boolean result = false;
        // Once a tracker has finished successfully it is disabled, and later calls return false.
        if (isEnabled) {
            AnalyticsContext context = AnalyticsContext.getContext();

            // When analytics is disabled, the tracker is still marked finished and returns true
            // without sending anything.
            if (context.isEnable()) {
                enrichData();

                // An empty store returns false and leaves the tracker enabled, so it can be filled
                // and finished again.
                if (store.size() > 0) {

                    // This fails with a NullPointerException if initialize has not run, because
                    // the broadcaster is null.
                    context.getBroadcaster().broadcast(this);
                } else {
                    // Tracker has an empty store, do nothing
                    return result;
                }
            }

            isEnabled = false;
            result = true;
        }

        return result;
    }

    private void enrichData() {
        if (enrichmentManager != null && enrichmentData != null && enrichmentData.size() > 0) {
            enrichmentManager.enrich(this);
        }
    }

    /**
     * Adds a key, value pair to the tracker's data store for future
     * use.
     *
     * @param key   The key to be stored.
     * @param value The value to be stored.
     * @return Tracker. This can be used to concatenate multiple {@link #add}
     * methods in one statement.
     */
    protected Tracker add(String key, String value) {
        // Empty keys and null values are ignored, but an empty value is stored.
        if (!TextUtils.isEmpty(key) && value != null)
            store.put(key, value);
        return this;
    }

    protected Tracker add(Map<String, String> nv) {

        // Unlike the single-pair add, this copies entries without filtering null or empty keys and
        // values.
        store.putAll(nv);
        return this;
    }


    @Override
    public Set<String> getEnrichmentData(String enricherName) {
        // Creates an empty set on first access, so a read also registers the enricher name.
        if (!enrichmentData.containsKey(enricherName))
            enrichmentData.put(enricherName, new HashSet<String>());

        return enrichmentData.get(enricherName);
    }
}
