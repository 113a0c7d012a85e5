/*
 * Caches flat string maps of per-appid configuration, read from an AppIdStore and parsed from JSON
 * text, for the life of the process. getValues asks loadConfig to fill the map on a miss: it
 * builds a store from the held Context, fetches the appid's data, parses it with parseJson and
 * stores the result under the appid. The single instance keeps the Context it was first created
 * with.
 */
package com.zenrivio.csp.internal.base.cache;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.discovery.AppIdStore;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;

public class AppConfigCache {
    private Context         context;
    private HashMap<String, HashMap<String, String>> configs;
    private boolean needsLoad;
    /**
     * Created lazily by getInstance; volatile lets the unlocked first check see a fully built
     * instance, while the class lock keeps two threads from both constructing one.
     */
    private static volatile AppConfigCache instance = null;

    /**
     * Once the instance exists, the context argument of later calls is ignored.
     */
    public static AppConfigCache getInstance(Context context)
    {
        if(null == instance)
        {
            synchronized (AppConfigCache.class) {
                if (null == instance) {
                    instance = new AppConfigCache(context);
                }
            }
        }
        return instance;
    }

    private AppConfigCache(Context context)
    {
        this.context = context;
        this.needsLoad = true;
        this.configs = new HashMap<String, HashMap<String, String>>();
    }

    /**
     * Returns null when the store has no data for the appid; otherwise returns the stored map,
     * which is itself null if parsing failed.
     */
    public HashMap<String, String> getValues(String appid)
    {
        if(loadConfig(appid) == false)
            return null;

        return configs.get(appid);
    }

    /**
     * A load failure is only logged, and getAllStrings still runs on the extractor; null comes
     * back only when getAllStrings throws a RuntimeException.
     */
    public HashMap<String, String> parseJson(String data)
    {
        HashMap<String, String> values = null;
        JsonExtractor serializer = new JsonExtractor();
        try {
            serializer.load(data, false);
        } catch (CspGeneralException e) {
            DebugLog.warn("TAG", "Exception in CspJsonSerializer loadJSON" + e.getMessage());
        }
        try
        {
            values = serializer.getAllStrings();
        }
        catch (RuntimeException e) {
            DebugLog.warn("TAG", "Exception in ppVersionMap" + e.getMessage());
        }
        return values;
    }

    private boolean loadConfig(String appid)
    {
        boolean success = true;
        // Each appid is loaded once; later calls for an appid already in the map skip loading.
        if(false == configs.containsKey(appid))
        {
            AppIdStore store = createConfigStore();

            String data = store.getPpMeteringData(appid);

            // A null or empty store entry leaves the appid out of the map, so the store is queried
            // again on the next call.
            if(null == data || true == data.isEmpty())
                success = false;
            else
            {
                HashMap<String, String> values = parseJson(data);
                // A null map from parseJson is stored too, so that appid counts as loaded and is
                // not fetched again.
                configs.put(appid, values);
                needsLoad = false;
            }
        }

        return success;
    }

    /**
     * Called on each cache miss, so every miss gets a fresh store.
     */
    public AppIdStore createConfigStore()
    {
        return new AppIdStore(context);
    }
}
