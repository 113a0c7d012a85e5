/*
 * Loads one ad for a placement through an AdNetworkHandler, adding a timeout, a preload store and
 * a fallback to AdCacheManager's memory cache. Each load call first checks PreloadStore and serves
 * a stored ad or error from it; otherwise it forwards the request, registers itself as the
 * handler's listener and posts a TimeoutRunnable on a shared main-looper handler. The result then
 * comes back through onAdLoaded, onAdFailed or handleTimeout; the first two cancel the pending
 * timeout. When the preloading flag is set, results are saved to PreloadStore instead of being
 * sent to the listener. A directly delivered ad also starts a cache refill for its placement.
 */
package com.zenrivio.admediation.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdNetworkHandler;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.b.LogFacade;

public class AdLoader implements AdNetworkHandler, AdNetworkHandler.NetworkListener {
    /**
     * Static and created once, so every timeout is posted to and removed from the same handler.
     */
    static Handler timeoutHandler = null;
    private final String logTag = AdLoader.class.getSimpleName();
    private AdNetworkHandler adStore;
	private NetworkListener listener;
	private AdCacheManager cacheManager;
	/**
	 * Holds only the most recent timeout task, which is the one onAdLoaded and onAdFailed cancel.
	 */
	private TimeoutRunnable timeoutTask;
    private Context context;
    /**
     * Decides whether results go to PreloadStore or to the listener; each load method clears it
     * before it starts.
     */
    private boolean preloading = false;

    public AdLoader(Context context) {
        this.context = context;
        adStore  = getAdStore();
        cacheManager = getCacheManager();
    }

    public AdCacheManager getCacheManager(){
        if (cacheManager == null){
            cacheManager = AdCacheManager.getInstance();
        }
        return cacheManager;
    }

    @Override
    public void loadAd(String placementId, int counts) {
        preloading = false;

        // A preload entry, whether an ad or an error, answers the request at once and no network
        // request or timeout is made.
        if (isPreloaded(placementId)){
            fetchAd(context, placementId);
        }else {
            AdNetworkHandler adStore = getAdStore();
            if (adStore != null){
                adStore.loadAd(placementId, counts);
                // The listener is set on the underlying handler on every call, so this loader
                // receives its results.
                adStore.setListener(this);
            }
            // The timeout length comes from the "timeout_period" configuration value, read as
            // milliseconds by postDelayed.
            scheduleTimeout(getTimeoutPeriod(), placementId);
        }
    }

    @Override
    public void loadAdWithFlag(String placementId, int counts, boolean isEnabledTestMode) {
        preloading = false;

        if (isPreloaded(placementId)){
            fetchAd(context, placementId);
        }else {
            AdNetworkHandler adStore = getAdStore();
            if (adStore != null){
                adStore.loadAdWithFlag(placementId,counts, isEnabledTestMode);
                adStore.setListener(this);
            }
            scheduleTimeout(getTimeoutPeriod(), placementId);
        }
    }

    /**
     * Follows the same preload-or-forward path as loadAd, but forwards the show call to the
     * underlying handler.
     */
    @Override
    public void show(Ad ad,boolean test) {
        preloading = false;

        if (isPreloaded(ad.getPlacementId())){
            fetchAd(context, ad.getPlacementId());
        }else {
            AdNetworkHandler adStore = getAdStore();
            if (adStore != null){
                adStore.show(ad ,test);
                adStore.setListener(this);
            }
            scheduleTimeout(getTimeoutPeriod(), ad.getPlacementId());
        }
    }


    public void fetchAd(Context context, String placementId){
        // With no network the preload entry is overwritten with NETWORK_ERROR and then delivered
        // from the preload store.
        if (!AdUtils.isNetworkAvailable(context)){
            storePreloadError(placementId, AdError.NETWORK_ERROR);
            fetchFromPreload(placementId);
        }else {
           fetchFromPreload(placementId);
        }
    }

