package com.zenrivio.phoneutility.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the phone statistics in phone_stats.db: the running packages of each battery snapshot,
 * the snapshots themselves, and the packages that used the phone most after an unlock.
 */
public class StatsWriter extends SQLiteOpenHelper {

    public StatsWriter(Context context) {
        super(context.getApplicationContext(), "phone_stats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE package (time TEXT, package TEXT, system INTEGER, version INTEGER)");
        db.execSQL("CREATE TABLE snapshot (time TEXT, cpu INTEGER, pss INTEGER, bytes_sent INTEGER,"
                + " bytes_received INTEGER, battery INTEGER, voltage INTEGER, brightness INTEGER,"
                + " time_zone TEXT, wifi TEXT, data_plan TEXT, bluetooth TEXT, screen_timeout INTEGER,"
                + " charging INTEGER, build_version TEXT)");
        db.execSQL("CREATE TABLE top_process (time TEXT, package TEXT, cpu INTEGER, memory INTEGER,"
                + " bytes_sent INTEGER, bytes_received INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void logPackage(String time, String packageName, boolean system, int version) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("package", packageName);
        values.put("system", system ? 1 : 0);
        values.put("version", version);
        getWritableDatabase().insert("package", null, values);
    }

    public void logSnapshot(String time, long cpu, long pss, long bytesSent, long bytesReceived,
            int battery, int voltage, int brightness, String timeZone, String wifi, String dataPlan,
            String bluetooth, int screenTimeout, int charging, String buildVersion) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("cpu", cpu);
        values.put("pss", pss);
        values.put("bytes_sent", bytesSent);
        values.put("bytes_received", bytesReceived);
        values.put("battery", battery);
        values.put("voltage", voltage);
        values.put("brightness", brightness);
        values.put("time_zone", timeZone);
        values.put("wifi", wifi);
        values.put("data_plan", dataPlan);
        values.put("bluetooth", bluetooth);
        values.put("screen_timeout", screenTimeout);
        values.put("charging", charging);
        values.put("build_version", buildVersion);
        getWritableDatabase().insert("snapshot", null, values);
    }

    public void insertRecord(String time, String packageName, long cpu, long memory, long bytesSent,
            long bytesReceived) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("package", packageName);
        values.put("cpu", cpu);
        values.put("memory", memory);
        values.put("bytes_sent", bytesSent);
        values.put("bytes_received", bytesReceived);
        getWritableDatabase().insert("top_process", null, values);
    }
}
