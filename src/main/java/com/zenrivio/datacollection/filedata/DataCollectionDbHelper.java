/*
 * Holds one SQLiteOpenHelper per process for datacollection.db at schema version 1. It creates the
 * DataCollection table of file records the first time the database is opened.
 */
package com.zenrivio.datacollection.filedata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the DataCollection table read and written by DataCollectionTable.
 */
public class DataCollectionDbHelper extends SQLiteOpenHelper
{
	private static DataCollectionDbHelper instance;

	public static synchronized DataCollectionDbHelper getInstance(Context context)
	{
		if (instance == null)
		{
			// Keeping the application context means the shared helper does not hold on to
			// whichever activity asked for it first.
			instance = new DataCollectionDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DataCollectionDbHelper(Context context)
	{
		// SQLiteOpenHelper compares this version with the one stored in the file to choose between
		// onCreate and onUpgrade.
		super(context, "datacollection.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS DataCollection (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
				+ "path TEXT, size INTEGER, hash TEXT, type TEXT, mime TEXT, creation INTEGER, "
				+ "file_property INTEGER, folder_property INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
