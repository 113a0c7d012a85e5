/*
 * Decides when a named share trigger fires, using per-trigger counts and thresholds kept in SQLite
 * and cool-down, ignore and enable flags kept in the share.cfg preferences. Callers feed counts
 * through increaseTriggerCount. Once the cool-down time has passed and a count reaches its
 * threshold, every registered listener is told on a background handler. While the cool-down runs,
 * counts are capped one below the threshold so nothing fires. setShared and startCoolDown, driven
 * by popup actions, reset counts and push the cool-down time forward, and repeated declines turn
 * auto sharing off.
 */
package com.zenrivio.share.manager;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ShareManager {

	/** tag for debug log. */
	private static final String TAG = "ShareManager";
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built manager.
	 */
	private static volatile ShareManager instance = null;
	private TriggerDatabase triggerDb = null;
	private List<ShareListener> listeners = new ArrayList<ShareListener>();
	private Context appContext = null;

	private static final String TRIGGER_NAME_IGNORE_THRESHOLD = "Ignore_theshold";
	private static final String TRIGGER_NAME_IGNORE_COUNT = "Ignore_count";

	private static final String TRIGGER_COOL_INTERVAL = "cool_interval";
	private static final String TRIGGER_COOL_TIME = "cool_time";

	private ShareSettings editor;
	private Object lock = new Object();
	
	protected static final String PREFS_SHARE_ENABLED = "enabled";
	protected static final String PREFS_SHARE_AUTO_SHARE_ENABLED = "auto_sharing_enabled";
	protected static final String PREFS_SHARE_USER_ENABLED = "user_enabled";

	/**
	 * Only the first non-null context creates the singleton, and its application context is kept;
	 * a null context before that returns null, and later contexts are ignored.
	 */
	public static ShareManager getInstance(Context context) {
		if (null == instance) {
			synchronized (ShareManager.class) {
				if (null == instance && null != context) {
					context = context.getApplicationContext();
					instance = new ShareManager(context);
				}
			}
		}
		return instance;
	}

	private ShareManager(Context context) {
		triggerDb = new TriggerDatabase(context);
		appContext = context;
	}

	public void setThreshold(String name, long threshold) {
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "setThreshold(" + name + "," + threshold + ")");
		}

		triggerDb.setThreshold(name, threshold);
	}

	public void clearTriggerCount() {
		DebugLog.debug(TAG, "clearTriggerCount");
		triggerDb.clearTriggerCount();
	}

	/**
	 * Returns 1 only when the cool-down has elapsed and the stored count reaches the threshold,
	 * else 0. Example: with threshold 5, stored count 2 and count 10 during cool-down, diff is 2,
	 * so the stored count becomes 4 and 0 is returned. An unknown name reads threshold 0, so diff
	 * is -1 and nothing is added.
	 */
	public long increaseTriggerCount(final String name, long count) {
		long nRet = 0;
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "increaseTriggerCount(" + name + "," + count
					+ ")");
		}
		if (isAutoShareEnabled()) {
			if (!isCoolDownElapsed()) {
				long diff = (triggerDb.getThreshold(name) - triggerDb.getTriggerCount(name)) - 1;
				count = count > diff ? diff : count;
				if (count > 0) {
					triggerDb.increaseTriggerCount(name, count);
				}

			} else {
				// cool down period ended
				if (triggerDb.increaseTriggerCount(name, count) == 1) {
					BackgroundExecutors.getBackgroundHandler().post(new Runnable() {

						@Override
						public void run() {
							if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)){
								DebugLog.debug("Thread_detect","ShareManager  name="+Thread.currentThread().getName()+";id="+Thread.currentThread().getId());
							}
							// Listeners are copied under the list lock so the callbacks run
							// without holding it.
							List<ShareListener> listenersCopy;
							synchronized (listeners) {
								listenersCopy = new ArrayList<ShareListener>(listeners);
							}

							for (ShareListener listener : listenersCopy) {
								listener.onTriggered(name);
							}

						}
					});

					nRet = 1;
				}
			}

		}

		return nRet;
	}

	/**
	 * With no stored time the default 0 is in the past, so the cool-down counts as elapsed.
	 */
	private boolean isCoolDownElapsed() {
		long expire = SharePrefs.getLong(appContext, TRIGGER_COOL_TIME, 0);
		return expire < System.currentTimeMillis();
	}

	/**
	 * Each share lengthens the next cool-down: with defaults, step 1 becomes 2 and base 30 gives
	 * 60 days, then 90, where cool_step_max 3 caps it. Counts for all triggers are cleared first.
	 */
	private void postponeCoolDown() {
		triggerDb.clearTriggerCount();
		long step = SharePrefs.getLong(appContext, "cool_step", 1);
		long max = SharePrefs.getLong(appContext, "cool_step_max", 3);
		long base = SharePrefs.getLong(appContext, TRIGGER_COOL_INTERVAL, 30);

		step++;
		step = step > max ? max : step;

		long expire = System.currentTimeMillis() + step * base * 24 * 60 * 60 * 1000;
		SharePrefs.setLong(appContext, TRIGGER_COOL_TIME, expire);
		SharePrefs.setLong(appContext, "cool_step", step);

		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "cool down postphoned, expired at:" + DateFormat.format("yyyy-MM-dd kk:mm:ss", expire));
		}
	}

	/**
	 * Starts a cool-down of one base length without touching the stored step, so it does not
	 * lengthen later postponements.
	 */
	public void startCoolDown() {
		long base = SharePrefs.getLong(appContext, TRIGGER_COOL_INTERVAL, 30);
		long expire = System.currentTimeMillis() + base * 24 * 60 * 60 * 1000; // n days
		SharePrefs.setLong(appContext, TRIGGER_COOL_TIME, expire);

		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "cool down starts, expired at:" + DateFormat.format("yyyy-MM-dd kk:mm:ss", expire));
		}
	}

	public void setShared(boolean bShared) {
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "setShared(" + bShared + ")");
		}
		if (isAutoShareEnabled()) {
			if (bShared) {
				postponeCoolDown();
				SharePrefs.setLong(appContext, TRIGGER_NAME_IGNORE_COUNT, 0);
			} else {
				// With the default threshold 2, the second decline since the last share clears
				// user_enabled and with it auto sharing; a share resets this count to 0.
				long ignoreTheshold = SharePrefs.getLong(appContext, TRIGGER_NAME_IGNORE_THRESHOLD, 2);
				long c = SharePrefs.getLong(appContext, TRIGGER_NAME_IGNORE_COUNT, 0) + 1;

				SharePrefs.setLong(appContext, TRIGGER_NAME_IGNORE_COUNT, c);
				if (c >= ignoreTheshold) {
					SharePrefs.setBoolean(appContext, PREFS_SHARE_USER_ENABLED, false);
				}

			}
		}

	}
	
	public void disableAutoShare()
	{
		SharePrefs.setBoolean(appContext, PREFS_SHARE_USER_ENABLED, false);
	}

	/**
	 * All three flags must be true, and each defaults to true when unset.
	 */
	private boolean isAutoShareEnabled() {
		boolean enabled = SharePrefs.getBoolean(appContext,PREFS_SHARE_ENABLED, true)
				&& SharePrefs.getBoolean(appContext, PREFS_SHARE_AUTO_SHARE_ENABLED, true)
				&& SharePrefs.getBoolean(appContext, PREFS_SHARE_USER_ENABLED, true);
	
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "isAutoShareEnabled() = " + enabled);
		}

		return enabled;
	}
	
	public ShareSettings getEditor() {
		synchronized (lock) {
			return editor;
		}
	}
}
