package com.zenrivio.csp.internal.base.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The task store. This class is responsible for storing the last executions of
 * the tasks in the database.
 */
public class TaskStore {
	/**
	 * The reentrantlock.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * The context.
	 */
	private Context context;

	/**
	 * Instantiates a new task store.
	 *
	 * @param context
	 *            the context
	 */
	public TaskStore(Context context) {
		this.context = context;
	}

	/**
	 * Store last execution name.
	 *
	 * @param name
	 *            the name
	 * @param lastExecution
	 *            the last execution
	 * @return true, if successful
	 */
	public boolean storeLastExecution(String name, long lastExecution) {
		boolean retVal = false;
		long rowId;

		final String tag = "CspTaskStore";
		String exeTime = String.valueOf(lastExecution);

		lock.lock();
		CspDatabase database = new CspDatabase();
		try {
			if (!database.open(context)) {
				DebugLog.error(tag, "Failed to open database while storing tasks");
				return retVal;
			}

			if ((name == null) || name.isEmpty()) {
				DebugLog.error(tag, "taskname passed to task store is empty");
				return retVal;
			}

			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("lastExecution", exeTime);

			String whereStatement = "name=?";
			rowId = database.update("tb_tasks", values,
					whereStatement, new String[] { name });

			if (rowId <= 0) {
				rowId = database.insert("tb_tasks", values);
			}

		} catch (Exception ex) {
			DebugLog.error(tag, "Exception in Store : " + ex.getMessage());
			return retVal;
		} finally {
			database.release();
			lock.unlock();
		}

		if (rowId > 0) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Load last executions.
	 *
	 * @return the hash map
	 */
	public HashMap<String, Long> loadLastExecutions() {
		final String tag = "CspTaskStore";
		Cursor cursor = null;
		CspDatabase database = new CspDatabase();
		HashMap<String, Long> list = new HashMap<String, Long>();

		try {
			if (!database.open(context)) {
				DebugLog.error(tag, "Failed to open database for retrieving task");
				return list;
			}

			String sql = "SELECT name,lastExecution from tb_tasks";

			cursor = database.rawQuery(sql, null);

			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(0);
					long lastExe = Long.valueOf(cursor.getString(1));
					list.put(name, lastExe);
				} while (cursor.moveToNext());
			}

		} catch (Exception ex) {
			DebugLog.error(tag, "Exception in get : " + ex.getMessage());
			return list;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			database.release();
		}

		return list;
	}
}
