/*
 * Finds known junk folders of installed apps on external storage and adds each one that exists,
 * with its size, as a result item. For every installed package it asks AppJunkFileManager for that
 * package's junk paths grouped by type and keeps the packages that have any. It then resolves each
 * path against the external storage root and records those that exist. Paths with an @spec marker
 * go through findExactFolder, which searches one unknown directory level; matches always returns
 * false, so results come only from this lookup.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.zenrivio.cleaner.storage.appjunkfile.AppJunkFileManager;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopAppJunkScanner extends FileTreeScanner {

	private Context context;
	/**
	 * Maps package name to junk type to relative paths. It is filled during checkSpecifiedDirList
	 * and never cleared, so a later scan on the same instance still holds earlier packages.
	 */
	private HashMap<String, HashMap<String, ArrayList<String>>> junkFilesByPackage = new HashMap<String, HashMap<String, ArrayList<String>>>();

	@Override
	public void init(Context context) {
		// context must be set here before checkSpecifiedDirList runs, because that method
		// dereferences it.
		super.init(context);
		this.context = context;
    }

	@Override
	public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor db) {
        PackageManager packageManager = null;
        packageManager = context.getApplicationContext().getPackageManager();
        if (packageManager != null) {
        	// An exception while listing packages or loading junk data is logged and ends
        	// collection early, but packages gathered up to that point are still resolved below.
        	try {
                List<ApplicationInfo> apps = packageManager
                        .getInstalledApplications(0);
                if (apps != null) {
                    for (ApplicationInfo appInfo : apps) {
                    	DebugLog.debug("TopAppJunkFilesScanner", "***packageName=" + appInfo.packageName);
                        if (!TextUtils.isEmpty(appInfo.packageName)) {
                            HashMap<String, ArrayList<String>> junkMap = AppJunkFileManager
                                    .getInstance(context).getJunkFiles(
                                            appInfo.packageName);
                            // getJunkFiles returns an empty map rather than null for a package
                            // with no entry, so only packages that have data are kept.
                            if (junkMap.size() > 0){
                            	DebugLog.debug("TopAppJunkFilesScanner", "***packageName=" + appInfo.packageName);
                            	junkFilesByPackage.put(appInfo.packageName, junkMap);
                            } else {
                            	DebugLog.debug("TopAppJunkFilesScanner", "***packageName=" + appInfo.packageName + ",no found support");
                            }
                        }
                    }
                }
        	}catch(Exception e){
        		DebugLog.warnThrowable("TopAppJunkFilesScanner", "Exception", e);
        	}
            // Junk paths are appended directly to this root path with no separator added.
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String procPath;
            for (String packageName : junkFilesByPackage.keySet()) {
                HashMap<String, ArrayList<String>> junkFiles = junkFilesByPackage.get(packageName);
                for (String type : junkFiles.keySet()) {
                    ArrayList<String> paths = junkFiles.get(type);
                    if(paths != null && paths.size() > 0){
                        for(String path : paths){
                            procPath = path;				
                            // "@spec" separates a leading folder from a trailing one; the level between them is searched
                            if(procPath.contains("@spec")){
                                // For /a/@spec/b, firstPart is /a/ and thirdPart is /b. The lookup
                                // then searches the children of root + /a/ for one that contains
                                // an entry named b.
                                String firstPart = procPath.substring(0, procPath.indexOf("@spec"));
                                String thirdPart = procPath.substring(procPath.indexOf("@spec") + "@spec".length());
                                procPath = findExactFolder(dir + firstPart, thirdPart);
                            } else {
                                procPath = dir + procPath;
                            }
                            // procPath is null when findExactFolder finds no match, and isEmpty
                            // treats null as empty, so such paths are skipped.
                            if (!TextUtils.isEmpty(procPath)){                        
                                DebugLog.debug("TopAppJunkFilesScanner", "packageName=" + packageName + ",type=" + type +",path=" + procPath);
                                File procFile = new File(procPath);
                                if (procFile.exists()){
                                    long procSize = StorageUtils.sizeOf(procFile);
                                    StorageStats.FileEntry info = new StorageStats.FileEntry();
                                    // Packs package, type and absolute path into one string, for
                                    // example @packagecom.x@typecache@path/root/x, so the entry
                                    // carries all three in its path field.
                                    info.path = "@package" + packageName + "@type" + type + "@path" + procFile.getAbsolutePath();
                                    info.size = procSize;
                                    DebugLog.debug("TopAppJunkFilesScanner", "addInfoToResult path=" + info.path + ",size=" + info.size);    
                                    addItem(info);
                                }								
                            }
                        }						
                    }
                }					
            }		
    	}
    }
    
    /**
     * Looks in each direct child of firstPart for an entry whose name, prefixed with a slash,
     * equals thirdPart, and returns that child's path plus thirdPart. When several children match,
     * the last one listed wins. It returns null when nothing matches or firstPart does not exist.
     * A multi-segment thirdPart such as /a/b never equals a single name.
     */
    private String findExactFolder(String firstPart, String thirdPart){
    	DebugLog.debug("TopAppJunkFilesScanner", "findExactFolder firstFolder=" + firstPart + ",thirdFolder=" + thirdPart);    	
    	String result = null;
    	File parent = new File(firstPart);
    	if(parent.exists()){
        	File[] folders = parent.listFiles();
        	if(folders != null){
            	for(File f : folders){
            		// list() returns null for plain files and for folders that cannot be read, so
            		// those are skipped.
            		String[] childs = f.list();
            		if(childs != null){
                    	for(String child : childs){
                    		if(thirdPart.equals("/" + child)){
                    			result = f.getAbsolutePath() + thirdPart;
                            	DebugLog.debug("TopAppJunkFilesScanner", "findExactFolder result=" + result);    	                    			
                    		}
                    	}            			
            		}
            	}
        	}    		
    	}    	
    	return result;
    }

	@Override
    public String getName() {
        return "top.appjunk";
    }

	@Override
    public boolean matches(File file, boolean directory, long size,
            String displayName) {
        return false;
    }

    @Override
    public int getPriority() {
        return 12;
    }    

	@Override
    public void onScanEnd() {

    }
	
}
