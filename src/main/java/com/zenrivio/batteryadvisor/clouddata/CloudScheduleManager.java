/*
 * Keeps a named scheduled task in step with two flags: running, set by the owning client, and
 * enabled, read from per-tag storage. The constructor loads interval, start hour, random range and
 * enabled from storage, falling back to the default config, and registers for storage changes so
 * later edits reload them. A task is handed to ScheduleManagerDelegate only when running and
 * enabled are both true, and turning either off removes it. setRunning and setEnabled both
 * synchronize on this and act only when the incoming value differs from the recorded state.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleRandomizer;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.TimedTrigger;
import com.zenrivio.schedule.WeeklyTrigger;

public class CloudScheduleManager implements Storage.ChangeListener {

    private String tag;

    private String taskName;

    private Context context;

    private boolean scheduled;

    private boolean running;

    private ScheduleConfig config;

    private ScheduleTrigger trigger;

    private ScheduleReminder reminder;

    /**
     * Kept final so every reload can fall back to the same values for keys missing from storage.
     */
    private final ScheduleConfig defaultConfig;

    public CloudScheduleManager(Context ctx, String tag,
            ScheduleConfig defaultConfig, String taskName,
            ScheduleReminder reminder) {
        this.tag = tag;
        this.defaultConfig = defaultConfig;
        this.taskName = taskName;
        this.reminder = reminder;
        context = ctx.getApplicationContext();
        StorageManagerDelegate delegate = new StorageManagerDelegate(context);
        Storage storage = (Storage) delegate.getStorage(this.tag);
        // Load configs
        loadConfig(storage);
        // Register listener.
        storage.addListener(this);
    }

    /**
     * Because the trigger is rebuilt here, a config change is picked up by the next scheduleTask
     * call.
     */
    private void setConfig(ScheduleConfig config) {
        this.config = config;
        // Create scheduler.
        trigger = createTrigger();
    }

    public void loadConfig(Storage storage) {
        int interval = storage.getInt("interval",
                defaultConfig.interval);
        int startHour = storage.getInt("start_hour",
                defaultConfig.startHour);
        int randomRange = storage.getInt("random_range",
                defaultConfig.randomRange);
        boolean enabled = storage.getBoolean("enabled",
                defaultConfig.enabled);
        this.setConfig(new ScheduleConfig(interval, startHour, randomRange,
                enabled));
    }

    /**
     * Interval 0 gives a daily trigger and 1 gives a weekly one on a random day; any other value
     * leaves the trigger null, and scheduleTask then sets nothing. The start offset comes from the
     * randomizer in seconds and is converted to milliseconds, so 3600 s becomes 3600000 ms.
     */
    private IntervalTrigger createTrigger() {
        int startInSeconds = ScheduleRandomizer.randomDelaySeconds(
                config.startHour, config.randomRange);
        TimedTrigger timer = null;
        if (config.interval == 0) {
            // Daily
            timer = new DailyTrigger(1, startInSeconds * 1000L);
        } else if (config.interval == 1) {
            // Weekly
            int dayOfWeek = ScheduleRandomizer.randomDayOfWeek();
            timer = new WeeklyTrigger(1, dayOfWeek, startInSeconds * 1000L);
        }
        return timer;
    }

    private void scheduleTask() {
        if (trigger != null) {
            ScheduleManagerDelegate delegate = new ScheduleManagerDelegate(
                    context);
            // Reusing taskName means a later set or remove targets this same task.
            delegate.set(taskName, trigger, reminder, false);
        }
    }

    private void cancelTask() {
        ScheduleManagerDelegate delegate = new ScheduleManagerDelegate(context);
        delegate.remove(taskName);
    }

    @Override
    public void onChanged(Storage storage, String key) {
        // A null storage or an empty key is ignored.
        if ((storage == null) || TextUtils.isEmpty(key)) {
            return;
        }

        if ("interval".equals(key)
                || "random_range".equals(key)
                || "start_hour".equals(key)) {
            loadConfig(storage);
        } else if ("enabled".equals(key)) {
            synchronized (this) {
                config.enabled = storage.getBoolean(
                        "enabled", defaultConfig.enabled);
                // Updates the stored flag first, then applies it against the running state.
                setEnabled(config.enabled);
            }
        }
    }

    public void setRunning(boolean running) {
        synchronized (this) {
            if (this.running != running) {
                this.running = running;
                // For example, with the report client's default enabled=false, setRunning(true)
                // still takes the else branch and removes the task, although running is recorded
                // as true.
                if (this.running && config.enabled) {
                    scheduleTask();
                    scheduled = true;
                } else {
                    cancelTask();
                    scheduled = false;
                }
            }
        }
    }

    private void setEnabled(boolean enabled) {
        synchronized (this) {
            if (this.scheduled != enabled) {
                // If the manager is not running, enabling still cancels the task and records
                // scheduled as true; the task is then set when setRunning(true) arrives and sees
                // config.enabled.
                if (enabled && running) {
                    scheduleTask();
                    scheduled = enabled;
                } else {
                    cancelTask();
                    scheduled = enabled;
                }
            }
        }
    }
}
