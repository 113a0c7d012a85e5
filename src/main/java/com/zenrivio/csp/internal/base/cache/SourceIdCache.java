/*
 * Answers whether a source id or a metering node is allowed for an app, by parsing comma-separated
 * lists into static maps keyed by the lower-cased app id. Each check method parses its list only
 * the first time it sees an app id; after that the cached result is used and the list passed in is
 * ignored. The two maps are separate, so removeSourceIds clears source-id data while the metering
 * nodes for that app stay cached.
 */
package com.zenrivio.csp.internal.base.cache;

import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SourceIdCache {

    private static final String logTag = SourceIdCache.class.getSimpleName();
    static private ConcurrentHashMap<String, HashMap<String, ArrayList<String>>> map = new ConcurrentHashMap<String, HashMap<String, ArrayList<String>>>();
    static private ConcurrentHashMap<String, ArrayList<String>> nodeMap = new ConcurrentHashMap<String, ArrayList<String>>();

    /**
     * Parses "type:id|id,type" entries into a map from lower-cased type to ids, for example
     * "Video:a|b,audio" gives {video=[a, b], audio=[]}. Entries with more than one colon or an
     * empty type are skipped, and ids keep their case.
     */
    private static void parseSourceIds(String appId, String sourceIdList) {
        HashMap<String, ArrayList<String>> tempMap = new HashMap<String, ArrayList<String>>();

        if (sourceIdList != null && !sourceIdList.isEmpty()) {
            String[] sourceIds = sourceIdList.split(",");
            for (String s : sourceIds) {
                if (!s.isEmpty()) {
                    String[] sourcetypePairs = s.split(":");
                    if (sourcetypePairs.length <= 2) {
                        if (sourcetypePairs[0] != null && !sourcetypePairs[0].isEmpty()) {
                            String[] sourceIdd = new String[0];
                            if (sourcetypePairs.length == 2 && sourcetypePairs[1] != null && !sourcetypePairs[1].isEmpty()) {
                                sourceIdd = sourcetypePairs[1].split("\\|");
                            }
                            tempMap.put(sourcetypePairs[0].toLowerCase(), (new ArrayList<String>(Arrays.asList(sourceIdd))));
                        }
                    }
                }
            }
        }
        // The map is stored even when empty, so a blank list is cached and never parsed again for
        // this app id.
        map.put(appId, tempMap);
        DebugLog.debug(logTag, String.format("Source id info for appId : %s is set", appId));
    }

    /**
     * Splits on commas with no trimming, so "n1, n2" stores " n2" with its leading space.
     */
    private static void parseMeteringNodes(String appId, String nodeList) {
        String[] nodes = new String[0];
        if (nodeList != null && !nodeList.isEmpty()) {
            nodes = nodeList.split(",");
        }
        DebugLog.debug(logTag, String.format("Metering Nodes info for appId : %s is set", appId));
        nodeMap.put(appId, (new ArrayList<String>(Arrays.asList(nodes))));
    }

    /**
     * Returns false for any null argument, an empty map or an unknown type. A known type with no
     * ids allows every source id; otherwise the id must match one entry, ignoring case.
     */
    public static boolean isSourceIdAllowed(String appId, String sourceIdList, String type, String sourceId) {
        boolean allowed = false;

        if (appId != null && type != null && sourceId != null) {
            String originalAppId = appId;
            appId = appId.toLowerCase();
            type = type.toLowerCase();
            if (!map.containsKey(appId)) {
                DebugLog.debug(logTag, String.format("Creating the SourceId info for appId: %s", originalAppId));
                parseSourceIds(appId, sourceIdList);
            }
            HashMap<String, ArrayList<String>> tempMap = map.get(appId);

            if (tempMap == null || tempMap.size() == 0) {
                DebugLog.warn(logTag, "SourceIds empty for AppId :" + appId);
            } else {
                if (tempMap.containsKey(type)) {
                    ArrayList<String> sourcesArray = tempMap.get(type);
                    if (sourcesArray == null || sourcesArray.size() == 0) {
                        allowed = true;
                    } else {
                        for (String s : sourcesArray) {
                            if (s.equalsIgnoreCase(sourceId)) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * Unlike source ids, an empty node list allows nothing: with nodes "edge,core", "CORE" is
     * allowed and anything else is not.
     */
    public static boolean isMeteringNodeAllowed(String appId, String meteringNodeList, String node) {
        boolean allowed = false;
        if (appId != null && node != null) {
            String originalAppId = appId;
            appId = appId.toLowerCase();
            if (!nodeMap.containsKey(appId)) {
                DebugLog.debug(logTag, String.format("Creating the metering nodes info for appId: %s", originalAppId));
                parseMeteringNodes(appId, meteringNodeList);
            }
            ArrayList<String> tempList = nodeMap.get(appId);

            if (tempList != null && !tempList.isEmpty()) {
                for (String n : tempList) {
                    if (node.equalsIgnoreCase(n)) {
                        allowed = true;
                        break;
                    }
                }
            }
        }
        return allowed;
    }
    /**
     * Lower-cases the id so it matches the key used when the entry was stored.
     */
    public static void removeSourceIds(String appId) {
        if(DbUpgrader.isValidValue(appId)){
            DebugLog.debug(logTag,"Removing the app from the stored sourceId.");
            map.remove(appId.toLowerCase());
        }
    }
}
