/*
 * Saves and reads one service discovery row per application id in the tb_servicediscovery table,
 * with the shared QueryResultCache in front of it. readDiscovery checks the cache first, falls
 * back to a database query, and rebuilds a ServiceDiscoveryResult whose ttl and routing params
 * come from their own columns. storeDiscovery updates or inserts the row and then refreshes the
 * cache entry, so the next read can be served from the cache. Each database access uses a new
 * CspDatabase that is released in a finally block.
 */
package com.zenrivio.csp.internal.base.discovery;

import android.content.ContentValues;
import android.content.Context;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.csp.internal.base.database.QueryResultCache;
import com.zenrivio.csp.internal.base.dbupgrade.DataUtils;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Persists/Manages saving of service discovery in database.
 */
public class ServiceDiscoveryStore {
	private static final String TAG = ServiceDiscoveryStore.class.getSimpleName();
    /**
     * Static and fair, so writes from every instance run one at a time. readDiscovery does not
     * take this lock.
     */
    private static final ReentrantLock LOCK = new ReentrantLock(true);
    
    private Context context;
    /**
     * Taken from the QueryResultCache singleton, so all store instances share one cache.
     */
    private QueryResultCache cacheManager;

    public ServiceDiscoveryStore(Context context)
    {
        this.context = context;
        cacheManager = getCacheManager();
    }

    public ServiceDiscoveryResult readDiscovery(String appid)
    {
        CspDatabase cspdb = newDatabase();
        ServiceDiscoveryResult sdjson;
        boolean fRet = false;

        // Read from the cache first for speed
        ArrayList<String> sdCache = getCacheManager().get("tb_servicediscovery", appid);
        if((sdCache == null) || sdCache.size() == 0)    // If not found in cache, read from DB
        {
            try {
                fRet = cspdb.open(context);
                if(fRet)
                {
                    String query = "SELECT sdjson, ttl, routing_params FROM tb_servicediscovery WHERE appid=?";
                    sdCache = cspdb.queryFirstRow(query, new String[] {appid});
                }
                else
                {
                    DebugLog.error(TAG, "Unable to open database");
                    // When the database fails to open, null is returned at once, and the finally
                    // block still releases it.
                    return null;
                }
            } catch (Exception e) {
                // sdCache keeps its null or empty value here, so the size check below yields null.
                DebugLog.error(TAG, "Exception in get : " + e.getMessage());
            } finally {
                cspdb.release();
            }
        }

        // Exactly three columns are required; a row of any other size yields null.
        if (sdCache != null && sdCache.size() == 3)
        {
                String sdJson = sdCache.get(0);
                String ttl = sdCache.get(1);
                String routingJson = sdCache.get(2);

                // fRet stays false on a cache hit, so only a row that came from the database is
                // put into the cache.
                if (fRet)
                    cacheManager.put("tb_servicediscovery", appid, sdCache);

                sdjson = newDiscoveryResult();
                if( sdjson.load(sdJson))    // Parsed successfully
                {
                    // The ttl column replaces the ttl parsed from the JSON. The routing params
                    // come only from their own column, through DataUtils.jsonToMap.
                    sdjson.setTtl(ttl);
                    sdjson.setRoutingParams(DataUtils.jsonToMap(routingJson));
                }
                else
                    sdjson = null;
        }
        else
            sdjson = null;
        
        return sdjson;
    }

    /**
     * Returns true only when the database opened and the update or the insert touched a row. The
     * update runs first; only when it changes no rows is appid added and an insert tried, so an
     * existing row for appid is overwritten rather than duplicated.
     */
    public boolean storeDiscovery(String appid, String sdjson, String ttl, String routingParams)
    {
        CspDatabase cspdb = newDatabase();
        long result;
        boolean fRet = true, bRet;

        LOCK.lock();
        try
        {
            bRet = cspdb.open(context);
            if(bRet)
            {
                ContentValues data = newContentValues();
                data.put("sdjson", sdjson);
                data.put("ttl", ttl);
                data.put("routing_params", routingParams);

                result = cspdb.update("tb_servicediscovery", data,
						"appid= ?", new String[]{appid});
                
                if(result <= 0)
                {
                    data.put("appid", appid);

                    result = cspdb.insert("tb_servicediscovery", data);
                }

                if(result > 0) // If tuple is Inserted / Updated, update the cache
                {
                    // The cache row follows the three-column order readDiscovery expects, so the
                    // next read skips the database.
                    ArrayList<String> cspSD = new ArrayList<String>();
                    cspSD.add(sdjson);
                    cspSD.add(ttl);
                    cspSD.add(routingParams);

                    cacheManager.put("tb_servicediscovery", appid, cspSD);
                }
                else
                    fRet = false;
            }
            else
            {
                fRet = false;
            }
        }catch(Exception ex)
        {
            DebugLog.error(TAG, "Exception in McCSPAppIdStore Store : " + ex.getMessage());
            fRet = false;
        }
        finally
        {
            // Release and unlock run on every path, including exceptions and a failed open.
            cspdb.release();

            LOCK.unlock();
        }
        return fRet;    	
    }

    /**
     * These factories are public and non-final, so a subclass can substitute the database, cache
     * or value objects.
     */
    public CspDatabase newDatabase()
    {
        return new CspDatabase();
    }

    public QueryResultCache getCacheManager()
    {
        return QueryResultCache.getInstance();
    }

    public ServiceDiscoveryResult newDiscoveryResult()
    {
        return new ServiceDiscoveryResult();
    }
    
    public ContentValues newContentValues()
    {
    	return new ContentValues();
    }
}