    public boolean isPreloaded(String placementId){
        return PreloadStore.getInstance().contains(placementId );
    }
    /**
     * Assumes isPreloaded was true for this placement, since the entry is used without a null
     * check.
     */
    public void fetchFromPreload(String placementId){
        PreloadStore.PreloadEntry data = PreloadStore.getInstance().get(placementId );
        Ad ad = data.getAd();

        // The ad goes through onAdLoaded, so outside preloading it reaches the listener and
        // triggers a cache refill like a network result.
        if (ad != null){
            if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                LogFacade.logInfo(logTag , " preload ad fetching from preload store ");
            }
            onAdLoaded(ad);
        }else if (data.getError() != null){
            // On a stored network error, fall back to a cached ad if one is available
            if (data.getError().getErrorType() == AdError.NETWORK_ERROR.getErrorType()){
                Ad cachedAd = getCacheManager().pollCachedAd(placementId);
                if (cachedAd != null){
                    onAdLoaded(cachedAd);
                    // The entry is removed here too because this early return skips the removal at
                    // the end of the method.
                    PreloadStore.getInstance().remove(placementId);
                    return;
                }
            }

            if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                LogFacade.logInfo(logTag , " preload ad error fetching from preload store ");
            }
            // If the stored error was a network error, onAdFailed reports it directly, so the
            // cache is not polled a second time.
            onAdFailed(placementId, data.getError());
        }

        // Each preload entry is used once, so the next request for this placement goes to the
        // network.
        PreloadStore.getInstance().remove(placementId);
    }

	public void handleTimeout(String pid){
        AdNetworkHandler adHandler = getAdStore();

        // During preloading, a timeout is stored as an OPERATION_TIMED_OUT preload entry instead
        // of being reported.
        if (preloading == true){
            if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                LogFacade.logInfo(logTag + ">>>>>", "Timeout occured while loading preload Ad. Saving timeout error in Preload");
            }
            storePreloadError(pid, AdError.OPERATION_TIMED_OUT);

        }else {
            // Detaching the listener stops a late network result from reaching this loader after
            // the caller has already had an answer.
            adHandler.setListener(null);
            // A cached ad, if one exists, answers the timed-out request in place of an error.
            Ad ad = getCacheManager().pollCachedAd(pid);
            if (ad == null){
                if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                    LogFacade.logInfo(logTag + ">>>>>", "Timeout occurred while loading ad. Returning Error as No Cached Ads available");
                }
                if (listener != null) {
                    listener.onAdFailed(pid, AdError.OPERATION_TIMED_OUT);
                }
            }else {
                //Timeout and got an ad from the cache
                if (listener != null) {
                    if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                        LogFacade.logInfo(logTag + ">>>>>", "Timeout occurred while loading ad. Returning Ads from Cache");
                    }
                    listener.onAdLoaded(ad);
                }
            }
        }
	}

    public Handler getHandler(String pid) {
        // One handler is made and then reused; pid is not used.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler(Looper.getMainLooper());
        }
        return timeoutHandler;
    }

    /**
     * The task is kept in timeoutTask before it is posted, so a later result can cancel exactly
     * this task.
     */
    public void scheduleTimeout(long period, String pid) {
        TimeoutRunnable task = prepareTimeoutTask(pid);
        Handler handler = getHandler(pid);
        handler.postDelayed(task, period);
    }

    public TimeoutRunnable prepareTimeoutTask(String pid) {
        timeoutTask = newTimeoutTask();
        timeoutTask.setPlacementId(pid);
        return timeoutTask;
    }

    /**
     * The null check is on the local variable, so every call returns a fresh TimeoutRunnable.
     */
    public TimeoutRunnable newTimeoutTask() {
        TimeoutRunnable timeoutTask = null;
        if (timeoutTask == null) {
            timeoutTask = new TimeoutRunnable();
        }
        return timeoutTask;
    }

   public long getTimeoutPeriod(){
	    return ConfigurationHolder.getRepository().getLong("timeout_period");
   }

    public AdNetworkHandler getAdStore() {
        if (adStore == null){
            // Built lazily with this loader's context; the 0 is passed through to AdStoreSelector
            // unchanged.
            adStore = new AdStoreSelector(context, 0);
        }
        return adStore;
    }

    class TimeoutRunnable implements Runnable{
    	/**
    	 * The placement id starts empty and is set by prepareTimeoutTask before the task is
    	 * posted.
    	 */
    	String placementId = "";
    	public void setPlacementId(String pid){
             this.placementId = pid;
    	}
    	
		@Override
		public void run() {
			handleTimeout(placementId);
		}
    }


	@Override
	public void setListener(NetworkListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAdLoaded(Ad ad) {
        cacheManager = getCacheManager();
		// Cancels the pending timeout so handleTimeout does not answer a request that has already
		// finished; the handler is null when no timeout was ever scheduled.
		if(timeoutHandler != null){
			timeoutHandler.removeCallbacks(timeoutTask);
		}

		if (preloading == true){
            if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                LogFacade.logInfo(logTag , " preload ad storing in to  preload store  placement Id: " + ad.getPlacementId());
                LogFacade.logInfo(logTag + ">>>>>", "Ad Receved for Preload. SAvin AD in Preload");
            }

            storePreloadedAd(ad);

		}else {
            if (listener != null) {
                if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                    LogFacade.logInfo(logTag + ">>>>>", "Returning Ad received from Facebook. No Cache, No Preload. Direct Ad from facebook");
                }
                listener.onAdLoaded(ad);
            }
            // After a direct network ad, the cache for that placement is topped back up toward its
            // limit.
            cacheManager.requestFill(ad.getPlacementId());
		}
	}

	@Override
	public void onAdFailed(String placementId, AdError error) {
		if (timeoutHandler != null){
			timeoutHandler.removeCallbacks(timeoutTask);
		}

		if (preloading == true ){

            if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                LogFacade.logInfo(logTag , " preload  aderror   storing in to  preload store  placement Id: " + placementId);
            }

            if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                LogFacade.logInfo(logTag + ">>>>>", "Error received for Preload Ad request. Saving error in Preload Ad");
            }
            storePreloadError(placementId, error);

        }else {
            // A network error is sent to the listener straight away, without checking the cache;
            // any other error first tries a cached ad.
            if (error.getErrorType() == AdError.NETWORK_ERROR.getErrorType()){
                if (listener != null){
                    if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                        LogFacade.logInfo(logTag + ">>>>>", "No Network available, So returning error");
                    }
                    listener.onAdFailed(placementId, error);
                }
            }else {
                Ad ad = getCacheManager().pollCachedAd(placementId);
                if (ad == null){
                    if (listener != null){
                        if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                            LogFacade.logInfo(logTag + ">>>>>", "No Cached Ad Available in cache, so returning Error");
                        }
                        listener.onAdFailed(placementId, error);
                    }
                }else {
                    if (listener != null){
                        if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                            LogFacade.logInfo(logTag + ">>>>>", "Picked an Ad from cache");
                        }
                        listener.onAdLoaded(ad);
                    }
                }
            }
        }
	}

	public void storePreloadedAd(Ad ad){
        if (LogFacade.isLoggable(logTag, Log.DEBUG)){
            LogFacade.logInfo(logTag + ">>>>>", "Preload: Storing Ad for Preload");
        }
        // A new entry holds the ad, a null error and the current time, and is stored under the
        // ad's own placement id.
        PreloadStore.PreloadEntry preloadEntry = PreloadStore.getInstance().new PreloadEntry();
        preloadEntry.setAd(ad);
        preloadEntry.setError((AdError) null);
        preloadEntry.setTimestamp(System.currentTimeMillis());
        PreloadStore.getInstance().put(ad.getPlacementId(),preloadEntry);
    }

	public void storePreloadError(String placementId, AdError error){
        if (LogFacade.isLoggable(logTag, Log.DEBUG)){
            LogFacade.logInfo(logTag + ">>>>>", "Preload: Storing Error for Preload");
        }
        // The error entry holds a null ad, which is how fetchFromPreload tells it apart from a
        // stored ad.
        PreloadStore.PreloadEntry preloadError = PreloadStore.getInstance().new PreloadEntry();
        preloadError.setAd((Ad)null);
        preloadError.setError(error );
        preloadError.setTimestamp(System.currentTimeMillis());
        PreloadStore.getInstance().put(placementId, preloadError);
    }
}
