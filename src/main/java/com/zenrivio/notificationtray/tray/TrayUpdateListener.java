package com.zenrivio.notificationtray.tray;

/**
 * Told when the tray adds, updates or removes the notification it was registered for.
 */
public interface TrayUpdateListener {

    void updateTray(int action, int id);
}
