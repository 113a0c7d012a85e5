/*
 * Process-wide singleton that wires one blur scan: startScan replaces any earlier BlurryFindTask
 * and BlurScanner with new ones, registers the task as the scanner's listener and gives it the
 * caller's finder. Results arrive through addResult into two lists, all images and blurry ones,
 * and markDone moves state to STATE_CALCULATED. cancelScan stops only the parts owned by the
 * calling listener and callback, then saveAndReset hands the blurry list to the database in the
 * background and empties both lists.
 */
package com.zenrivio.cleaner.image;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.cleaner.image.blur.BlurryFindCallback;
import com.zenrivio.cleaner.image.blur.BlurryImagesFinder;
import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageScanner implements ImageCalcListener{

    private ImageScanner() {
        state = new AtomicInteger(STATE_NONE);

        allImages = new UniqueItemList<ImageInfo>();

        blurryImages = new UniqueItemList<ImageInfo>();
    }

    private static ImageScanner instance;

    public static ImageScanner getInstance() {
        if (instance == null) {
            synchronized (ImageScanner.class) {
                if (instance == null) {
                    instance = new ImageScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Events a BlurScanner delivers to its listeners; BlurryFindTask implements them to queue
     * found files.
     */
    public static interface FindCallback {
        void onStart();

        void onFound(FileEntry entity);

        void onFinished();
    }

    private BlurryFindTask findTask;

    private BlurScanner blurScanner;

    private BlurryFindCallback blurCallback;

    private AtomicInteger state = new AtomicInteger(STATE_NONE);

    private ItemCollection<ImageInfo> allImages = null;

    private ItemCollection<ImageInfo> blurryImages = null;

    @Override public void addResult(ImageInfo info, boolean isBlur) {

        // Every result goes into allImages, and only those flagged blurry also go into
        // blurryImages.
        if(allImages != null){
            allImages.add(info);
        }

        if(blurryImages != null && isBlur) {

            blurryImages.add(info);
        }


    }

    @Override public void markDone() {

        state.set(STATE_CALCULATED);
    }

    /**
     * Both collections are cleared before this returns; the blur values are stored on a
     * background executor after this returns, not before.
     */
    public void saveAndReset(final Context ctx){

            // Copied before the lists are cleared so the background job keeps the blurry results.
            final List<ImageInfo> fileEntities = new ArrayList<>(blurryImages.snapshot());

            blurryImages.clear();
            allImages.clear();

            BackgroundExecutors.submit(new Runnable() {
                @Override
                public void run() {

                    ImageHashDao dao = new ImageHashDao(ctx);

                    dao.updateBlurValues(fileEntities);

                }
            });


        }

    public synchronized void startScan(Context context,
            BlurryImagesFinder finder,
            BlurryFindCallback callback) {

        state.set(0);


        // The old task is canceled before being replaced, so it ignores any entries its scanner
        // still sends.
        if (findTask == null) {
            findTask = new BlurryFindTask(context);
        }else{
            findTask.cancel();
            findTask = null;
            findTask = new BlurryFindTask(context);
        }

        findTask.setListener(finder);

        if (blurScanner == null) {
            blurScanner = new BlurScanner(context);
        }else{
            blurScanner.cancel();
            blurScanner = null;
            blurScanner = new BlurScanner(context);
        }


        blurScanner.addListener(findTask);

        blurCallback = callback;

        blurScanner.startScan();

        if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "startBlurScan");
        }

    }

    public synchronized void cancelScan(Context context, ScanResultListener listener,BlurryFindCallback callback) {

        // Nothing to cancel when no scan has started or the calculation already finished; the
        // result lists then stay as they are.
        if(getState() == STATE_NONE || getState() == STATE_CALCULATED){
            return;
        }


        if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "cancelBlurryScan");
        }

        // Identity checks mean a caller canceling with a callback or listener from an earlier scan
        // stops nothing of the current one, though state and lists are still reset below.
        if(callback == blurCallback) {
            blurScanner.cancel();

        }

        if(listener == findTask.getListener()){
            findTask.cancel();
        }


        state.set(STATE_CANCELED);

        saveAndReset(context);
    }

    public int getState() {
        return state.get();
    }

    public void setState(int stae){
        this.state.set(stae);
    }

    public ImageInfo findByPath(String path){
        // Linear search over a snapshot, so it can run while results are still being added; a null
        // or empty path returns null.
        Collection<ImageInfo> list =  allImages.snapshot();

        Iterator<ImageInfo> iterator = list.iterator();

        while (iterator.hasNext()){
            ImageInfo imageInfo = iterator.next();

            if(!TextUtils.isEmpty(path) && path.equals(imageInfo.getPath())){
                return imageInfo;
            }
        }

        return null;
    }

    private static final String TAG = "ImagesScanner";

    /****
     *  STATE
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_CALCULATED = 3;
    public static final int STATE_CANCELED = 4;
}
