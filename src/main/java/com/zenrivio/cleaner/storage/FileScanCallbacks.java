/*
 * Declares the visitor that scanners call for each file or directory they find outside the
 * framework traversal.
 */
package com.zenrivio.cleaner.storage;

import java.io.File;

public class FileScanCallbacks {
    
    public  interface FileVisitor{
        
        void onFileFound(File file);
    }

}
