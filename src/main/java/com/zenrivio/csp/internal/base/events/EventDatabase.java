/*
 * Reads and writes two event tables through CspDatabase: registered contexts with their
 * registration data, and the cache of posted events waiting to be routed. Each public method opens
 * its own CspDatabase from openDatabase, returns early when opening fails, and releases the
 * database in finally, so no call order is needed between methods. EventDispatcher loads contexts
 * once, stores each posted event with storeEvent, reads the whole cache with getAllCachedEvents,
 * and then removes the handled rows with deleteEvents, using the row ids that getAllCachedEvents
 * returned as map keys.
 */
package com.zenrivio.csp.internal.base.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class EventDatabase {

    private static final String logTag = EventDatabase.class.getSimpleName();
    private Context context = null;

    public EventDatabase(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the database cannot be opened or any step throws, an empty list when the
     * table has no rows, and otherwise one ContextEntry per row, reading columns by position in
     * the order the select lists them.
     */
    public ArrayList<ContextEntry> getAllContexts() {

        ArrayList<ContextEntry> records = null;
        DebugLog.debug(logTag, "getting all contexts");

        Cursor cursorVal = null;
        CspDatabase database = openDatabase();

        try {
            if (!database.open(context)) {
                return records;
            }
            cursorVal = database.rawQuery("select appid,eventid,category,registrationdata,passthrudata from tb_cspeventcontext", null);
            records = new ArrayList<>();

            if (cursorVal.moveToFirst()) {
                do {
                    EventContext context = new EventContext();
                    context.setAppId(cursorVal.getString(0));
                    context.setEventId(cursorVal.getString(1));
                    context.setCategory(cursorVal.getString(2));

                    RegistrationData regData = new RegistrationData();
                    regData.setRegistrationData(cursorVal.getString(3));
                    regData.setPassthruData(cursorVal.getString(4));

                    ContextEntry entry = new ContextEntry();
                    entry.setRegistration(regData);
                    entry.setContext(context);

                    records.add(entry);

                } while (cursorVal.moveToNext());

            }

        } catch (Exception iae) {
            DebugLog.error(logTag, "Exception in getAppRegistration : " + iae.getMessage());
            // Drops a partly filled list so callers see a failure as null rather than as a short
            // result.
            records = null;
        } finally {
            // The cursor is closed before the database is released on every path; on the early
            // return the cursor is still null, so only release runs.
            if (cursorVal != null && !cursorVal.isClosed()) {
                cursorVal.close();
            }
            database.release();
        }

        return records;
    }

    /**
     * Builds the key appid_eventid_category in lowercase, for example app "MyApp", event "Login",
     * category "Auth" gives "myapp_login_auth"; returns null when the context or any of its three
     * parts is null, while an empty part still yields a key with an empty segment.
     */
    public static String createKey(EventContext context) {
        if (context != null && context.getAppId() != null && context.getEventId() != null && context.getCategory() != null)
            return context.getAppId().toLowerCase() + "_" + context.getEventId().toLowerCase() + "_" + context.getCategory().toLowerCase();
        return null;
    }

    /**
     * Returns every cached event keyed by its rowid as a string, which is the id form deleteEvents
     * expects; null means the open failed or a read threw, and an empty map means nothing is
     * pending.
     */
    public HashMap<String, CachedEvent> getAllCachedEvents() {

        HashMap<String, CachedEvent> events = null;

        DebugLog.debug(logTag, "getting all contexts");

        Cursor cursorVal = null;
        CspDatabase database = openDatabase();

        try {
            if (!database.open(context)) {
                return events;
            }
            cursorVal = database.rawQuery("select rowid,appid,eventid,category,eventdata,version from tb_cspeventcache ", null);
            events = new HashMap<>();
            if (cursorVal.moveToFirst()) {
                do {
                    String rowid = cursorVal.getString(0);
                    CachedEvent event = new CachedEvent();
                    EventContext context = new EventContext();
                    context.setAppId(cursorVal.getString(1));
                    context.setEventId(cursorVal.getString(2));
                    context.setCategory(cursorVal.getString(3));
                    event.setContext(context);
                    event.setEventData(cursorVal.getString(4));
                    event.setVersion(cursorVal.getString(5));

                    events.put(rowid, event);
                } while (cursorVal.moveToNext());
            }
        } catch (Exception iae) {
            DebugLog.error(logTag, "Exception in getAppRegistration : " + iae.getMessage());
            events = null;
        } finally {
            if (cursorVal != null && !cursorVal.isClosed()) {
                cursorVal.close();
            }
            database.release();
        }

        return events;
    }

        /*
            Add event to cache
         */

    public boolean storeEvent(CachedEvent event) {

        boolean status = false;
        long rowId = 0;
        DebugLog.debug(logTag, "storing the event");

        CspDatabase database = openDatabase();
        try {
            if (!database.open(context)) {
                DebugLog.error(logTag, "Failed to open database while storing event");
                return status;
            }

            // An event with no context, event id or category is refused before anything is
            // written; the app id may be empty, which the dispatcher later treats as a broadcast
            // to all matching registrations.
            if (event == null || event.getContext() == null || event.getContext().getEventId() == null ||
                    event.getContext().getEventId().isEmpty() || event.getContext().getCategory() == null
                    || event.getContext().getCategory().isEmpty()) {
                return status;
            }
            ContentValues values = newContentValues();
            // Identifiers are stored lowercased, the same form createKey produces for registered
            // contexts.
            values.put("appid", event.getContext().getAppId().toLowerCase());
            values.put("eventid", event.getContext().getEventId().toLowerCase());
            values.put("category", event.getContext().getCategory().toLowerCase());
            values.put("eventdata", event.getEventData());
            values.put("version", event.getVersion());

            rowId = database.insert("tb_cspeventcache", values);
            // Only a positive row id counts as a successful insert; an exception also leaves the
            // result false.
            if (rowId > 0) {
                status = true;
            }

        } catch (Exception e) {
            DebugLog.error(logTag, "Exception in storeEvent : " + e.getMessage());
        } finally {
            database.release();
        }

        return status;
    }

    /**
     * Deletes each listed cache row by rowid, one statement per id; returns false for a null list,
     * a failed open or an exception part way through, in which case rows already deleted stay
     * deleted, and true otherwise, including for an empty list.
     */
    public boolean deleteEvents(ArrayList<String> eventIds) {
        CspDatabase database = openDatabase();
        try {

            if (!database.open(context)) {
                return false;
            }

            if(eventIds == null){
                return false;
            }

            for(String rowId : eventIds){
                String strDelete = String.format("delete from tb_cspeventcache where rowid='%s'", rowId);
                database.execSql(strDelete, null);
            }

        } catch (Exception e) {
            DebugLog.error(logTag, "Exception in delete : " + e.getMessage());
            return false;
        } finally {
            database.release();
        }
        return true;
    }

    /**
     * Factory hooks: each call returns a new object, and a subclass can override them to supply
     * other database or ContentValues instances.
     */
    public CspDatabase openDatabase() {
        return new CspDatabase();
    }

    public ContentValues newContentValues() {
        return new ContentValues();
    }

}
