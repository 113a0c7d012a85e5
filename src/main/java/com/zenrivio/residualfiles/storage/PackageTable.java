/*
 * Reads and writes the Package table as PackageRecord objects through the database helper. Every
 * method takes the helper object's monitor, reopens the shared db handle if an earlier call closed
 * it, runs one query or write, and closes the handle again in finally, so each call stands alone
 * and calls may come in any order. Failures are logged and swallowed: writes do nothing, list
 * readers return whatever was gathered, queryPackage returns null and hasPackage returns false.
 * savePackage combines hasPackage with updatePackage or insertPackage under the same lock to form
 * an upsert keyed on package name.
 */
package com.zenrivio.residualfiles.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PackageTable {
    /**
     * Shared by all methods and closed at the end of each one, so every method checks isOpen()
     * first and reopens it; nothing may assume it stays open between calls.
     */
    private SQLiteDatabase db;
    /**
     * Both the source of database handles and the object every method synchronizes on.
     */
    private ResidualFileDbHelper dbHelper;

    /**
     * Opens the database eagerly; if that throws, the failure is only logged at debug level and db
     * stays null.
     */
    public PackageTable(Context context) {
        this.dbHelper = ResidualFileDbHelper.getInstance(context);
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.d("PackageTable", e.getMessage());
        }
    }

    /**
     * Adds a new row with every record field except id, which is not written; it does not look for
     * an existing row with the same package name, while savePackage checks first.
     */
    public void insertPackage(PackageRecord pkg) {
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("package", pkg.getPackageName());
                contentValues.put("version", pkg.getVersion());
                contentValues.put("app_name", pkg.getAppName());
                contentValues.put("icon_path", pkg.getIconPath());
                contentValues.put("update_time", pkg.getUpdateTime());
                contentValues.put("installed", pkg.getInstalled());
                db.insert("Package", null, contentValues);
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
            } finally {
                // After this close, the next call on this object must reopen through the helper,
                // which the isOpen() check at the start of each method does.
                db.close();
            }
        }
    }

    /**
     * Changes only update_time for rows whose package matches and leaves the other columns as they
     * are; a name with no row changes nothing.
     */
    public void updateUpdateTime(String pkg, long updateTime) {
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                // The time goes into the SQL text as its decimal digits, while the package name is
                // bound through the ? placeholder passed to execSQL.
                String sql = "UPDATE Package SET update_time=" + String.valueOf(updateTime) + " WHERE package=?";
                db.execSQL(sql, new String[] { pkg });
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Overwrites every column of each row whose package equals the record's package name,
     * including update_time and installed; if no row matches, nothing is written and no error is
     * raised.
     */
    public void updatePackage(PackageRecord pkg) {
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                ContentValues values = new ContentValues();
                values.put("package", pkg.getPackageName());
                values.put("version", pkg.getVersion());
                values.put("app_name", pkg.getAppName());
                values.put("icon_path", pkg.getIconPath());
                values.put("update_time", pkg.getUpdateTime());
                values.put("installed", pkg.getInstalled());
                db.update("Package", values, "package=?",
                        new String[] { pkg.getPackageName()});
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Collects rows whose update_time is at least a week in the past, capped at 20; the age test
     * runs in Java over a full-table scan, not in SQL.
     */
    public List<PackageRecord> getExpiredPackages() {
        List<PackageRecord> pkgStructs = new ArrayList<PackageRecord>();
        Cursor cursor = null;
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                cursor = db.rawQuery("select * from Package", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Worked example: 1000*60*60*24*7 = 604,800,000 ms, which still fits
                            // in int before the comparison widens it; a row stamped 8 days ago
                            // (691,200,000 ms) passes, and one stamped 6 days ago does not.
                            long lastTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                            // get one week expired pkgs
                            if ((System.currentTimeMillis() - lastTime) >= 1000 * 60 * 60 * 24 * 7) {
                                PackageRecord info = new PackageRecord();
                                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                                info.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                                info.setAppName(cursor.getString(cursor.getColumnIndex("app_name")));
                                info.setIconPath(cursor.getString(cursor.getColumnIndex("icon_path")));
                                info.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                                info.setInstalled(cursor.getInt(cursor.getColumnIndex("installed")));
                                pkgStructs.add(info);
                            }
                            // get at most 20 expired pkgs at once
                            if (pkgStructs.size() >= 20) {
                                // The cap is checked after every row, so the scan stops as soon as
                                // the 20th match is added, and later rows are never examined even
                                // if they are older.
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            // Returned after finally has run, so the caller gets the rows gathered before any
            // exception, which may be fewer than all matches.
            return pkgStructs;
        }
    }

    /**
     * Looks up one row by exact package name and returns null when no row matches or when any
     * exception occurs.
     */
    public PackageRecord queryPackage(String pkg) {
        PackageRecord info = null;
        synchronized (dbHelper) {
            Cursor cursor = null;

            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }

                cursor = db.rawQuery("select * from Package where package=?", new String[]{pkg});
                if (cursor != null) {
                    // When several rows share the name, only the first one the cursor yields is
                    // read.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        info = new PackageRecord();
                        info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        info.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                        info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                        info.setAppName(cursor.getString(cursor.getColumnIndex("app_name")));
                        info.setIconPath(cursor.getString(cursor.getColumnIndex("icon_path")));
                        info.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                        info.setInstalled(cursor.getInt(cursor.getColumnIndex("installed")));
                    }
                }
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
                // Drops a partly filled record, so a failure mid-read never returns half-set
                // fields.
                info = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return info;
        }
    }

    /**
     * Returns every row in the table with no cap, unlike getExpiredPackages; an empty table gives
     * an empty list.
     */
    public List<PackageRecord> getAllPackages() {
        List<PackageRecord> pkgStructs = new ArrayList<PackageRecord>();
        Cursor cursor = null;
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                cursor = db.rawQuery("select * from Package", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            PackageRecord info = new PackageRecord();
                            info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                            info.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                            info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                            info.setAppName(cursor.getString(cursor.getColumnIndex("app_name")));
                            info.setIconPath(cursor.getString(cursor.getColumnIndex("icon_path")));
                            info.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                            info.setInstalled(cursor.getInt(cursor.getColumnIndex("installed")));
                            pkgStructs.add(info);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return pkgStructs;
        }
    }

    public List<PackageRecord> getUninstalledPackages() {
        List<PackageRecord> pkgStructs = new ArrayList<PackageRecord>();
        Cursor cursor = null;
        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
                // Only rows whose installed value equals 0 come back; rows with any other value,
                // such as 1, are skipped.
                cursor = db.rawQuery("select * from Package where installed=?", new String[]{String.valueOf(0)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            PackageRecord info = new PackageRecord();
                            info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                            info.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                            info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                            info.setAppName(cursor.getString(cursor.getColumnIndex("app_name")));
                            info.setIconPath(cursor.getString(cursor.getColumnIndex("icon_path")));
                            info.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                            info.setInstalled(cursor.getInt(cursor.getColumnIndex("installed")));
                            pkgStructs.add(info);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return pkgStructs;
        }
    }

    /**
     * True when at least one row has this package name; the query matches on package name alone.
     */
    public boolean hasPackage(String pkg, String ver) {
        boolean ret = false;
        Cursor cursor = null;

        synchronized (dbHelper) {
            try {
                if (!db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }

                cursor = db.rawQuery("select * from Package where package=?", new String[]{pkg});
                if (cursor != null) {
                    // Any count above zero, duplicates included, gives true.
                    ret = (cursor.getCount() > 0);
                }
            } catch (Exception e) {
                Log.e("PackageTable", "db exception occurs", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return ret;
        }
    }

    /**
     * Upsert by package name: the check and the write both run under the helper's lock, so no
     * other thread can insert the same name between them.
     */
    public void savePackage(PackageRecord pkg) {
        // Java monitors are reentrant, so hasPackage, updatePackage and insertPackage can take the
        // same lock again inside this block without deadlocking.
        synchronized (dbHelper) {
            // hasPackage closes the database before it returns, and the chosen write reopens it
            // through its own isOpen() check. Saving a record whose name already has a row updates
            // that row rather than adding a second one.
            if (hasPackage(pkg.getPackageName(), String.valueOf(pkg.getVersion()))) {
                updatePackage(pkg);
            } else {
                insertPackage(pkg);
            }
        }
    }
}
