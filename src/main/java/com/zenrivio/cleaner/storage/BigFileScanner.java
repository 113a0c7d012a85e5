/*
 * Flags regular files whose reported size is at or above a threshold. The default is 10 * 1024 *
 * 1024 = 10485760 bytes. It has no directory list of its own and relies on the framework
 * traversal.
 */
package com.zenrivio.cleaner.storage;

import java.io.File;

public final class BigFileScanner extends BaseScanner {

	/**
	 * This is static and not final, so a change to it affects only scanners built afterwards with
	 * the no-argument constructor.
	 */
	public static long DEFAULT_SIZE_THRESHOLD = 10 * 1024 * 1024;
	
    public BigFileScanner(){
        this(DEFAULT_SIZE_THRESHOLD);
    }

    public BigFileScanner(long sizeThreshold){
        this.sizeThreshold = sizeThreshold;
    }    

    @Override
    public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callbacks){
        //do nothing
    }

    @Override
    public int getPriority() {
        return 110;                     
    }
    
    @Override
    public void onScanEnd() {
        		
    }

    @Override
    public String getName() {
        return "ext.bigfile";
    }

    /**
    *  check if the file can be cleaned up.
    */
    @Override
    public boolean matches(File file, boolean isFile, long size, String path) {
        
        if (!isFile) {
            return false;
        }
        
        // Uses the size hint passed in rather than reading the file. A file of exactly the
        // threshold size matches.
        if (size < sizeThreshold) {
            return false;
        }
        
        return true;
    }

    @Override
    public boolean isTraverse(){
        return true;
    }

    private long sizeThreshold;
}
