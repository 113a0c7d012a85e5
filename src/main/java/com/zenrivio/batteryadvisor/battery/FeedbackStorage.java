package com.zenrivio.batteryadvisor.battery;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;

/**
 * Preference storage kept in its own file, ba.rating.feedback.
 */
public final class FeedbackStorage extends SharedPrefsStorage {
	// the file to store the Feedback strings
	private static final String FILE_NAME = "ba.rating.feedback";
	
	public FeedbackStorage(Context context) {
		super(context, FILE_NAME);
	}
}
