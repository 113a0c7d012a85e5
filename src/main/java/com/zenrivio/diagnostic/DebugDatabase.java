/*
 * Keeps daily diagnostic counters and samples in DebugDBHelper through one shared instance, using
 * record types as keys: 0 CPU samples, 9 memory samples, 1 network total, 500 plus a caller's type
 * for per-type network totals, 2 foreground time, 3 wake lock count, 4 client id, 5 and 6 the
 * first and latest access time of the day, 7 a diagnostic timestamp and 8 the start of the current
 * throttle window. Each add, increment and store method first calls updateTimeStamps, which wipes
 * the table when the day changes, then isAccessThrottled, and only then reads and writes while
 * holding the lock. Getters query under the lock and parse outside it, returning 0, an empty
 * string or null when nothing is stored.
 */
package com.zenrivio.diagnostic;

import android.content.ContentValues;
import android.content.Context;
import android.text.format.DateUtils;

import com.zenrivio.debug.DebugLog;

import java.util.Iterator;
import java.util.List;

/**
 * diagnostic data related database helper
 *
 */
public class DebugDatabase {
    /**
     * singleton instance of database access object
     */
    private static DebugDatabase instance = null;
    /**
     * Helper to access database
     */
   private DebugDBHelper helper;
    /**
     * locker of database
     */
    private Object lock = new Object();

    /**
     * Grants given since the current throttle window began; changed only inside isAccessThrottled
     * while holding lock, and kept only in memory, so it starts at 0 in each process while the
     * window start (type 8) is persisted.
     */
    private int accessCount = 0;

    /**
     * default constructor
     */
    private DebugDatabase(){

    }

    /**
     * real constructor
     * @param context application context
     */
    private DebugDatabase(Context context){
        synchronized (lock) {
            helper = new DebugDBHelper(context);
        }
    }

    /**
     * get instance
     * @param context application context
     * @return database access object
     */
    public synchronized static DebugDatabase getInstance(Context context){
        // Class-level synchronization makes creation happen once; the context passed on later
        // calls is ignored.
        if (instance == null)
            instance = new DebugDatabase(context);
        return instance;
    }

    /**
     * get average CPU usage
     * @return average CPU usage
     */
    public int getAverageCpuUsage() {
        int cpuUsage = 0;
        List<ContentValues> values = null;
        // Only the query runs under the lock; averaging happens on the returned list after the
        // lock is released.
        synchronized (lock) {
            if (helper == null)
                return cpuUsage;
            else
                values = helper.queryRecords(0);
        }
        if (values != null && values.size() > 0) {
            Iterator<ContentValues> iterator = values.iterator();
            int amount = values.size();
            int total = 0;
            ContentValues value;
            while (iterator.hasNext()){
                value = iterator.next();
                total += Integer.valueOf(value.getAsString("key_debug_value"));
            }
            // Integer division truncates: samples 30, 45 and 50 give 125 / 3 = 41.
            cpuUsage = total / amount;
        }
        return cpuUsage;
    }

    /**
     * get Average memory usage
     * @return average memory usage
     */
    public int getAverageMemoryUsage() {
        int memoryUsage = 0;
        List<ContentValues> values = null;
        synchronized (lock) {
            if (helper == null)
                return memoryUsage;
            else
                values = helper.queryRecords(9);
        }
        if (values != null && values.size() > 0) {
            Iterator<ContentValues> iterator = values.iterator();
            int amount = values.size();
            int total = 0;
            ContentValues value;
            while (iterator.hasNext()){
                value = iterator.next();
                total += Integer.valueOf(value.getAsString("key_debug_value"));
            }
            // The mean is also divided by 1024: samples 204800 and 307200 give 512000 / 2 / 1024 =
            // 250.
            memoryUsage = total / amount / 1024;
        }
        return memoryUsage;
    }

