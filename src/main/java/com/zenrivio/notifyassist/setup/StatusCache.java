package com.zenrivio.notifyassist.setup;

import android.content.Context;

import com.zenrivio.notifyassist.datastore.database.NotificationDbHelper;
import com.zenrivio.notifyassist.datastore.model.RankedItem;
import com.zenrivio.notifyassist.setup.state.Status;

import java.util.HashMap;

/**
 * The status of each bucket in the database, by bucket id.
 */
public class StatusCache {
    private static final HashMap<Integer, Status> statuses = new HashMap<>();
    private final Context context;

    public StatusCache(Context context) {
        this.context = context;
    }

    public void loadStatuses() {
        HashMap<String, RankedItem> buckets = NotificationDbHelper.getInstance(context).getBuckets();
        synchronized (statuses) {
            statuses.clear();
            for (int i = 0; buckets != null && i < LabelFactory.BUCKETS.length; i++) {
                RankedItem bucket = buckets.get(LabelFactory.BUCKETS[i]);
                if (bucket != null) {
                    statuses.put(bucket.getRank(), LabelFactory.STATUSES[i]);
                }
            }
        }
    }

    public static Status getStatus(int bucketId) {
        synchronized (statuses) {
            return statuses.get(bucketId);
        }
    }
}
