/*
 * Keeps a per-placement in-memory pool of ads topped up to a configured limit by loading the
 * shortfall one ad at a time. requestFill captures the app context and stores, compares the limit
 * from OfferConfigStore with the unexpired count in MemoryAdStore, and queues one entry per
 * missing ad before starting the loop on a new thread. Each load result, loaded or failed, comes
 * back through the listener methods and calls processQueue again, so requests run one after
 * another until the queue is empty and fillInProgress drops to false. All of this queue and flag
 * state is guarded by the instance lock.
 */
package com.zenrivio.admediation.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdNetworkHandler;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.b.LogFacade;

import java.util.ArrayList;

public class AdCacheManager implements AdNetworkHandler.NetworkListener {
    @SuppressLint("StaticFieldLeak")
    private static AdCacheManager instance = new AdCacheManager();
    private final String logTag = getClass().getName();
    private Context context;
    /**
     * Holds one placement id per ad still to load; duplicates are intended, so three entries of
     * "p1" mean three loads for "p1".
     */
    private ArrayList<String> pendingRequests = new ArrayList<>();
    /**
     * True while the load chain is running; it keeps requestFill from starting a second chain.
     */
    private boolean fillInProgress = false;
    private OfferConfigStore persistentStore;
    private MemoryAdStore memoryStore;

    private AdCacheManager() {
    }


    public static AdCacheManager getInstance(){
        return instance;
    }

    @Override
    public synchronized void onAdLoaded(Ad ad) {
        // The load time stamped here is what MemoryAdStore measures age and expiry against.
        ad.setElapsedTime(System.currentTimeMillis());
        getMemoryStore().putAd(ad.getPlacementId() ,ad);
        if (LogFacade.isLoggable(logTag, Log.DEBUG)){
            LogFacade.logInfo(logTag + ">>>>>" , " >>>>> Saving Ad in the cache with pid: " + ad.getPlacementId());
        }

        if (pendingRequests.size() > 0){
            // Drops the head entry, which is the one processQueue was loading, whatever placement
            // the loaded ad has.
            pendingRequests.remove(0);
        }

        processQueue();
    }

    @Override
    public synchronized void onAdFailed(String placementId, AdError error) {
        // Drops every queued entry for the failed placement so the chain moves on instead of
        // retrying it.
        while (pendingRequests.contains(placementId)){
            pendingRequests.remove(placementId);
        }

        if (LogFacade.isLoggable(logTag, Log.DEBUG)){
            LogFacade.logInfo(logTag + ">>>>>" , ">>>> received error while caching ads with Pid: " + placementId);
        }

        processQueue();
    }

    public synchronized void requestFill(String placementId) {
        // processQueue loads with this context, so requestFill must run before the chain starts.
        this.context = ConfigurationHolder.getAppContext();
        this.persistentStore = getPersistentStore(context);
        this.memoryStore = getMemoryStore();

        int persistentCount = countPersistentAds(persistentStore , placementId);
        int memoryCount = countMemoryAds(memoryStore, placementId);

        // A placement that is already queued is skipped, so repeated calls while a fill runs do
        // not add more entries.
        if (persistentCount != memoryCount && !pendingRequests.contains(placementId)){
            // For example, a limit of 3 with 1 cached ad queues 2 loads; if more ads are cached
            // than the limit, the count is negative and nothing is queued.
            int requestCount = persistentCount -  memoryCount;

            for (int i = 0; i < requestCount; i++){
                pendingRequests.add(placementId);
            }

            if (!fillInProgress){
                fillInProgress = true;
                startFillThread();
            }
        }
    }

    public synchronized void processQueue(){
        if (pendingRequests.size() == 0){
            fillInProgress = false;
        }else {
            // A new fetcher is made for each request, and it reports back to this manager; the 3
            // is passed through as the count for the load.
            AdStoreSelector fetcher = createAdFetcher(context);

            fetcher.setListener(this);
            fetcher.loadAd(pendingRequests.get(0), 3);
        }

    }

    public AdStoreSelector createAdFetcher(Context context){
        return new AdStoreSelector(context);
    }

    /**
     * Runs the first processQueue off the caller's thread; later steps continue from the fetcher's
     * callbacks.
     */
    public void startFillThread(){
        Thread thread  = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is already set by requestFill before the thread starts, so a later
                // requestFill does not start a second thread.
                synchronized (AdCacheManager.this) {
                    fillInProgress = true;
                    processQueue();
                }
            }
        });

        thread.start();
    }

    public int countMemoryAds(MemoryAdStore store, String placemetId){
        return store.countAds(placemetId);
    }

    /**
     * Returns the configured cache limit for the placement, which serves as the target count.
     */
    public int countPersistentAds(OfferConfigStore persistentStore, String placemetId){
        return persistentStore.getFbAdCacheLimit(placemetId );
    }


    public MemoryAdStore getMemoryStore(){
        if (memoryStore == null){
            memoryStore  = new MemoryAdStore();
        }
        return memoryStore;
    }

    public OfferConfigStore getPersistentStore(Context context){
        if (persistentStore == null){
            persistentStore = new OfferConfigStore(context);
        }
        return persistentStore;
    }

    /**
     * Removes and returns the oldest unexpired ad for the placement, or null when none is left.
     */
    public Ad pollCachedAd(String pid){
        return getMemoryStore().pollAd(pid);
    }
}
