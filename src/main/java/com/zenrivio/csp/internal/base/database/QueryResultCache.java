/*
 * Caches query result lists in memory in one process-wide instance, keyed by a prepared SQL string
 * joined with a single fill value. put stores a list under that key, replacing any earlier one,
 * and get returns that list or null when nothing was stored.
 */
package com.zenrivio.csp.internal.base.database;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class QueryResultCache {
    private static volatile QueryResultCache instance = null;

    private static final String LOG_TAG = QueryResultCache.class.getSimpleName();

    private ConcurrentHashMap<String, ArrayList<String>> cache = null;

    private QueryResultCache() {
        cache = new ConcurrentHashMap<String, ArrayList<String>>();
    }

    public static QueryResultCache getInstance() {
        if (instance == null) {
            synchronized (QueryResultCache.class) {
                if (null == instance) {
                    instance = new QueryResultCache();
                }
            }
        }
        return instance;
    }

    public void put(String preparedSql, String value, ArrayList<String> result) {
        String key = this.key(preparedSql, value);
         cache.put(key, result);
    }

    public ArrayList<String> get(String preparedSql, String value) {
        String key = this.key(preparedSql, value);
        ArrayList<String> result = cache.get(key);
        return result;
    }

    /**
     * For example "SELECT v FROM t WHERE k=?" with "a" gives "SELECT v FROM t WHERE k=?|a"; a null
     * fill value becomes the text "null".
     */
    private String key(String preparedSql, String fillItem) {
        return preparedSql + "|" + fillItem;
    }
}
