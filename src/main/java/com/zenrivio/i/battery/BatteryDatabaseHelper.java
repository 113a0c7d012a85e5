/*
 * Keeps a small SQLite store of three id/text tables, for battery snapshots, running apps and
 * engagement hints, capped at 204800 bytes. A schema version change drops all three tables and
 * recreates them, discarding stored rows.
 */
package com.zenrivio.i.battery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BatteryDatabaseHelper extends SQLiteOpenHelper {

	
	public BatteryDatabaseHelper(Context context) {
		// Version 2; raising this number makes onUpgrade run, which wipes every table.
		super(context, "BatteryDataBase.db", null, 2);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		final String DATABASE_CREATE = "create table BatterySnapShotTable(id integer primary key, snapshot text)";
		database.execSQL(DATABASE_CREATE);
		final String RUNNING_APP_TABLE = "create table RunningAppTable(id integer primary key, runningapp text)";
		database.execSQL(RUNNING_APP_TABLE);
		final String ENGAGEMENT_HINT_TABLE = "create table EngagementHintTable(id integer primary key, engagement text)";
		database.execSQL(ENGAGEMENT_HINT_TABLE);
		database.setMaximumSize(204800L);
		return;
	}

	@Override
	public void onOpen(final SQLiteDatabase database) {
		super.onOpen(database);
		// The size cap applies to the open connection, so it is set again on each open, not only
		// at creation.
		database.setMaximumSize(204800L);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS BatterySnapShotTable");
		database.execSQL("DROP TABLE IF EXISTS RunningAppTable");
		database.execSQL("DROP TABLE IF EXISTS EngagementHintTable");
		// The tables are recreated with the same schema whatever oldVersion and newVersion are.
		onCreate(database);
		return;
	}
}
