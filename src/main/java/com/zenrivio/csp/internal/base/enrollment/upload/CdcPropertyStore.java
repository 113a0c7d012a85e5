/*
 * Keeps named string properties in tb_cdcproperties, with each row holding a value and a
 * lastupdated stamp in Unix seconds. getValue reads one name; setValue updates the row, or inserts
 * one when no row matched. Other classes here use it to keep upload, modification and setup times.
 * Each call gets its database through openDatabase and releases it in finally.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.debug.DebugLog;

import java.util.concurrent.locks.ReentrantLock;

public class CdcPropertyStore {

    private Context context;
    /**
     * Static and fair, so setValue calls from every instance in the process run one at a time in
     * arrival order. This keeps two setters from both seeing no row and both inserting; getValue
     * does not take it.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    public CdcPropertyStore(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the database cannot be opened, the name has no row, or the query throws.
     */
    public String getValue(String name) {
        String value = null;
        Cursor c = null;
        CspDatabase db = openDatabase();
        try {
            if (db.open(context)) {
                c = db.rawQuery("select value from tb_cdcproperties where name=?", new String[]{name});
                if (c.moveToFirst()) {
                    value = c.getString(0);
                }
            }
        } catch (Exception e) {
            DebugLog.error("CdcPropertyStore", "Exception in get : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed())
                c.close();
            db.release();
        }
        return value;
    }

    public boolean setValue(String name, String value) {
        boolean success = false;
        long recId = -1;
        lock.lock();
        CspDatabase db = openDatabase();
        try {
            if (db.open(context)) {
                ContentValues cv = newValues();
                cv.put("value", value);
                cv.put("lastupdated", String.valueOf(CspClock.getCurrentUnixSeconds()));
                // An update that matches no row returns 0, so the insert path runs with name added
                // to the same values. Setting a new name therefore costs two statements.
                recId = db.update("tb_cdcproperties", cv, "name = ?", new String[]{name});
                if (recId <= 0) {
                    cv.put("name", name);
                    recId = db.insert("tb_cdcproperties", cv);
                }
            }
        } catch (Exception e) {
            DebugLog.error("CdcPropertyStore", "Exception in set : " + e.getMessage());
        } finally {
            db.release();
            lock.unlock();
        }
        // Success means the update touched a row or the insert returned a positive id. A failed
        // open leaves recId at -1, so false is returned.
        if (recId > 0)
            success = true;
        return success;
    }

    /**
     * Both factories give each call its own new object, and a subclass can override them to supply
     * other instances.
     */
    public CspDatabase openDatabase() {
        return new CspDatabase();
    }

    public ContentValues newValues() {
        return new ContentValues();
    }
}
