/*
 * Mutable holder for collection settings; DataCollectionManager edits its public fields in place
 * when stored values change. Both intervals are in milliseconds.
 */
package com.zenrivio.sync;

public class CollectionConfig
{
	public CollectionConfig(boolean enabled, int level, int leastCount,
			long unlockInterval, long timerInterval)
	{
		super();
		this.enabled = enabled;
		this.level = level;
		this.leastCount = leastCount;
		this.unlockInterval = unlockInterval;
		this.timerInterval = timerInterval;
	}

	public boolean enabled;
	public int level;
	public int leastCount;
	public long unlockInterval;
	public long timerInterval;
}
