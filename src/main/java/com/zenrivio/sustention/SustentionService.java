/*
 * A background service that runs while any sustention lock is held. It is started on every acquire
 * and stopped when the last lock is released. onCreate stops it again if no lock is held, and
 * onDestroy sets an alarm to start it again if locks remain. onStartCommand changes its foreground
 * state only when the static lock counter differs from the value this instance last saw.
 */
package com.zenrivio.sustention;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.debug.DebugLog;

import java.util.concurrent.atomic.AtomicInteger;

public class SustentionService extends Service {
	private static final String TAG = "SustentionService";
	
	/**
	 * Compared against lastLockCount to decide whether the foreground state needs updating.
	 */
	private static final AtomicInteger lockCount = new AtomicInteger();
	/**
	 * Read together with notification under the class lock, so the id and the notification form a
	 * matching pair.
	 */
	private static int notificationId;
	private static Notification notification;
	/**
	 * Built once from the first context given and reused for both start and stop, so both refer to
	 * the same component.
	 */
	private static volatile Intent serviceIntent = null;
	
	private int lastLockCount;
	
    /**
     * Starts the {@link SustentionService}.
     *
     * @param context The context.
     *
     */
    public static void start(Context context) {
    	DebugLog.debug(TAG, "Trying to start " + TAG);
    	
	    try {
	    	// Exceptions are logged and swallowed, so acquiring or releasing a lock never fails
	    	// because of the service.
	    	context.startService(getServiceIntent(context));
	    } catch (Exception ex) {
	    	DebugLog.warnThrowable(TAG, "start()", ex);
	    }
    }

    /**
     * Stops the {@link SustentionService}.
     *
     * @param context The context.
     *
     */
    public static void stop(Context context) {
    	DebugLog.debug(TAG, "Trying to stop " + TAG);
    	
    	try {
    		context.stopService(getServiceIntent(context));
	    } catch (Exception ex) {
	    	DebugLog.warnThrowable(TAG, "stop()", ex);
	    }
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		/* Make sure we hold a lock */
		SustentionManagerDelegate manager = new SustentionManagerDelegate(this);
		// Covers a start by the restart alarm after every lock has already been released.
		if (!manager.isLockHeld()) {
			DebugLog.debug(TAG, "Started, but no sustention lock is held.");
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Promote to a foreground service if we need to */
		if (lastLockCount != lockCount.get()) {
			/* Remember this count for next time */
			lastLockCount = lockCount.get();
			
			int _notificationId;
			Notification _notification;
			
			synchronized (SustentionService.class) {
				_notificationId = notificationId;
				_notification = notification;
			}
			
			// With no notification set, the service leaves the foreground and removes any
			// notification it posted.
			if (null != _notification) {
				startForeground(_notificationId, _notification);
			} else {
				stopForeground(true);
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		/* Check if we should put ourselves back up again... */
		SustentionManagerDelegate manager = new SustentionManagerDelegate(this);
		if (manager.isLockHeld()) {
			DebugLog.debug(TAG, "Destroyed, but still holing sustention locks.");
			
			// FLAG_ONE_SHOT makes the pending intent usable for a single delivery.
			PendingIntent intent = PendingIntent.getService(this, 0, getServiceIntent(this), PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmManager;
			
			try {
				alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
				// The trigger is an absolute time of 500 ms after boot, which has already passed,
				// so the alarm is delivered right away; ELAPSED_REALTIME does not wake a sleeping
				// device.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, 500L, intent);
			} catch (Exception ex) {
				DebugLog.warnThrowable(TAG, "onDestroy()", ex);
			}
		}
	}
	
    @Override
    public IBinder onBind(Intent intent) {
    	// Started only, never bound.
    	return null;
    }
    
    private static Intent getServiceIntent(Context context) {
    	if (null == serviceIntent) {
			serviceIntent = new Intent(context, SustentionService.class);
    	}
    	
    	return serviceIntent;
    }
}
