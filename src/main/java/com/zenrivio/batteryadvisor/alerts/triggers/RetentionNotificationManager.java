/*
 * Singleton that listens for battery remaining-time and charging-time changes. On each change of
 * callback type it starts a thread that picks at most one registered trigger to notify. The thread
 * stays silent within 8 hours of the last app launch or notification, and in that window it
 * dismisses the shown notification if its trigger is skippable. A click resets the current trigger
 * and dismisses the notification, and show and click events go to analytics with a label for each
 * type.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryTimeListener;

public class RetentionNotificationManager implements BatteryTimeListener {

	/**
	 * volatile, so the double-checked locking in getInstance does not publish a half-built
	 * instance.
	 */
	private static volatile RetentionNotificationManager instance = null;

	Context context;
	/**
	 * Keyed by trigger type; SparseArray keeps keys sorted, so lower type ids are checked first.
	 */
	SparseArray<Trigger> triggers = new SparseArray<Trigger>();
	/**
	 * Trigger behind the notification now shown: set by checkTriggers, reset on click, and cleared
	 * when skipped.
	 */
	Trigger currentTrigger = null;
	public class TriggerThread extends Thread {

		public TriggerThread() {
			super("TriggerThread");
		}

		@Override
		public void run() {
			if (isRecentlyLaunched() || isRecentlyNotified()) {
				// Inside the quiet window, a shown notification is dismissed only if its trigger
				// reports itself skippable.
				if (currentTrigger != null && currentTrigger.isSkippable()) {
					clearNotificationState();
					currentTrigger = null;
				}
				return;
			}

			checkTriggers();
		}

	}

	private RetentionNotificationManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static RetentionNotificationManager getInstance(Context context) {
		if (instance == null) {
			// The lock object is BatteryNotifier.class, so any other code that synchronizes on
			// that class shares this lock.
			synchronized (BatteryNotifier.class) {
				if (instance == null) {
					instance = new RetentionNotificationManager(context);
				}
			}
		}

		return instance;
	}

	void registerTrigger(int itype, Trigger trigger) {
		// First registration wins: a repeated start keeps the existing trigger for each type.
		int i = triggers.indexOfKey(itype);
		if (i < 0) {
			triggers.append(itype, trigger);
		}
	}

	public void start() {
		RemainTimeManager.getInstance(context).registerCallback(this);

		registerTrigger(NotificationTriggerStore.TRIGGER_BATTERY, new BatteryTrigger(context));
		registerTrigger(NotificationTriggerStore.TRIGGER_MEMORY, new SecurityScoreTrigger(context));
		registerTrigger(NotificationTriggerStore.TRIGGER_JUNK, new StorageTrigger(context));
		registerTrigger(NotificationTriggerStore.TRIGGER_JUNK_AD, new JunkFileTrigger(context));
		registerTrigger(NotificationTriggerStore.TRIGGER_UNUSED_APPS, new UnusedAppTrigger(context));
		registerTrigger(NotificationTriggerStore.TRIGGER_JUNK_PHOTO, new ImageCleanTrigger(context));
		registerTrigger(NotificationTriggerStore.TRIGGER_TEMPERATURE, new TemperatureTrigger(context));
		registerTrigger(NotificationTriggerStore.TRIGGER_WASTED_DATA, new ForegroundUsageTrigger(context));

	}

	public void stop() {
		RemainTimeManager.getInstance(context).unregisterCallback(this);
	}

	/**
	 * Last callback type seen. A thread starts only when the type changes, so callbacks of types
	 * 3, 3, 4 start two threads.
	 */
	int lastTriggerType = 0;
	@Override
	public void onChargingTimeChanged(long time, int type) {
		if(lastTriggerType == 0 || (lastTriggerType != type)) {
			lastTriggerType = type;
			new TriggerThread().start();
		}
	}

	@Override
	public void onRemainingTimeChanged(long time, int type) {
		if(lastTriggerType == 0 || (lastTriggerType != type)) {
			lastTriggerType = type;
			new TriggerThread().start();
		}
	}

	@Override
	public void onReset() {

	}

	void checkTriggers() {
		int count = triggers.size();
		DebugLog.debug("RetentionNotificationMgr", "number of triggers " + count);
		for (int i = 0; i < count; i++) {
			int key = triggers.keyAt(i);
			Trigger trigger = triggers.get(key);
			if (trigger != null) {
				// shouldTrigger runs first, so the costlier isEligible checks only run once the
				// cooldown has passed. The first trigger that passes both fires, and the loop
				// stops.
				if (trigger.shouldTrigger() && trigger.isEligible()) {
					DebugLog.debug("RetentionNotificationMgr", "Trigger type:" + trigger.getType());
					// Saves the trigger's own time before notifying, which starts its cooldown.
					trigger.setLastRunTime(System.currentTimeMillis());
					currentTrigger = trigger;
					notifyTrigger(trigger);
					break;
				}
			}
		}
	}

	boolean isRecentlyNotified() {
		long currentTime = System.currentTimeMillis();
		long lastNotifyTime = NotificationTriggerStore.getLastNotifyTime(context);
		// A stored zero gives a large difference, so nothing counts as recent before the first
		// notification; 8 hours is 28,800,000 ms.
		return currentTime - lastNotifyTime < 8 * 60 * 60 * 1000;
	}

	boolean isRecentlyLaunched() {
		// Check last launch time
		long currentTime = System.currentTimeMillis();
		long lastLaunchTime = NotificationTriggerStore.getLastLaunchTime(context);
		return currentTime - lastLaunchTime < 8 * 60 * 60 * 1000;
	}

	void notifyTrigger(Trigger trigger) {
		// This global time makes isRecentlyNotified hold back every trigger for the next 8 hours.
		NotificationTriggerStore.setLastNotifyTime(context, System.currentTimeMillis());

		RetentionNotifier.notifyTrigger(context, trigger);

		// Event 3 is sent when a notification is shown and event 2 when it is clicked.
		showNotification(3, trigger.getType());
	}

	public void clearNotificationState() {
		RetentionNotifier.dismiss(context);
	}

	public void onNotificationClicked(Intent intent) {
		// A missing extra yields 0, so only intents that carry a type reset the trigger and log a
		// click; the notification is dismissed either way.
		int triggerType = intent.getIntExtra("trigger_type", 0);
		if (triggerType != 0) {
			if (currentTrigger != null) {
				currentTrigger.reset();

				showNotification(2, triggerType);
			}
		}
		clearNotificationState();
	}

	public void showNotification(int event, int triggerType) {
		String label = null;
		// A type with no case leaves the label null when the event is sent.
		switch (triggerType){
			case NotificationTriggerStore.TRIGGER_BATTERY:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_battery);
				break;

			case NotificationTriggerStore.TRIGGER_MEMORY:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_memory);
				break;

			case NotificationTriggerStore.TRIGGER_JUNK_AD:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_ad_junk);
				break;

			case NotificationTriggerStore.TRIGGER_JUNK:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_junk);
				break;

			case NotificationTriggerStore.TRIGGER_JUNK_PHOTO:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_photo_junk);
				break;

			case NotificationTriggerStore.TRIGGER_UNUSED_APPS:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_unused_apps);
				break;

			case NotificationTriggerStore.TRIGGER_TEMPERATURE:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_temperature);
				break;

			case NotificationTriggerStore.TRIGGER_WASTED_DATA:
				label = context.getResources().getString(R.string.ga_event_label_retention_notification_item_data);
				break;

		}

		AnalyticsEvents.sendNotificationEvent(context, event, null, label, null);
	}
}
