package com.zenrivio.cleaner.storage;

import android.content.Context;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Shared base for scanners. It records matched files keyed by absolute path and keeps a running
 * count and total size.
 */
public abstract class BaseScanner
{
    
    protected void recordFile(File file){
        if (file == null || file.exists() == false){
            return;
        }
        // Empty plain files are skipped, while directories are kept whatever their size.
        if (!(file.isFile() && file.length() > 0) && !file.isDirectory()){
            return;
        }
        
        FileEntry newEntry = new FileEntry();
        
        newEntry.path = file.getAbsolutePath();
        newEntry.size = StorageUtils.sizeOf(file);
       
        addItem(newEntry);
    }
    
    protected void addItem(FileEntry item){
        if (item != null){
            synchronized (items) {
                // Keys are paths, but the count and total size still go up on a duplicate path. A
                // repeated path therefore counts twice in the totals and once in items.
                items.put(item.path, item);
                fileCount += 1;
                totalSize += item.size; 
            }
        }
    }
    
    public long getTotalSize(){        
        synchronized (items) {
            return totalSize;
        }
    }
    
    public long getFileCount(){
        synchronized(items){
            return fileCount;
        }
    }

    protected HashMap<String, FileEntry> items = new HashMap<String, FileEntry>();
    
    /**
     * Returns a copy, so callers can change the list without holding the lock.
     */
    public ArrayList<FileEntry> getItems(){
        ArrayList<FileEntry> results = new ArrayList<FileEntry>();
        synchronized (items){
            Collection<FileEntry> cols = items.values();
            results.addAll(cols);
        }
        return results;
    }
    
    HashMap<String, FileEntry> snapshotItems()
    {
        HashMap<String, FileEntry> result = null;
        synchronized(items)
        {
            result = new HashMap<String, FileEntry>(items);
        }
        return result;
    }
    
    /**
     * Only the map is replaced. fileCount and totalSize keep their current values.
     */
    void restoreItems(HashMap<String, FileEntry> snapshot)
    {
        synchronized(items)
        {
            items.clear();
            items.putAll(snapshot);
        }
    }
    
    /**
     * called by the framework when the filter was added to the scan framework.  
     * @param ctx the context of the application
    */
    public void init(Context ctx){

    }

    
    /**
     * called by framework to do the actually check on the file 
     * @param file the file to be checked
     * @param isFile indicates the file type . 
     *        true, the file is a file. 
     *        false, the file is a directory
     * @param size hint information, an approximate size for a directory. this parameter can be ignored by the filter
     * @param parentPath the absolute name of the parent path.
     * @return true, the file matched the criteria.  
    */
    
    public boolean scanFile(File file, boolean isFile, long size, String parentPath){
        if (matches(file, isFile, size, parentPath)){
            recordFile(file);
            return true;
        }
        return false;
    }    

    /**
     * called by the framework when all the files of the file system has been checked.  
    */
    public abstract void onScanEnd();
    
    /**
     * collects the entries the scanner finds on its own and reports each file to the visitor, if one is given.
    */
    public abstract void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callbacks);

    
    /**
     * called by framework to do the actually check on the file 
     * @param file the file to be checked
     * @param isFile indicates the file type . 
     *        true, the file is a file. 
     *        false, the file is a directory
     * @param size hint information, an approximate size for a directory. this parameter can be ignored by the filter
     * @param parentPath the absolute name of the parent path.
     * @return true, the file matched the criteria.  
    */
    public abstract boolean matches(File file, boolean isFile, long size, String parentPath);
    

    /**
     * @return the priority of the scanner
    */
    public abstract int getPriority();

    /**
     * @return the name of the scanner
    */
    public abstract String getName();


	/**
     *  hint the scanner, make the framework travers the file tree even though the parent did not match.
     *  @return true, the file tree will be traversed.
    */
    public abstract boolean isTraverse();

    private long fileCount = 0;

    private  long totalSize = 0;
}
