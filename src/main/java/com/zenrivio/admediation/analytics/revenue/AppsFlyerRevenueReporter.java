/*
 * Reports an ad impression to the AppsFlyer SDK through reflection and attaches a revenue value
 * for that impression. trackAdImpression builds the event's parameter map, using the SDK's own
 * constant names as keys, and takes the revenue entry from getRevenueAmount. getRevenueAmount
 * looks up a value for the ad and the device's country in an FbAdRevenueCache and divides it by
 * 1000. The event is sent through AppsFlyerLib.getInstance().trackEvent. If an SDK class, field or
 * method cannot be found or invoked, the exception is caught and no event is sent.
 */
package com.zenrivio.admediation.analytics.revenue;

import com.zenrivio.resources.ResourceIds;
import android.content.Context;
import android.util.Log;

import com.zenrivio.android.b.LogFacade;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerRevenueReporter {
    public void trackAdImpression(Context context, String logicPlacementId, String adId) {
        try {
            // The SDK class is resolved by name at runtime, and each key is read from one of its
            // static fields, so the code has no compile-time reference to the SDK.
            Class appsFlyJNAFInAppEventParameterName = Class.forName("com.appsflyer.AFInAppEventParameterName");
            Map m1 = new HashMap();

            // revenue amount per impression
            m1.put(appsFlyJNAFInAppEventParameterName.getDeclaredField("REVENUE").get(null).toString(), getRevenueAmount(context, adId));

            // social network ad
            m1.put(appsFlyJNAFInAppEventParameterName.getDeclaredField("CONTENT_TYPE").get(null).toString(), context.getString(ResourceIds.StringIds.fb_ad_impression));

            // ad id
            m1.put(appsFlyJNAFInAppEventParameterName.getDeclaredField("CONTENT_ID").get(null).toString(), logicPlacementId);

            // ad currency
            m1.put(appsFlyJNAFInAppEventParameterName.getDeclaredField("CURRENCY").get(null).toString(), "USD");

            // time when ad shown
            m1.put(context.getString(ResourceIds.StringIds.timestamp), System.currentTimeMillis());

            Class appsFylJNACls = Class.forName("com.appsflyer.AppsFlyerLib");
            // getInstance is static, so invoke ignores the receiver passed to it; the instance it
            // returns is the target of trackEvent.
            Object appsFyInstance = appsFylJNACls.getDeclaredMethod("getInstance").invoke(appsFylJNACls);
            appsFylJNACls.getDeclaredMethod("trackEvent", Context.class, String.class, Map.class)
                    .invoke(appsFyInstance, context, context.getString(ResourceIds.StringIds.fb_ad_impression), m1);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchFieldException exc) {
        }
    }

    public String getRevenueAmount(Context context, String adId) {
        // The sheet's regions are country codes; the device's is its locale's.
        String cty = context.getResources().getConfiguration().locale.getCountry();
        if (LogFacade.isLoggable("AppsFlyerEventSender", Log.DEBUG)) {
            LogFacade.logInfo("AppsFlyerEventSender", "Country Code: " + cty);
        }
        if (cty == null) {
            return "0";
        }
        // The country code is upper-cased before the lookup, and a null result from the cache
        // falls through to "0".
        String revenue = createRevenueCache(context).lookupRevenue(adId, cty.toUpperCase());
        // The stored value is divided by 1000 and formatted to five decimals, so "1.5" gives
        // 0.0015 and the string "0.00150".
        return revenue != null ?
                new DecimalFormat("#0.00000").format(Float.parseFloat(revenue) / 1000f).toString()
                : "0";
    }

    public FbAdRevenueCache createRevenueCache(Context context) {
        return new FbAdRevenueCache(context);
    }
}
