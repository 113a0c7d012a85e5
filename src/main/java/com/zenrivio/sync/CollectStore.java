/*
 * Preference storage named "ba.cloud.collect", the same store name that DataCollectionManager
 * reads its collection settings from.
 */
package com.zenrivio.sync;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;

public class CollectStore extends SharedPrefsStorage
{

	public CollectStore(Context context)
	{
		super(context, "ba.cloud.collect");
	}

	@Override
	public void onUpgrade(int oldVersion, int newVersion)
	{
		// On upgrade, the four collection settings and two stored readings are removed in one
		// commit before the base upgrade runs.
		Storage.StorageEditor editor = edit();
		editor.remove("level_config");
		editor.remove("least_count_config");
		editor.remove("unlock_interval");
		editor.remove("timer_interval");
		
		editor.remove("battery_level");
		editor.remove("unlock_time");
		editor.commit();
		super.onUpgrade(oldVersion, newVersion);
	}

}
