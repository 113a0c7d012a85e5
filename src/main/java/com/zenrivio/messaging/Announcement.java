/*
 * Marker type with no members; the messaging manager stores these as alerts.
 */
package com.zenrivio.messaging;

public interface Announcement {
}
