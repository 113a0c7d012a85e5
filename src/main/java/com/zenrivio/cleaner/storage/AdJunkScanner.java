/*
 * Flags directories left behind by advertising and crash-log SDKs during a storage traversal. A
 * static initializer fills the pattern tables once when the class loads, and it lower-cases every
 * entry of allCacheDirs so that containsCacheDir can test a lower-cased path with a plain
 * substring check. The scanner does no work of its own in checkSpecifiedDirList or onScanEnd. It
 * relies on the traversal calling matches for each visited entry.
 */
package com.zenrivio.cleaner.storage;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class AdJunkScanner extends BaseScanner {

    /**
     * Maps a vendor key to its folder-name patterns, which keep their original case.
     */
    static HashMap<String, Vector<String>> cacheDirsByVendor = new HashMap<String, Vector<String>>();

    /**
     * Flat, lower-cased pattern list that containsCacheDir reads; only the groups appended at the
     * end of initPatterns go in here.
     */
    static Vector<String> allCacheDirs = new Vector<String>();

    static
    {
        // Runs once per class load, so both static tables are filled before any instance's matches
        // can be called.
        initPatterns();
    }

    private static void initPatterns()
    {
        Vector<String> unityAdCacheDirs= new Vector<String>();
        Vector<String>  spvideoAdCacheDirs= new Vector<String>();
        Vector<String> hyprmAdCacheDirs= new Vector<String>();
        Vector<String> chartBoostAdCacheDirs= new Vector<String>();
        Vector<String> cheetaMobileCacheDirs= new Vector<String>();
        Vector<String> vungleAdCacheDirs= new Vector<String>();
        Vector<String> fcachesCacheDirs= new Vector<String>();
        Vector<String> millennianCacheDirs= new Vector<String>();
        Vector<String> miscCacheDirs= new Vector<String>();
        Vector<String> vlcCacheDirs= new Vector<String>();

        unityAdCacheDirs.add("unityadsvideocache");
        unityAdCacheDirs.add("unitysharedcache");
        unityAdCacheDirs.add("unityshadercache");

        spvideoAdCacheDirs.add("SPVideoCache");
        millennianCacheDirs.add(".mmsyscache");
        hyprmAdCacheDirs.add("hyprmxshared");
        chartBoostAdCacheDirs.add("__chartboost");
        chartBoostAdCacheDirs.add("chartboost");
        chartBoostAdCacheDirs.add(".chartboost");
        cheetaMobileCacheDirs.add("cm-logs");
        // A pattern may contain a separator, because patterns are matched as substrings of a full
        // path rather than as a single folder name.
        cheetaMobileCacheDirs.add("roidapp/.cache/ads");
        vungleAdCacheDirs.add(".vungle");
        fcachesCacheDirs.add(".fcaches");
        fcachesCacheDirs.add("fcaches");
        miscCacheDirs.add("ApplifierVideoCache");
        miscCacheDirs.add("burstlyImageCache");
        miscCacheDirs.add("burstlyVideoCache");
        miscCacheDirs.add("MdotMTempCache");
        miscCacheDirs.add("CrystalExpressGlobal");
        miscCacheDirs.add("lacoon_logs");
        miscCacheDirs.add("GoAdSdk");
        miscCacheDirs.add(".mobvista");
        cacheDirsByVendor.put("unityAd", unityAdCacheDirs);
        cacheDirsByVendor.put("millennianMedia", millennianCacheDirs);
        cacheDirsByVendor.put("hyprmxAd", hyprmAdCacheDirs);
        cacheDirsByVendor.put("chartBoostAd", chartBoostAdCacheDirs);
        cacheDirsByVendor.put("cheetaMobile", cheetaMobileCacheDirs);
        cacheDirsByVendor.put("spvideo", spvideoAdCacheDirs);
        cacheDirsByVendor.put("misc", miscCacheDirs);

        //vlc
        vlcCacheDirs.add("vlc_crash_");
        vlcCacheDirs.add("vlc_logcat_");
        cacheDirsByVendor.put("vlc", vlcCacheDirs);

        // Matching reads only this list, so a pattern takes effect only if its group is appended
        // here.
        allCacheDirs.addAll(unityAdCacheDirs);
        allCacheDirs.addAll(millennianCacheDirs);
        allCacheDirs.addAll(hyprmAdCacheDirs);
        allCacheDirs.addAll(chartBoostAdCacheDirs);
        allCacheDirs.addAll(spvideoAdCacheDirs);
        allCacheDirs.addAll(fcachesCacheDirs);
        allCacheDirs.addAll(cheetaMobileCacheDirs);
        allCacheDirs.addAll(vungleAdCacheDirs);
        allCacheDirs.addAll(miscCacheDirs);
        // Lower-casing happens in place after all appends. For example, "SPVideoCache" becomes
        // "spvideocache", which then matches both ".../SPVideoCache" and ".../spvideocache" once
        // the path is lower-cased too.
        final int patternCount = allCacheDirs.size();
        for (int i = 0; i< patternCount; i++){
            String strlow = allCacheDirs.get(i).toLowerCase();
            allCacheDirs.set(i, strlow);
        }
    }

    @Override
    public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callbacks){
        //do nothing
    }

    @Override
    public void onScanEnd(){
    }

    @Override
    public int getPriority() {
        return 120;
    }

    @Override
    public String getName() {
        // The name is the key under which results are grouped; CleanTask's pending map uses such
        // keys, for example "int.appcache" for InnerAppCacheScanner.
        return "ext.adjunk";
    }

    /**
     * Tests parentPath, not the file's own name. A directory therefore matches when its parent
     * path contains a pattern and its grandparent path does not, so folders nested deeper are
     * not flagged again. For example, ".../.vungle" matches through ".vungle", and ".../.vungle/x"
     * does not.
     */
    @Override
    public boolean matches(File file, boolean isFile, long size, String parentPath) {

        boolean matchResult = false;
        // Regular files never match; only directories are tested.
        if (!isFile){
            // getParent returns null for a root path, and the null check treats that as no outer
            // pattern, so the match stands.
            String grandParent = new File(parentPath).getParent();
            matchResult = containsCacheDir(parentPath)
                    && (grandParent == null || !containsCacheDir(grandParent));
        }
        if (matchResult){
        	// Only positive matches are logged, so the flag printed here is always true.
        	DebugLog.debug("AdJunkScanner", "match file " + file.getAbsolutePath() + " " +String.valueOf(matchResult));
        }
        return  matchResult;
    }

    /** Whether the path, lower-cased, contains one of the ad cache folder patterns. */
    private boolean containsCacheDir(String path) {
        String lowerName = path.toLowerCase();
        final int nameCount = allCacheDirs.size();
        for (int i=0;i<nameCount;i++){
            String patternName = allCacheDirs.get(i);
            // The first pattern found ends the loop; the order of allCacheDirs changes only speed,
            // not the result.
            if (lowerName.contains(patternName)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTraverse(){
        return true;
    }
}
