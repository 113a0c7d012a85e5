/*
 * Application base that stores itself in a static field and, in the main process, runs framework
 * initialization on a background executor. Meanwhile the main thread calls
 * FrameworkManager.waitUntilInflated before onCreate returns. A secondary process is detected by
 * comparing the current process name with the application's process name, and it skips
 * initialization. Subclasses can supply a different FrameworkProvider or framework XML resource
 * through the two protected hooks.
 */
package com.zenrivio.app;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.support.reflect.ContextInstaller;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.DefaultFrameworkProvider;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.framework.FrameworkProvider;
import com.zenrivio.plugin.PluginApplication;
import com.zenrivio.resources.common.R;

import java.lang.reflect.Method;
import java.util.List;

public class BaseApplication extends PluginApplication {
	
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	protected static BaseApplication instance;

    @Override
    public void onCreate() {
    	super.onCreate();
    	instance = this;

		if (!isSecondaryProcess()) {
	    	BackgroundExecutors.runInBackground(new Runnable() {
				@Override
				public void run() {
					if(DebugLog.isLoggable("Thread_detect", Log.DEBUG))
						DebugLog.debug("Thread_detect", "BaseApplication name="+Thread.currentThread().getName()+";id=" + Thread.currentThread().getId());
					initializeFramework();
				}
			});
			// Called after the background task is queued, so initialization can proceed while the
			// main thread is inside this call.
			FrameworkManager.getInstance(this).waitUntilInflated();
		}
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	
		FrameworkManager.getInstance(this).dispatchLowMemory();
    }
    
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ContextInstaller.initKey(this);
	}

    protected void initializeFramework() {  	
    	FrameworkManager.getInstance(this).initialize(createFrameworkConfig(), getFrameworkResId());
    }

	protected FrameworkProvider createFrameworkConfig() {
		return new DefaultFrameworkProvider(this);
	}

	protected int getFrameworkResId() {
		return R.xml.framework;
	}

	/**
	 * If the current process name cannot be found, it is null and TextUtils.equals returns false,
	 * so the process counts as secondary and skips framework setup.
	 */
	protected boolean isSecondaryProcess() {
		return !TextUtils.equals(getApplicationInfo().processName, getCurrentProcessName());
	}

	/**
	 * First reads the name through the framework ActivityThread class by reflection. On any
	 * failure it scans the running app processes for this pid, and returns null if the list is
	 * null or no entry matches.
	 */
	private final String getCurrentProcessName() {
		String result;
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			Method currentActivityThreadMethod = activityThread.getDeclaredMethod("currentActivityThread");
			Method getProcessName = activityThread.getDeclaredMethod("getProcessName");
			Object activityThreadMethodResult = currentActivityThreadMethod.invoke(null);
			Object getProcessNameResult = getProcessName.invoke(activityThreadMethodResult);
			result = (String) getProcessNameResult;
		} catch (Exception e) {
			String processNameFromActivityManager = null;
			int pid = android.os.Process.myPid();
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processInList = manager.getRunningAppProcesses();
			if (processInList != null) {
				for (ActivityManager.RunningAppProcessInfo info : processInList) {
					if (info.pid == pid) {
						processNameFromActivityManager = info.processName;
						break;
					}
				}
			}

			result = processNameFromActivityManager;
		}
		return result;
	}

	public static BaseApplication getInstance() { return instance; }
}