    /**
     * get network usage
     * @return network usage
     */
    public long getNetworkUsage(){
        List<ContentValues> values = null;
        synchronized (lock) {
            if (helper == null)
                return 0;
            else
                values = helper.queryRecords(1);
        }
        long usage = 0;
        if (values != null && values.size() > 0){
            // Counter types are inserted once and then updated in place, so the first row holds
            // the running total.
            ContentValues value = values.get(0);
            try {
                usage = Long.valueOf(value.getAsString("key_debug_value"));
            } catch (Exception e) {
                DebugLog.errorThrowable("DebugDB", "fail to network usage", e);
            }
        }
        return usage;
    }

    /**
     * get network usage by type
     * @return network usage
     */
    public long getNetworkUsageByType(int type){
        List<ContentValues> values = null;
        // Per-type network totals live under type 500 plus the given type, so type 2 reads record
        // 502.
        synchronized (lock) {
            if (helper == null)
                return 0;
            else
                values = helper.queryRecords(500 + type);
        }
        long usage = 0;
        if (values != null && values.size() > 0){
            ContentValues value = values.get(0);
            try {
                usage = Long.valueOf(value.getAsString("key_debug_value"));
            } catch (Exception e) {
                DebugLog.errorThrowable("DebugDB", "fail to network usage", e);
            }
        }
        return usage;
    }

    /**
     * get foreground running time
     * @return foreground running time
     */
    public long getForegroundTime(){
        List<ContentValues> values = null;
        synchronized (lock) {
            if (helper == null)
                return 0;
            else
                values = helper.queryRecords(2);

        }
        long time = 0;
        if (values != null && values.size() > 0){
            ContentValues value = values.get(0);
            try {
                time = Long.valueOf(value.getAsString("key_debug_value"));
            } catch (Exception e) {
                DebugLog.errorThrowable("DebugDB", "fail to foreground time", e);
            }
        }
        return time;
    }

    /**
     * get wake lock amount
     * @return wake lock amount
     */
    public int getWakeLockCount(){
        List<ContentValues> values = null;
        synchronized (lock) {
            if (helper == null)
                return 0;
            else
                values = helper.queryRecords(3);
        }
        int amount = 0;
        if (values != null && values.size() > 0){
            ContentValues value = values.get(0);
            try {
                amount = Integer.valueOf(value.getAsString("key_debug_value"));
            } catch (Exception e) {
                DebugLog.errorThrowable("DebugDB", "fail to fetch wake lock count", e);
            }
        }

        return amount;
    }

    /**
     * get client id
     * @return client id
     */
    public String getClientId(){
        List<ContentValues> values = null;
        synchronized (lock) {
            if (helper == null)
                return null;
            else
                values = helper.queryRecords(4);
        }
        // With no stored id this returns an empty string, whereas a missing helper returns null.
        String id = "";
        if (values != null && values.size() > 0) {
            ContentValues value = values.get(0);
            try{
                id = value.getAsString("key_debug_value");
            } catch (Exception e){
                DebugLog.errorThrowable("DebugDB", "fail to fetch client id", e);
            }
        }

        return id;
    }

    /**
     * increase wake lock amount record
     */
    public void incrementWakeLockCount(){
        // The day check runs before the throttle check, so on the first write of a new day the
        // reset table has no window record and isAccessThrottled grants access.
        updateTimeStamps();
        // When throttled, the caller's stack is logged and this change is dropped rather than
        // queued; the other add and store methods behave the same way.
        if (isAccessThrottled()) {
            logStackTrace();
            DebugLog.warn("DebugDB", "Wake lock access diagnostic db frequently");
            return;
        }
        // Query and update share one hold of the lock, so two threads cannot both read the same
        // count and lose an increment.
        synchronized (lock) {
            if (helper == null)
                return;

            List<ContentValues> values = helper.queryRecords(3);
            if (values != null && values.size() > 0){
                ContentValues value = values.get(0);
                try {
                    int amount = Integer.valueOf(value.getAsString("key_debug_value"));
                    amount += 1;
                    // updateRecord rewrites every type 3 row with the new total.
                    helper.updateRecord(3, "", String.valueOf(amount));
                } catch (Exception e) {
                    DebugLog.errorThrowable("DebugDB", "fail to update wake lock count", e);
                }
            }
            else {
                // The first wake lock after a reset starts the counter at 1.
                helper.insertRecord(3, "", String.valueOf(1));
            }
        }
    }

