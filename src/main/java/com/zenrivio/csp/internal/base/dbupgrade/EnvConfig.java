package com.zenrivio.csp.internal.base.dbupgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.constants.DefaultSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * This class provides and method to read and write the cfg files
 * to the internal storage of the application.
 */
public class EnvConfig {

	static final String TAG = EnvConfig.class.getSimpleName();			// Tag used for logging

	/**
	 * Resets the env property to empty string
	 * @param context : A valid context
	 */
	public static void clearEnv(Context context){
		if (context == null){
			return;
		}

		// Clear env in cfg file only in test mode
		if(EnvConfig.isTestMode()){
			EnvConfig.writeEnv(context,"", false);
		}
	}

	/**
	 * Get the environment from the local cfg file
	 * @param context : A valid context
	 * @return : The environment string from available cof
	 */
	public static String getEnv(Context context){
		if (context == null){
			return null;
		}

		// Return env from cfg file only in test mode
		if(EnvConfig.isTestMode()){
			return EnvConfig.readEnvFile(context);
		}

		// Normal mode
		return EnvConfig.readEnvMetaData(context);
	}

	/**
	 * Reads the environment from local cfg file
	 * @param context : A valid context
	 * @return string representing the environment if the local cfg file is available and it is successfully read, empty string otherwise.
	 */
	private static String readEnvFile(Context context) {
		// The cfg file lives directly in the app's internal files directory; writeEnv uses the
		// same location.
		String path = context.getFilesDir().toString();
		File dir = new File(path);
		if (!dir.exists()) {
			return "";
		}
		File dest = new File(dir, "env.cfg");
		if (FileUtils.fileExists(context, dest)) {
			String env = "";
			StringBuilder itemsBuilder = new StringBuilder();
			String item = "";
			try {
				BufferedReader in = new BufferedReader(new FileReader(dest));
				try {
					while ((item = in.readLine()) != null) {
						// Lines are trimmed and concatenated without separators, so a value split
						// across lines reads back as one string.
						itemsBuilder.append(item.trim());
					}
				} finally {
					in.close();
				}
				env = itemsBuilder.toString().trim();
			} catch (IOException e) {
				DebugLog.debug(TAG, e.getMessage());
			}
			// env starts as "" and is only reassigned on success, so a read failure yields ""
			// rather than a partial value.
			return env == null ? "" : env;
		}
		return "";
	}

	/**
	 * Read the env meta-data of the application
	 * @param context : A valid context
	 * @return string value with the env meta-data value, empty string if not found
	 */
	private static String readEnvMetaData(Context context) {
		Bundle bundle = null;
		String env = null;
		try {
			// appInfo.metaData is null when the manifest declares no meta-data; the resulting
			// NullPointerException is caught below and yields "".
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = appInfo.metaData;
			env = bundle.getString("env");
		} catch (NameNotFoundException e) {
			DebugLog.debug(TAG, "Failed to load env meta-data, NameNotFoundException");
		} catch (NullPointerException e) {
			DebugLog.debug(TAG, "Failed to load env meta-data, NullPointerException");
		}
		return (env == null ? "" : env);
	}

	/**
	 * Checks if the current mode is TEST Mode
	 * @return boolean indicating whether the compiled version is test mode
	 */
	public static boolean isTestMode(){
		// Test mode is decided by a build-time setting, not by anything stored on the device.
		return DefaultSettings.debugEnabled;
	}

	/**
	 * Store the environment information onto the local cfg file
	 * @param context : A valid context
	 * @param env : environment string
	 * @param overwrite : boolean indicating whether to force over writing
	 */
	public static void writeEnv(Context context, String env, boolean overwrite) {
		if (context == null) {
			return;
		}
		String path = context.getFilesDir().toString();
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File dest = new File(dir, "env.cfg");
		// Without overwrite an existing file is kept, so a first written value survives later
		// calls; clearEnv passes false and therefore does not empty an existing file.
		if(FileUtils.fileExists(context, dest) && !overwrite) {
			return;
		}
		Writer out;
		try {
			// The stream is opened in truncate mode, so any previous content is replaced entirely.
			out = new OutputStreamWriter(new FileOutputStream(dir
					+ File.separator + "env.cfg", false), "UTF-8");
			try {
				// A null env writes an empty file, which readEnvFile reads back as "".
				if (env != null) {
					out.write(env);
				}else{
					out.write("");
				}
				out.flush();
			} finally {
				out.close();
			}
		} catch (UnsupportedEncodingException e1) {
			DebugLog.debug(TAG, e1.getMessage());
		} catch (FileNotFoundException e1) {
			DebugLog.debug(TAG, e1.getMessage());
		} catch (IOException e) {
			DebugLog.debug(TAG, e.getMessage());
		}
	}
}
