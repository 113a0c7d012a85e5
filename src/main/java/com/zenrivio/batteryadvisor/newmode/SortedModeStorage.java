/*
 * Shared-preferences store that keeps an ordered list of modes. Each mode's JSON is stored under
 * its name, plus an @@Item@Sort entry listing the names comma-separated in order. saveSortedModes
 * rewrites the whole store from a list, and getSortedModes rebuilds the list in that order;
 * ModeManager uses the pair to persist its restore stack.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SortedModeStorage extends SharedPrefsStorage{
    private final static String TAG = "ModeStorageSorted";

    public SortedModeStorage(Context context, String name) {
        super(context, name);
    }
    
    /**
     * Returns null for a null or empty line, which getSortedModes treats as having no modes.
     */
    private String[] splitSortKeys(String line){
        return (!TextUtils.isEmpty(line))? line.split(","): null;
    }
    
    /**
     * Names in the order line with no stored or parseable JSON are skipped, and any exception
     * returns what was read so far. Mode names must not contain commas, since the order line is
     * split on them. Example: the order line night,saver yields [night, saver].
     */
    public List<ModeSettings> getSortedModes(){
        List<ModeSettings> result = new ArrayList<ModeSettings>();
        try{
            Map<String, ?> map = getAll();
            String sortKeys = (String)map.get("@@Item@Sort");
            String[] ordkeys = splitSortKeys(sortKeys);
            if ((ordkeys != null) && (ordkeys.length > 0)){
                for (String key: ordkeys){
                    ModeSettings settings = ModeSettings.parse(key, (String)map.get(key));
                    if (settings != null){
                        result.add(settings);
                    }
                }
            }
        }catch(Exception e){
            DebugLog.debugThrowable(TAG, "", e);
        }
        return result;
    }
    
    /**
     * A null list changes nothing; otherwise the store is cleared first, so an empty list leaves
     * it empty. Example: [A, B] writes keys A and B plus the order line A,B. Two modes with the
     * same name share one JSON key, where the later one wins, while the name appears twice in the
     * order line.
     */
    public void saveSortedModes(List<ModeSettings> modes){
        if (modes != null){
            Storage.StorageEditor editor = edit();
            editor.clear();
            if (!modes.isEmpty()){
                StringBuilder sb = new StringBuilder();
                for (ModeSettings settings: modes){
                    editor.putString(settings.getName(), settings.toJson());
                    sb.append(settings.getName()).append(",");
                }
                
                // Removes the trailing comma after the last name.
                if (sb.length() > 0){
                  sb.deleteCharAt(sb.length() - 1);
                }
                editor.putString("@@Item@Sort", sb.toString());
            }
            
            editor.commit();                
        }
    }
}
