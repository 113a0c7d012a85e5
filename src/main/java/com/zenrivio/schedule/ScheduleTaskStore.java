/*
 * Persists scheduled tasks in a SQLite table with one row per task keyed by its uri; trigger and
 * reminder are stored as serialized blobs. load fills a caller's map at startup, save writes a
 * whole row, updateTime rewrites just the times and counters, and delete drops a row. Each call
 * opens the database and closes it before returning, and failures are caught and logged instead of
 * thrown.
 */
package com.zenrivio.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.SerializationUtils;

import java.util.Map;

final class ScheduleTaskStore {
    private final SQLiteOpenHelper dbHelper;

    public ScheduleTaskStore(final Context context) {
        dbHelper = new ScheduleDbHelper(context);
    }

    public void load(final Map<String, ScheduleTask> tasks) {
        // initialize and open database
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Columns come back in the order of COLUMNS, which the numeric indexes below rely on.
            cursor = db.query(TBL_SCHEDULE, COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // A row that fails to read or deserialize is skipped, so the other tasks still
                // load.
                try {
                    final ScheduleTask task = new ScheduleTask(
                            cursor.getString(0),
                            (ScheduleTrigger)SerializationUtils.deserialize(cursor.getBlob(1)),
                            (ScheduleReminder)SerializationUtils.deserialize(cursor.getBlob(2)),
                            cursor.getLong(3),
                            cursor.getLong(4),
                            cursor.getInt(5),
                            cursor.getInt(6));
                    // Keyed by uri, so a row with an existing key replaces the map entry.
                    tasks.put(task.uri, task);
                } catch (Exception e) {
                    DebugLog.debugThrowable(TAG, "load() - cursor", e);
                }
            }
        } catch (Exception e) {
            DebugLog.debugThrowable(TAG, "load()", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        }
    }

    public void save(final ScheduleTask task) {
        // initialize and open database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            final ContentValues values = new ContentValues();
            values.put(COL_URI, task.uri);
            values.put(COL_TRIGGER, SerializationUtils.serialize(task.trigger));
            values.put(COL_REMINDER, SerializationUtils.serialize(task.reminder));
            values.put(COL_PREVIOUS_TIME, task.previousFireTime);
            values.put(COL_NEXT_TIME, task.nextFireTime);
            values.put(COL_FIRE_COUNT, task.fireCount);
            values.put(COL_POSTPONED_COUNT, task.postponedCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // uri is the primary key, so replace overwrites an existing row for the same task.
                db.insertWithOnConflict(
                        TBL_SCHEDULE,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                // Older platforms lack insertWithOnConflict, so deleting then inserting has the
                // same effect.
                db.delete(TBL_SCHEDULE, "uri = ?", new String[]{task.uri});
                db.insert(TBL_SCHEDULE, null, values);
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debugThrowable(TAG, "set(" + task + ")", e);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Trigger and reminder are not rewritten; a task with no row yet updates nothing.
     */
    public void updateTime(final ScheduleTask task) {
        // initialize and open database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            final ContentValues values = new ContentValues();
            values.put(COL_PREVIOUS_TIME, task.previousFireTime);
            values.put(COL_NEXT_TIME, task.nextFireTime);
            values.put(COL_FIRE_COUNT, task.fireCount);
            values.put(COL_POSTPONED_COUNT, task.postponedCount);

            db.update(TBL_SCHEDULE, values, "uri = ?", new String[] {task.uri});
        } catch (Exception e) {
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debugThrowable(TAG, "updateTime(" + task + ")", e);
            }
        } finally {
            db.close();
        }
    }

    public void delete(final String uri) {
        // initialize and open database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete(TBL_SCHEDULE, "uri = ?", new String[]{uri});
        } catch (Exception e) {
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debugThrowable(TAG, "set(" + uri + ")", e);
            }
        } finally {
            db.close();
        }
    }

    private final static class ScheduleDbHelper extends SQLiteOpenHelper {
        public ScheduleDbHelper(final Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // uri is the primary key, and every column is NOT NULL, so a null trigger or reminder
            // blob fails the insert and is only logged.
            db.execSQL(new StringBuilder(512)
                    .append("CREATE TABLE ").append(TBL_SCHEDULE)
                    .append(" ("
                            + COL_URI).append(" TEXT NOT NULL PRIMARY KEY, "
                            + COL_TRIGGER).append(" BLOB NOT NULL, "
                            + COL_REMINDER).append(" BLOB NOT NULL, "
                            + COL_PREVIOUS_TIME).append(" BIGINT NOT NULL, "
                            + COL_NEXT_TIME).append(" BIGINT NOT NULL, "
                            + COL_FIRE_COUNT).append(" INTEGER NOT NULL, "
                            + COL_POSTPONED_COUNT).append(" INTEGER NOT NULL);")
                    .toString());
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }

    private static final String DB_NAME = "schedule.db";
    private static final String TBL_SCHEDULE = "tbl_schedule";

    private static final String COL_URI = "uri";
    private static final String COL_TRIGGER = "trigger";
    private static final String COL_REMINDER = "reminder";
    private static final String COL_PREVIOUS_TIME = "previous_time";
    private static final String COL_NEXT_TIME = "next_time";
    private static final String COL_FIRE_COUNT = "fire_count";
    private static final String COL_POSTPONED_COUNT = "postponed_count";
    
    /**
     * The columns to query
     */
    private static final String[] COLUMNS = {
        COL_URI, 
        COL_TRIGGER,
        COL_REMINDER,
        COL_PREVIOUS_TIME,
        COL_NEXT_TIME,
        COL_FIRE_COUNT,
        COL_POSTPONED_COUNT
    };

    private static final String TAG = "ScheduledTaskStore";

}
