/*
 * Stores battery samples in a single SQLite table and turns them into time estimates. saveRecord
 * writes one row per BatteryRecord. computeChargingTime and computeRemainingTime each call
 * trimRecords first to cap the table size. They then walk the newest rows of one battery state
 * backwards by _id and average the time between neighbouring rows. One process-wide instance keeps
 * a lazily opened writable database that every method shares.
 */
package com.zenrivio.remaintimelib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.debug.DebugLog;

/**
 * 一个基础SQLiteOpenHelper的实现类，定义了DB的基础操作。
 *
 */
public class BatteryDbHelper extends SQLiteOpenHelper {
	/**
	 * Cached writable handle opened on first use by getDatabase; no method in this class closes
	 * it.
	 */
	private SQLiteDatabase database = null;
	private static BatteryDbHelper instance = null;

	/**
	 * Once the row count reaches maxRecordCount, trimRecords deletes the oldest retainCount rows,
	 * so 30000 rows shrink to 10000.
	 */
	private static int maxRecordCount = 30000;
	private static int retainCount = 20000;

	/**
	 * Discharge intervals of one hour or more are left out of the average.
	 */
	private static int maxGapMillis = 60 * 60 * 1000; // 1H = 60*60*1000ms
	/**
	 * Charging intervals of 15 s or less are left out of the average.
	 */
	private static int minGapMillis = 15 * 1000;

	private BatteryDbHelper(Context context) {
		super(context, "BatteryRecord.db", null, 1);
	}

