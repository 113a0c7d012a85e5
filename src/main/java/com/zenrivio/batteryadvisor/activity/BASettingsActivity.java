package com.zenrivio.batteryadvisor.activity;

import com.zenrivio.app.SettingsActivity;

/**
 * The app's settings screen, opened by the settings menu: layout settings_screen, whose rows
 * (SettingsPreferenceFragment) unfold the general, battery, memory, storage and data settings
 * below them.
 */
public class BASettingsActivity extends SettingsActivity {
    /**
     * Whether the settings lists keep their own height: in a two-pane layout each list scrolls in
     * its pane, otherwise the lists sit in the screen's scroll view and grow to show every row.
     */
    public boolean isSettingsLocked() {
        return isTwoPane();
    }
}
