/*
 * Reads and clears the battery database and turns its stored rows into JSON for reporting. Each
 * query or delete method takes a lock on the BatteryDatabaseHelper class object, gets a database
 * from the helper made in the constructor, and closes it in a finally block, so calls from several
 * threads run one at a time. Rows hold JSON text: snapshots and engagement hints are parsed
 * straight into JSONArrays, while running-app rows first become a deduplicated string list that
 * getRunningApps then parses. buildDeviceInfo builds a separate object from device, package and
 * battery-capacity values, and most failures turn into zero, null or partial results rather than
 * being thrown.
 */
package com.zenrivio.diagnostic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.i.battery.BatteryDatabaseHelper;
import com.ixsarix.utils.PhoneUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryDbUtils {

	/**
	 * One helper per instance; every method below asks it for a database and closes that database
	 * before returning.
	 */
	private SQLiteOpenHelper databaseHelper;
	public BatteryDbUtils(Context context)
	{
		databaseHelper = new BatteryDatabaseHelper(context);
	}
	
	/**
	 * Retrieve the underlying database that can be read from
	 * 
	 * @return SQLiteDatabase that can be read from
	 * 
	 */
	public SQLiteDatabase getReadableDatabase() {
		return databaseHelper.getReadableDatabase();
	}

	/**
	 * Retrieve a database that can be inserted into, as well as read from
	 * 
	 * @return SQLiteDatabase database helper that can be inserted into
	 */
	public SQLiteDatabase getWritableDatabase() {

		return databaseHelper.getWritableDatabase();
	}
	
	public void clearAll()
	{
		// The lock is on the helper class, not on this object, so it also serializes against other
		// BatteryDbUtils instances, each of which has its own helper on the same database file.
		synchronized (BatteryDatabaseHelper.class) {
			SQLiteDatabase db = null;
				try {
					db = getWritableDatabase();
					// A null where-clause deletes every row but keeps the tables, unlike
					// onUpgrade, which drops them.
					db.delete("BatterySnapShotTable", null, null);
					db.delete("RunningAppTable", null, null);
					db.delete("EngagementHintTable", null, null);
				}
				catch (Exception e) {
					if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
						DebugLog.debugThrowable("DBUtils", "",
								e);
					}
				} finally {
					if (db != null) {
						try {
							db.close();
						} catch (Exception e) {
							if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
								DebugLog.debugThrowable("DBUtils",
										"", e);
							}
						}
					}
				}
		}

	}
	
	/**
	 * Builds local-time text with no zero padding. Month index 2 becomes 3, and 9:07:03 comes out
	 * as T9:7:3, so these strings vary in length and do not sort by time.
	 */
	public String getTimestamp()
	{
		String timestamp;
		
		Calendar calendar = Calendar.getInstance();
		int seconds = calendar.get(Calendar.SECOND);
		int min = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);  // 24 hour clock
		int day = calendar.get(Calendar.DAY_OF_MONTH);	// day of month
		int month = calendar.get(Calendar.MONTH) + 1;	// starts at 0
		int year = calendar.get(Calendar.YEAR);
		timestamp = year + "-" + month +
				"-" + day + "T" +
				hour + ":" + min + ":" + seconds;
		return timestamp;
	}
	
	public int countSnapshots()
	{
		int count = 0;
		
		synchronized (BatteryDatabaseHelper.class) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try
			{
				db = getReadableDatabase();
				cursor = db.rawQuery("select * from BatterySnapShotTable", null);
				// Counts by stepping the cursor over every row. An empty table makes moveToFirst
				// false and leaves count at 0, and any exception also returns 0.
				boolean isValid = cursor.moveToFirst(); 
				if(isValid)
				{					
					// count into a local so a failure mid-scan leaves the result at zero
					int rows = 0;
					do 
					{	
						rows++;
					}
					while (cursor.moveToNext()); 
					count = rows;
				}
			}
			catch(Exception t)
			{
				if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
					DebugLog.debugThrowable("DBUtils", "",
							t);
				}
			}
			finally
			{
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
			}

		}

		return count;
	}
	
	
	
	/**
	 * Returns null if any put throws JSONException. Other exception types are not caught here and
	 * reach the caller.
	 */
	public JSONObject buildDeviceInfo(Context context)
	{
		JSONObject deviceInfo = new JSONObject();
		
		try
		{
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String countrycodeiso = manager.getSimCountryIso();
			
			deviceInfo.put("os", "Android");
			deviceInfo.put("ccd", countrycodeiso);
			deviceInfo.put("dmk", Build.MANUFACTURER);
			deviceInfo.put("dmo", Build.MODEL);
			deviceInfo.put("cname", context.getPackageName());
			deviceInfo.put("cver", getAppVersion(context));
			deviceInfo.put("affid", PhoneUtils.getAffId(context));
			// Stored as 0.0 whenever the reflective lookup below fails.
			deviceInfo.put("bcp", getBatteryCapacity(context));
		}
		
		catch (JSONException e)
		{
			deviceInfo = null;
			
			if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
				DebugLog.debugThrowable("DBUtils", "",
						e);
			}
		}		
		
		return deviceInfo;	
	}
	
	/**
	 * Reads the capacity through reflection on the platform-internal PowerProfile class. A failure
	 * at any step (missing class, constructor or method, or a result that is not a Double) is
	 * caught and gives 0.0.
	 */
	private Double getBatteryCapacity(Context context)
	{
		Double capacity = 0.0;
		
		try {
			Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
			Object powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(context);
			Method methodCapacity = powerProfileClass.getMethod("getBatteryCapacity", (Class[])null);
			capacity = (Double)methodCapacity.invoke(powerProfile, (Object[])null);
		}
		catch (IllegalArgumentException ex)
		{
			capacity = 0.0;
		}
		catch (Exception ex)
		{
			capacity = 0.0;
		}		

		
		return capacity;
	}
	
	/**
	 * Returns the manifest versionName, or "?" when the lookup throws. Only NameNotFoundException
	 * is logged; other exceptions are dropped with no log.
	 */
	private String getAppVersion(Context context)
	{
		String version = "?";
		
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
				DebugLog.errorThrowable("DBUtils", "Package name not found", 
						e);
			}
		}
		catch (Exception e) {
			
		}
		
		return version;
	}
	
	/**
	 * Returns an empty array when the table has no rows and skips rows whose snapshot text is
	 * empty or not valid JSON. It returns null when the query or cursor access itself throws, so
	 * callers must check for null.
	 */
	public JSONArray getSnapshots()
	{
		JSONArray snapshots = new JSONArray();
		JSONObject snapshot = null;
		synchronized (BatteryDatabaseHelper.class) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = getReadableDatabase();
				cursor = db.rawQuery("select * from BatterySnapShotTable", null);
				boolean isValid = cursor.moveToFirst();
				if (isValid) {
					
					do {
						
						String json = cursor.getString(cursor
								.getColumnIndex("snapshot"));
						try {
							if (!TextUtils.isEmpty(json))
								snapshot = new JSONObject(json);
							else
								snapshot = null;
						} catch (JSONException e) {
							if (DebugLog.isLoggable("DBUtils",
									Log.DEBUG)) {
								DebugLog.debugThrowable("DBUtils",
										"", e);
							}
							snapshot = null;
						}
						// Every branch above assigns snapshot, so a skipped row cannot add the
						// previous row's object again.
						if (snapshot != null)
							snapshots.put(snapshot);
					} while (cursor.moveToNext());
				}
			} catch (Exception t) {
				if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
					DebugLog.debugThrowable("DBUtils", "",
							t);
				}
				snapshots = null;
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
			}

		}
		return snapshots;

	}
	
	/**
	 * Follows the same contract as getSnapshots, using the engagement column of
	 * EngagementHintTable: an empty array when there are no rows, bad rows skipped, and null when
	 * the query fails.
	 */
	public JSONArray getEngagementHints()
	{
		JSONArray hints = new JSONArray();
		JSONObject hint = null;
		synchronized (BatteryDatabaseHelper.class) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = getReadableDatabase();
				cursor = db.rawQuery("select * from EngagementHintTable", null);
				boolean isValid = cursor.moveToFirst();
				if (isValid) {
					
					do {
						
						String json = cursor.getString(cursor
								.getColumnIndex("engagement"));
						try {
							if (!TextUtils.isEmpty(json))
								hint = new JSONObject(json);
							else
								hint = null;
						} catch (JSONException e) {
							if (DebugLog.isLoggable("DBUtils",
									Log.DEBUG)) {
								DebugLog.debugThrowable("DBUtils",
										"", e);
							}
							hint = null;
						}
						// Every branch above assigns hint, so an empty or unparsable row is never
						// replaced by the previous row's object.
						if (hint != null)
							hints.put(hint);
					} while (cursor.moveToNext());
				}
			} catch (Exception t) {
				if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
					DebugLog.debugThrowable("DBUtils", "",
							t);
				}
				hints = null;
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
			}

		}
		return hints;

	}
	
	/**
	 * Parses each stored running-app string as a JSON object and skips strings that fail. It never
	 * returns null, because getRunningAppNames gives an empty or partial list on failure.
	 */
	public JSONArray getRunningApps()
	{
		JSONArray apps = new JSONArray();
		
		List<String> appNames = getRunningAppNames();
		
		if(appNames != null && appNames.size() > 0)
		{
			for(String name: appNames)
			{
				JSONObject jsonObject = null;
				try
				{
					jsonObject = new JSONObject(name);
				}
				catch (JSONException je)
				{
					if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
						DebugLog.debugThrowable("DBUtils", "",
								je);
					}
					jsonObject = null;
				}
				
				if(jsonObject != null)
					apps.put(jsonObject);
			}
		}
		
		return apps;
	}
	
	/**
	 * Returns distinct non-empty runningapp values in first-seen order. If an exception occurs
	 * partway through, the values read so far are returned instead of null.
	 */
	public List<String> getRunningAppNames()
	{
		List<String> apps = new ArrayList<String>();
		synchronized (BatteryDatabaseHelper.class) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = getReadableDatabase();
				cursor = db.rawQuery("select * from RunningAppTable", null);
				if(cursor != null)
				{
					boolean isValid = cursor.moveToFirst();
					if (isValid) {
						
						do {
							String app = cursor.getString(cursor
									.getColumnIndex("runningapp"));

							// A list contains check drops repeats. Rows X, empty, X, Y yield [X,
							// Y].
							if (!TextUtils.isEmpty(app) && !apps.contains(app))
								apps.add(app);
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception t) {
				if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
					DebugLog.debugThrowable("DBUtils", "",
							t);
				}
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						if (DebugLog.isLoggable("DBUtils", Log.DEBUG)) {
							DebugLog.debugThrowable("DBUtils",
									"", e);
						}
					}
				}
			}

		}
		return apps;

	}
}
