/*
 * Default trigger that reads and writes its last firing time in NotificationTriggerStore under its
 * type. Subclasses supply the type and the eligibility rules, and inherit an 8-hour cooldown and a
 * 12-hour overdue check.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;

public class BaseTrigger implements Trigger {
	Context context;
	int count;

	public BaseTrigger(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean isEligible() {
		return false;
	}

	@Override
	public boolean shouldTrigger() {
		long currentTime = System.currentTimeMillis();

		long lastTriggerTime = getLastTriggerTime();
		// A zero time means the trigger never fired. The base type 0 has no stored key, so the
		// time always reads zero here.
		return lastTriggerTime == 0 || (currentTime - lastTriggerTime > 8*60*60*1000);
	}

	@Override
	public boolean isSkippable() {
		return false;
	}

	@Override
	public void setLastRunTime(long time) {
		NotificationTriggerStore.setLastTriggerTime(context, getType(), time);

		count++;
	}

	public long getLastTriggerTime() {
		return NotificationTriggerStore.getLastTriggerTime(context, getType());
	}

	@Override
	public void reset() {
		count = 0;
	}

	public boolean isOverdue() {
		long currentTime = System.currentTimeMillis();
		long lastTime = getLastTriggerTime();
		return lastTime != 0 && (currentTime - lastTime) > 12 * 60 * 60 * 1000;
	}
}
