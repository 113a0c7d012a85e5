package com.zenrivio.plugin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;

import com.zenrivio.activitystack.ActivityFilters;
import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.plugin.assets.ExternalAssetsPluginLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class provides some methods to access the customization resources.
 * 
 */
public class PluginManager {

	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully constructed instance.
	 */
	private static volatile PluginManager 					instance        	= null;

	private final Application               				application;
	private final String                    				downloadContentPath;
	private final String	                				pluginApkPath; 
	private final String	                				pluginPackageName;
	private final ReentrantReadWriteLock    				lock            	= new ReentrantReadWriteLock();
	/**
	 * Weak keys so wrappers vanish with their original Resources; one wrapper per original.
	 */
	private final WeakHashMap<Resources, ResourcesWrapper>  resourcesCache  	= new WeakHashMap<Resources, ResourcesWrapper>();
	private final LinkedList<WeakReference<ResourcesWrapper>>    resourceRefs    	= new LinkedList<WeakReference<ResourcesWrapper>>();

	private Plugin plugin;

	private PluginManager(final Context context) {
		application = (Application) context.getApplicationContext();
		final String basePath = application.getFilesDir().getAbsolutePath();
		downloadContentPath = basePath + "/plugin/content.download";
		pluginApkPath = basePath + "/plugin.apk";
		pluginPackageName = application.getPackageName() + ".plugin";
	}

	public static final PluginManager getInstance(final Context context) {
		if (null == instance) {
			synchronized (PluginManager.class) {
				if (null == instance) {
					final PluginManager created = new PluginManager(context);
					// Published under its write lock, taken before loading: the loading thread's
					// own calls (its resources) find it, other threads wait until it is loaded.
					created.lock.writeLock().lock();
					try {
						instance = created;
						created.loadPlugin();
					} finally {
						created.lock.writeLock().unlock();
					}
				}
			}
		}
		return instance;
	}
	
	public void release() {
		
	}
	
	/**
	 * Releases every wrapper under the write lock; cleared weak references are pruned along the
	 * way.
	 */
	public void refreshAll() {
		final Lock writer = lock.writeLock();
		writer.lock();
		try {
			// release cached
			for (final ResourcesWrapper resourceWrapper : resourcesCache.values()) {
				resourceWrapper.release();
			}

			// release references
			final Iterator<WeakReference<ResourcesWrapper>> iter = resourceRefs.iterator();
			while (iter.hasNext()) {
				final ResourcesWrapper res = iter.next().get();
				if (null != res) {
					res.release();
				} else {
					// remove from list
					iter.remove();
				}
			}
		} finally {
			writer.unlock();
		}
	}

	/**
	 * Returns the ClassLoader of loaded plugin, otherwise null.
	 * 
	 * @return the plugin's class loader, or null if no plugin is loaded
	 */
	public ClassLoader getClassLoader() {
		final Lock reader = lock.readLock();
		reader.lock();
		try {
			return (null != plugin) ? plugin.getClassLoader() : null;
		} finally {
			reader.unlock();
		}
	}

	/**
	 * This method wraps the given resources so that customization can be
	 * applied; resources that are already wrapped are returned as they are.
	 * 
	 * @param original
	 *            The original resources
	 * 
	 * @return Always return an instance of {@link ResourcesWrapper}
	 */
	public Resources getResources(final Resources original) {
		// Already-wrapped resources come back as is, which prevents wrapping twice.
		if (original instanceof ResourcesWrapper) {
			return original;
		}

		// The write lock is needed since a miss inserts into the cache and creates a delegate.
		final Lock writer = lock.writeLock();
		writer.lock();
		try {
			ResourcesWrapper result = resourcesCache.get(original);
			if (null == result) {
				result = new ResourcesWrapper(application, original, lock);
				resourcesCache.put(original, result);
				// initial setup
				result.setDelegate((null != plugin) ? plugin.createResources(result) : null);
			}
			return result;
		} finally {
			writer.unlock();
		}
	}

	/**
	 * This method gets a layout inflater for the customized Context.
	 * 
	 * @param context
	 *            the context to build a new LayoutInflater
	 * @param baseInflater
	 *            the base layout inflater
	 * @return a plugin layout inflater
	 */
	public LayoutInflater getLayoutInflater(final Context context, final LayoutInflater baseInflater) {
		return PluginLayoutInflater.getPluginInflater(context, baseInflater);
	}

	/**
	 * This method gets a menu inflater for the customized Context.
	 * 
	 * @param context
	 *            The context to build a new MenuInflater
	 * @param baseInflater
	 *            The base menu inflater
	 * @return a plugin menu inflater
	 */
	public MenuInflater getMenuInflater(final Context context, final MenuInflater baseInflater) {
		return PluginMenuInflater.createPluginMenuInflater(context, baseInflater);
	}

