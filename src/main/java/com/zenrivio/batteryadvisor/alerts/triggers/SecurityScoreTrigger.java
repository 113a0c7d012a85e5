package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;

import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;

/**
 * Eligible at a value of 85 or more taken from used memory percent.
 */
public class SecurityScoreTrigger extends BaseTrigger {

    public SecurityScoreTrigger(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 2;
    }

    /**
     * The current score should be at least 85
     *
     * @return true if the trigger is eligible
     */
    @Override
    public boolean isEligible() {
        if (getScore() >= 85)
            return true;

        return false;
    }

    @Override
    public boolean shouldTrigger() {
        long currentTime = System.currentTimeMillis();
        long lastTriggerTime = getLastTriggerTime();

        // Fires first time, then at most once every 8 hours regardless of count.
        return (lastTriggerTime == 0
                || (currentTime - lastTriggerTime) > (8 * 3600 * 1000L));
    }

    @Override
    public boolean isSkippable() {
        if (isOverdue() || getScore() < 85)
            return true;

        return false;
    }

    /**
     * Retrieves the current score from the memory cache manager
     *
     * @return the current score
     */
    int getScore() {
        return MemoryCacheManager.getUsedMemoryPercent(context);
    }
}
