/*
 * Asks the system to free cache storage through the package manager's hidden freeStorageAndNotify,
 * requesting an amount equal to the whole data partition size. Instances also hold per-package
 * stats that CacheStatsObserver fills in, along with a lock and a pending flag that signalDone
 * clears.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.lang.reflect.Method;

public class CacheUtils {
     PackageStats stats;
     private final Object lock = new Object();
     /**
      * Guarded by lock; signalDone sets it false before notifyAll, so a waiter that checks it in a
      * loop still sees completion after a spurious wakeup.
      */
     private boolean pending;

     /**
      * Wakes up the thread waiting for a CacheStatsObserver callback.
      */
     final void signalDone() {
         synchronized (lock) {
               pending = false;
               lock.notifyAll();
         }
     }

     /** this method Get the /data size */
     @SuppressWarnings("deprecation")
    private static final long getDataPartitionSize()
     {
         long dataSize = 0;

         File path = Environment.getDataDirectory();
         if (path == null)
             return 0;  
         StatFs stats = new StatFs(path.getPath()); 
         long blockSize=0;
         long blockCount=0;  
         // The long getters exist only from API 18; older releases fall back to the int versions,
         // whose values are widened to long.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
             blockSize  = stats.getBlockSizeLong();  
             blockCount = stats.getBlockCountLong();  
         } else {
             blockSize  = stats.getBlockSize();  
             blockCount = stats.getBlockCount();  
         }  

         // This is total capacity, not free space: for example, 4096-byte blocks × 2,000,000
         // blocks = 8,192,000,000 bytes.
         dataSize = blockCount* blockSize;
         return dataSize;
     }

     public static final void freeStorage(Context context)
     {
         Class<?>[] classes = new Class[] { long.class, IPackageDataObserver.class };
         try
         {
             PackageManager pm = context.getPackageManager();
             // Reflection is used because the method is not part of the public PackageManager API;
             // any exception from lookup or invocation lands in the catch and is only logged.
             Method getPackageSizeInfo = pm.getClass().getMethod(
                                     "freeStorageAndNotify", classes);
             // Passing the full partition size asks the system to clear as much cache as it can
             // while trying to reach that much free space.
             getPackageSizeInfo.invoke(pm, getDataPartitionSize(), new IPackageDataObserver.Stub() {
                 @Override
                 public void onRemoveCompleted(String packageName, boolean succeeded) {
                     DebugLog.debug("CacheUtils", "Completed removing " + packageName + ", succeeded: " + succeeded);
                 }
             });
         } catch (Exception e) {
             DebugLog.errorThrowable("CacheUtils", "Failed to free storage.", e);
         }        
     } 

}