	private final void loadPlugin() {
		final long startTime = SystemClock.elapsedRealtime();

		final Thread thread = Thread.currentThread();
		final int originalThreadPriority = thread.getPriority();
		// Priority is raised only while loading and restored afterwards; an exception leaves it
		// raised.
		thread.setPriority(Thread.MAX_PRIORITY);

		final Lock writer = lock.writeLock();
		writer.lock();
		try {
			// Order matters: pending download content must become plugin.apk before findPlugin
			// looks for it.
			migrateDownloadContent();
			final Plugin loaded = findPlugin();
			if (updatePlugin(loaded)) {
				updateResources();
			}
		} finally {
			writer.unlock();
		}

		thread.setPriority(originalThreadPriority);

		final long totalTime = SystemClock.elapsedRealtime() - startTime;
		if (DebugLog.isLoggable("PluginManager", Log.DEBUG)) {
			DebugLog.debug("PluginManager", "LoaderThread takes " + Long.toString(totalTime) + "ms.");
		}

	}

	private final void migrateDownloadContent() {
		final File file = new File(downloadContentPath);
		if (file.exists()) {
			final File apk = new File(pluginApkPath);
			// Any old plugin.apk is deleted first so the rename below can succeed; content that
			// extracts as assets leaves no apk at all.
			apk.delete();
			if (ExternalAssetsPluginLoader.extractPlugin(application, file)) {
				file.delete();
				if (DebugLog.isLoggable("PluginManager", Log.DEBUG)) {
					DebugLog.debug("PluginManager", "Dispatched legacy download content '" + downloadContentPath + "'");
				}
			} else {
				file.renameTo(apk);
				if (DebugLog.isLoggable("PluginManager", Log.DEBUG)) {
					DebugLog.debug("PluginManager", "Dispatched download content '" + downloadContentPath + "' to '" + pluginApkPath + "'");
				}
			}
		}
	}

	/**
	 * Sources are tried in order: the apk file, external assets, then an installed package named
	 * after the app with a ".plugin" suffix.
	 */
	private Plugin findPlugin() {
		final ClassLoader baseLoader = application.getBaseContext().getClassLoader();
		Plugin plugin = ApkPluginLoader.loadApk(application, pluginApkPath, baseLoader);
		if (null != plugin) {
			DebugLog.debug("PluginManager", "Loaded APK plugin");
		} else {
			plugin = ExternalAssetsPluginLoader.createLoader(application);
			if (null != plugin) {
				DebugLog.debug("PluginManager", "Loaded Assets plugin");
			} else {
				plugin = ApkPluginLoader.loadInstalledApp(application, pluginPackageName, baseLoader);
				if (null != plugin) {
					DebugLog.debug("PluginManager", "Loaded APP plugin");
				} else {
					DebugLog.debug("PluginManager", "No plugin is loaded");
					plugin = null;
				}
			}
		}
		return plugin;
	}

	/**
	 * Returns true only when the active plugin changed and resources must refresh. Same id means
	 * no change; replacing a plugin whose classes are loaded needs a process restart, because a
	 * class loader cannot be unloaded.
	 */
	private final boolean updatePlugin(Plugin plugin) {
		if (null == this.plugin) {
			if (null == plugin) {
				return false;
			}
		} else {
			if ((null != plugin) && (this.plugin.getId().equals(plugin.getId()))) {
				return false;
			}

			// already loaded once
			if (null != this.plugin.getClassLoader()) {
				// must restart to unload class loader
				restartProcess();
				return false;
			}
		}

		this.plugin = plugin;
		return true;
	}

	/**
	 * Every live wrapper gets a new delegate, or null when no plugin remains.
	 */
	private final void updateResources() {
		// force resources to refresh
		for (final ResourcesWrapper resourceWrapper : resourcesCache.values()) {
			resourceWrapper.setDelegateAndRefresh((null != plugin) ? plugin.createResources(resourceWrapper) : null);
		}

		final Iterator<WeakReference<ResourcesWrapper>> resourceIter = resourceRefs.iterator();
		while (resourceIter.hasNext()) {
			final ResourcesWrapper resourceWrapper = resourceIter.next().get();
			if (null != resourceWrapper) {
				resourceWrapper.setDelegateAndRefresh((null != plugin) ? plugin.createResources(resourceWrapper) : null);
			} else {
				// remove from list
				resourceIter.remove();
			}
		}
	}

	private final void restartProcess() {
		// schedule a relaunch if a session is running
		final ActivityStack manager = new ActivityStackDelegate(application);
		// A zero session start time means no session, so no relaunch is scheduled.
		if (0L != manager.getSessionStartTime()) {
			try {
				final PendingIntent launchIntent = PendingIntent.getActivity(application.getApplicationContext(),
							0, application.getPackageManager().getLaunchIntentForPackage(
										application.getPackageName()),
							PendingIntent.FLAG_ONE_SHOT);
				((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).set(
							AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500L, launchIntent);

			} catch (Exception e) {
				DebugLog.warnThrowable("PluginManager", "restart()", e);
			}
		}

		// finish all activities and kill the process
		manager.finishActivities(ActivityFilters.acceptAll);
		// The process is killed even if scheduling the relaunch failed.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
