package com.zenrivio.capability.badge;

import com.zenrivio.capability.Capability;

/**
 * Both shown providers do nothing in setBadge when isEnabled is false, so calling it on an
 * unsupported device is harmless.
 */
public interface BadgeCapability extends Capability {
    /**
     * 更新Badge for the activity class specified, only the number.
     * 
     * @param activityClassName
     *            the class name of the main activity class
     * @param count
     *            the number will be shown in badge
     */
    void setBadge(String activityClassName, int count);
}
