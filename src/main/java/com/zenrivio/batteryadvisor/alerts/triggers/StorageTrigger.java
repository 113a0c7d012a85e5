package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;

/**
 * Trigger for cleanable storage of at least 100 MB.
 */
public class StorageTrigger extends BaseTrigger {
    int counter = 0;

    public StorageTrigger(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 3;
    }


    /**
     * Check if the storage trigger can be fired
     *
     * @return true if eligible
     */
    @Override
    public boolean isEligible() {
        // the trigger is eligible only if there are at least 100M of cleanable files
        return NotificationTriggerStore.getCleanableSize(context) >= 100 * 1024 * 1024L;
    }

    @Override
    public boolean shouldTrigger() {
        long currentTime = System.currentTimeMillis();
        long lastTriggerTime = getLastTriggerTime();

        // Unlike JunkFileTrigger, the 30-day spacing starts at count 7 rather than above 7.
        return (lastTriggerTime == 0
                || count < 7 && (currentTime - lastTriggerTime) > (8 * 3600 * 1000L)
                || count >= 7 && (currentTime - lastTriggerTime) > (30 * 24 * 3600 * 1000L));
    }

    @Override
    public boolean isSkippable() {
        // Skippable once cleanable size falls under 100 MB (104857600 bytes).
        return isOverdue() || NotificationTriggerStore.getCleanableSize(context) < 100 * 1024 * 1024L;
    }
}
