/*
 * Persists report events as rows of tb_events, with appId, eventType and sourceId as columns and
 * the whole event as JSON in data, and reads, lists and deletes them again. Every operation
 * creates its own CspDatabase through createDatabase, opens it with the stored context, and
 * releases it in a finally block, so no connection is held between calls. Failures are logged
 * through DebugLog rather than thrown. The boolean methods then return false, while the readers
 * return null or a possibly partial list, depending on where they failed. getEvents attaches each
 * row's SQLite rowid to the loaded EventInfo, and deleteEvents later uses it to remove exactly
 * those rows.
 */
package com.zenrivio.csp.internal.base.reportevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

public class CspEventStore
{
    /**
     * Kept for the lifetime of the store and passed to every CspDatabase.open call.
     */
    private Context context;

    public CspEventStore(Context context)
    {
        this.context = context;
    }

    /**
     * Writes one row. The three key columns are copied out of the event so that the delete and
     * query methods can filter on them, while the full event is kept as JSON in data for getEvents
     * to reload. Returns true only when insert yields a positive row id; a failed open or any
     * exception gives false.
     */
    public boolean storeEvent(EventInfo event)
    {

        boolean isStored = false;
        long rowId;

        CspDatabase dbCsp = createDatabase();
        try
        {
            if (dbCsp.open(context))
            {
                ContentValues cv = createContentValues();
                cv.put("appId", event.getAppId());
                cv.put("eventType", event.getEventType());
                cv.put("sourceId", event.getSourceId());
                cv.put("data", event.toJson().toString());

                rowId = dbCsp.insert("tb_events", cv);

                if (rowId > 0)
                {
                    isStored = true;
                }
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while storing event");
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in Store : " + e.getMessage());
        } finally
        {
            // Runs after an exception or a failed open as well, so the database is released on
            // every path.
            dbCsp.release();
        }
        return isStored;
    }

    /**
     * Removes every row matching both appId and eventType. The result is true only if at least one
     * row was deleted, so false covers no match as well as a failed open or an exception.
     */
    public boolean deleteByAppIdAndEventType(String appId, String eventType)
    {
        boolean isDeletedBase = false;
        // Receives the value that delete returns, which is compared with zero below to tell
        // whether any row went.
        long rowId;

        CspDatabase dbCsp = createDatabase();
        try
        {
            if (dbCsp.open(context))
            {
                // The appid column here matches the appId column written by storeEvent, because
                // SQLite column names are case-insensitive.
                String selection = "appid=? AND eventType=?";
                String[] selectionArgs = { appId, eventType };
                rowId = dbCsp.delete("tb_events", selection, selectionArgs);

                if (rowId > 0)
                    isDeletedBase = true;
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while deleting event");
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in Delete : " + e.getMessage());
        } finally
        {
            dbCsp.release();
        }
        return isDeletedBase;
    }

    /**
     * Removes all events of an app regardless of type or source, with the same rule as above: true
     * only when something was deleted.
     */
    public boolean deleteByAppId(String appId)
    {
        boolean isDeletedBase = false;
        long rowId = 0;

        CspDatabase dbCsp = createDatabase();
        try
        {
            if (dbCsp.open(context))
            {
                String selection = "appid=?";
                String[] selectionArgs = { appId };
                rowId = dbCsp.delete("tb_events", selection, selectionArgs);

                if (rowId > 0)
                    isDeletedBase = true;
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while deleting events");
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in Delete : " + e.getMessage());
        } finally
        {
            dbCsp.release();
        }
        return isDeletedBase;
    }

    /**
     * Narrowest delete, where all three key columns must match. Example: events stored for app A
     * and type T with sources S1 and S2; calling with (A, T, S1) removes only the S1 rows and
     * returns true, and a second identical call returns false.
     */
    public boolean deleteByAppIdEventTypeAndSourceId(String appId, String eventType, String sourceId)
    {
        boolean isDeletedBase = false;
        long rowId;

        CspDatabase dbCsp = createDatabase();
        try
        {
            if (dbCsp.open(context))
            {
                String selection = "appid=? AND eventType=? AND sourceId=?";
                String[] selectionArgs = { appId, eventType, sourceId };
                rowId = dbCsp.delete("tb_events", selection, selectionArgs);

                if (rowId > 0)
                    isDeletedBase = true;
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while deleting event");
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in Delete : " + e.getMessage());
        } finally
        {
            dbCsp.release();
        }
        return isDeletedBase;
    }

    /**
     * Deletes each listed event by the rowid that getEvents set on it, one delete per event.
     * Returns true only when every event removed at least one row. An empty list gives 0 == 0 and
     * so true, and rows deleted before a later failure stay deleted.
     */
    public boolean deleteEvents(ArrayList<EventInfo> events)
    {
        boolean isDeleted = false;

        CspDatabase dbCsp = createDatabase();
        try
        {
            if (dbCsp.open(context))
            {
                int deleteCount = 0;
                for (EventInfo event : events)
                {
                    // The ternary counts an event once even if delete reports several rows, so the
                    // total can be compared with the list size. Example: for 3 events where one
                    // row is already gone, deleteCount ends at 2, which differs from 3, so the
                    // method returns false although two rows were removed.
                    deleteCount += dbCsp.delete("tb_events", "rowid=?", new String[] { event.getRowId() }) > 0 ? 1 : 0;
                }

                if (events.size() == deleteCount)
                    isDeleted = true;
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while deleting event list");
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in Delete : " + e.getMessage());
        } finally
        {
            dbCsp.release();
        }
        return isDeleted;
    }

    /**
     * Loads every event stored for the given app, type and source, in the order the query returns
     * them. Returns an empty list when nothing matches and null when the database cannot be
     * opened. On an exception it returns the events gathered up to that point.
     */
    public ArrayList<EventInfo> getEvents(String appId, String eventType, String sourceId)
    {
        CspDatabase dbCsp = createDatabase();
        ArrayList<EventInfo> eventList = new ArrayList<EventInfo>();
        Cursor cursor = null;
        try
        {
            if (dbCsp.open(context))
            {
                // The argument order follows the placeholders of the query below, eventType first,
                // not the parameter order of this method.
                String[] selectArgs = new String[] { eventType, appId, sourceId };
                cursor = dbCsp.rawQuery("SELECT rowid,data from tb_events where eventType=? AND appid=? AND sourceId=?", selectArgs);

                if (cursor.moveToFirst())
                {
                    do
                    {
                        String rowId = cursor.getString(0);
                        String event = cursor.getString(1);
                        EventInfo eventInfo = new EventInfo();
                        // Rows whose stored JSON fails to load are skipped without logging, so the
                        // list can be shorter than the number of matching rows.
                        if (eventInfo.load(event))
                        {
                            // The rowid is attached only after a successful load, and deleteEvents
                            // relies on it to target this exact row.
                            eventInfo.setRowId(rowId);
                            eventList.add(eventInfo);
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while retrieving event list");
                // no list at all when the database could not be opened
                eventList = null;
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in get : " + e.getMessage());
        } finally
        {
            // The cursor is null if the open failed or rawQuery threw. It is closed before the
            // database is released.
            if (null != cursor && !cursor.isClosed())
            {
                cursor.close();
            }
            dbCsp.release();
        }
        return eventList;
    }

    /**
     * Lists each app id present in tb_events once. Gives an empty list when the table is empty and
     * null when the open fails.
     */
    public ArrayList<String> getUniqueAppIds()
    {
        CspDatabase dbCsp = createDatabase();
        ArrayList<String> appIdList = new ArrayList<String>();
        Cursor cursor = null;
        try
        {
            if (dbCsp.open(context))
            {
                cursor = dbCsp.rawQuery("SELECT DISTINCT appid from tb_events", null);

                if (cursor.moveToFirst())
                {
                    do
                    {
                        String appId = cursor.getString(0);
                        appIdList.add(appId);
                    }
                    while (cursor.moveToNext());
                }
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while retrieving unique app ids");
                // no list at all when the database could not be opened
                appIdList = null;
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in get unique appid : " + e.getMessage());
        } finally
        {
            if (null != cursor && !cursor.isClosed())
            {
                cursor.close();
            }
            dbCsp.release();
        }
        return appIdList;
    }

    /**
     * Unlike getUniqueAppIds, the list is created only once the first row is read. So no matching
     * rows, a failed open and an early exception all return null, and callers must check for null.
     */
    public ArrayList<String> getEventTypes(String appId)
    {
        CspDatabase dbCsp = createDatabase();
        ArrayList<String> eventTypeList = null;
        Cursor cursor = null;
        try
        {
            if (dbCsp.open(context))
            {
                String[] selectArgs = new String[] { appId };
                cursor = dbCsp.rawQuery("SELECT DISTINCT eventtype FROM tb_events WHERE appid = ?", selectArgs);

                if (cursor.moveToFirst())
                {
                    eventTypeList = new ArrayList<String>();
                    do
                    {
                        String eventType = cursor.getString(0);
                        eventTypeList.add(eventType);
                    }
                    while (cursor.moveToNext());
                }
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while retrieving event types");
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in get eventtypes : " + e.getMessage());
        } finally
        {
            if (null != cursor && !cursor.isClosed())
            {
                cursor.close();
            }
            dbCsp.release();
        }
        return eventTypeList;
    }


    /**
     * Returns the distinct source ids for one app and event type. Like getEventTypes, it returns
     * null rather than an empty list when nothing matches or the database cannot be opened.
     */
    public ArrayList<String> getSourceIds(String appId, String eventType)
    {
        CspDatabase database = createDatabase();
        ArrayList<String> sourceIdList = null;
        Cursor cursor = null;
        try
        {
            if (database.open(context))
            {
                String[] selectArgs = new  String[] {appId, eventType};
                String querySourceIds = "SELECT DISTINCT sourceId FROM tb_events WHERE appid = ? and " +
                        "eventtype=?";
                cursor = database.rawQuery(querySourceIds, selectArgs);
                if (cursor.moveToFirst())
                {
                    sourceIdList = new ArrayList<String>();
                    do
                    {
                        String sourceId = cursor.getString(0);
                        sourceIdList.add(sourceId);
                    }while (cursor.moveToNext());
                }
            }
            else
            {
                DebugLog.error("CspEventStore", "Failed to open database while retrieving source id list " +
                        "for appId and eventType");
            }
        } catch (Exception e)
        {
            DebugLog.error("CspEventStore", "Exception in getSourceIdForEventTypeAndApp : " + e
                    .getMessage());
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            database.release();
        }
        return sourceIdList;
    }

    /**
     * Creates a new database instance.
     *
     * @return Database dbCSP.
     */
    public CspDatabase createDatabase()
    {
        // Called at the start of each store operation, so every operation works on its own
        // instance, which that operation releases itself.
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
