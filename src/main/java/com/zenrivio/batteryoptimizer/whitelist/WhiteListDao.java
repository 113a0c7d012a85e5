/*
 * Stores and reads whitelisted package names in WhiteListTable through the shared
 * WhiteListDbHelper. Every method synchronizes on the helper, which getInstance makes once per
 * process, so separately created DAOs still take turns on the database. Each method reopens the
 * database when the cached handle is null or closed, because removePackage and getPackages close
 * it when they finish. Exceptions are caught and at most logged, so callers never see one.
 */
package com.zenrivio.batteryoptimizer.whitelist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class WhiteListDao {
    private WhiteListDbHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Opening here may fail without harm, since each method checks the handle again under the
     * lock.
     */
    public WhiteListDao(Context context) {
        dbHelper = WhiteListDbHelper.getInstance(context);
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            // ignored; the database is opened again on first use
        }
    }

    public void addPackage(String pkg) {
        synchronized (dbHelper) {
            try {
                // The helper hands out one shared database, so another DAO may have closed it; the
                // handle is checked under the lock before each use.
                if (db == null || !db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }

                ContentValues values = new ContentValues();

                values.put("package_name", pkg);
                // replace on the UNIQUE package_name column swaps out an existing row instead of
                // failing, so adding the same name twice still leaves one row.
                db.replace("WhiteListTable", null, values);
            } catch (Exception e) {
                DebugLog.debugThrowable("WhiteListTable", "update", e);
            }
        }
    }

    public void addPackages(List<String> pkgs) {
        synchronized (dbHelper) {
            try {
                if (db == null || !db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }

                // The whole batch is one transaction. If any replace throws,
                // setTransactionSuccessful is skipped and none of the rows are committed.
                db.beginTransaction();
                for (int i = 0; i < pkgs.size(); i++) {
                    ContentValues values = new ContentValues();

                    values.put("package_name", pkgs.get(i));
                    db.replace("WhiteListTable", null, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // do nothing when exception
            } finally {
                // endTransaction runs even on failure, ending the transaction uncommitted. If
                // opening failed before beginTransaction, this call's own exception is ignored
                // here.
                try {
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e1) {
                    // ignore failures while ending the transaction
                }
            }
        }
    }

    public void removePackage(String pkg) {
        synchronized (dbHelper) {
            try {
                if (db == null || !db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }

                // Deleting a name that is not in the table changes nothing.
                db.delete("WhiteListTable", "package_name = ?", new String[]{pkg});
            } catch (Exception e) {
                DebugLog.debugThrowable("WhiteListTable", "delete", e);
            } finally {
                if (db != null) {
                    // Closes the shared handle; the next call on any DAO reopens it.
                    db.close();
                }
            }
        }
    }

    public List<String> getPackages() {
        List<String> pkgs = new ArrayList<String>();
        Cursor cursor = null;

        synchronized (dbHelper) {
            try {
                if (db == null || !db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                // An empty table makes moveToFirst false and returns an empty list. A row with a
                // null package_name adds null to the list.
                cursor = db.rawQuery("select * from WhiteListTable", null);
                if (cursor.moveToFirst()) {
                    do {
                        String pkg =
                                cursor.getString(cursor.getColumnIndex("package_name"));
                        pkgs.add(pkg);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                DebugLog.debugThrowable("WhiteListTable", "query", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            // The returned list is never null, but after a failure it holds only the rows read
            // before the exception.
            return pkgs;
        }
    }
}
