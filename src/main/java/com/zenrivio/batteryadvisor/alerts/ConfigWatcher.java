/*
 * Listens for edits to four named preference files and forwards each changed file and key to the
 * BatteryNotifier singleton. start and stop register and unregister this object on all four files
 * together. Both lock this object and check the registered flag, so repeated calls to either do
 * nothing and the two never interleave.
 */
package com.zenrivio.batteryadvisor.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Observable;
import java.util.Observer;

public class ConfigWatcher implements SharedPreferences.OnSharedPreferenceChangeListener, ChangeMonitor, Observer {

    private Context context;
    private boolean registered = false;

    public ConfigWatcher (Context context) {
        // Keeps the application context, so a watcher that outlives a caller's activity does not
        // hold on to that activity.
        this.context = context.getApplicationContext();

    }

    @Override
    public void update(Observable o, Object arg) {

    }

    @Override
    public void start() {
        synchronized (this) {
            if (!registered) {
                registered = true;
                SharedPreferences prefs = context.getSharedPreferences("ba.cfg", Context.MODE_PRIVATE);
                // SharedPreferences holds its listeners only weakly, so this watcher must stay
                // referenced while it is started, or changes stop arriving.
                prefs.registerOnSharedPreferenceChangeListener(this);

                prefs = context.getSharedPreferences("mc.cfg", Context.MODE_PRIVATE);
                prefs.registerOnSharedPreferenceChangeListener(this);

                prefs = context.getSharedPreferences("sc.cfg", Context.MODE_PRIVATE);
                prefs.registerOnSharedPreferenceChangeListener(this);

                prefs = context.getSharedPreferences("dm.cfg", Context.MODE_PRIVATE);
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }

    }

    @Override
    public void stop() {
        synchronized (this) {
            if (registered) {
                registered = false;

                // getSharedPreferences returns the same cached instance per file name within a
                // process, so fetching the files again here unregisters from the same instances
                // that start registered on.
                SharedPreferences prefs = context.getSharedPreferences("ba.cfg", Context.MODE_PRIVATE);
                prefs.unregisterOnSharedPreferenceChangeListener(this);

                prefs = context.getSharedPreferences("mc.cfg", Context.MODE_PRIVATE);
                prefs.unregisterOnSharedPreferenceChangeListener(this);

                prefs = context.getSharedPreferences("sc.cfg", Context.MODE_PRIVATE);
                prefs.unregisterOnSharedPreferenceChangeListener(this);

                prefs = context.getSharedPreferences("dm.cfg", Context.MODE_PRIVATE);
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

    }

    @Override
    public void reset() {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        BatteryNotifier.getInstance(context).onPreferenceChanged(sharedPreferences, key);
    }
}
