/*
 * Sends one tracking item to every sink from the sink manager and reports whether all of them
 * accepted it. Each sink gets its own copy of the data map, so one sink's changes cannot reach the
 * next.
 */
package com.elmetor.analytics.framework.broadcast;

import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Broadcaster base class.
 */
public class Broadcaster implements IBroadcaster {

    private static final String TAG = "Broadcaster";
    /**
     * Stays an empty list when no manager is given, in which case broadcast always returns false.
     */
    public List<ISink> mSinks = new ArrayList<>();

    public Broadcaster(ISinkManager sinkManager) {
        if (sinkManager != null) {
            mSinks = sinkManager.getSinks();
        }
    }

    /**
     * Returns true only when there is at least one sink, the item and its data are non-empty, and
     * every sink returned true without throwing. A failure does not stop the loop: with three
     * sinks where the second returns false, the third still runs and the result is false.
     */
    public boolean broadcast(ITrackingItem trackingItem) {

        boolean flag = false;
        if (mSinks.size() != 0) {
            if (trackingItem != null) {
                final Map<String, String> data = trackingItem.getData();
                if (data != null && data.size() != 0) {

                    if (AnalyticsContext.getContext().isDebug()) {
                        Log.d(TAG, "before::" + new JSONObject(data).toString());
                    }

                    flag = true;
                    for (ISink sink : mSinks) {
                        try {
                            boolean isSuccessful = sink.send(new ITrackingItem() {
                                // The map is copied once per sink, when each anonymous item is
                                // created.
                                final Map<String, String> dataCopy = new HashMap<>(data);

                                public Map<String, String> getData() {
                                    return dataCopy;
                                }
                            });
                            // If any sink fails to send the data, return false.
                            if (!isSuccessful) {
                                flag = isSuccessful;
                            }
                        } catch (Exception e) {
                            if (AnalyticsContext.getContext().isDebug()) {
                                Log.d(TAG, e.getMessage());
                            }
                            flag = false;
                        }
                    }
                }
            }
        }
        return flag;
    }
}
