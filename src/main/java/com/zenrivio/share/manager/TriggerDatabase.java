/*
 * Persists a per-name counter and its threshold in table "trigger" of SQLite database "ShareDB".
 * Each public method takes the lock on dbHelper, opens the database, does its work and closes the
 * database again. Any failure is logged and the method returns its default instead of throwing.
 * increaseTriggerCount creates the row if needed, adds the step, and reports whether the count has
 * reached the threshold. clearTriggerCount resets every count and keeps the thresholds.
 */
package com.zenrivio.share.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

class TriggerDatabase {
	private TriggerDbHelper dbHelper;

	protected class TriggerDbHelper extends SQLiteOpenHelper {

		public TriggerDbHelper(Context context, String dbName) {
			// Schema version 1. The application context is used, so the helper does not hold on to
			// an Activity.
			super(context.getApplicationContext(), dbName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		public void createTables(SQLiteDatabase db) {
			// Name is the primary key, so there is one row per trigger. A row created from a name
			// alone starts with count 0 and threshold 1, so it fires once the count reaches 1.
			db.execSQL("CREATE TABLE IF NOT EXISTS trigger (name TEXT PRIMARY KEY, count INTEGER DEFAULT 0,threshold INTEGER DEFAULT 1);");
			db.execSQL("CREATE INDEX IF NOT EXISTS name ON trigger(name);");
		}

	}

	public TriggerDatabase(Context context) {
		context = context.getApplicationContext();
		dbHelper = new TriggerDbHelper(context, "ShareDB");
	}



	/**
	 * Uses the caller's open database and leaves it open. A missing row or a query error yields
	 * false.
	 */
	private boolean triggerExists(SQLiteDatabase db, String name) {
		boolean bRet = false;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT COUNT(*) count  FROM trigger where name=?", new String[] { name });
			if (c != null) {
				bRet = c.moveToFirst() ? (c.getInt(c.getColumnIndex("count")) > 0) : false;
			}
		} catch (Exception e) {
			DebugLog.debugThrowable("ShareDB", "isExist failed", e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return bRet;
	}

	/**
	 * Returns the updated row count on update, the new rowid on insert, and -1 on error. A newly
	 * inserted row keeps its default count of 0.
	 */
	public long setThreshold(String name, long threshold) {
		long nRet = -1;
		SQLiteDatabase db = null;
		// Every method closes the database on exit, so this shared lock keeps one call from
		// closing it while another is using it.
		synchronized (dbHelper) {
			try {
				db = dbHelper.getWritableDatabase();
				if (db != null) {
					ContentValues values = new ContentValues();
					values.put("name", name);
					values.put("threshold", threshold);

					if (triggerExists(db, name)) {
						nRet = db.update("trigger", values, "name=?", new String[] { name });
					} else {
						nRet = db.insert("trigger", null, values);
					}

				}
			} catch (Exception e) {
				DebugLog.debugThrowable("ShareDB", "setThreshold failed", e);
			} finally {
				if (db != null) {
					db.close();
					db = null;
				}
			}
		}
		return nRet;
	}

	/**
	 * Returns 0 both when no row exists and when the query fails.
	 */
	public long getTriggerCount(String name) {
		long triggerCount = 0;
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (dbHelper) {
			try {

				db = dbHelper.getReadableDatabase();

				if (db != null) {
					c = db.query("trigger", null, "name = ?", new String[] { name }, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							triggerCount = c.getLong(c.getColumnIndex("count"));
						}
					}
				}
			} catch (Exception e) {
				DebugLog.debugThrowable("ShareDB", "isTriggered failed", e);
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
				if (db != null) {
					db.close();
					db = null;
				}

			}

			return triggerCount;
		}
	}
	
	/**
	 * A missing row reports 0 here, even though a row created by increaseTriggerCount would
	 * default to a threshold of 1.
	 */
	public long getThreshold(String name) {
		long threadhold = 0;
		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (dbHelper) {
			try {

				db = dbHelper.getReadableDatabase();

				if (db != null) {
					c = db.query("trigger", null, "name = ?", new String[] { name }, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							threadhold = c.getLong(c.getColumnIndex("threshold"));
						}
					}
				}
			} catch (Exception e) {
				DebugLog.debugThrowable("ShareDB", "isTriggered failed", e);
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
				if (db != null) {
					db.close();
					db = null;
				}

			}

			return threadhold;
		}
	}


	public long increaseTriggerCount(String name, long count) {
		synchronized (dbHelper) {
			long nRet = -1;
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = dbHelper.getWritableDatabase();
				if (db != null) {
					
					// Insert-or-ignore makes sure the row exists with count 0 and the default
					// threshold, so the update below always finds a row.
					db.execSQL("insert or ignore into trigger (name, count) values(?, 0); ", new Object[] { name });
					// The step is added as given, so a negative step lowers the count.
					db.execSQL("update trigger SET count= count+ ? where name = ?", new Object[] { count, name });
					c = db.query("trigger", null, "name = ?", new String[] { name }, null, null, null);

					if (c != null) {
						if (c.moveToFirst()) {
							// Example: threshold 3, count 2, step 1 gives count 3, and 3 >= 3
							// returns 1. The count is not reset here, so later calls keep
							// returning 1 until clearTriggerCount runs.
							nRet = c.getLong(c.getColumnIndex("count")) >= c.getLong(c.getColumnIndex("threshold")) ? 1 : 0;
							if (DebugLog.isLoggable("ShareDB", Log.DEBUG)) {
								DebugLog.debug("ShareDB", "Threshold(" + name + ") = "
										+ c.getLong(c.getColumnIndex("threshold")));
							}
						}
					}
				}

			} catch (Exception e) {
				DebugLog.debugThrowable("ShareDB", "increaseTriggerCount failed", e);
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
				if (db != null) {
					db.close();
					db = null;
				}

			}
			return nRet;
		}
	}

	public void clearTriggerCount() {
		SQLiteDatabase db = null;
		synchronized (dbHelper) {
			try {
				db = dbHelper.getWritableDatabase();
				if (db != null) {
					// Has no WHERE clause, so every trigger's count goes back to 0 while its
					// threshold stays as it was.
					db.execSQL("update trigger SET count= 0");
				}

			} catch (Exception e) {
				DebugLog.debugThrowable("ShareDB", "clearTriggerCount failed", e);
			} finally {
				if (db != null) {
					db.close();
					db = null;
				}

			}

		}
	}

}
