/*
 * Reads and accumulates per-app, per-day mobile data usage rows in the BeanDataUsed table through
 * SelectionBuilder and BeanUtil. queryByDateRange opens and closes its own database, while
 * saveUsage works on a handle the caller obtains, for example from getWritableDatabase, and leaves
 * that handle open for the caller to close.
 */
package com.zenrivio.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

public class DataUsageDao {
	private SQLiteOpenHelper dbHelper;
	
	public DataUsageDao(Context context) {
		dbHelper = new DataBaseHelper(context);
	}
	
	public SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}
	
	/**
	 * Both bounds are inclusive and compared as text, and rows come back in ascending use date
	 * order; the cursor and database are closed even when mapping a row throws.
	 */
	public ArrayList<BeanDataUsed> queryByDateRange(String startDate, String endDate) throws IllegalAccessException, InstantiationException {
		ArrayList<BeanDataUsed> dtos = new ArrayList<BeanDataUsed>();
		
		SelectionBuilder builder = new SelectionBuilder();
		
		builder.setTable(BeanDataUsed.TABLE_NAME)
			.where(BeanDataUsed.C_USE_DATE + ">=?", startDate)
			.where(BeanDataUsed.C_USE_DATE + "<=?", endDate);
		Cursor c = null;
		
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			c = builder.query(db, null, BeanDataUsed.C_USE_DATE + " ASC");
			while (c.moveToNext()) {
				BeanDataUsed dto = BeanUtil.fromCursor(BeanDataUsed.class, c);
				dtos.add(dto);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			
			if (db != null) {
				db.close();
			}
		}
		
		return dtos;
	}
	
	/**
	 * Upserts the row keyed by package name and use date: with no match a new row holds the given
	 * counters, otherwise the counters are added to the first matching row, e.g. a stored mobiTx
	 * of 100 plus 50 becomes 150. Any failure is logged and returns false instead of throwing.
	 */
	public boolean saveUsage(SQLiteDatabase db, final String useDate, final String pkgName, final long mobiTx, final long mobiRx, final long mobiFg, final long mobiBg) {
		SelectionBuilder builder = new SelectionBuilder();
		
		builder.setTable(BeanDataUsed.TABLE_NAME)
			.where(BeanDataUsed.C_PKG_NAME + "=?", pkgName)
			.where(BeanDataUsed.C_USE_DATE + "=?", useDate);
		
		Cursor c = null;
		boolean res = true;
		
		try {
			c = builder.query(db, null, null);
			if (c == null || c.getCount() <= 0) {
				try {
					BeanDataUsed dto = new BeanDataUsed();

					dto.setPkgName(pkgName);
					dto.setUseDate(useDate);

					dto.setMobiTx(mobiTx);
					dto.setMobiRx(mobiRx);
					dto.setMobiFg(mobiFg);
					dto.setMobiBg(mobiBg);

					res = BeanUtil.insertBean(dto, db);
				} catch (Exception e) {
					res = false;
					DebugLog.warnThrowable("BizDao", "call BeanUtil.createBean failed", e);
				}
			}
			else {
				try {
					c.moveToFirst();
					BeanDataUsed dto = BeanUtil.fromCursor(BeanDataUsed.class, c);
					dto.setMobiTx(dto.getMobiTx() + mobiTx);
					dto.setMobiRx(dto.getMobiRx() + mobiRx);
					dto.setMobiFg(dto.getMobiFg() + mobiFg);
					dto.setMobiBg(dto.getMobiBg() + mobiBg);
					
					res = BeanUtil.updateBean(dto, db);
				} catch (Exception e) {
					res = false;
					DebugLog.warnThrowable("BizDao", "call BeanUtil.updateBean failed", e);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return res;
	}
}
