/*
 * Buffers the start and end of traced events in memory, writes them to an SQLite table in batches,
 * and once a day appends the finished rows to a timestamped text file before deleting them.
 * Producer threads call recordStart and recordEnd, which lock this object and wake the writer when
 * a flush is due. One thread running run() waits on the same monitor, swaps out the pending set
 * and does the database and file work outside the lock. close() ends that loop, after which
 * everything buffered, including unfinished events, is written, dumped and removed.
 */
package com.zenrivio.android.b;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.zenrivio.android.b.EventTracer.TraceEvent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Maintains the events in a database and periodically dumps them into text files.
 */
final class EventRepository implements Closeable, Runnable {
    private static final String TABLE_EVENTS = "tbl_events";

    /**
     * One row of the events table; id stays -1 until the first insert stores the row id returned
     * by SQLite, and the end fields stay 0 until recordEnd fills them.
     */
    private static class EventRecord {
        public long id;
        public String type;
        public String component;
        public String tag;
        public long utcAtStart;
        public long elapsedMillisAtStart;
        public long elapsedMillisAtEnd;
        public long upMillisAtStart;
        public long upMillisAtEnd;

        public EventRecord(TraceEvent traceEvent, long utcAtStart, long elapsedMillisAtStart, long upMillisAtStart) {
            id = -1L;
            type = traceEvent.getType();
            component = traceEvent.getComponent();
            tag = traceEvent.getTag();
            this.utcAtStart = utcAtStart;
            this.elapsedMillisAtStart = elapsedMillisAtStart;
            elapsedMillisAtEnd = 0L;
            this.upMillisAtStart = upMillisAtStart;
            upMillisAtEnd = 0L;
        }
    }

    private SQLiteOpenHelper dbHelper;
    private long lastDumpMillis;
    /**
     * Records waiting to be written; EventRecord keeps Object identity equality, so a record added
     * at start and again at end is held only once.
     */
    private HashSet<EventRecord> pending = new HashSet<EventRecord>();
    /**
     * Open events by key, so recordEnd can find the record its start created; an entry leaves the
     * map when its end arrives.
     */
    private HashMap<String, EventRecord> pendingByKey = new HashMap<String, EventRecord>();
    private long lastFlushMillis;

    private boolean closed;
    private File logDir;

    /**
     * Records the start of an event.
     */
    public void recordStart(TraceEvent traceEvent, long utcAtStart,
                            long elapsedRealtimeAtStart, long uptimeMillisAtStart) {
        EventRecord eventRecord = new EventRecord(traceEvent, utcAtStart, elapsedRealtimeAtStart, uptimeMillisAtStart);
        synchronized (this) {
            if (closed) {
                return;
            }
            pending.add(eventRecord);
            pendingByKey.put(traceEvent.getKey(), eventRecord);
            notifyIfFlushDue();
        }
    }

    /**
     * Records the end of an event.
     * @param key  The key of the current event.
     * @param elapsedRealtimeAtEnd
     * @param uptimeMillisAtEnd
     */
    public void recordEnd(String key, long elapsedRealtimeAtEnd, long uptimeMillisAtEnd) {
        synchronized (this) {
            if (closed) {
                return;
            }
            // An unknown key, or one whose end was already recorded, finds nothing and is ignored.
            // Re-adding the record means a row already inserted gets its end columns updated,
            // while one not yet written is inserted with both ends at once.
            EventRecord eventRecord = pendingByKey.remove(key);
            if (eventRecord != null) {
                eventRecord.elapsedMillisAtEnd = elapsedRealtimeAtEnd;
                eventRecord.upMillisAtEnd = uptimeMillisAtEnd;
                pending.add(eventRecord);
                notifyIfFlushDue();
            }
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            // Wakes the writer thread so run() sees closed and leaves its loop instead of waiting
            // out the timeout.
            notifyAll();
        }
    }

    @Override
    public void run() {
        // Empties the table at startup, dumping every leftover row, finished or not, to a file.
        dumpEvents(true);
        while (true) {
            HashSet<EventRecord> records = null;
            boolean dump = false;
            synchronized (this) {
                waitForNextFlush();
                if (closed) {
                    break;
                }
                // A dump is due 24 hours (86400000 ms) after the last dump and a flush 2 minutes
                // (120000 ms) after the last flush; a due dump also forces a flush, so the file
                // includes the newest records.
                dump = isDumpDue();
                if (dump) {
                    lastDumpMillis = SystemClock.elapsedRealtime();
                }
                if ((dump || isFlushDue()) && !pending.isEmpty()) {
                    // Swapping in a fresh set lets producers keep adding while this batch is
                    // written outside the lock.
                    records = pending;
                    pending = new HashSet<EventRecord>();
                    lastFlushMillis = SystemClock.elapsedRealtime();
                }
            }
            if (records != null) {
                writeEvents(records);
            }
            if (dump) {
                dumpEvents(false);
            }
        }
        // Open events are written too, with both end fields 0, so their starts are kept, and the
        // final dump includes these incomplete rows.
        pending.addAll(pendingByKey.values());
        writeEvents(pending);
        dumpEvents(true);
    }

