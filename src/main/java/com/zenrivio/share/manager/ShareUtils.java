/*
 * Static helpers for the share feature. increaseTriggerCount advances a named counter through
 * ShareManager and reduces the outcome to 1 or 0. showSharePopup reads an auto-close delay from
 * "share.cfg" and builds four ActionRunnable callbacks, each bound to one action code.
 * buildAndShowPopup copies every non-empty text onto a SharePopup, attaches three of those
 * callbacks and shows the popup. Each callback changes ShareManager state when it runs.
 */
package com.zenrivio.share.manager;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.share.popup.SharePopup;

public class ShareUtils {

	/**
	 * Increase the count of a time, which is counted by system relative to a
	 * trigger.
	 * 
	 * @param context
	 * @param name
	 *            the given trigger name.
	 * @param count
	 *            the given step size.
	 * @return 1 if the trigger fired, otherwise 0.
	 */
	public static long increaseTriggerCount(Context context, String name,
			long count) {
		long ret = 0;
		// An empty name or a zero step returns 0 and never touches ShareManager.
		if (!TextUtils.isEmpty(name) && count != 0) {
			DebugLog.debug("ShareUtils", "increaseTriggerCount with " + name);
			long triggerRet = ShareManager.getInstance(context).increaseTriggerCount(
					name, count);
			// Any positive result becomes 1. Zero and negative results both become 0.
			if (triggerRet > 0) {
				ret = 1;
			}
		}
		return ret;
	}

	public static void showSharePopup(Context context, String title,
			String message, String summary, String shareMedium,
			String emailSubject, String emailText, String CGN) {
		// The stored value is in seconds and defaults to 30. The 1000L factor makes the product a
		// long in milliseconds, so 30 gives 30000.
		long autoCloseInterval = ((SharePrefs) new StorageManagerDelegate(context).getStorage("share.cfg"))
				.getInt("auto_close_interval", 30) * 1000L;
		// Action codes: 0 marks the content as shared, 3 disables auto share, 1 marks it as not
		// shared, and 2 clears trigger counts and starts the cool-down.
		ActionRunnable shareActionRunnable = new ActionRunnable(0, context);
		ActionRunnable disableActionRunnable = new ActionRunnable(3, context);
		ActionRunnable laterActionRunnable = new ActionRunnable(1, context);
		ActionRunnable cancelActionRunnable = new ActionRunnable(2, context);
		buildAndShowPopup(context, title, message, summary, shareMedium,
				emailSubject, emailText, CGN, autoCloseInterval,
				shareActionRunnable, disableActionRunnable, laterActionRunnable, cancelActionRunnable);
	}

	public static void buildAndShowPopup(Context context, String title,
			String message, String summary, String shareMedium,
			String emailSubject, String emailText, String CGN,
			long autoCloseInterval, Runnable ok, Runnable disable, Runnable later,
			Runnable cancel) {
		// The cancel callback runs at once, before the popup is built, not in response to a
		// button. From showSharePopup this clears counts and starts the cool-down each time a
		// popup is shown.
		if (cancel != null) {
			cancel.run();
		}
		SharePopup popup = new SharePopup(context);
		// An empty or null text is skipped, so the popup keeps its own default for that field.
		if (!TextUtils.isEmpty(title)) {
			popup.setTitle(title);
		}
		if (!TextUtils.isEmpty(message)) {
			popup.setSummary(message);
		}
		if (!TextUtils.isEmpty(summary)) {
			popup.setTipSummary(summary);
		}
		if (!TextUtils.isEmpty(shareMedium)) {
			popup.setShareText(shareMedium);
		}
		if (!TextUtils.isEmpty(CGN)) {
			popup.setCgn(CGN);
		}
		if (!TextUtils.isEmpty(emailSubject)) {
			popup.setSubject(emailSubject);
		}
		if (!TextUtils.isEmpty(emailText)) {
			popup.setEmailText(emailText);
		}
		popup.setDelay(autoCloseInterval);
		// The ok callback is registered as the shown callback.
		popup.setShownCallback(ok);
		popup.setDisableCallback(disable);
		popup.setLaterCallback(later);
		popup.show();
	}

	/**
	 * The action code is fixed at construction. A code outside 0 to 3 makes run do nothing.
	 */
	private static class ActionRunnable implements Runnable {
		private int action;
		private Context context;

		private ActionRunnable(int action, Context context) {
			this.action = action;
			this.context = context;
		}

		@Override
		public void run() {
			// 0: shared, 1: ignored, 2: start cool down, 3: disable auto share
			if (action == 0) {
				ShareManager.getInstance(context).setShared(true);

			} else if (1 == action) {
				ShareManager.getInstance(context).setShared(false);

			} else if (2 == action) {
				ShareManager.getInstance(context).clearTriggerCount();
				ShareManager.getInstance(context).startCoolDown();
			} else if (3 == action) {
				ShareManager.getInstance(context).disableAutoShare();
			}
		}
	}
}