	/**
	 * Keeps the application context so the singleton does not hold the caller's Activity;
	 * synchronized so concurrent first calls create one helper.
	 */
	public static synchronized BatteryDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BatteryDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteDatabase getDatabase() {
		if (database == null) {
			database = getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The estimators read columns by position (0 is _id, 1 is real_time, 2 is battery_level),
		// so this column order must not change.
		String sql = "CREATE TABLE BatteryRecord (_id integer primary key autoincrement, "
				+ "real_time long, battery_level int, battery_status int, plugged int, scale int );";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the new row id, or -1 when values is empty and no insert is attempted;
	 * SQLiteDatabase.insert also returns -1 on failure.
	 */
	public long insertValues(String table, ContentValues values) {
		long rowId = -1;
		if (values.size() > 0) {
			SQLiteDatabase database = getDatabase();
			rowId = database.insert(table, null, values);
		}
		return rowId;
	}

	/**
	 * Any exception is logged and swallowed, so a failed write loses only that sample.
	 */
	public void saveRecord(BatteryRecord record) {
		try {
			ContentValues values = new ContentValues();
			values.put("real_time", record.getTime());
			values.put("battery_level", record.getLevel());
			values.put("battery_status", record.getStatus());
			values.put("plugged", record.getPlugged());
			values.put("scale", record.getScale());
			insertValues("BatteryRecord", values);
		} catch (Exception e) {
			DebugLog.debugThrowable("DBhelper", "", e);
		}
	}

	// 返回最近连续充电记录之间的平均时间间隔
	public long computeChargingTime(int required, int total, int plugged) {
		// id 0 means no anchor row has been read yet; autoincrement ids start at 1.
		int id = 0;
		int beginLevel = 0;
		long beginTime = 0;
		long totalTime = 0;
		int intervals = 0;

		// Trimming first bounds how many rows the scan below can visit.
		trimRecords();
		SQLiteDatabase database = getDatabase();

		Cursor cursor = null;
		try {
			// Reads only status-2 rows with the given plugged value, newest first, so each step
			// moves one sample back in time.
			cursor = database.rawQuery("SELECT * FROM BatteryRecord WHERE battery_status = 2 AND plugged = " + plugged
					+ " ORDER BY _id DESC", null);

			while (cursor != null && cursor.moveToNext()) {
				DebugLog
						.debug(
								"DBhelper",
								"ChargingTime - id: " + cursor.getInt(0) + "   time: " + cursor.getLong(1) + "ms - "
										+ cursor.getLong(1) / 1000 / 60 + "min" + "   level: " + cursor.getInt(2));
				if (id == 0) {
					id = cursor.getInt(0);
					beginTime = cursor.getLong(1);
					beginLevel = cursor.getInt(2);
				} else {
					int currentId = cursor.getInt(0);
					long currentTime = cursor.getLong(1);
					int currentLevel = cursor.getInt(2);

					// A non-adjacent _id means rows outside this query lie in between, so the run
					// is broken and this row starts a new one without counting an interval.
					if (currentId != id - 1) {
						beginTime = currentTime;
						id = currentId;
						beginLevel = currentLevel;
					} else {
						// Rows run newest to oldest, so the anchor time minus the current time is
						// positive; ids 10 and 9 at 600000 and 540000 ms add a 60000 ms interval.
						long deltaTime = beginTime - currentTime;
						if (deltaTime > minGapMillis) {
							totalTime += deltaTime;
							intervals++;
						}

						// Stops after total counted intervals, so only the most recent ones are
						// averaged.
						if (intervals >= total) {
							break;
						}

						// The current row becomes the anchor whether or not its interval counted.
						beginTime = currentTime;
						id = currentId;
					}
				}
			}
		} catch (Exception e) {
			// On a query failure, the intervals gathered so far are still averaged below.
			DebugLog.debugThrowable("DBhelper", "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		long remaingTime = 0;
		// Fewer than required intervals gives 0; 4 intervals summing 240000 ms with required 3
		// give 60000 ms.
		if (intervals >= required && totalTime != 0) {
			remaingTime = totalTime / intervals;
		}

		return remaingTime;
	}

	// 返回最近连续放电记录之间的平均时间间隔
	public long computeRemainingTime(int required, int total) {
		int id = 0;
		int beginLevel = 0;
		long beginTime = 0;
		long totalTime = 0;
		int intervals = 0;

		trimRecords();
		SQLiteDatabase database = getDatabase();

		Cursor cursor = null;
		try {
			// Discharge rows are status 3 or 4, taken regardless of the plugged value.
			cursor = database.rawQuery("SELECT * FROM BatteryRecord WHERE battery_status = 3"
					+ " OR battery_status = 4" + " ORDER BY _id DESC", null);

			while (cursor != null && cursor.moveToNext()) {
				DebugLog
						.debug(
								"DBhelper",
								"RemainingTime - id: " + cursor.getInt(0) + "   time: " + cursor.getLong(1) + "ms - "
										+ cursor.getLong(1) / 1000 / 60 + "min" + "   level: " + cursor.getInt(2));
				if (id == 0) {
					id = cursor.getInt(0);
					beginTime = cursor.getLong(1);
					beginLevel = cursor.getInt(2);
				} else {
					int currentId = cursor.getInt(0);
					long currentTime = cursor.getLong(1);
					int currentLevel = cursor.getInt(2);

					if (currentId != id - 1) {
						beginTime = currentTime;
						id = currentId;
						beginLevel = currentLevel;
					} else {
						long deltaTime = beginTime - currentTime;
						// Only gaps strictly between 0 and one hour count; a 90-minute gap is
						// skipped but still moves the anchor.
						if (deltaTime > 0 && deltaTime < maxGapMillis) {
							totalTime += deltaTime;
							intervals++;
						}
						if (intervals >= total) {
							break;
						}

						beginTime = currentTime;
						id = currentId;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.debugThrowable("DBhelper", "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		long remaingTime = 0;
		if (intervals >= required && totalTime != 0) {
			remaingTime = totalTime / intervals;
		}

		return remaingTime;
	}

	/**
	 * Finds the cut-off _id by counting rows in ascending order, then deletes up to and including
	 * it.
	 */
	public void trimRecords() {
		int minId = 0;

		SQLiteDatabase database = getDatabase();

		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM BatteryRecord ORDER BY _id ASC", null);
			// Below the threshold nothing is deleted; the finally block still closes the cursor.
			if (maxRecordCount > cursor.getCount()) {
				return;
			}

			int count = 0;
			while (cursor != null && cursor.moveToNext()) {
				count++;
				minId = cursor.getInt(0);
				if (count >= retainCount) {
					break;
				}
			}

			// Because ids ascend, deleting _id <= cut-off removes exactly the rows counted above.
			database.delete("BatteryRecord", "_id <= ?", new String[] { String.valueOf(minId) });

		} catch (Exception e) {
			DebugLog.debugThrowable("DBhelper", "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

}
