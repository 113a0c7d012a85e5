/*
 * Base for scanners that walk chosen directory trees themselves rather than judging the
 * framework's per-file visits. scanTree() recurses depth-first, records each regular file and
 * passes it to the visitor. scanFile() returns false and isTraverse() returns false.
 */
package com.zenrivio.cleaner.storage;

import java.io.File;

public abstract class FileTreeScanner extends BaseScanner
{

    @Override
    public boolean isTraverse()
    {
        return false;
    }

    protected void scanTree(File file, FileScanCallbacks.FileVisitor callbacks){
        if (file == null || file.exists() == false){
            return;
        }
        // A root that is itself a file is recorded alone, and recordFile skips it if its length is
        // 0.
        if (file.isFile()){
            recordFile(file);
            if (callbacks!= null){
                callbacks.onFileFound(file);
            }
            return ;
        } 
        if (file.isDirectory() == false){
            return;
        }
        
        // list() returns null for a directory that cannot be read, and that directory is then
        // skipped silently.
        String[] list = file.list();
        if (list == null){
            return;
        }
        for (String child: list){
            File subfile = new File(file,child);
            if (subfile.exists() == false){
                continue;
            }
            if (subfile.isFile()){
                recordFile(subfile);
                if (callbacks != null){
                    callbacks.onFileFound(subfile);
                }
                continue;
            }
            // Directories themselves are not recorded, only the files below them. Each level of
            // nesting adds one recursive call.
            if (subfile.isDirectory()){
                scanTree(subfile, callbacks);
            }                    
        }  
    }
    
    @Override
    public boolean scanFile(File file, boolean isFile, long size, String parentPath){
        return false;
    }
}
