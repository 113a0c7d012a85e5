/*
 * Builds a package whitelist from a JSON array. Each element has a package name, a version and a
 * list of path/description pairs. The context-aware factory parses the array, then drops every
 * entry whose package is not installed or whose installed version code does not match. findMatch
 * then looks up a file path against the remaining entries by substring.
 */
package com.zenrivio.storageclean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 白名单对象,此对象执行时,顶层白名单应该经过判断是否具有有效包名,低版本,等问题.函数有提供接口.
 */
public class WhiteList {
    private Context context = null;
    /**
     * Filled once by the JSON constructor and shrunk only by removeInvalidEntries.
     */
    private List<WhiteListEntry> entries = new ArrayList<WhiteListEntry>();

    private WhiteList(){
    }

    private WhiteList(Context context, String json) {
        // The JSON must be parsed before the context is stored and entries are filtered, which is
        // why the string constructor is chained first.
        this(json);
        this.context = context;
        removeInvalidEntries(this.context);
    }

    public static WhiteList create(Context context, String json){
    	return new WhiteList(context, json);
    }
    
    /**
     * With a null context nothing is removed. An entry whose package is missing makes
     * matchesInstalled return false, so that entry is dropped too.
     */
    public void removeInvalidEntries(Context context){
        if(context != null) {
            PackageManager pm = context.getPackageManager();
            Iterator<WhiteListEntry> iter = entries.iterator();
            while (iter.hasNext()) {
                WhiteListEntry entry = iter.next();
                if (!entry.matchesInstalled(pm)) {
                    DebugLog.debug("Whitelist", "Removing invalid package:" + entry.packageName + ", version:" + entry.version);
                    iter.remove();
                }
            }
        }
    }

    /**
     * 此函数会判断顶层的白名单,且第一个具备相关目录,才会返回内容.
     */
    public Object[] findMatch(String path){
        // Returns the first entry, in list order, that has a path contained in the given path,
        // using that entry's first matching path. For example, "/sdcard/foo/cache/a.tmp" matches a
        // path entry "foo/cache". The array holds packageName, version (Integer or RangeVersion),
        // path and desc; null means no match.
        if(!TextUtils.isEmpty( path) && hasEntries()){
            synchronized (entries) {
                for (WhiteListEntry entry : entries) {
                    for (WhiteListEntry.PathEntry pathEntry : entry.paths) {
                        if (path.contains(pathEntry.path)) {
                            return new Object[]{entry.packageName, entry.version, pathEntry.path, pathEntry.desc};
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean hasEntries(){
        return entries != null && entries.size() > 0;
    }

    public int size() {
        return entries.size();
    }

    private WhiteList (String whitelist) {

        try {
            // Entries parsed before a failure stay in the list, because the catch sits outside the
            // loop. If the second of three entries fails, only the first is kept.
            JSONArray root = new JSONArray( whitelist);
            int count = root.length ();
            for (int i = 0; i < count; i++) {
                JSONObject e  = root.getJSONObject(i);
                WhiteListEntry entry = new WhiteListEntry();
                entry.packageName = e.getString("package");
                String version = e.getString("version");
                try{
                    // A plain integer such as "120" is stored as an Integer for exact matching.
                    // Any other text is handed to RangeVersion, and its VersionCheckException is
                    // rethrown.
                    entry.version = Integer.valueOf(version);
                }catch(NumberFormatException exception){
                    try {
                        entry.version = new RangeVersion(version);
                    } catch (RangeVersion.VersionCheckException ex) {
                        throw ex;
                    }
                }
                JSONArray paths = e.getJSONArray("paths");
                int pathCount = paths.length();
                for(int j = 0; j < pathCount; j++){
                    String path = paths.getJSONObject(j).getString("path");
                    String desc = paths.getJSONObject(j).getString("desc");
                    // addPath skips a path already present, so a repeated path keeps its first
                    // description.
                    entry.addPath(new WhiteListEntry.PathEntry(path,desc));
                }
                entries.add(entry);
            }
        } catch (Exception e) {
            DebugLog.debugThrowable("Whitelist", "Failed to construct white list array.", e);
            // eat the exception
        }
    }


    static class WhiteListEntry {
        private String packageName;
        /**
         * Either an Integer or a RangeVersion, set by the JSON constructor; matchesInstalled
         * returns false for any other value.
         */
        private Object version;
        private List<PathEntry> paths = new ArrayList<PathEntry>();

        static class PathEntry{
            String path;
            String desc;
            PathEntry(String path, String desc){
               this.path = path;
               this.desc = desc;
            }

            @Override
            public boolean equals(Object object) {
                // Equality compares only path; two entries with the same path and different
                // descriptions are equal.
                return object != null && object instanceof PathEntry
                        && TextUtils.equals(((PathEntry) object).path, path);
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("path").append(":").append(path).append("\n")
                        .append("desc").append(":").append(desc).append("\n");
                return builder.toString();
            }
        }

        @Override
        public boolean equals(Object o){
            // Compares package names and the path lists in order, with paths compared by path
            // only; the version is ignored.
            return o != null && o instanceof WhiteListEntry
                       && TextUtils.equals( ((WhiteListEntry)o).packageName, packageName)
                                         && paths.equals(((WhiteListEntry)o).paths);
        }
        
        //低版本,过高版本,不匹配时,返回false
        public boolean matchesInstalled(PackageManager pm){
            // An Integer version must equal the installed versionCode exactly. For example, 120
            // against an installed 121 gives false. A RangeVersion is asked whether it contains
            // the code. A missing package throws inside getPackageInfo and also gives false.
            if(pm != null){
                try{
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);
                    if(pi != null && version != null){
                        if( version instanceof Integer )
                            return pi.versionCode == (Integer)version;
                        else if( version instanceof RangeVersion)
                            return ((RangeVersion)version).contains(pi.versionCode);
                    }
                }catch (Exception e){
                    DebugLog.debug("Whitelist", "Failed to validate. " + packageName);
                    return false;
                }
            }
            return false;
        }

        public void addPath(PathEntry path) {
            if(!containsPath(path)) {
                synchronized (paths){
                    paths.add(path);
                }
            }
        }

        public boolean containsPath(PathEntry path){
           return findPath(path) != null;
        }

        /**
         * Scans linearly with PathEntry.equals, so the lookup is by path only.
         */
        public synchronized PathEntry findPath(PathEntry path){
            if(paths != null && paths.size() > 0){
               for(PathEntry p : paths){
                    if(p.equals(path))
                        return p;
               }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        // Entries are numbered from 1 in list order, with each path and description indented
        // beneath its package.
        StringBuilder builder = new StringBuilder();
        builder.append("Whitelist details:\n");
        int index = 1;
        for(WhiteListEntry entry : entries){
            builder.append("------").append(" ").append(index++).append(" ").append("------").append("\n")
               .append("package").append(":").append(entry.packageName).append("\n")
               .append("version").append(":").append(entry.version).append("\n")
               .append("paths").append("\n");
            for(WhiteListEntry.PathEntry path : entry.paths) {
                builder.append("    ")
                        .append("path").append(":").append(path.path).append("\n")
                        .append("    ")
                        .append("desc").append(":").append(path.desc).append("\n");
            }
        }
        return builder.toString
                ();
    }
}
