/*
 * Keeps a floating window in step with a monitored app. Each start copies the app's package, name,
 * extension time, CPU and battery text and rating from intent extras, and the first start
 * schedules a timer that polls every 500 ms after a 2 second delay. On each tick, if a home
 * launcher is in front while the window shows, the window is dismissed and the service stops. If
 * the app is no longer running, a toast is shown once, the package and extension time are
 * published, and the service stops; otherwise the window is shown again unless it was dismissed.
 * The timer thread hands all UI work to a main-thread handler, and onDestroy cancels the timer.
 */
package com.zenrivio.batteryadvisor.service;

import com.zenrivio.batteryoptimizer.R;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.toast.SimpleToast;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.batteryadvisor.view.FloatWindowManager;
import com.zenrivio.batteryoptimizer.event.AppEventHub;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWinService extends Service{
	
	/**
	 * Created when the service is constructed on the main thread, so the runnables posted from the
	 * timer thread run there.
	 */
	private Handler handler = new Handler();

	private Timer timer;

	/**
	 * Cleared after the first toast, so ticks that land before the service stops do not repeat it.
	 */
	private boolean popupShown = true;
	private String packageName;
	private int extendTime;
	private String cpuInfo;
	private String batteryInfo;
	private double rating;
	private String appName;
	private String origin;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent leaves the values from the previous start in place.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// String extras overwrite their fields only when present, while a missing extend_time or
		// rating resets that field to 0.
		if(intent.getCharSequenceExtra("packagename") != null)
			packageName = intent.getCharSequenceExtra("packagename").toString();
		extendTime = intent.getIntExtra("extend_time", 0);
		if(intent.getCharSequenceExtra("cpu") != null)
			cpuInfo = intent.getCharSequenceExtra("cpu").toString();
		if(intent.getCharSequenceExtra("Battery") != null)
			batteryInfo = intent.getCharSequenceExtra("Battery").toString();
		rating = intent.getDoubleExtra("rating", 0.0);
		if(intent.getCharSequenceExtra("appname") != null)
			appName = intent.getCharSequenceExtra("appname").toString();
		if(intent.getCharSequenceExtra("origin") != null)
			origin = intent.getCharSequenceExtra("origin").toString();

		// Only one timer per service instance; later starts just refresh the fields that the next
		// tick reads.
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new MonitorTask(), 2000, 500);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Clears the dismissed flag so MonitorTask may show the window again for this run.
		FloatWindowManager.setDismissed(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(timer != null) {
			timer.cancel();
			timer = null;
		}

	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}


	private boolean isHomeForeground() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Only the topmost task is checked.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

		if (taskInfo.isEmpty()) {
			return false;
		}
		List<String> homePackages = getHomePackages();
		return homePackages.contains(taskInfo.get(0).topActivity.getPackageName());
	}

	private List<String> getHomePackages()
	{
		try {
			List<String> names = new ArrayList<String>();
			PackageManager pm = this.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);

			// MATCH_DEFAULT_ONLY limits the results to launchers that accept the default category.
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resolveInfoList) {
				names.add(resolveInfo.activityInfo.packageName);
			}
			return names;

		} catch (Exception e) {
			DebugLog.errorThrowable("FloatWinService", "getHomes()", e);
			return null;
		}
	}

	class MonitorTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread; this check and the one below are independent, so both can
			// post work in the same tick.
			if (isHomeForeground() && FloatWindowManager.isShowing()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						FloatWindowManager.dismiss(getApplicationContext());
						stopSelf();
					}
				});
			}

			if (!ApplicationUtils.isAppRunning(getApplicationContext(), packageName)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (popupShown) {
							String text = null;
							// extendTime goes to formatMinutes as a count of minutes; a value of
							// zero or less uses the message without a duration.
							if (extendTime > 0) {
								text = String.format(getResources().getString(R.string.popup_toast_extend_time),
										appName, DurationFormatter.formatMinutes(extendTime));
							} else {
								text = String.format(getResources().getString(R.string.popup_toast_extend_time1),
										appName);
							}
							SimpleToast.makeToast(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                            AppEventHub.getInstance().publish(packageName, extendTime);
							popupShown = false;
						}
						// Stopping the service triggers onDestroy, which cancels the timer so no
						// further ticks run.
						stopService(new Intent(getApplicationContext(), FloatWinService.class));
					}
				});

			} else if (!FloatWindowManager.isShowing()) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						// A window dismissed through FloatWindowManager is not brought back by
						// later ticks.
						if (!FloatWindowManager.isDismissed()) {
							FloatWindowManager.show(getApplicationContext(), packageName, extendTime,
									cpuInfo, batteryInfo, rating, appName);
						}
					}
				});
			}
		}

	};
}
