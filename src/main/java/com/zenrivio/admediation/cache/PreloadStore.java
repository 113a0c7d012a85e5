/*
 * Keeps, for each placement id, at most one PreloadEntry in a single process-wide instance reached
 * through getInstance. Each public method locks that instance, so each call is atomic, but a
 * contains followed by a get is two separate locked steps that another thread can interleave with.
 * put replaces any entry already held for the same placement, and remove drops it. PreloadEntry is
 * an inner, non-static class, so a new one is made through an existing store, e.g.
 * PreloadStore.getInstance().new PreloadEntry().
 */
package com.zenrivio.admediation.cache;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds, per placement, the one result of a preload (an ad or an error) until AdLoader hands it
 * out.
 */
public class PreloadStore {
    private static final PreloadStore instance = new PreloadStore();
    /**
     * HashMap also accepts a null placement id, so null acts as an ordinary key here.
     */
    private final Map<String, PreloadEntry> entries = new HashMap<>();

    private PreloadStore() {
    }

    public static PreloadStore getInstance() {
        return instance;
    }

    public synchronized boolean contains(String placementId) {
        return entries.containsKey(placementId);
    }

    public synchronized PreloadEntry get(String placementId) {
        return entries.get(placementId);
    }

    public synchronized void put(String placementId, PreloadEntry entry) {
        entries.put(placementId, entry);
    }

    public synchronized void remove(String placementId) {
        entries.remove(placementId);
    }

    /**
     * The result of one preload and when it was stored.
     */
    public class PreloadEntry {
        /**
         * Setting the ad does not clear the error, nor the reverse, so an entry can hold both at
         * once.
         */
        private Ad ad;
        private AdError error;
        /**
         * Stays 0 until setTimestamp is called.
         */
        private long timestamp;

        public Ad getAd() {
            return ad;
        }

        public void setAd(Ad ad) {
            this.ad = ad;
        }

        public AdError getError() {
            return error;
        }

        public void setError(AdError error) {
            this.error = error;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
