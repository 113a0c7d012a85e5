/*
 * Process-wide entry point for the similar-photo scan. It holds one DuplicateImageScanThread,
 * starts it with fixed hash parameters, and cancels it. It also reads and writes the
 * is_scan_similar_photo flag in the Storage named by storageName, which both static flag methods
 * look up using whatever name setStorageName last stored.
 */
package com.zenrivio.cleaner.image;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

public class ImageManager {
	private static String storageName;
    private static Object lock = new Object();
    private int hashSize = 16;
    private int reducedSize = 9;
    /**
     * Passed to each scan thread, replacing the thread's own default of 13.
     */
    private int distance = 12;
    private boolean similarFlag = false;

    private static ImageManager instance = null;
    private DuplicateImageScanThread scanThread;
    private Context context;

    private ImageManager (Context context) {
    	this.context = context;
    }

    /**
     * The context given on the first call is kept for the life of the process; later contexts are
     * ignored.
     */
    public synchronized static ImageManager getInstance(Context context) {
		if(instance == null) {
			synchronized (ImageManager.class) {
				if (instance == null) {
					instance = new ImageManager(context);
				}
			}
		}
		return instance;
    }

    public void setStorageName(String storageName) {
    	// Writes the static field, so the name applies to every caller of the static flag methods.
    	this.storageName = storageName;
    }

    public void cancel() {
    	if (DebugLog.isLoggable("ImageManager", Log.DEBUG)) {
        	DebugLog.debug("ImageManager", "cancle() is called");
        }
    	if(scanThread != null && !scanThread.isCanceled()) {
            scanThread.cancel();
        }
    }

    /**
     * Starts a similar photo scan unless one is already running.
     *
     * @param scanType
     *  4 rescans all pictures and ignores the stored hashes, other values
     *  skip pictures whose stored hash is still valid.
     */
    public void scan(int scanType) {
    	if (DebugLog.isLoggable("ImageManager", Log.DEBUG)) {
        	DebugLog.debug("ImageManager", "scan() is called,type is:" + scanType);
        }
    	// A cancelled thread that is still alive is replaced too; the new one then waits on the
    	// scan thread class's static lock until the old run ends.
    	if(scanThread == null || scanThread.isCanceled() || !scanThread.isAlive()) {
    		scanThread = new DuplicateImageScanThread(context, hashSize, reducedSize, distance, scanType);
            scanThread.start();
    	}
    }

    public static boolean isScanSimilar(Context context) {
        Storage storage = (Storage) new StorageManagerDelegate(context).getStorage(storageName);
        return storage.getBoolean("is_scan_similar_photo", false);
    }

    public static void setScanSimilar(Context context,boolean flag) {
        Storage storage = (Storage) new StorageManagerDelegate(context).getStorage(storageName);
        storage.edit().putBoolean("is_scan_similar_photo", flag).commit();
    }

}
