package com.zenrivio.activityplugins;

/**
 * This specific factory usually provides a menu named "notifications" to
 * activities.  Implement if you would like to opt out of this functionality.
 *
 */
public interface NotificationsMenuExempt {
}
