/*
 * Seeds the whitelist database the first time initDefaults runs, using default package names from
 * a bundled raw JSON resource. It reads the stored list back through WhiteListDao. Seeding state
 * is kept both in the persistent ActionRecorder flag key_popular_app_loaded and in the in-memory
 * loaded field. isProtectedPackage is a separate name check that does not use the database.
 */
package com.zenrivio.batteryoptimizer.whitelist;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.ResourceIds;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WhiteListManager {
    /**
     * Holds the Context of the first getInstance caller; later calls with other contexts get this
     * same object and context.
     */
    private static WhiteListManager instance = null;

    private Context context;
    private boolean loaded = false;

    private WhiteListManager(Context context) {
        this.context = context;
    }

    public static synchronized WhiteListManager getInstance(Context context) {
        if (null == instance) {
            instance = new WhiteListManager(context);
        }
        return instance;
    }

    public void initDefaults() {
        if (DebugLog.isLoggable("WhiteListMgr", 0)) {
            DebugLog.debug("WhiteListMgr",
                    "current thread in start name=" + Thread.currentThread().getName() + ";id ="
                    + Thread.currentThread().getId());
        }
        // The persistent flag is set before parsing. A later call therefore skips seeding even if
        // this attempt found no names or failed to save them.
        if (!ActionRecorder.getBoolean(context, "key_popular_app_loaded")) {
            ActionRecorder.putBoolean(context, "key_popular_app_loaded", true);
            // Inside the block, loaded stops two threads that both passed the flag check from
            // seeding twice in this process.
            synchronized (this) {
                if (!loaded) {
                    List<String> pkgs = parseWhiteList("DEFAULT");
                    saveWhiteList(pkgs);
                    loaded = true;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Clears only the in-memory flag. initDefaults still skips seeding afterward while
     * key_popular_app_loaded stays true.
     */
    public void resetLoaded() {
        synchronized (this) {
            if (loaded) {
                loaded = false;
            }
        }
    }

    /**
     * Reads the whole raw resource as UTF-8 JSON and returns the pkg value of each app under every
     * W_L entry whose local field equals the argument. apps is read as text and parsed a second
     * time, so it may be a nested object or a JSON string.
     */
    private List<String> parseWhiteList(String local) {
        List<String> pkgs = new ArrayList<String>();
        String res;
        InputStream in = null;

        in = context.getResources().openRawResource(ResourceIds.RawIds.white_list);
        try {
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            in.close();
            DebugLog.debug("WhiteListMgr", res);

            JSONObject white = new JSONObject(res);

            JSONArray whiteArr = white.getJSONArray("W_L");
            for (int i = 0; i < whiteArr.length(); i++) {
                JSONObject ele = whiteArr.getJSONObject(i);
                // Entries for other locals are skipped; with no match the list comes back empty.
                if (!local.equals(ele.getString("local"))) {
                    continue;
                }
                String apps = ele.getString("apps");
                JSONObject e = new JSONObject(apps);
                JSONArray arr = e.getJSONArray("app");
                for (int j = 0; j < arr.length(); j++) {
                    String pkg = arr.getJSONObject(j).getString("pkg");
                    pkgs.add(pkg);
                }
            }
        } catch (Exception e) {
            // Any I/O or JSON error is logged, and the names gathered up to that point are still
            // returned.
            DebugLog.debugThrowable("WhiteListMgr", "loadWhiteList", e);
        } finally {
            in = null;
        }
        return pkgs;
    }

    private void saveWhiteList(List<String> pkgs) {
        // A fresh DAO per call is enough, since all DAOs lock on the same helper.
        WhiteListDao dao = new WhiteListDao(context);
        dao.addPackages(pkgs);
    }

    public List<String> getWhiteList() {
        List<String> pkgs = new ArrayList<String>();
        if (DebugLog.isLoggable("WhiteListMgr", 0)) {
            DebugLog.debug("WhiteListMgr",
                    "current thread in getWhiteList name=" + Thread.currentThread().getName()
                    + ";id =" + Thread.currentThread().getId());
        }

        // Returns the DAO's list as is: empty if the table is empty or the query fails, never
        // null.
        WhiteListDao dao = new WhiteListDao(context);
        pkgs = dao.getPackages();
        return pkgs;
    }


    /**
     * Returns true for a name containing either of two prefixes anywhere in it, not just at the
     * start, or equal to one of two exact names. A null or empty name gives false. Example: a name
     * with the first prefix in the middle still matches.
     */
    public boolean isProtectedPackage(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            if (pkg.indexOf("com.zenrivio.") != -1) {
                return true;
            }
            if (pkg.equals("com.quavevex.suite")) {
                return true;
            }
            if (pkg.equals("com.truekey.android")) {
                return true;
            }
            if (pkg.indexOf("com.elmetor.") != -1) {
                return true;
            }
        }
        return false;
    }
}
