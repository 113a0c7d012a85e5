/*
 * Provides one process-wide helper for the version-3 ImageHash.db file, which creates
 * ImageHashTable on first use and rebuilds it on upgrade.
 */
package com.zenrivio.cleaner.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageHashDatabase extends SQLiteOpenHelper {

	private static ImageHashDatabase instance = null;

	private ImageHashDatabase(Context context) {
		super(context, "ImageHash.db", null, 3);
	}

	/**
	 * Lazy, synchronized singleton bound to the application context; calls after the first ignore
	 * the context passed in.
	 */
	public synchronized static ImageHashDatabase getInstance(Context context) {
		if (null == instance) {
			instance = new ImageHashDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE table ImageHashTable(id integer PRIMARY KEY, path text , blur integer, group_name text, size integer, isDelete integer, delete_time integer, weight integer, last_modified_time integer,fingerprint text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table, losing every stored row, before recreating it empty.
		db.execSQL("DROP TABLE IF EXISTS ImageHashTable");
		onCreate(db);
	}
}
