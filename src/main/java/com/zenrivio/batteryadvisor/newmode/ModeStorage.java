/*
 * Shared-preferences store whose entries map a mode name to its JSON settings. getModes parses
 * every entry into a fresh map keyed by each parsed mode's name. onUpgrade wipes all stored modes
 * before the base upgrade runs.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class ModeStorage extends SharedPrefsStorage {
    private String modeName = null;
    private Context appContext = null;
    
    public ModeStorage(Context context, String name) {
		super(context, name);
        this.appContext = context.getApplicationContext();
        this.modeName = name;
	}
    
    /**
     * Entries that parse to null are skipped. An exception, such as a non-string value failing the
     * cast, stops the scan and returns the modes collected so far.
     */
    public Map<String, ModeSettings> getModes(){
    	Map<String, ModeSettings> modes = new HashMap<String, ModeSettings>();
    	try{
    		Map<String, ?> mapModes = getAll();
    		Iterator<?> iterator = mapModes.entrySet().iterator();
    		while(iterator.hasNext()){
    			Entry<?,?> mapEntry = (Entry<?,?>)iterator.next();
    			ModeSettings settings = ModeSettings.parse((String)mapEntry.getKey(), (String)mapEntry.getValue());
    			if(settings != null){
    				modes.put(settings.getName(), settings);
    			}
    		}
    	}catch(Exception e){
    		DebugLog.debugThrowable("ModeStorage","",e);
    	}
    	return modes;
    }
       
    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
    	// Clearing first discards every mode stored under the old version whenever the version
    	// changes.
    	Storage.StorageEditor editor = edit();
        editor.clear();
        editor.commit();     
    	super.onUpgrade(oldVersion, newVersion);
    }
}