    /**
     * add foreground running time record
     * @param time foreground running time
     */
    public void addForegroundTime(long time){
        updateTimeStamps();
        if (isAccessThrottled()) {
            logStackTrace();
            DebugLog.warn("DebugDB", "foreground UI access diagnostic db frequently");
            return;
        }
        synchronized (lock) {
            if (helper == null)
                return;
            List<ContentValues> values = helper.queryRecords(2);
            if (values != null && values.size() > 0){
                ContentValues value = values.get(0);
                try{
                    long current = Long.valueOf(value.getAsString("key_debug_value"));
                    current += time;
                    helper.updateRecord(2, "", String.valueOf(current));
                } catch (Exception e){
                    DebugLog.errorThrowable("DebugDB", "fail to update foreground time for debug", e);
                }
            }
            else{
                // With no record yet, the given time becomes the starting total.
                helper.insertRecord(2, "", String.valueOf(time));
            }
        }
    }

    /**
     * add network usage record
     * @param network network usage
     */
    public void addNetworkUsage(long network){
        updateTimeStamps();
        if (isAccessThrottled()) {
            logStackTrace();
            DebugLog.warn("DebugDB", "Network access diagnostic db frequently");
            return;
        }
        synchronized (lock) {
            if (helper == null)
                return;

            List<ContentValues> values = helper.queryRecords(1);
            if (values != null && values.size() > 0){
                ContentValues value = values.get(0);
                try{
                    long current = Long.valueOf(value.getAsString("key_debug_value"));
                    current += network;
                    helper.updateRecord(1, "", String.valueOf(current));
                } catch (Exception e){
                    DebugLog.errorThrowable("DebugDB", "fail to update network usage for debug", e);
                }
            }
            else {
                helper.insertRecord(1, "", String.valueOf(network));
            }
        }
    }

    /**
     * add network usage by type record
     * @param network network usage
     */
    public void addNetworkUsageByType(int type, long network){
        updateTimeStamps();
        if (isAccessThrottled()) {
            logStackTrace();
            DebugLog.warn("DebugDB", "Network by type access diagnostic db frequently");
            return;
        }
        synchronized (lock) {
            if (helper == null)
                return;

            List<ContentValues> values = helper.queryRecords(500 + type);
            if (values != null && values.size() > 0){
                ContentValues value = values.get(0);
                try{
                    long current = Long.valueOf(value.getAsString("key_debug_value"));
                    current += network;
                    // Both the lookup and the write use 500 + type, so each caller type keeps its
                    // own running total.
                    helper.updateRecord(500 + type, "", String.valueOf(current));
                } catch (Exception e){
                    DebugLog.errorThrowable("DebugDB", "fail to update network usage for debug", e);
                }
            }
            else {
                helper.insertRecord(500 + type, "", String.valueOf(network));
            }
        }
    }

    /**
     * store CPU usage at query time
     * @param cpu CPU usage snap shot
     */
    public void storeCpuUsage(int cpu){
        updateTimeStamps();
        if (isAccessThrottled()) {
            logStackTrace();
            DebugLog.warn("DebugDB", "Store CPU usage access diagnostic db frequently");
            return;
        }
        synchronized (lock) {
            if (helper == null)
                return;
            // Samples are appended as new rows instead of updated, so the average covers every
            // sample since the last day reset, with growth limited by the helper's size trimming.
            helper.insertRecord(0, "", String.valueOf(cpu));
        }
    }

