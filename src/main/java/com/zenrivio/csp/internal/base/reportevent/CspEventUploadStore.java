/*
 * Keeps one last-upload time per app and event type in tb_eventupload. Writes go through
 * storeUploadTime, which updates the existing row or inserts one while holding a process-wide
 * lock. Reads through getLastUploadTime take no lock. Each call opens and releases its own
 * CspDatabase.
 */
package com.zenrivio.csp.internal.base.reportevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.concurrent.locks.ReentrantLock;

public class CspEventUploadStore
{
    /**
     * Static, so all instances in this process share it, and fair (true) so waiting writers get it
     * in arrival order. Only storeUploadTime uses it, which keeps two writers in this process from
     * both seeing zero updated rows and both inserting.
     */
    private static final ReentrantLock uploadLock;
    static
    {
        uploadLock = new ReentrantLock(true);
    }
    private Context context;

    public CspEventUploadStore(Context context)
    {
        this.context = context;
    }

    public boolean storeUploadTime(String appId, String eventType, String lastUploadTime)
    {

        boolean isStored = false;
        long rowId = 0;

        uploadLock.lock();
        CspDatabase dbCsp = createDatabase();
        try
        {
            if (dbCsp.open(context))
            {
                ContentValues contentValues = createContentValues();
                contentValues.put("appid", appId);
                contentValues.put("eventType", eventType);
                contentValues.put("lastUploadTime", lastUploadTime);

                String selection = "appid=? AND eventType=?";
                String[] selectionArgs = {appId, eventType};
                // update returns the number of rows changed, so zero means no row exists yet for
                // this pair.
                rowId = dbCsp.update("tb_eventupload", contentValues, selection, selectionArgs);
                if (rowId <= 0)
                    rowId = dbCsp.insert("tb_eventupload", contentValues);
                if (rowId > 0)
                    isStored = true;
            }
            else
            {
                DebugLog.error("CspEventUploadStore", "Failed to open database while storing events upload info");
            }
        }
        catch (Exception e)
        {
            DebugLog.error("CspEventUploadStore", "Exception in Store : " + e.getMessage());

        }
        finally
        {
            dbCsp.release();
            // Released after the database, so the whole update-or-insert runs under the lock, on
            // the failure paths too.
            uploadLock.unlock();
        }
        return isStored;
    }

    /**
     * Returns the stored time text unchanged, or null when no row exists, the database cannot be
     * opened or an exception occurs.
     */
    public String getLastUploadTime(String appId, String eventType)
    {
        CspDatabase dbCsp = createDatabase();
        String lastUploadTime = null;
        Cursor cursor = null;
        try
        {
            if (dbCsp.open(context))
            {
                String[] selectArgs = new String[] { appId, eventType };
                cursor = dbCsp.rawQuery("SELECT lastUploadTime from tb_eventupload WHERE appid=? AND eventtype=?", selectArgs);
                if (cursor.moveToFirst())
                {
                    // Only the first matching row is read; any further rows are ignored.
                    lastUploadTime = cursor.getString(0);
                }
            }
            else
            {
                DebugLog.error("CspEventUploadStore", "Failed to open database for retrieving lastUploadTime");
            }
        }
        catch (Exception e)
        {
            DebugLog.error("CspEventUploadStore", "Exception in get : " + e.getMessage());
        }
        finally
        {
            if (null != cursor && !cursor.isClosed())
            {
                cursor.close();
            }
            dbCsp.release();
        }
        return lastUploadTime;
    }

    /**
     * Creates a new database instance.
     *
     * @return Database dbCSP.
     */
    public CspDatabase createDatabase()
    {
        return new CspDatabase();
    }

    /**
     * Creates new content values.
     *
     * @return ContentValues cv
     */
    public ContentValues createContentValues()
    {
        return new ContentValues();
    }
}