    private void waitForNextFlush() {
        if (!closed) {
            try {
                // Sleeps until the next daily dump time unless notifyIfFlushDue or close wakes it
                // first; any exception from wait is ignored and the loop simply checks again.
                wait((lastDumpMillis + 86400000L) - SystemClock.elapsedRealtime());
            } catch (Exception e) {
            }
        }
    }

    private void notifyIfFlushDue() {
        if (isFlushDue()) {
            notifyAll();
        }
    }

    /**
     * For example, with lastFlushMillis at 100000 ms a flush is due from elapsed realtime 220000
     * ms onward.
     */
    private boolean isFlushDue() {
        return SystemClock.elapsedRealtime() >= lastFlushMillis + 120000L;
    }

    private boolean isDumpDue() {
        return SystemClock.elapsedRealtime() >= lastDumpMillis + 86400000L;
    }

    private void writeEvents(Collection<EventRecord> records) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (EventRecord eventRecord : records) {
            ContentValues values = new ContentValues();
            // ID = -1 represents that it's a new record.
            if (-1L == eventRecord.id) {
                values.put("type", eventRecord.type);
                values.put("component", eventRecord.component);
                values.put("tag", eventRecord.tag);
                values.put("utc_at_start", eventRecord.utcAtStart);
                values.put("elapsed_mills_at_start", eventRecord.elapsedMillisAtStart);
                values.put("elapsed_mills_at_end", eventRecord.elapsedMillisAtEnd);
                values.put("up_mills_at_start", eventRecord.upMillisAtStart);
                values.put("up_mills_at_end", eventRecord.upMillisAtEnd);
                // The returned row id is kept so the later end update can target this row by
                // rowid.
                eventRecord.id = db.insert(TABLE_EVENTS, null, values);
            } else {
                values.put("elapsed_mills_at_end", eventRecord.elapsedMillisAtEnd);
                values.put("up_mills_at_end", eventRecord.upMillisAtEnd);
                String whereidClause = "rowid = ?";
                db.update(TABLE_EVENTS, values, whereidClause, new String[]{String.valueOf(eventRecord.id)});
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        dbHelper.close();
    }

    private void dumpEvents(boolean includedIncomplete) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // By default only finished rows, those with a non-zero end time, are read, oldest start
        // first; the delete below removes that same set, leaving open rows for a later dump.
        String dataquery = "SELECT * FROM tbl_events WHERE elapsed_mills_at_end <> 0 ORDER BY elapsed_mills_at_start;";
        if (includedIncomplete) {
            dataquery = "SELECT * FROM tbl_events ORDER BY elapsed_mills_at_start;";
        }
        Cursor cursor = db.rawQuery(dataquery, null);
        // An empty result writes no file; writeCursorToFile expects the cursor to already be on
        // its first row.
        if (cursor.moveToFirst()) {
            try {
                writeCursorToFile(cursor);
            } catch (Exception e) {
                LogFacade.logError("EventRepository", "dumpFromDatabase()", e);
            }
        }
        cursor.close();

        String querydeletion = "DELETE FROM tbl_events WHERE elapsed_mills_at_end <> 0;";
        if (includedIncomplete) {
            querydeletion =  "DELETE FROM tbl_events;";
        }
        //delete the dumped events
        db.execSQL(querydeletion);
        dbHelper.close();
    }

    private void writeCursorToFile(Cursor cursor) throws IOException {

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.US);
        // The name carries the local time of the dump to the second, and the stream opens in
        // append mode, so a second dump within the same second adds to the same file.
        File file = new File(logDir, "event_" + timeStampFormat.format(new Date()) + ".txt");

        Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            StringBuilder str = new StringBuilder();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
            int typeIndex = cursor.getColumnIndex("type");
            int componentIndex = cursor.getColumnIndex("component");
            int tagIndex = cursor.getColumnIndex("tag");

            int utcIndex = cursor.getColumnIndex("utc_at_start");
            int elapsedMillisAtStartIndex = cursor.getColumnIndex("elapsed_mills_at_start");
            int elapsedMillisAtEndIndex = cursor.getColumnIndex("elapsed_mills_at_end");
            int upMillisAtStartIndex = cursor.getColumnIndex("up_mills_at_start");
            int upMillisAtEndIndex = cursor.getColumnIndex("up_mills_at_end");

            // Each row becomes one tab-separated line: formatted start time, type, component, tag,
            // elapsed start, elapsed end, uptime start and uptime end.
            do {
                str.setLength(0);
                str.append(simpleDateFormat.format(new Date(cursor.getLong(utcIndex))))
                        .append('\t')
                        .append(cursor.getString(typeIndex))
                        .append('\t')
                        .append(cursor.getString(componentIndex))
                        .append('\t')
                        .append(cursor.getString(tagIndex))
                        .append('\t')
                        .append(cursor.getLong(elapsedMillisAtStartIndex))
                        .append('\t')
                        .append(cursor.getLong(elapsedMillisAtEndIndex))
                        .append('\t')
                        .append(cursor.getLong(upMillisAtStartIndex))
                        .append('\t')
                        .append(cursor.getLong(upMillisAtEndIndex))
                        .append('\n');
                writer.write(str.toString());
            } while (cursor.moveToNext());
        } finally {
            // Closing the writer in finally releases the file even when a row fails to write.
            writer.close();
        }
    }
}