    /**
     * store memory usage at query time
     * @param memory memory usage snap shot
     */
    public void storeMemoryUsage(long memory){
        updateTimeStamps();
        if (isAccessThrottled()) {
            logStackTrace();
            DebugLog.warn("DebugDB", "Memory usage access diagnostic db frequently");
            return;
        }
        synchronized (lock) {
            if (helper == null)
                return;
            // Memory samples are stored as given; getAverageMemoryUsage divides their mean by
            // 1024.
            helper.insertRecord(9, "", String.valueOf(memory));
        }
    }

    /**
     * Maintains type 6 as the latest access time and type 5 as the first access time of the
     * current day, resetting all data when the day changes.
     */
    public void updateTimeStamps(){
        synchronized (lock) {
            if (helper == null)
                return;
            try{
                long current = System.currentTimeMillis();
                List<ContentValues> values = helper.queryRecords(6);
                if (values != null && values.size() > 0){
                    long last = Long.valueOf(values.get(0).getAsString("key_debug_value"));
                    // Rounds down to a whole day since the epoch, which is a UTC day: current
                    // 172,900,000 gives 172,800,000, and a last value of 86,500,000 gives
                    // 86,400,000, so those two fall on different days and trigger a reset.
                    long currentDay = current - current % DateUtils.DAY_IN_MILLIS;
                    long lastDay = last - last % DateUtils.DAY_IN_MILLIS;
                    // Same day: only the latest access time moves forward.
                    if (currentDay == lastDay)
                        helper.updateRecord(6, "", String.valueOf(current));
                    else if (currentDay != lastDay) {
                        // A clock that moved back a day also resets the data; it is only logged as
                        // a warning.
                        if (currentDay < lastDay)
                            DebugLog.warn("DebugDB", "time stamp becomes smaller " + currentDay + "" + lastDay);
                        DebugLog.debug("DebugDB", "Diagnostic data has expired roundedCurrent = " + currentDay + " lastTimeStamp = " + lastDay);
                        String clientId = null;
                        List<ContentValues> list = helper.queryRecords(4);
                        // queryRecords never returns an empty list, so a non-null list has a first
                        // row to read.
                        if (list != null)
                            clientId = list.get(0).getAsString("key_debug_value");

                        // The reset wipes every type, including counters, samples, the diagnostic
                        // timestamp and the throttle window; only the client id is carried over.
                        helper.resetTable();

                        if (clientId != null)
                            helper.insertRecord(4, "", clientId);

                        // Starting both timestamps at the same value makes getInterval return 0
                        // right after a reset.
                        helper.insertRecord(5, "", String.valueOf(current));
                        helper.insertRecord(6, "", String.valueOf(current));
                    }
                }
                else{
                    // No latest-access record means a fresh table, so the day starts now.
                    helper.insertRecord(5, "", String.valueOf(current));
                    helper.insertRecord(6, "", String.valueOf(current));
                }

            } catch(Exception e){
                // Any failure, such as an unparsable stored timestamp, is logged and the method
                // returns.
                DebugLog.errorThrowable("DebugDB", "fail to update time stamps", e);
            }
        }
    }

