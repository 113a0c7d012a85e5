/*
 * Preference store named "ba.drainrate.lookup", the same name DrainRateTask opens to set its
 * first-lookup flag; on upgrade it deletes three old keys first.
 */
package com.zenrivio.batteryadvisor.clouddata.drainrate;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;

public final class DrainRateLookupCache extends SharedPrefsStorage {

	public DrainRateLookupCache(Context context) {
		super(context, "ba.drainrate.lookup");
	}

	@Override
    public void onUpgrade(int ver, int newVer) {
		// drop obsolete keys before upgrading
		final Storage.StorageEditor editor = edit();
		editor.remove("addr");
		editor.remove("key");
		editor.remove("interval");
		editor.commit();
		
		// The key removals are committed before the base class upgrade is called.
		super.onUpgrade(ver, newVer);
	}
}
