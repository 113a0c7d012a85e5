/*
 * Asks the platform media scanner to index a list of paths and blocks the calling thread until
 * every path is reported done or 4000 ms pass. startScan connects and waits on a lock;
 * onMediaScannerConnected requests a scan for each non-empty path, and onScanCompleted removes
 * paths from the shared list and, once it is empty, disconnects and wakes the waiter.
 */
package com.zenrivio.cleaner.image;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;

    private List<String> paths;

    public SingleMediaScanner(Context context, List<String> paths) {
        this.paths = paths;
        connection = new MediaScannerConnection(context, this);

        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "SingleMediaScanner ");
        }
    }

    private Object lock = new Object();

    private boolean scanDone = false;

    public boolean startScan(){

        connection.connect();

        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "startScan() ");
        }

        synchronized (lock) {
            try {
                // Checking scanDone under the lock means a completion that arrives before the wait
                // is not missed.
                if (!this.scanDone) {
                    lock.wait(4000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // On timeout or interrupt the connection is closed here and false is returned.
            if (!this.scanDone) {
                connection.disconnect();
            }
        }

        return this.scanDone;
    }


    @Override public void onMediaScannerConnected() {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "onMediaScannerConnected");
        }

        // Copied because onScanCompleted removes entries from paths while this loop may still be
        // iterating.
        List<String> tempList = new ArrayList<String>(paths);

        for (String path : tempList) {
            if(TextUtils.isEmpty(path)){
                continue;
            }
            connection.scanFile(path, null);
        }
    }

    @Override public void onScanCompleted(String path, Uri uri) {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "onScanCompleted");
        }

        // The list is shared with the caller and emptied as scans complete. An empty input list
        // never completes, so startScan waits the full 4000 ms.
        this.paths.remove(path);

        if(this.paths.size() == 0){
            this.connection.disconnect();

            synchronized (lock){
                scanDone = true;
                lock.notifyAll();
            }
        }
    }

    private static final String TAG = "SingleMediaScanner";
}
