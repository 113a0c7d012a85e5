/*
 * Keeps a single shared floating-window manager for the what's-new dialog, created on first
 * request.
 */
package com.zenrivio.batteryadvisor.whatsnew;

import android.content.Context;

import com.zenrivio.batteryadvisor.floatingwin.FloatingWindowManager;

/**
 * whatsnew dialog pops up
 */
public class WhatsNewFloatWindow extends FloatingWindowManager {
	private static WhatsNewFloatWindow instance = null;

	public WhatsNewFloatWindow(final Context context) {
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore the
	 * context passed.
	 */
	public static synchronized WhatsNewFloatWindow getInstance(
			Context context) {
		if (instance == null) {
			instance = new WhatsNewFloatWindow(context);
		}
		return instance;
	}
}
