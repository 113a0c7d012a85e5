/*
 * Holds the unlock interval, in milliseconds, pushed on change.
 */
package com.zenrivio.sync;

public class UnlockIntervalSetting extends CollectionSetting
{

	public void setUnlockInterval(long interval)
	{
		this.interval = interval;
	}

	private long interval;
}
