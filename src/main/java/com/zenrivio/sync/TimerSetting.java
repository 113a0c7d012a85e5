/*
 * Holds the timer interval, in milliseconds, pushed on change.
 */
package com.zenrivio.sync;

public class TimerSetting extends CollectionSetting
{

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	private long interval;
}
