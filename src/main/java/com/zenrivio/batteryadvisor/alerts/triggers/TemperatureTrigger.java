/*
 * Decides whether to raise the temperature notification from the sticky battery broadcast. The
 * trigger is eligible above 320 (32 °C) when the ranker has apps and accessibility is on. It is
 * skippable when overdue or when a known reading is at or below that threshold.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;

public class TemperatureTrigger extends BaseTrigger {

	public TemperatureTrigger(Context context) {
		super(context);
	}

	@Override
	public int getType() {
		return NotificationTriggerStore.TRIGGER_TEMPERATURE;
	}

	@Override
	public boolean isEligible() {
		// The battery extra is in tenths of a degree Celsius, so 320 means 32 °C.
		return getTemperature() > 320 && NotificationTriggerStore.hasRankedApps(context)
				&& BAAccessibilityManager.getInstance().isAccessibilityEnabled(context);
	}

	@Override
	public boolean isSkippable() {
		int temp = getTemperature();
		// A reading of 0 means no broadcast or no extra, so it does not make the trigger skippable
		// by itself. For example, 315 is skippable and 0 is not unless overdue.
		return isOverdue() || (temp != 0 && temp <= 320);
	}

	int getTemperature() {
		// With a null receiver, registerReceiver registers nothing and just returns the last
		// sticky ACTION_BATTERY_CHANGED intent, or null.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return intent != null ? intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) : 0;
	}
}
