/*
 * Stores and reads the residual-file rows for a package id, through the same helper singleton and
 * locking scheme as PackageTable. Every method takes the helper's monitor, reopens the connection
 * if an earlier call closed it, and closes it in finally, so calls from the two table classes
 * never overlap. Errors are logged, not thrown. A failed delete or insert gives no sign of
 * failure, and a read returns the rows gathered up to the failure.
 */
package com.zenrivio.residualfiles.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ResidualFileTable {
    private SQLiteDatabase db;
    private ResidualFileDbHelper dbHelper;

    /**
     * A failed eager open is logged at debug level and leaves db null.
     */
    public ResidualFileTable(Context context) {
        this.dbHelper = ResidualFileDbHelper.getInstance(context);
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.d("ResidualFileTable", e.getMessage());
        }
    }

    /**
     * Removes every file row for the id; an id with no rows changes nothing.
     */
    public void deleteByPackageId(int id) {
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                db.execSQL("delete from ResidualFileInfo where package_id=?", new String[]{String.valueOf(id)});
            } catch (Exception e) {
                Log.e("ResidualFileTable", "db exception occurs", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Inserts the whole list in one transaction, so an exception thrown partway through rolls back
     * the rows this call already inserted; an empty list commits nothing.
     */
    public void insertResidualFiles(List<ResidualFileInfo> files) {
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                db.beginTransaction();
                for (ResidualFileInfo file : files) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("package_id",file.getPackageId());
                    contentValues.put("score", file.getScore());
                    contentValues.put("act",file.getAction());
                    contentValues.put("path",file.getPath());
                    contentValues.put("category", file.getCategory());
                    contentValues.put("type", file.getType());
                    db.insert("ResidualFileInfo",null, contentValues);
                }
                // Marked successful only after every row has been inserted; without this mark,
                // endTransaction rolls the rows back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("ResidualFileTable", "db exception occurs", e);
            } finally {
                // The transaction must end before the connection closes; ending it in finally also
                // covers the error path.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns all rows for the id in cursor order, or an empty list when there are none; each
     * packageId is read back from its row's package_id column.
     */
    public List<ResidualFileInfo> getResidualFilesByPackageId(int id) {
        List<ResidualFileInfo> files = new ArrayList<ResidualFileInfo>();
        Cursor cursor = null;
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                cursor = db.rawQuery("select * from ResidualFileInfo where package_id=?", new String[]{String.valueOf(id)});
                if (cursor.moveToFirst()) {
                    do {
                        ResidualFileInfo f = new ResidualFileInfo();
                        f.setPackageId(cursor.getInt(cursor.getColumnIndex("package_id")));
                        f.setScore(cursor.getFloat(cursor.getColumnIndex("score")));
                        f.setAction(cursor.getInt(cursor.getColumnIndex("act")));
                        f.setPath(cursor.getString(cursor.getColumnIndex("path")));
                        f.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                        f.setType(cursor.getString(cursor.getColumnIndex("type")));
                        files.add(f);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("ResidualFileTable", "db exception occurs", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return files;
        }
    }
}
