package com.zenrivio.notifyassist.notification;

import android.content.Context;

import com.zenrivio.notifyassist.datastore.DataStoreHelper;

public class NotificationHelper {

    /**
     * A null title or text appears as the word "null" in the result.
     */
    public static String joinWithSpace(String title, String text) {
        return title + " " + text;
    }

    /**
     * Returns the stored bucket id for the app; callers treat -1 as unresolved.
     */
    public static int resolveBucket(Context context, int appId) {

        return DataStoreHelper.NotificationDataAccess.getBucketIdForApp(context, appId);
    }
}
