package com.zenrivio.csp.internal.base.dbupgrade;

import android.content.Context;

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
public class InstruConfig {

	static final String TAG = InstruConfig.class.getSimpleName();			// Tag used for logging

	public static void applyInstruConfig(Context context) {
		if (context == null) {
			return;
		}
		
		// With overwrite false this only creates the file on first run, seeding it from the
		// current defaults; later runs keep whatever the file holds.
		writeInstruFile(context,DefaultSettings.VAS_SETTING_LOG_ENABLED,DefaultSettings.VAS_SETTING_LOG_VERSION,false);
		
		boolean instru = readInstruFile(context);
		// When the file disagrees with the current setting, the setting follows the file and
		// dbReadyState is cleared so the database state is rebuilt.
		if(DefaultSettings.VAS_SETTING_LOG_ENABLED != instru){
			DbUpgrader.dbReady = false;
			DefaultSettings.VAS_SETTING_LOG_ENABLED = instru;
		}
	}

	public static int getInstruVersion(){
		return DefaultSettings.VAS_SETTING_LOG_VERSION;
	}

	/**
	 * Reads the instrumentation configuration from local cfg file
	 * @param context : A valid context
	 * @return true if the local cfg file enables instrumentation; the current setting if the file is unavailable or cannot be read.
	 */
	public static boolean readInstruFile(Context context) {
		boolean ret = false;
		if (context == null) {
			return false;
		}
		String path = context.getFilesDir().toString();
		File dir = new File(path);
		if (!dir.exists()) {
			return DefaultSettings.VAS_SETTING_LOG_ENABLED;
		}
		File dest = new File(dir, "instru.cfg");
		if (FileUtils.fileExists(context,dest)) {
			String instru = "";
			StringBuilder itemsBuilder = new StringBuilder();
			StringBuilder itemsBuilderver = new StringBuilder();
			String item = "";
			int itemver = 0;
			try {
				BufferedReader in = new BufferedReader(new FileReader(dest));
				// Line one holds the enable marker and line two the version number; further lines
				// are ignored.
				if ((item = in.readLine()) != null) {
					itemsBuilder.append(item.trim());
				}
				if ((item = in.readLine()) != null) {
					itemsBuilderver.append(item.trim());
					try{
						itemver = Integer.parseInt(itemsBuilderver.toString().trim());
						// The stored version replaces the default as a side effect of reading, and
						// an unparsable line leaves it unchanged.
						DefaultSettings.VAS_SETTING_LOG_VERSION = itemver;
					} catch(Exception e){
						DebugLog.debug(TAG, e.getMessage());
					}
				}
				in.close();
				instru = itemsBuilder.toString().trim();
				// Only the exact marker enables instrumentation; the "false" written by
				// writeInstruFile, or any other text, disables it.
				if(instru != null && instru.contentEquals("C2CINSTRU"))
				{
					ret = true;
				}	
				return ret;
			} catch (IOException e) {
				DebugLog.debug(TAG, e.getMessage());
			}
		}
		// Reached when the file is missing or reading fails, so the current setting stays in
		// effect.
		return DefaultSettings.VAS_SETTING_LOG_ENABLED;
	}
	
	/**
	 * Store the instrumentation settings onto the local cfg file
	 * @param context : A valid context
	 * @param env : whether instrumentation is enabled
	 * @param ver : instrumentation version
	 * @param overwrite : boolean indicating whether to force over writing
	 */
	public static void writeInstruFile(Context context, boolean env, int ver, boolean overwrite) {
		if (context == null) {
			return;
		}
		String path = context.getFilesDir().toString();
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File dest = new File(dir, "instru.cfg");
		if(FileUtils.fileExists(context,dest) && !overwrite) {
			return;
		}
		Writer out;
		try {
			out = new OutputStreamWriter(new FileOutputStream(dir
					+ File.separator + "instru.cfg", false), "UTF-8");
			if (env) {
				out.write("C2CINSTRU");
			}else{
				out.write(String.valueOf(env));
			}
			// The marker and the version are separated by the platform line separator so
			// readInstruFile can read them back as two lines.
			out.write(System.getProperty("line.separator"));
			out.write(String.valueOf(ver));
			out.flush();
			out.close();
		} catch (UnsupportedEncodingException e1) {
			DebugLog.debug(TAG, e1.getMessage());
		} catch (FileNotFoundException e1) {
			DebugLog.debug(TAG, e1.getMessage());
		} catch (IOException e) {
			DebugLog.debug(TAG, e.getMessage());
		}
	}
}
