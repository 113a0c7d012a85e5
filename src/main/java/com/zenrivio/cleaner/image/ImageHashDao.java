/*
 * Stores one row per image in the SQLite table ImageHashTable, holding path, fingerprint, blur
 * score, group name, size, delete flag, delete time and weight, and answers list, count and
 * total-size queries over those rows. Path is the key for every lookup, update and delete. Each
 * method locks on the shared helper object, reopens the shared database handle if an earlier call
 * closed it, and closes the handle again in its finally block, so calls that lock the same helper
 * run one at a time. Multi-row writes run inside one transaction. Exceptions are caught and
 * logged, so callers get empty collections, zero or partial results instead of an error.
 */
package com.zenrivio.cleaner.image;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenrivio.cleaner.image.appscan.PathExclusionRules;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ImageHashDao{
    /**
     * Shared handle used by every method. Each method closes it in finally, so every method first
     * checks isOpen and reopens it through dbHelper before touching it.
     */
    private SQLiteDatabase database;
	/**
	 * Also serves as the lock for all database access. Java monitors are reentrant, so
	 * updateBlurValues can call insert, hasPath and updateBlur while it already holds this lock.
	 */
	private ImageHashDatabase dbHelper; 

	public ImageHashDao(Context context) {
		// The application context is passed so the helper does not keep a reference to the
		// short-lived caller context.
		dbHelper = ImageHashDatabase.getInstance(context.getApplicationContext());
		
		try{
			// If opening fails, the exception is only logged and database remains null until a
			// later method opens it.
			database=dbHelper.getWritableDatabase();
		}catch(Exception e){
			DebugLog.debugThrowable("ImageManager", "constuct", e);
		}
	}

	/**
	 * Writes one complete row with every scored column and does no existence check first.
	 * SQLiteDatabase.insert reports a constraint conflict by returning -1 rather than throwing, so
	 * a duplicate path is dropped without any log entry.
	 */
	public void insert(ImageInfo imageInfo) {
		synchronized(dbHelper) {
			try {
				// Earlier calls close the handle in finally, so it is reopened here under the lock
				// before use.
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				
				ContentValues contentValues = new ContentValues();
				contentValues.put("path", imageInfo.getPath());
				contentValues.put("fingerprint", imageInfo.getFingerprint());
				contentValues.put("blur", imageInfo.getBlur());
				contentValues.put("group_name", imageInfo.getGroupName());
				contentValues.put("size", imageInfo.getSize());
				contentValues.put("isDelete", imageInfo.getDeleteFlag());
				contentValues.put("weight", imageInfo.getWeight());
				
				database.insert("ImageHashTable", null, contentValues);
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				// The handle is closed after each call and left for the next call to reopen.
				database.close();
			} 
		}
	}
	
	/**
	 * Sets the delete flag and delete time for every image in the list, matching rows by path. A
	 * path with no row changes nothing. If any statement throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back the whole list.
	 */
	public void updateDeleteState(List<ImageInfo> deletedImages) {
	    synchronized(dbHelper) {
	        try {
	            if(!database.isOpen()){
	                database=dbHelper.getWritableDatabase();
	            }
	            database.beginTransaction();
	            int num = deletedImages.size();
	            for (int i=0; i< num; i++) {
	                ImageInfo imageInfo = deletedImages.get(i);
	                database.execSQL("update ImageHashTable set isDelete=?,delete_time=? where path=?",
	                        new Object[] { imageInfo.getDeleteFlag(), imageInfo.getTimeStamp(), imageInfo.getPath()});
	            }
	            database.setTransactionSuccessful();
	        } catch (Exception e) {
	            if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
	                DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
	            }
	        } finally {
	            // endTransaction must run before close so the transaction is committed or rolled
	            // back on this connection.
	            database.endTransaction();
	            database.close();
	        } 
	    }
	}
	
	/**
	 * Adds rows only for paths not yet stored, filling path, size, group, delete flag and last
	 * modified time. Fingerprint, blur and weight are left to the table's column defaults, so
	 * later scoring calls such as saveOrUpdate or updateBlurValues fill them in.
	 */
	public void insertMissing(List<ImageInfo> imageInfos) {
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				database.beginTransaction();
				// Every stored path is read into a map first, so each candidate check below is a
				// hash lookup instead of one query per image.
				Cursor cursor = database.rawQuery("select path from ImageHashTable", null);
				Map<String, String> map = new HashMap<String, String>();
				try{
					if (cursor != null && cursor.moveToNext()) {
						do {
							String path = cursor.getString(cursor.getColumnIndex("path"));
							// The map only serves as a set of paths. The value is never read.
							map.put(path, path);
						} while(cursor.moveToNext());
					}
				}finally{
					if (cursor != null) {
						cursor.close();
					}
				}
				
				int num = imageInfos.size();
				// One ContentValues object is reused. Each put overwrites the same five keys, so
				// each insert carries only the current image's values.
				ContentValues contentValues = new ContentValues();
				for (int i=0; i< num; i++) {
					ImageInfo info = imageInfos.get(i);
					String path = info.getPath();
					// The map is not updated after an insert. A path that appears twice in
					// imageInfos is therefore tried twice, and the second attempt is rejected or
					// added depending on the table's constraints.
					if (map.get(path) == null) {
						contentValues.put("path", path);
						contentValues.put("size", info.getSize());
						contentValues.put("group_name", info.getGroupName());
						contentValues.put("isDelete", info.getDeleteFlag());
						contentValues.put("last_modified_time", info.getLastModifiedTime());
						database.insert("ImageHashTable", null, contentValues);
					}
				}
				// All inserts commit together. Any exception skips this call, and endTransaction
				// then discards every insert.
				database.setTransactionSuccessful();
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				database.endTransaction();
				database.close();
			}
		}
	}
	
	/**
	 * Counts non-deleted images per category. Each stored path is compared with the rule fragments
	 * and credited to the first category whose fragment it contains. For example, with rules
	 * "/a/"→X and "/b/"→Y, the path "/s/a/1.jpg" adds 1 to X. A path that matches no fragment is
	 * not counted, and a category with no matches is absent from the result rather than mapped to
	 * 0.
	 */
	public Map<String, Integer> countByCategory() {
        Cursor cursor = null;
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        Map<String, String> map = null;
        synchronized(dbHelper) {
	        try {
	            if(!database.isOpen()){
	                database=dbHelper.getWritableDatabase();
	            }
	            // Only rows whose flag is 0 (not deleted) take part.
	            cursor = database.rawQuery("select path from ImageHashTable where isDelete=?" , new String[] { String.valueOf(0) });
	                
				map = new HashMap<String, String>();
				// Collecting into a map makes each path count once, even if the query were to
				// return it twice.
				if (cursor != null && cursor.moveToNext()) {
					do {
						String path = cursor.getString(cursor.getColumnIndex("path"));
						map.put(path, path);
					} while(cursor.moveToNext());
				}
				// each rule maps a path fragment to its category
				Map<String, String> rules = PathExclusionRules.getInstance().getDirToPackageMap();
			    Set<Entry<String, String>> entrySet = map.entrySet();
			    Iterator<Entry<String, String>> iterator = entrySet.iterator();
	            while (iterator.hasNext()) {
	                Entry<String, String> entry = iterator.next();
	                String key = entry.getKey();
	                for (Entry<String, String> rule : rules.entrySet()) {
	                    String fragment = rule.getKey();
	                    String category = rule.getValue();
	                    if(key != null && key.indexOf(fragment) >= 0) {
	                        Integer num = result.get(category);
	                        if(num == null) {
	                            result.put(category, 1);
	                        } else {
	                            result.put(category, num + 1);
	                        }
	                        // Stopping at the first match keeps a path that contains several
	                        // fragments from being counted twice. Which category wins depends on
	                        // the rules map's iteration order.
	                        break;
	                    }
	                }
	            }
	        } catch (Exception e) {
	            if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
	                DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	            database.close();
	        }
        }
        // If an exception occurs part-way, the counts gathered so far are returned.
        return result;
    }
	
	/**
	 * Same update as one step of updateDeleteState, applied to a single image inside its own
	 * transaction.
	 */
	public void markDeleted(ImageInfo imageInfo){
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				database.beginTransaction();
				database.execSQL("update ImageHashTable set isDelete=?,delete_time=? where path=?",
						new Object[] { imageInfo.getDeleteFlag(), imageInfo.getTimeStamp(), imageInfo.getPath()});
				database.setTransactionSuccessful();
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				database.endTransaction();
				database.close();
			} 
		}
	}

	/**
	 * Changes only the delete flag. delete_time keeps its stored value and no transaction is
	 * opened.
	 */
	public void updateDeleteFlag(ImageInfo imageInfo){
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				database.execSQL("update ImageHashTable set isDelete=? where path=?",
						new Object[] { imageInfo.getDeleteFlag(), imageInfo.getPath()});
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				database.close();
			} 
		}
	}
	
	/**
	 * Delegates to deleteByPath, so only the image's path is used.
	 */
	public void deleteImage(ImageInfo imageInfo){
		this.deleteByPath(imageInfo.getPath());
	}

	/**
	 * Builds the IN clause for a batch of parameters, for example 3 gives " in(?,?,?)". The
	 * leading space separates it from the column name it follows. A count of 0 would give " in()",
	 * but deleteByPaths only passes non-empty batch sizes.
	 */
	private String getPlaceholders(int number){
		StringBuilder builder = new StringBuilder();
		builder.append(" in(");
		int num = number;
		for (int i = 1; i <= num; i++) {
			if (i == 1) {
				builder.append("?");
			} else {
				builder.append(",?");
			}
		}
		builder.append(")");
		String placeholders = builder.toString();

		return placeholders;
	}

	/**
	 * Removes every row with exactly this path, without a transaction.
	 */
	public void deleteByPath(String path){
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				database.delete("ImageHashTable", "path = ?", new String[] {path});
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				database.close();
			}

		}
	}
	
	public void deleteByPaths(List<String> pathList){
		// Null or empty input returns before locking or opening the database.
		if(pathList==null||pathList.size()==0){
			return;
		}
		
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				database.beginTransaction();
				int num=pathList.size();
				// Batches keep the number of bound parameters per statement well below SQLite's
				// per-statement limit.
				int sqliteVarLimit=50;// delete in batches of at most this many paths

				// Ceiling division. For example 120 paths give 120/50+1 = 3 batches, and 100 paths
				// give exactly 2.
				int times=(num%sqliteVarLimit==0?num/sqliteVarLimit: num/sqliteVarLimit+1);

				for(int i=1;i<=times;i++){
					int start=(i-1)*sqliteVarLimit;
					int end=i*sqliteVarLimit;
					
					// The last batch is clamped. With 120 paths, batch 3 has start 100 and end
					// 150, which becomes 120, so it covers 20 paths.
					if(end>num){
						end=num;
					}
					
					// subList is a view of pathList, so the caller must not change the list while
					// this runs.
					List<String> subList=pathList.subList(start, end);
					int subNum=subList.size();
					String placeholders=getPlaceholders(subNum);
					
					StringBuilder builder=new StringBuilder();
					builder.append("delete from ImageHashTable");
					builder.append(" where ");
					builder.append("path " + placeholders);
					
					String sql=builder.toString();
					// Every batch runs in the same transaction, so a failure in a later batch also
					// rolls back the rows deleted by earlier batches.
					database.execSQL(sql, subList.toArray());
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				database.endTransaction();
				database.close();
			}

		}
	}

	/**
	 * Counts every row, whether or not it is flagged deleted. The count column is given the alias
	 * photo_num so it can be read by name.
	 */
	public int countAll() {
		Cursor cursor=null;
		int count=0;

		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}

				StringBuilder builder = new StringBuilder();
				builder.append("SELECT COUNT(*) photo_num");
				builder.append(" FROM ImageHashTable");

				String selectSql = builder.toString();
				cursor = database.rawQuery(selectSql, null);

				if(cursor.moveToFirst()){
					count=cursor.getInt(cursor.getColumnIndex("photo_num"));
				}

			} catch(Exception e) {
				// Unlike the other methods, this logs the exception without checking whether debug
				// logging is enabled. The count stays 0.
				DebugLog.debugThrowable("ImageHashTable", "getCount", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(database!=null){
					database.close();
				}
			}
		}

		return count;
	}

	/**
	 * Returns every row, largest size first, except rows whose file ImageUtils.fileExists reports
	 * missing. Those rows are deleted from the table as a side effect. delete_time is not loaded
	 * into the returned objects.
	 */
	public List<ImageInfo> getAllImages() {
		Cursor cursor=null;
		List<ImageInfo> resultList=new ArrayList<ImageInfo>();
		List<String> removeList = new ArrayList<String>();

		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}

				/*** get all infos ***/
				StringBuilder builder = new StringBuilder();
				builder.append("select * from ImageHashTable");
				builder.append(" ORDER BY ");
				builder.append("size DESC");

				cursor = database.rawQuery(builder.toString(), null);
				
				if (cursor.moveToFirst()) {
					do {
						ImageInfo imageInfo=new ImageInfo();
						String path = cursor.getString(cursor.getColumnIndex("path"));
						imageInfo.setPath(path);
						imageInfo.setFingerprint(cursor.getString(cursor.getColumnIndex("fingerprint")));
						imageInfo.setBlur(cursor.getInt(cursor.getColumnIndex("blur")));
						imageInfo.setGroupName (cursor.getString(cursor.getColumnIndex("group_name")));
						imageInfo.setSize(cursor.getInt(cursor.getColumnIndex("size")));
						imageInfo.setDeleteFlag(cursor.getInt(cursor.getColumnIndex("isDelete")));
						imageInfo.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
						
						// Each existence check touches storage, so the cost grows with the number
						// of rows.
						boolean exist = ImageUtils.fileExists(path);
						if (exist) {
							resultList.add(imageInfo);
						} else {
							removeList.add(path);
						}
					} while (cursor.moveToNext());
				}

				// remove not-exist image hash record
				int num = removeList.size();
				// Stale rows are deleted only after the cursor has been fully read, one delete per
				// path and outside any transaction. A failure part-way leaves the earlier
				// deletions in place.
				for (int i=0; i<num; i++) {
					String path = removeList.get(i);
					database.delete("ImageHashTable", "path=?", new String[] {path});
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if(database!=null){
					database.close();
				}
			}
		}

		return resultList;
	}

	/**
	 * A value of 3 selects every row with a nonzero flag. The values 1, 2 and 4 select rows with
	 * exactly that flag. Any other value leaves cursor null, the moveToFirst call throws, and the
	 * caught exception yields an empty list. As in getAllImages, rows whose file is missing are
	 * left out and deleted.
	 */
	public List<ImageInfo> getImagesByState(int isDelete) {
		Cursor cursor = null;
		List<ImageInfo> resultList = new ArrayList<ImageInfo>();
		List<String> removeList = new ArrayList<String>();

		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				} 

				if(isDelete==3){
					cursor = database.rawQuery("select * from ImageHashTable where isDelete<>?" , new String[] { String.valueOf(0) });
				}else if(isDelete==1 ||isDelete==2
						|| isDelete==4){
					cursor = database.rawQuery("select * from ImageHashTable where isDelete=?" , new String[] { String.valueOf(isDelete) });
				}

				if (cursor.moveToFirst()) {
					do {
						ImageInfo imageInfo=new ImageInfo();

						String path = cursor.getString(cursor.getColumnIndex("path"));
						imageInfo.setPath(path);
						imageInfo.setFingerprint(cursor.getString(cursor.getColumnIndex("fingerprint")));
						imageInfo.setBlur(cursor.getInt(cursor.getColumnIndex("blur")));
						imageInfo.setGroupName (cursor.getString(cursor.getColumnIndex("group_name")));
						imageInfo.setSize(cursor.getInt(cursor.getColumnIndex("size")));
						imageInfo.setDeleteFlag(cursor.getInt(cursor.getColumnIndex("isDelete")));
						imageInfo.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));

						boolean exist = ImageUtils.fileExists(path);
						if (exist) {
							resultList.add(imageInfo);
						} else {
							removeList.add(path);
						}
					} while (cursor.moveToNext());
				}

				// remove not-exist image hash record
				int num = removeList.size();
				for (int i=0; i<num; i++) {
					String path = removeList.get(i);
					database.delete("ImageHashTable", "path=?", new String[] {path});
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if(database!=null){
					database.close();
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Accepts only 3 (any nonzero flag), 1 and 2. Any other value, including 4, runs no query and
	 * returns 0. No file-existence check is made, so the count can be larger than the size of the
	 * list getImagesByState returns for the same value.
	 */
	public int countByState(int isDelete) {
		Cursor cursor = null;
		int photoNum=0;
		
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}

				if(isDelete==3){
					cursor = database.rawQuery("select * from ImageHashTable where isDelete<>?" , new String[] { String.valueOf(0) });
				}else if(isDelete==1 ||isDelete==2){
					cursor = database.rawQuery("select * from ImageHashTable where isDelete=?" , new String[] { String.valueOf(isDelete) });
				}
				
				if(cursor!=null){
					// getCount on a full-row query walks every matching row to count them.
					photoNum=cursor.getCount();
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if(cursor!=null){
					cursor.close();
				}
				
				if(database!=null){
					database.close();
				}
			}
		}
		
		return photoNum;
	}

	/**
	 * Returns every row with a nonzero delete flag, including delete_time. No file-existence check
	 * or pruning is done here.
	 */
	public List<ImageInfo> getDeletedImages() {
		List<ImageInfo> resultList = new ArrayList<ImageInfo>();
		Cursor cursor=null;

		synchronized (dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}

				// get all infos
				cursor = database.rawQuery("select * from ImageHashTable where isDelete <>?" , new String[] { String.valueOf(0)});

				if (cursor.moveToFirst()) {
					do {
						ImageInfo imageInfo=new ImageInfo();
						imageInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
						imageInfo.setFingerprint(cursor.getString(cursor.getColumnIndex("fingerprint")));
						imageInfo.setBlur(cursor.getInt(cursor.getColumnIndex("blur")));
						imageInfo.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
						imageInfo.setSize(cursor.getInt(cursor.getColumnIndex("size")));
						imageInfo.setDeleteFlag(cursor.getInt(cursor.getColumnIndex("isDelete")));
						imageInfo.setTimeStamp(cursor.getLong(cursor.getColumnIndex("delete_time")));
						imageInfo.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
						
						resultList.add(imageInfo);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if(database!=null){
					database.close();
				}
			}
		}

		return resultList;
	}

	/**
	 * Counts non-deleted rows that have a fingerprint and belong to a group other than "default"
	 * in which more than one such row exists. For example, group g with three qualifying rows and
	 * group h with one gives 3. Rows with a null fingerprint are left out both when a group's size
	 * is counted and when rows are counted.
	 */
	public int countSimilarPhotos(){
		int photoNum=0;
		Cursor cursor=null;
		
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				
				cursor = database.rawQuery("select count(*) similar_photo_num  from ImageHashTable main_t,(select group_name from ImageHashTable where  group_name<>? and isDelete=?  and fingerprint is not null group by group_name having count(*)>1) similar_group_t  where main_t.group_name=similar_group_t.group_name and isDelete=? and fingerprint is not null", 
						new String[] {"default",String.valueOf(0),String.valueOf(0)});

				if(cursor.moveToFirst()){
					photoNum=cursor.getInt(cursor.getColumnIndex("similar_photo_num"));
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if(database!=null){
					database.close();
				}
			}
		}
		
		return photoNum;
	}

	/**
	 * Counts non-deleted rows whose blur score is at most the bound threshold. A blur value of 0
	 * is excluded. The result is read through the alias blurry_photo_num.
	 */
	public int countBlurryPhotos() {
		int photoNum=0;
		Cursor cursor=null;
		
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				
				cursor = database.rawQuery("select count(*) blurry_photo_num  from ImageHashTable where blur<=? and blur<>? and isDelete=?", 
						new String[] { String.valueOf(1440), String.valueOf(0), String.valueOf(0)});
				
				if(cursor!=null){
					if(cursor.moveToFirst()){
						photoNum=cursor.getInt(cursor.getColumnIndex("blurry_photo_num"));
					}
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(database!=null){
					database.close();
				}
			}
		}
		
		return photoNum;
	}
	
	/**
	 * Sums the size of each non-deleted image that is in a non-default group with at least two
	 * members, has a nonzero blur that ImageUtils.isWithinLimit accepts, or has a path containing
	 * any PathExclusionRules fragment. Each image counts at most once. Any exception returns the
	 * sum built so far.
	 */
	public long getTotalSize(){
		long result=0;
		Map<String,ImageInfo> trueGroupMap=new HashMap<String,ImageInfo>();
		Map<String,List<ImageInfo>> falseGroupMap=new HashMap<String,List<ImageInfo>>();
		Map<String,ImageInfo> trueBlurMap=new HashMap<String,ImageInfo>();
		
		Cursor cursor=null;

		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				
				StringBuilder builder=new StringBuilder();
				builder.append("select path,size,group_name,blur");
				builder.append(" from ImageHashTable");
				builder.append(" where ");
				builder.append("isDelete=?");
				
				String sql=builder.toString();

				cursor = database.rawQuery(sql, new String[]{String.valueOf(0)});
				
				if (cursor != null && cursor.moveToNext()) {
					do {
						String path = cursor.getString(cursor.getColumnIndex("path"));
						String groupName = cursor.getString(cursor.getColumnIndex("group_name"));
						// Size is read as long here, while other methods read it with getInt.
						long size = cursor.getLong(cursor.getColumnIndex("size"));
						int blur = cursor.getInt(cursor.getColumnIndex("blur"));

						ImageInfo imageInfo=new ImageInfo();
						imageInfo.setPath(path);
						imageInfo.setGroupName(groupName);
						imageInfo.setSize(size);
						imageInfo.setBlur(blur);

						// Every non-deleted row is keyed by path. If a path occurred in two rows,
						// the later row would replace the earlier one.
						trueGroupMap.put(path, imageInfo);
						
						// Rows in the "default" group are never grouped.
						if(!"default".equals(groupName)){
							List<ImageInfo> list=falseGroupMap.get(groupName);
							if(list==null){
								list=new ArrayList<ImageInfo>();
								list.add(imageInfo);

								falseGroupMap.put(groupName, list);
							}else{
								list.add(imageInfo);
							}
						}
						
						// A blur of 0 is excluded before the limit check.
						if(blur!=0 && ImageUtils.isWithinLimit(blur)){
							trueBlurMap.put(path, imageInfo);
						}
					} while(cursor.moveToNext());
				}
				
				Map<String,ImageInfo> groupedMap=new HashMap<String,ImageInfo>();
				Set<Entry<String,List<ImageInfo>>> falseGroupEntries = falseGroupMap.entrySet();
				Iterator<Entry<String,List<ImageInfo>>> iterator=falseGroupEntries.iterator();
				while(iterator.hasNext()){
					Entry<String,List<ImageInfo>> entry=iterator.next();
					List<ImageInfo> value=entry.getValue();
					// Groups with only one remaining non-deleted member do not count as similar.
					if(value.size()>=2){
						for(ImageInfo temp:value){
							groupedMap.put(temp.getPath(), temp);
						}
					}
				}
				
				Map<String,String> map = PathExclusionRules.getInstance().getDirToPackageMap();
				Set<Entry<String, ImageInfo>> entrySet = trueGroupMap.entrySet();
				Iterator<Entry<String, ImageInfo>> imageIterator = entrySet.iterator();
				while (imageIterator.hasNext()) {
					Entry<String, ImageInfo> entry = imageIterator.next();
					String key = entry.getKey();
					ImageInfo value = entry.getValue();
					// The else-if chain adds each size only once. For example, rows A (group g,
					// 1000) and B (group g, 2000), C (default, blur 0, path containing a fragment,
					// 500) and D (group h alone, 300, no match) give 3500.
					if (groupedMap.containsKey(key)) {
						result += value.getSize();
					} else if (trueBlurMap.containsKey(key)) {
						result += value.getSize();
					} else {
						Set<Entry<String, String>> entries = map.entrySet();
						Iterator<Entry<String, String>> ruleIterator = entries.iterator();
						while (ruleIterator.hasNext()) {
							Entry<String, String> ruleEntry = ruleIterator.next();
							String fragment = ruleEntry.getKey();

							// Only whether some fragment matches matters here, so the loop stops
							// at the first hit and the mapped category is ignored.
							if (key != null && key.indexOf(fragment) >= 0) {
								result += value.getSize();
								break;
							}
						}
					}
				}			
				
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if(cursor!=null){
					cursor.close();
				}
				database.close();
			}
		}

		return result;
	}

	// para1:file_path  para2:value 
	public Map<String, ImageInfo> getGroupedImageMap(){
		// Returns rows in every non-default group, deleted or not, keyed by path, without checking
		// that the files exist. A single-member group is included.
		Map<String, ImageInfo> imageMap=new HashMap<String, ImageInfo>();
		Cursor cursor=null;

		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}

				cursor = database.rawQuery("select * from ImageHashTable where group_name<>?" , new String[] { "default" });

				if (cursor.moveToFirst()) {
					do {
						ImageInfo imageInfo=new ImageInfo();

						String path = cursor.getString(cursor.getColumnIndex("path"));
						imageInfo.setPath(path);
						imageInfo.setFingerprint(cursor.getString(cursor.getColumnIndex("fingerprint")));
						imageInfo.setBlur(cursor.getInt(cursor.getColumnIndex("blur")));
						imageInfo.setGroupName (cursor.getString(cursor.getColumnIndex("group_name")));
						imageInfo.setSize(cursor.getInt(cursor.getColumnIndex("size")));
						imageInfo.setDeleteFlag(cursor.getInt(cursor.getColumnIndex("isDelete")));
						imageInfo.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));

						imageMap.put(path, imageInfo);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if(database!=null){
					database.close();
				}
			}
		}

		return imageMap;
	}
	
	/**
	 * Loads every row, including deleted ones, and groups them by group_name. Each non-default
	 * group is then keyed by its first row in cursor order. Single-member groups are kept, unlike
	 * getDuplicateGroups.
	 */
	public Map<ImageInfo,List<ImageInfo>> getImagesByGroup(){
		Cursor cursor=null;
		Map<String,List<ImageInfo>> imageMap=new HashMap<String,List<ImageInfo>>();
		
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				
				cursor = database.rawQuery("select * from ImageHashTable", null);
				
				if (cursor.moveToFirst()) {
					do {
						ImageInfo imageInfo=new ImageInfo();
						
						imageInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
						imageInfo.setFingerprint(cursor.getString(cursor.getColumnIndex("fingerprint")));
						imageInfo.setBlur(cursor.getInt(cursor.getColumnIndex("blur")));
						String groupName = cursor.getString(cursor.getColumnIndex("group_name"));
						imageInfo.setSize(cursor.getInt(cursor.getColumnIndex("size")));
						imageInfo.setDeleteFlag(cursor.getInt(cursor.getColumnIndex("isDelete")));
						imageInfo.setTimeStamp(cursor.getLong(cursor.getColumnIndex("delete_time")));
						imageInfo.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
						imageInfo.setGroupName(groupName);
						
						List<ImageInfo> list = imageMap.get(groupName);
						if (list != null) {
							list.add(imageInfo);
						} else {
							list = new ArrayList<ImageInfo>();
							list.add(imageInfo);
							imageMap.put(groupName, list);
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(database!=null){
					database.close();
				}
			}
		}
		
		// Grouping is finished outside the lock, since it only reads local lists.
		Map<ImageInfo, List<ImageInfo>> results = new HashMap<ImageInfo, List<ImageInfo>>();
		Set<Entry<String, List<ImageInfo>>> entries = imageMap.entrySet();
		Iterator<Entry<String, List<ImageInfo>>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry<String, List<ImageInfo>> entry = iterator.next();
			// Each list was created with one element, so get(0) always exists. All rows in a list
			// share the same group name.
			if (!entry.getValue().get(0).getGroupName().equals("default")) {
				results.put(entry.getValue().get(0), entry.getValue());
			}
		}
		
		return results;
	}
	
	/**
	 * Collects non-deleted rows outside the "default" group whose file still exists, and returns
	 * only groups with at least two such rows. Each group is keyed by its first row in cursor
	 * order.
	 */
	public Map<ImageInfo,List<ImageInfo>> getDuplicateGroups(){
		Cursor cursor=null;
		Map<String,List<ImageInfo>> imageMap=new HashMap<String, List<ImageInfo>>();

		synchronized(dbHelper) {
		try {
            if(!database.isOpen()){
                database=dbHelper.getWritableDatabase();
            }
            
            StringBuilder builder = new StringBuilder();
            builder.append("select * from ");
            builder.append("ImageHashTable");
            builder.append(" where ");
            builder.append("isDelete=?");
            builder.append(" and ");
            builder.append("group_name<>?");
            
            cursor = database.rawQuery(builder.toString(), new String[] { String.valueOf(0), "default" });

            if (cursor.moveToFirst()) {
                do {
                    ImageInfo imageInfo=new ImageInfo();
                    imageInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    // Uses File.exists directly, and the skipped rows are not deleted, unlike
                    // getAllImages.
                    if (!new File(imageInfo.getPath()).exists()) {
                        // In a do-while, continue jumps to the loop condition, so moveToNext still
                        // advances past the skipped row.
                        continue;
                    }
                    imageInfo.setFingerprint(cursor.getString(cursor.getColumnIndex("fingerprint")));
                    imageInfo.setBlur(cursor.getInt(cursor.getColumnIndex("blur")));
                    String groupName = cursor.getString(cursor.getColumnIndex("group_name"));
                    imageInfo.setSize(cursor.getInt(cursor.getColumnIndex("size")));
                    imageInfo.setDeleteFlag(cursor.getInt(cursor.getColumnIndex("isDelete")));
                    imageInfo.setTimeStamp(cursor.getLong(cursor.getColumnIndex("delete_time")));
                    imageInfo.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
                    imageInfo.setGroupName(groupName);
                    
                    List<ImageInfo> list = imageMap.get(groupName);
                    if (list != null) {
                        list.add(imageInfo);
                    } else {
                        list = new ArrayList<ImageInfo>();
                        list.add(imageInfo);
                        imageMap.put(groupName, list);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
                DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            
            if(database!=null){
                database.close();
            }
        }
	}

		Map<ImageInfo, List<ImageInfo>> results = new HashMap<ImageInfo, List<ImageInfo>>();
		Set<Entry<String, List<ImageInfo>>> entries = imageMap.entrySet();
		Iterator<Entry<String, List<ImageInfo>>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry<String, List<ImageInfo>> entry = iterator.next();
			// Groups reduced to one member by the existence check are dropped.
			if (entry.getValue().size() >=2) {
				results.put(entry.getValue().get(0), entry.getValue());
			}
		}
		
		return results;
	}
	
	/**
	 * Inserts a full row for each path that is not yet stored. For a stored path it updates
	 * fingerprint, group, size and weight, and leaves blur, delete flag and delete time unchanged.
	 * All writes share one transaction.
	 */
	public void saveOrUpdate(List<ImageInfo> imageInfos){
		List<String> existList=new ArrayList<String>();
		Cursor cursor=null;
		
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}

				// Stored paths are read before the transaction begins. The lock keeps other
				// methods that use the same helper from changing the table between this read and
				// the writes.
				cursor = database.rawQuery("select * from ImageHashTable", null);
				
				if(cursor.getCount()>0){
					if (cursor.moveToFirst()) {
						do {
							existList.add(cursor.getString(cursor.getColumnIndex("path")));
						} while (cursor.moveToNext());
					}
				}
				
				database.beginTransaction();
				
				for(ImageInfo imageInfo:imageInfos){
					// existList is an ArrayList, so each contains call scans every stored path.
					// Cost grows as images times rows.
					if(!existList.contains(imageInfo.getPath())){
						ContentValues contentValues=new ContentValues();
						contentValues.put("path", imageInfo.getPath());
						contentValues.put("fingerprint", imageInfo.getFingerprint());
						contentValues.put("blur", imageInfo.getBlur());
						contentValues.put("group_name", imageInfo.getGroupName());
						contentValues.put("size", imageInfo.getSize());
						contentValues.put("isDelete", imageInfo.getDeleteFlag());
						contentValues.put("weight", imageInfo.getWeight());

						database.insert("ImageHashTable", null, contentValues);

					}else{
						ContentValues contentValues=new ContentValues();
						contentValues.put("path", imageInfo.getPath());
						contentValues.put("fingerprint", imageInfo.getFingerprint());
						contentValues.put("group_name", imageInfo.getGroupName());
						contentValues.put("size", imageInfo.getSize());
						contentValues.put("weight", imageInfo.getWeight());
						
						database.update("ImageHashTable", contentValues, 
								"path=?", new String[]{imageInfo.getPath()} );
					}
				}

				database.setTransactionSuccessful();
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				database.endTransaction();
				
				if(cursor!=null){
					cursor.close();
				}
				
				if(database!=null){
					database.close();
				}
			}
		}
	}
	
	/**
	 * Reports whether at least one row has this path. Like the other methods it closes the shared
	 * handle, so a caller that still needs the database must reopen it, and every method here does
	 * so.
	 */
	private boolean hasPath(String path){
		boolean result = false;
		Cursor cursor=null;
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				
				cursor = database.rawQuery("select * from ImageHashTable where path=?" , new String[] { path });
				
				// This debug call runs without the isLoggable check that guards the other debug
				// calls.
				DebugLog.debug("ImageHashTable", "cursor="+cursor.getCount());
				
				if(cursor.getCount()>0){
					result=true;
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if(cursor!=null){
					cursor.close();
				}
				if(database!=null){
					database.close();
				}
			}
		}
		
		return result;
	}

	/**
	 * For each image, updates only the blur column if the path is stored, otherwise inserts a
	 * complete row. Every helper opens and closes the database itself and catches its own
	 * exceptions, so a failure on one image does not stop the loop. No transaction spans the list,
	 * so images processed before a failure stay written.
	 */
	public void updateBlurValues(List<ImageInfo> imageInfos)
	{
		synchronized (dbHelper)
		{
			try
			{
				for (ImageInfo imageInfo : imageInfos)
				{
					int blur = imageInfo.getBlur();
					String path = imageInfo.getPath();
					long fileSize = imageInfo.getSize();

					if (hasPath(path))
					{
						if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG))
						{
							DebugLog.debug("ImageHashTable", "****updateBlurryImages*update path=" + path);
						}
						updateBlur(imageInfo);
					}
					else
					{
						if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG))
						{
							DebugLog.debug("ImageHashTable", "****updateBlurryImages*insert path=" + path);
						}
						insert(imageInfo);
					}
				}
			}
			catch (Exception e)
			{
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG))
				{
					DebugLog.debugThrowable("ImageHashTable", "db exception occurs", e);
				}
			}
		}
	}


	/**
	 * Sets only the blur column of rows with this path, leaving all other columns unchanged.
	 */
	public void updateBlur(ImageInfo imageInfo){
		synchronized(dbHelper) {
			try {
				if(!database.isOpen()){
					database=dbHelper.getWritableDatabase();
				}
				
				// The blur value is written into the SQL text, while the path is bound as a
				// parameter.
				database.execSQL("UPDATE ImageHashTable SET blur=" + imageInfo.getBlur() + " where path=?", new String[]{imageInfo.getPath()});
			} catch (Exception e) {
				if (DebugLog.isLoggable("ImageHashTable", Log.DEBUG)) {
					DebugLog.debugThrowable("ImageHashTable","db exception occurs", e);
				}
			} finally {
				if(database!=null){
					database.close();
				}
			}
		}
	}

}
