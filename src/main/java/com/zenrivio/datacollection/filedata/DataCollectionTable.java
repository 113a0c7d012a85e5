package com.zenrivio.datacollection.filedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the DataCollection table. Every method locks the shared helper singleton, so instances
 * across threads do not interleave.
 */
public class DataCollectionTable
{
	private SQLiteDatabase database;
	private DataCollectionDbHelper dbHelper;

	public DataCollectionTable(Context context)
	{
		dbHelper = DataCollectionDbHelper.getInstance(context);
		try
		{
			// If opening fails, database stays null and the first isOpen() call in any method
			// throws NullPointerException.
			database = dbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			Log.d("DataCollectionTable", e.getMessage());
		}
	}

	public void insertFiles(List<FileInfo> files)
	{
		synchronized (dbHelper)
		{
			try
			{
				// Each method closes the database in its finally block, so every call after the
				// first reopens it here.
				if (!database.isOpen())
				{
					database = dbHelper.getWritableDatabase();
				}
				// A single transaction for the whole list, so a failure partway leaves no rows
				// inserted.
				database.beginTransaction();
				for (FileInfo file : files)
				{
					ContentValues cv = new ContentValues();
					cv.put("name", file.getName());
					cv.put("path", file.getPath());
					cv.put("size", file.getSize());
					cv.put("hash", file.getHash());
					cv.put("type", file.getType());
					cv.put("mime", file.getMime());
					cv.put("creation", file.getCreation());
					cv.put("file_property", file.getFileProperty());
					cv.put("folder_property", file.getFolderProperty());
					database.insert("DataCollection", null, cv);
				}
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				Log.e("DataCollectionTable", "db exception occurs", e);
			}
			finally
			{
				// Runs even when beginTransaction was never reached. Without
				// setTransactionSuccessful the inserts are rolled back.
				database.endTransaction();
				database.close();
			}
		}
	}

	/**
	 * Returns at most batchSize rows in table order. A batchSize of 0 or less still returns one
	 * row if the table is not empty. Errors yield whatever rows were read before them.
	 */
	public List<FileInfo> queryFiles(int batchSize)
	{
		List<FileInfo> files = new ArrayList<FileInfo>();
		synchronized (dbHelper)
		{
			Cursor cursor = null;
			try
			{
				if (!database.isOpen())
				{
					database = dbHelper.getWritableDatabase();
				}
				String sql = "select * from DataCollection";
				cursor = database.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						FileInfo file = new FileInfo();
						String name = cursor.getString(cursor.getColumnIndex("name"));
						file.setName(name);
						String filePath = cursor.getString(cursor.getColumnIndex("path"));
						file.setPath(filePath);
						long fileSize = cursor.getLong(cursor.getColumnIndex("size"));
						file.setSize(fileSize);
						String hash = cursor.getString(cursor.getColumnIndex("hash"));
						file.setHash(hash);
						String fileType = cursor.getString(cursor.getColumnIndex("type"));
						file.setType(fileType);
						String fileMime = cursor.getString(cursor.getColumnIndex("mime"));
						file.setMime(fileMime);
						int fileCreation = cursor.getInt(cursor.getColumnIndex("creation"));
						file.setCreation(fileCreation);
						int fileProperty = cursor.getInt(cursor.getColumnIndex("file_property"));
						file.setFileProperty(fileProperty);
						int folderProperty = cursor.getInt(cursor.getColumnIndex("folder_property"));
						file.setFolderProperty(folderProperty);
						files.add(file);
					} while (files.size() < batchSize && cursor.moveToNext());
				}
			}
			catch (Exception e)
			{
				Log.e("DataCollectionTable", "db exception occurs", e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				if (database != null)
				{
					database.close();
				}
			}
		}
		return files;

	}

	public void deleteByPath(String arg)
	{
		synchronized (dbHelper)
		{
			try
			{
				if (!database.isOpen())
				{
					database = dbHelper.getWritableDatabase();
				}
				// Deletes every row with exactly this path. Duplicates of the path are all
				// removed.
				database.delete("DataCollection", "path = ?", new String[]{arg});
			}
			catch (Exception e)
			{
				Log.e("DataCollectionTable", "db exception occurs", e);
			}
			finally
			{
				if (database != null)
				{
					database.close();
				}
			}
		}
	}

	public int countFiles()
	{
		synchronized (dbHelper)
		{
			Cursor cursor = null;
			try
			{
				if (!database.isOpen())
				{
					database = dbHelper.getWritableDatabase();
				}
				String sql = "SELECT COUNT(*) num FROM DataCollection";
				cursor = database.rawQuery(sql, null);
				if (cursor.moveToFirst())
				{
					int num = cursor.getInt(cursor.getColumnIndex("num"));
					// The finally block still closes the cursor and database after this return.
					return num;
				}
			}
			catch (Exception e)
			{
				Log.e("DataCollectionTable", "getCount", e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				if (database != null)
				{
					database.close();
				}
			}
		}
		// Returned both for an empty result and on any error, so 0 does not tell the two apart.
		return 0;
	}
}
