package com.zenrivio.capability.badge;

import java.util.Collection;

/**
 * Unlike the other strategies here, this is not a CapabilityFilter. It receives typed badge
 * children and also owns the dispatch of setBadge.
 */
public interface BadgeCapabilityStrategy {

    boolean isAvailable(Collection<BadgeCapability> capabilities);

    /**
     * 更新Badge for the activity class specified, only the number.
     * 
     * @param capabilities
     * @param activityClassName
     *            the class name of the main activity class
     * @param count
     *            the number will be shown in badge
     * @see BadgeCapability#setBadge(String, int)
     */
    void setBadge(Collection<BadgeCapability> capabilities,
            String activityClassName, int count);
}