    /**
     * Returns true to tell the caller to skip its write. A 5000 ms window starts when the type 8
     * record is set; after the opening call, eleven more calls are granted while accessCount goes
     * from 0 to 11, then one is refused and the count restarts at 0 without moving the window, so
     * eleven grants and one refusal repeat until the window expires.
     */
    public boolean isAccessThrottled() {
        synchronized (lock) {
            if (helper == null) {
                DebugLog.debug("DebugDB", "Diagnostic db is not ready");
                // Without a helper every write is refused.
                return true;
            }
            try {
                long current = System.currentTimeMillis();
                List<ContentValues> values = helper.queryRecords(8);
                if (values != null && values.size() > 0) {
                    long last = Long.valueOf(values.get(0).getAsString("key_debug_value"));
                    // More than 5000 ms since the window start opens a new window at the current
                    // time and clears the count.
                    if (current - last > 5000) {
                        DebugLog.debug("DebugDB", "Write to diagnostic db");
                        helper.updateRecord(8, "", String.valueOf(current));
                        accessCount = 0;
                        DebugLog.debug("DebugDB", "Diagnostic db access granted");
                        return false;
                    }
                    // Counts 0 through 10 are granted, so eleven calls pass per round inside one
                    // window.
                    if (accessCount <= 10) {
                        DebugLog.debug("DebugDB", "Diagnostic db access granted");
                        accessCount += 1;
                        return false;
                    }

                    // With the clock moved back, current - last is negative, so the old window
                    // stays open until the clock passes last + 5000.
                    if (current < last) {
                        DebugLog.warn("DebugDB", "time stamp becomes smaller " + current + "" + last);
                    }
                    DebugLog.debug("DebugDB", "Diagnostic db access too frequent");
                    accessCount = 0;
                    return true;
                }
                else{
                    // The first call on a table with no window record opens one; counting starts
                    // at 1, so only ten more grants follow in this first round.
                    helper.insertRecord(8, "", String.valueOf(current));
                    DebugLog.debug("DebugDB", "Diagnostic db access granted");
                    accessCount = 1;
                    return false;
                }
            } catch(Exception e){
                DebugLog.errorThrowable("DebugDB", "fail to update time stamps", e);
                DebugLog.debug("DebugDB", "Diagnostic db access granted");
                // A failure grants access instead of blocking the write.
                return false;
            }
        }
    }
    /**
     * Upserts type 7 with the current time; unlike the add methods it skips the day check and
     * throttling, and a day reset clears it.
     */
    public void updateDiagnosticTimeStamp(){
        synchronized (lock) {
            if (helper == null)
                return;
            try{
                long current = System.currentTimeMillis();
                List<ContentValues> values = helper.queryRecords(7);
                if (values != null && values.size() > 0){
                    helper.updateRecord(7, "", String.valueOf(current));
                }
                else{
                    helper.insertRecord(7, "", String.valueOf(current));
                }

            } catch(Exception e){
                DebugLog.errorThrowable("DebugDB", "fail to update diagnostic time stamp", e);
            }
        }
    }

    /**
     * get the time between the first and the last time stamp of the current day's records
     * @return interval in milliseconds
     */
    public long getInterval(){
        List<ContentValues> first = null;
        List<ContentValues> last = null;
        synchronized (lock) {
            if (helper == null)
                return 0;
            first = helper.queryRecords(5);
            // Both reads share one hold of the lock, so they see the same day's pair.
            last = helper.queryRecords(6);
        }
        long interval = 0;
        if (first != null && first.size() > 0 && last != null && last.size() > 0){
            try {
                // Latest access minus first access of the day: first 1,000 and latest 61,000 give
                // 60,000 ms.
                interval = Long.valueOf(last.get(0).getAsString("key_debug_value"))
                        - Long.valueOf(first.get(0).getAsString("key_debug_value"));
            } catch (Exception e) {
                DebugLog.errorThrowable("DebugDB", "fail to fetch interval", e);
            }
        }
        return interval;
    }

    /**
     * Returns the stored type 7 time, or 0 when none is stored or it fails to parse.
     */
    public long getDiagnosticTimeStamp(){
        synchronized (lock) {
            if (helper == null)
                return 0L;
            try{
                List<ContentValues> values = helper.queryRecords(7);
                if (values != null && values.size() > 0){
                   return  Long.valueOf(values.get(0).getAsString("key_debug_value"));
                }
            } catch(Exception e){
                DebugLog.errorThrowable("DebugDB", "fail to get diagnostic time stamp", e);
            }
        }
        return 0;
    }

    /**
     * deliberately raises an exception to log the current call stack
     */
    private void logStackTrace(){
        try {
            int[] array = new int[1];
            // Index 10000 is outside a one-element array, so this throws before anything is
            // written, and the exception's stack trace records the caller.
            array[10000] = 1;
        } catch (Exception e) {
            DebugLog.debugThrowable("DebugDB", "where am I: ", e);
        }
    }
}
