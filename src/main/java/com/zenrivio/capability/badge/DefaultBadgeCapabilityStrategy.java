/*
 * Default badge strategy used by BadgeCapabilityImpl. Availability is true if any provider is
 * enabled, and false for an empty collection. setBadge forwards to every provider without
 * filtering, because the providers shown check their own isEnabled before acting.
 */
package com.zenrivio.capability.badge;

import java.util.Collection;

final class DefaultBadgeCapabilityStrategy implements BadgeCapabilityStrategy {

    @Override
    public boolean isAvailable(final Collection<BadgeCapability> capabilities) {
        for (final BadgeCapability capability : capabilities) {
            if (capability.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setBadge(final Collection<BadgeCapability> capabilities,
            final String activityClassName, final int count) {
        for (final BadgeCapability capability : capabilities) {
            capability.setBadge(activityClassName, count);
        }
    }
}
