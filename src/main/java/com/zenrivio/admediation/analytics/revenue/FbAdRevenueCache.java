/*
 * Reads per-ad revenue figures from an object stored through AdUtils under one key per country,
 * and looks up a single ad's value in it.
 */
package com.zenrivio.admediation.analytics.revenue;

import android.content.Context;

import com.zenrivio.admediation.utils.AdUtils;

import java.util.HashMap;

public class FbAdRevenueCache {

    private final Context context;

    public FbAdRevenueCache(Context context){
        this.context = context;
    }

    /**
     * The ad key must contain an underscore; the segment after the first one is the map key, e.g.
     * "x_123_y" looks up "123".
     */
    public String lookupRevenue(String adKey, String country){
        String[] adKeyParts = adKey.split("_");
        HashMap<String, String> revenueMap = loadRevenueMap(country);
        return revenueMap.get(adKeyParts[1]);
    }

    public HashMap<String, String> loadRevenueMap(String country)  {
        Object map = readCachedValue(country);
        // Anything other than a HashMap, including nothing stored, yields an empty map, so
        // lookupRevenue then returns null.
        if (map instanceof HashMap) {
            return (HashMap<String, String>)map;
        }
        return new HashMap<>();
    }

    public Object readCachedValue(String country) {
        return AdUtils.loadObject(context, "FB_ADS_REVENUE_FOR_" + country);
    }
}
