/*
 * Shared-preferences store under NAME, the name MemCleanManager uses to look it up.
 */
package com.zenrivio.mc.data;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;

final class ConfigStorage extends SharedPrefsStorage {
	public static final String NAME = "mc.cfg";

	public ConfigStorage(Context context) {
		super(context, NAME);
	}
}
