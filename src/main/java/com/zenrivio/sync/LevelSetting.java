/*
 * Holds the collection level that DataCollectionManager pushes on change.
 */
package com.zenrivio.sync;

public class LevelSetting extends CollectionSetting
{

	public void setLevel(int level)
	{
		this.level = level;
	}

	private int level;
}
