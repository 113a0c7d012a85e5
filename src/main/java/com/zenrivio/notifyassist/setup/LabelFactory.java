package com.zenrivio.notifyassist.setup;

import android.content.Context;

import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.datastore.model.RankedItem;
import com.zenrivio.notifyassist.setup.state.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The default buckets, in rank order (their ids in the buckets table, from 1), with their
 * statuses, and the labels the text classifier gives, each in its bucket.
 */
public class LabelFactory {
    static final String[] BUCKETS = {"Priority", "Private", "Hidden"};
    static final Status[] STATUSES = {new Status(false, false), new Status(true, false), new Status(true, true)};
    private static final String[][] LABELS = {
            {"Bill", "Booking", "Finance", "Shipment", "Unknown"},
            {"Password"},
            {"Promotion", "Update"}};

    public static List<RankedItem> getStatuses() {
        List<RankedItem> buckets = new ArrayList<>();
        for (int i = 0; i < BUCKETS.length; i++) {
            buckets.add(new RankedItem(i + 1, BUCKETS[i]));
        }
        return buckets;
    }

    public static HashMap<Integer, List<Label>> getLabelsByStatus(Context context) {
        HashMap<Integer, List<Label>> labels = new HashMap<>();
        for (int i = 0; i < LABELS.length; i++) {
            List<Label> bucketLabels = new ArrayList<>();
            for (String name : LABELS[i]) {
                bucketLabels.add(new Label(name, i + 1));
            }
            labels.put(i + 1, bucketLabels);
        }
        return labels;
    }
}
