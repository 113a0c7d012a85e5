package com.zenrivio.notifyassist.datastore;

import android.content.Context;

import com.zenrivio.notifyassist.datastore.database.NotificationDbHelper;
import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.datastore.model.RankedItem;
import com.zenrivio.notifyassist.util.NotificationQueries;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A cache for the Data available in the database.
 * This class also provides methods for getting the Buckets and Labels
 * data in different data structure, such as Array/HashMap
 */
public class StoreCache {

    private static StoreCache instance;
    private Context context;
    private NotificationDbHelper database;
    private RankedItem[] sortedBuckets;
    private HashMap<String, RankedItem> bucketsByPackage;
    private HashMap<String, Label> labelsByName;
    private String[] labelNames;

    private StoreCache(Context context) {

        this.context = context;
        this.database = NotificationDbHelper.getInstance(this.context);

        // map of buckets
        bucketsByPackage = database.getBuckets();

        // map of labels
        labelsByName = database.getLabels();
    }

    public static synchronized StoreCache getInstance(Context ctx) {

        if (instance == null) {

            instance = new StoreCache(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns a map of bucket name to its bucket
     *
     * @return
     */
    public HashMap<String, RankedItem> getBucketsByPackage() {

        return this.bucketsByPackage;
    }

    /**
     * Returns a sorted array of buckets
     *
     * @return a sorted array of Buckets.
     */
    public RankedItem[] getSortedBuckets() {

        if (this.sortedBuckets == null) {

            if (this.bucketsByPackage == null) {
                return null;
            }

            this.sortedBuckets = new RankedItem[this.bucketsByPackage.size()];
            this.sortedBuckets = bucketsByPackage.values().toArray(this.sortedBuckets);
            Arrays.sort(this.sortedBuckets);
        }

        return this.sortedBuckets;
    }

    /**
     * Returns a map of Label name to its `Label` object
     *
     * @return
     */
    public HashMap<String, Label> getLabelsByName() {

        return this.labelsByName;
    }

    /**
     * Returns a array of labels as string ordered by the sorted buckets
     *
     * @return an array of labels
     */
    public String[] getLabelNames() {

        if (labelNames == null) {

            getSortedBuckets();

            if (sortedBuckets == null) {
                return null;
            }

            this.labelNames = new String[this.sortedBuckets.length];
            // Array is intentionally not being sorted here as the buckets are already sorted
            for (int i = 0; i < this.sortedBuckets.length; i++) {
                labelNames[i] = sortedBuckets[i].getLabel();
            }
        }

        return labelNames;
    }

    public Boolean hasPackage(String packageName) {
        return NotificationQueries.getEntryByPackage(context, packageName) == null ? false : true;
    }
}
