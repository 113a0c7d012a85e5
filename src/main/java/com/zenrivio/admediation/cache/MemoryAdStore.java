/*
 * Keeps ads in memory as per-placement lists in arrival order and drops any whose age has reached
 * the configured expiry. Age is the current time minus the time set on the ad when it was loaded,
 * and the expiry and threshold come from the configuration repository as milliseconds. pollAd and
 * putAd prune the stored lists, while countAds prunes a copy against a shorter limit.
 */
package com.zenrivio.admediation.cache;

import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.b.LogFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemoryAdStore {
    private final String logTag = MemoryAdStore.class.getSimpleName();
    private final String thresholdKey = "ads_expiration_threshold";
    private final String expirationKey = "fb_ad_expiration_time";
    /**
     * Each list keeps arrival order because putAd appends, so index 0 is always the oldest ad in
     * the list.
     */
    private Map<String, ArrayList<Ad>> adsByPlacement = new HashMap<>();

    protected MemoryAdStore(){

    }

    /**
     * Prunes expired ads and then removes and returns the oldest one; it returns null when the
     * placement is unknown or nothing unexpired is left.
     */
    public Ad pollAd(String placementId){
        Ad ad ;
        ArrayList<Ad> adsList = adsByPlacement.get(placementId);
        if (adsList != null){
            removeExpired(adsList, getConfigValue(expirationKey));

            if (!adsList.isEmpty()){
                ad = adsList.get(0);
                adsList.remove(ad);
                return ad;
            }

        }
        return null;
    }

    public void putAd(String placementId, Ad ad){
        if (LogFacade.isLoggable(logTag, Log.DEBUG)){
            LogFacade.logInfo(logTag , " placemnet id " + placementId + " ad ");
        }

        ArrayList<Ad> adsList  = adsByPlacement.get(placementId);
        if (adsList == null){
            adsList = new ArrayList<Ad>();
        }

        // Pruning before the append keeps expired ads from piling up in lists that are written to
        // but not polled.
        removeExpired(adsList, getConfigValue(expirationKey));
        adsList.add(ad);
        adsByPlacement.put(placementId, adsList);
    }

    public int countAds(String placementId){
        int count = 0;
        // A null or unknown placement counts as 0.
        if (placementId != null && adsByPlacement.get(placementId) != null){
            // Count on a copy so ads close to expiry are only excluded, not dropped
            ArrayList<Ad> adsList = new ArrayList<>();
            adsList.addAll(adsByPlacement.get(placementId));
            // For example, with an expiry of 3600000 and a threshold of 600000, ads 3000000 ms or
            // older are left out of the count; if the threshold reaches the expiry, the count is
            // 0.
            removeExpired(adsList, getConfigValue(expirationKey) - getConfigValue(thresholdKey));

            if (LogFacade.isLoggable(logTag, Log.DEBUG)){
                LogFacade.logInfo(logTag ,  "cached ads count  "  +  adsList.size() );
            }

            count = adsList.size();
        }
        return count;
    }

    /**
     * Removes in place every ad whose age is at or beyond expirationTime, so a limit of 0 or less
     * empties the list.
     */
    private void removeExpired(ArrayList<Ad> adsList, long expirationTime){
        for (int i = 0; i < adsList.size();i++){
            long timeSpent = System.currentTimeMillis() - adsList.get(i).getElapsedTime();
            if (timeSpent >= expirationTime){
                adsList.remove(adsList.get(i));
                // Removing shifts later ads down one place, so the index steps back to check the
                // ad that moved into slot i.
                i--;
            }
        }
    }

    public long getConfigValue(String propertyName){
        return ConfigurationHolder.getRepository().getLong(propertyName);
    }
}
