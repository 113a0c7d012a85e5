/*
 * Callbacks for a reset and for new charging or remaining time estimates with a percentage.
 */
package com.zenrivio.remaintimelib.listener;

public interface BatteryTimeListener {
	void onReset();
	
	void onChargingTimeChanged(long chargingTime, int percentage);
	
	void onRemainingTimeChanged(long remainingTime, int percentage);
}
