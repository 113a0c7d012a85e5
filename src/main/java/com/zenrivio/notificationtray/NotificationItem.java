package com.zenrivio.notificationtray;

import android.app.PendingIntent;

/**
 * NotificationItem holds the information needed for each notification item to be created.
 */
public class NotificationItem implements Cloneable {
    public int id;
    public int priority;
    public int flags;
    public CharSequence ticker;
    public CharSequence text;
    public NotificationContent content;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    long timestamp;

    /**
     * Delegates to copy, so a clone also takes a new timestamp and the ticker fallback for text.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * @return A clone of a notification item.
     */
    public NotificationItem copy() {
        // Shallow copy: content and both intents are shared with the source. text falls back to
        // ticker when null. timestamp is the time of copying, not the source's value.
        NotificationItem notification = new NotificationItem();
        notification.id = id;
        notification.priority = priority;
        notification.flags = flags;
        notification.ticker = ticker;
        notification.text = text != null ? text : ticker;
        notification.content = content;
        notification.contentIntent = contentIntent;
        notification.deleteIntent = deleteIntent;
        notification.timestamp = System.nanoTime();
        return notification;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(128);
        buffer.append("Notification {");
        buffer.append(" mid = ");
        buffer.append(id);
        buffer.append(", mPriority = ");
        buffer.append(priority);
        buffer.append(", mFlags = ");
        buffer.append(Integer.toHexString(flags));
        buffer.append(", mTickerText = ");
        buffer.append(ticker);
        buffer.append(" }");
        return buffer.toString();
    }

    /**
     * This function checks if all bits of the given flag are set.
     * @param flag flag to be checked.
     * @return true if set, false otherwise.
     */
    boolean hasFlag(int flag) {
        // Every bit of flag must be set. With flags 0x6, hasFlag(2) and hasFlag(6) are true and
        // hasFlag(3) is false.
        return (flags & flag) == flag;
    }
}
