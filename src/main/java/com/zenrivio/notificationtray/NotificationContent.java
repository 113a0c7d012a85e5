package com.zenrivio.notificationtray;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Allows the creation of the notification content view.
 */
public interface NotificationContent {
    /**
     * Builds the content component for a notification event
     * @param inflater A layout inflater for the views to be created
     * @return A view that represents the given event
     */
    public View createView(LayoutInflater inflater);

    /**
     * Release the content component resources (if needed)
     */
    public void release();
}
