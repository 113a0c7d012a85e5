/*
 * Reports folders left on external storage by apps that ResidualFileManager keeps package records
 * for, each with its measured size. Each checkSpecifiedDirList call clears the map and rebuilds it
 * from every record. The key joins the package name, icon path and app name, and it maps to
 * absolute folder paths. Each path that exists is then sized and added as a FileEntry. matches
 * returns false for every file, so entries are added only in checkSpecifiedDirList, and init must
 * run first to supply the context.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.residualfiles.ResidualFileManager;
import com.zenrivio.residualfiles.storage.PackageRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UninstalledAppScanner extends FileTreeScanner {

	/**
	 * Set by init; collectFolders passes it to ResidualFileManager, so a scan before init has no
	 * context.
	 */
	private Context context;
	/**
	 * The map is cleared at the start of each scan, so only the current residual records are
	 * reported.
	 */
	private HashMap<String, ArrayList<String>> uninstalledFolders = new HashMap<String, ArrayList<String>>();

	@Override
	public void init(Context context) {
		super.init(context);
		this.context = context;
    }

    /**
     * A record whose residual list is null or empty gets no map entry, and its built list is
     * dropped.
     */
    private void collectFolders(){
    	ResidualFileManager resFileManager = ResidualFileManager.getInstance(context);
    	List<PackageRecord> appRecords = resFileManager.getAppRecords();
    	if(appRecords != null && appRecords.size() > 0){
        	for(PackageRecord appRecord : appRecords){
        		List<String> folders = resFileManager.getResidualFiles(appRecord.getPackageName(), appRecord.getVersion(), true);
            	ArrayList<String> list = new ArrayList<String>();
            	DebugLog.debug("UninstalledAppFilesScanner",  "packageName=" + appRecord.getPackageName() + ",folders=");
            	if(folders != null && folders.size() > 0){
            		for(String folder : folders){
            			// The folder string is appended directly to the storage root, so a folder
            			// "/a/b" under root R gives "R/a/b"; a folder without a leading separator
            			// would fuse with the root's last name.
            			list.add(Environment.getExternalStorageDirectory().getAbsolutePath() + folder);
            			DebugLog.debug("UninstalledAppFilesScanner", " " + folder);
            		}
                	// key carries package name, icon path and app name
                	uninstalledFolders.put(appRecord.getPackageName() + "@iconpath" + appRecord.getIconPath() + "@appname" + appRecord.getAppName(), list);            		
            	}        		
        	}
    	}    	
    }
    
	@Override
	public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor db) {
		// Clearing first keeps records from earlier scans out of this one; entries already passed
		// to addItem are not affected.
		uninstalledFolders.clear();
		collectFolders();
		if(uninstalledFolders.size() > 0){
        	for(String key : uninstalledFolders.keySet()){
        		List<String> folders = uninstalledFolders.get(key);
        		if(folders.size() > 0){
        			for(String folder : folders){
                        DebugLog.debug("UninstalledAppFilesScanner", "packageName=" + key + ",path=" + folder);
                        // Empty paths and folders that no longer exist produce no entry, so only
                        // residue still on disk is reported.
                        if(!TextUtils.isEmpty(folder)){
                        	File folderFile = new File(folder);
                        	if(folderFile.exists()){
                                long size = StorageUtils.sizeOf(folderFile);
                                StorageStats.FileEntry info = new StorageStats.FileEntry();
                                // For key "p@iconpathI@appnameN" and folder F the path becomes
                                // "@packagep@iconpathI@appnameN@pathF", so readers must split on
                                // these markers to recover the parts.
                                info.path = "@package" + key + "@path" + folderFile.getAbsolutePath();
                                info.size = size;
                                DebugLog.debug("UninstalledAppFilesScanner", "addInfoToResult path=" + info.path + ",size=" + info.size);
                                addItem(info);
                        	}
                        }        					
        			}
        		}
        	}			
		}
	}

	@Override
    public String getName() {
        return "uninstalled.app.files";
    }

	@Override
    public boolean matches(File file, boolean directory, long size,
            String displayName) {
        return false;
    }

    @Override
    public int getPriority() {
        return 13;
    }

	@Override
    public void onScanEnd() {

    }

	
}
