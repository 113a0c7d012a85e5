/*
 * Loads a bundled, encrypted JSON list of known junk paths per package and answers lookups by
 * package name. The first time a lookup needs the data, the raw resource is read, decrypted with
 * AesStringDecryptor and parsed by Gson into AppJunkFileData records. getJunkFiles merges a
 * package's generic and other maps into one map from type to paths. A single shared instance holds
 * the parsed list.
 */
package com.zenrivio.cleaner.storage.appjunkfile;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.encryption.AesStringDecryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class AppJunkFileManager {
	private ArrayList<AppJunkFileData> junkFileList;
	private static AppJunkFileManager instance;
	private  Context context;
    
	/**
	 * Double-checked creation: the first caller's context decides the instance, and the contexts
	 * passed by later callers are ignored.
	 */
	public static AppJunkFileManager getInstance(Context context) {
        if (instance == null) {
        	synchronized (AppJunkFileManager.class) {
        		if (instance == null){
        			instance = new AppJunkFileManager(context);
        		}
        	}
        }
        return instance;
	}

	private AppJunkFileManager(Context context){
		// Keeps the application context so the long-lived singleton does not hold on to a
		// shorter-lived context such as an Activity.
		this.context = context.getApplicationContext();
	}
	
	private void loadJunkFiles() {
		BufferedReader reader = null;
		try {
			// The resource id is looked up by name at run time. If the resource is missing,
			// getIdentifier returns 0 and openRawResource throws; the catch logs this and
			// junkFileList stays null.
			InputStream ins = context.getResources().openRawResource(context.getResources().getIdentifier(
					"raw/apps_junk_files","raw", context.getPackageName()));
			reader =new BufferedReader(new InputStreamReader(ins, "UTF-8"));
			StringBuilder sb=new StringBuilder("");
			String line;
			// Lines are joined without separators, so newlines are dropped from the text before it
			// is decrypted.
			while (reader != null) {
				line = reader.readLine();
				if (line == null)
					break;
				sb.append(line);
			}	   
			// the bundled list is stored encrypted
			String str = AesStringDecryptor.decrypt("batteryoptimizer", sb.toString());
			Gson gson = new Gson();
        	DebugLog.debug("JunkFilesManager", str.toString());        	        	
            java.lang.reflect.Type type = new TypeToken<ArrayList<AppJunkFileData>>(){}.getType();    
            // Leading and trailing whitespace is trimmed before parsing.
            junkFileList = gson.fromJson(str.toString().trim(), type);
            if(junkFileList != null){            	
            	// Only logs each package with its generic and other path lists; the data is not
            	// changed.
            	for(AppJunkFileData appData : junkFileList){
                	DebugLog.debug("JunkFilesManager", "****packageName=" + appData.packageName + ",genericJunks={");
                	if(appData.genericJunkFiles != null){
                		for(String junk : appData.genericJunkFiles.keySet()){
                        	DebugLog.debug("JunkFilesManager", junk + "={");                			
                			ArrayList<String> arrayList = appData.genericJunkFiles.get(junk);
                			for(String arr : arrayList){
                            	DebugLog.debug("JunkFilesManager", arr + ";");                				
                			}
                        	DebugLog.debug("JunkFilesManager", "}");                			
                		}                		
                	}
                	DebugLog.debug("JunkFilesManager", "},otherJunks={");
                	if(appData.otherJunkFiles != null){
                		for(String junk : appData.otherJunkFiles.keySet()){
                        	DebugLog.debug("JunkFilesManager", junk + "={");                			
                			ArrayList<String> arrayList = appData.otherJunkFiles.get(junk);
                			for(String arr : arrayList){
                            	DebugLog.debug("JunkFilesManager", arr + ";");                				
                			}
                        	DebugLog.debug("JunkFilesManager", "}");                			
                		}                		
                	}                	
                	DebugLog.debug("JunkFilesManager", "}");                			
            	}

            }
            

		} catch (Exception e) {
			DebugLog.warnThrowable("JunkFilesManager", "Exception ",e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugLog.warnThrowable("JunkFilesManager", "exception ", e);
				}
			}				
		}        		
	}

	/**
	 * Loads the list on first use. If loading failed, junkFileList stays null and every later call
	 * tries to load it again.
	 */
	private boolean hasJunkFor(String packageName){
		if(junkFileList == null){
			loadJunkFiles();
		}
		// The loop keeps going after the first match; the result is just whether any record has
		// this package name.
		boolean found = false;
		if(junkFileList != null){
			for(AppJunkFileData junkFileData : junkFileList){
				if(!TextUtils.isEmpty(packageName) 
						&& packageName.equals(junkFileData.packageName)){
					found = true;
				}			
			}
		}
		return found;
	}
	
	/**
	 * Returns a new map, which is empty when the package is unknown, empty or null, or when the
	 * list failed to load. Generic entries go in first and other entries second, so an other-type
	 * key equal to a generic one replaces its list. Several records for one package overwrite
	 * earlier keys in list order. The lists put in the map are the loaded data's own lists, not
	 * copies.
	 */
	public HashMap<String, ArrayList<String>> getJunkFiles(String packageName) {
    	HashMap<String, ArrayList<String>> junkFiles = new HashMap<String, ArrayList<String>>();
		if(hasJunkFor(packageName)){
			if(junkFileList != null){
				for(AppJunkFileData junkFileData : junkFileList){
					if(!TextUtils.isEmpty(packageName) 
							&& packageName.equals(junkFileData.packageName)){
						if(junkFileData.genericJunkFiles != null){
	                		for(String junk : junkFileData.genericJunkFiles.keySet()){
	                			junkFiles.put(junk, junkFileData.genericJunkFiles.get(junk));
	                		}		                				
						}
						if(junkFileData.otherJunkFiles != null){
	                		for(String junk : junkFileData.otherJunkFiles.keySet()){
	                			junkFiles.put(junk, junkFileData.otherJunkFiles.get(junk));
	                		}		                				                			
						}
					}
				}
			}
		}
		return junkFiles;
	}
}
