/*
 * Holds a report's values as strings keyed by Keys. The protected setters write them only until
 * freezing. The first getValues call freezes the report by swapping in an unmodifiable view and
 * setting a flag, after which every put is ignored.
 */
package com.zenrivio.report;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Report {
	public static enum Keys {
		Use_TAG, string_name1, string_name2, string_name3, string_name4, long_value1, long_value2, int_value1, int_value2, int_value3
	};

	private Map<Keys, String> values = new HashMap<Keys, String>();
	private boolean frozen = false;

	protected void putValue(Keys key, String value) {
		if (!frozen) {
			values.put(key, value);
		}
	}

	protected void putActivityName(Activity activity) {
		if (!frozen) {
			String name = activity.getLocalClassName();
			// An empty local class name leaves string_name1 unset.
			if (name.length() != 0) {
				values.put(Keys.string_name1, name);
			}
		}
	}

	protected void putFragmentName(Fragment fragment) {
		if (!frozen) {
			values.put(Keys.string_name2, fragment.getClass().getSimpleName());
		}
	}

	protected void putLongValue(Keys key, long value) {
		if (!frozen) {
			values.put(key, String.valueOf(value));
		}
	}

	public String getValue(Keys key) {
		return values.get(key);
	}

	public Map<Keys, String> getValues() {
		freeze();
		return values;
	}

	/**
	 * Uses the given map by reference and freezes the report; the map keeps its own mutability and
	 * later puts are ignored.
	 */
	public void setValues(Map<Keys, String> keyValues) {
		values = keyValues;
		frozen = true;
	}

	private void freeze() {
		if (!frozen) {
			setValues(Collections.unmodifiableMap(values));
		}
	}
}
