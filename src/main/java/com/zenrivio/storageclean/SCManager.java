/*
 * Created on the first getInstance call, it builds the storage cleaner, app manager,
 * StorageCleanManager and white list once and returns the same objects afterwards. The white list
 * is parsed from the bundled whitelist.json asset; if its version check fails, getWhiteList
 * returns null.
 */
package com.zenrivio.storageclean;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenrivio.cleaner.app.AppManager;
import com.zenrivio.cleaner.storage.StorageCleaner;
import com.zenrivio.debug.DebugLog;

import java.io.IOException;
import java.io.InputStreamReader;

public class SCManager {
	private Context appContext;
	private StorageCleanManager storage;
	private AppManager appCleaner;
	private StorageCleaner storageCleaner;
	private WhiteList whiteList;

	private static SCManager instance;

	public static SCManager getInstance(Context context) {
		synchronized (SCManager.class) {
			if (instance == null) {
				instance = new SCManager(context);
			}
			return instance;
		}
	}

	private SCManager(Context context) {
		appContext = context.getApplicationContext();
		storageCleaner = new StorageCleaner();
		appCleaner = new AppManager(appContext);
		storage = new StorageCleanManager(context);
		// A missing or unreadable asset yields an empty string, which is still passed to
		// WhiteList.create.
		String wl = readAsset(appContext, "whitelist.json");
		try {
			whiteList = WhiteList.create(appContext, wl);
		} catch (RangeVersion.VersionCheckException e) {
			DebugLog.debugThrowable("SCManager", "Failed to initialize white list.", e);
		}
	}

	public StorageCleanManager getStorage() {
		return storage;
	}

	public StorageCleaner getStorageCleaner() {
		return storageCleaner;
	}

	public AppManager getAppCleaner() {
		return appCleaner;
	}

	public WhiteList getWhiteList() {
		return whiteList;
	}

	/**
	 * Reads the whole asset as text in the platform default charset, 1024 characters at a time.
	 * Any failure is logged and whatever was read up to then is returned.
	 */
	private final String readAsset(Context context, String path) {
		StringBuffer str = new StringBuffer();
		InputStreamReader fin = null;
		try {
			AssetManager am = context.getAssets();
			fin = new InputStreamReader(am.open(path, AssetManager.ACCESS_BUFFER));
			char[] buffer = new char[1024];
			int len = 0;
			while ((len = fin.read(buffer)) > 0) {
				str.append(buffer, 0, len);
			}
		} catch (Exception ex) {
			DebugLog.debugThrowable("Whitelist", "Failed to read white list", ex);
		} finally {
			try {
				if (null != fin) {
					fin.close();
				}
			} catch (IOException e) {
			}
		}
		return str.toString();
	}
}
