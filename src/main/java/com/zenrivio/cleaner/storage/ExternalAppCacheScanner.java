/*
 * Collects app cache directories on writable storage roots instead of matching visited files.
 * checkSpecifiedDirList() asks StorageUtils for the roots and for the app cache directories under
 * them. It records each directory as a single entry and reports it to the visitor. matches() is
 * false for every input. init() must run first, because the stored context is needed to reach the
 * storage roots.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ExternalAppCacheScanner extends FileTreeScanner {
    
    @Override
    public void init(Context ctx){
        super.init(ctx);
        context = ctx;
    }

    @Override
    public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callbacks){
        // paths is reset on each call, but lowerCasePaths keeps keys from earlier calls.
        paths.clear();
        PackageManager pm = context.getApplicationContext().getPackageManager();

        if (pm == null)
            return;

        try{

            File extFiles[] = StorageUtils.getWritableRoots (context.getApplicationContext());

            if (extFiles == null || extFiles.length <= 0)
                return;

            List<File> list = StorageUtils.getAppCacheDirs(extFiles);
            if (list == null || list.size() <= 0)
                return;
            for (File path: list) {
                paths.add(path.getAbsolutePath());
                lowerCasePaths.put(path.getAbsolutePath().toLowerCase(), path.getAbsolutePath());
                // Records the directory as one entry, sized by StorageUtils.sizeOf.
                recordFile(path);

                if (callbacks != null){
                    callbacks.onFileFound(path);
                }
            }
        } catch (Exception e) {
            // A failure stops the loop; entries recorded before it are kept.
            DebugLog.errorThrowable("ExtAppCacheScanner", "Exception", e);
        }
    }


    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public String getName() {
        return "ext.appcache";
    }
    
    @Override
    public boolean matches(File file, boolean isFile, long size, String parentPath) {
        return false;
    }    
    
    private Context context;   
    
    private ArrayList<String> paths = new ArrayList<String>();

    private HashMap<String, String> lowerCasePaths = new HashMap<String, String>();

    @Override
    public void onScanEnd()  {
    }
}
