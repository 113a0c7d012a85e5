/*
 * Stores per-API timing samples in tb_cspinstrumentation and summarises them. storeRecord adds one
 * sample row, and getApiNames lists the distinct API names. getInstrumentationData computes the
 * count, minimum, maximum, average and 50/80/95 percent values with SQL. deleteRecords removes up
 * to a given number of one API's rows once they have been reported. Each public method opens its
 * own CspDatabase and releases it in a finally block. A failed open makes storeRecord and
 * deleteRecords return false and the getters return null.
 */
package com.zenrivio.csp.internal.base.instrumentation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

public class InstrumentationDao {
    private Context context;

    private static final String logTag = InstrumentationDao.class.getSimpleName();

    public InstrumentationDao(Context ctx) {
        this.context = ctx;
    }

    /**
     * Both values are stored as given; the sample counts as stored only when insert returns a
     * positive row id.
     */
    public boolean storeRecord(String apiName, String time) {
	boolean bStoreSuccess = false;
	CspDatabase db = new CspDatabase();

        try {
	    if (!db.open(context)) {
		DebugLog.error(logTag, "Failed to open database while storing instru data");

	        return false;
	    }
        
            ContentValues cv = new ContentValues();
            cv.put("apiname", apiName);
            cv.put("timetaken", time);
            long rowPosition = db.insert("tb_cspinstrumentation", cv);
            if (rowPosition > 0) {
                bStoreSuccess = true;
            }
        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in Store : " + ex.getMessage());
	} finally {
            db.release();
	}

        return bStoreSuccess;
    }

    /**
     * Returns null only when the database cannot be opened. The result object is created before
     * the queries, so an exception partway through returns it with the later fields unset.
     */
    public InstrumentationData getInstrumentationData(String apiName) {
	InstrumentationData instruData = null;
	CspDatabase db = new CspDatabase();

        try {
	    if (!db.open(context)) {
		DebugLog.error(logTag, "Failed to open database for retrieving instru info");

                return null;
	    }

            instruData = new InstrumentationData();
            String[] args = new String[1];
            args[0] = apiName;
            instruData.setApiName(apiName);

            String query = "SELECT min(timetaken) from tb_cspinstrumentation WHERE apiname=?";
            // Each aggregate comes back as the text of the first column of the single result row.
            String minVal = queryString(db, query, args);
            instruData.setMinTime(minVal);
            
            query = "SELECT max(timetaken) from tb_cspinstrumentation WHERE apiname=?";
            String maxVal = queryString(db, query, args);
            instruData.setMaxTime(maxVal);

            query = "SELECT avg(timetaken) from tb_cspinstrumentation WHERE apiname=?";
            String avgVal = queryString(db, query, args);
            instruData.setAvgTime(avgVal);
            
            query = "SELECT count(*) from tb_cspinstrumentation WHERE apiname=?";
            String count = queryString(db, query, args);
            instruData.setCallCount(count);

            // The count is compared as a string, so only exactly "1" takes this shortcut.
            if (count.compareTo("1") == 0) { // single value, so 50,80,95 are same as average
                instruData.setPercent50Time(avgVal);
                instruData.setPercent80Time(avgVal);
                instruData.setPercent95Time(avgVal);
            } else {
                // Each percentile is the single sample at that rank, skipping the lowest N samples.
                query = "SELECT timetaken FROM tb_cspinstrumentation where apiname=? ORDER BY timetaken ASC LIMIT 1 OFFSET ?";
                int intCount = Integer.parseInt(count);
                // Integer division truncates: with 7 samples the 50% offset is 3, the 80% offset is
                // 5 and the 95% offset is 6, i.e. the 4th, 6th and 7th lowest samples.
                int offset = (intCount * 50) / 100;
                String limit = String.valueOf(offset);
                String[] argsCount = new String[2];
                argsCount[0] = apiName;
                argsCount[1] = limit;
                String val50 = queryString(db, query, argsCount);
                instruData.setPercent50Time(val50);

                offset = (intCount * 80) / 100;
                limit = String.valueOf(offset);
                argsCount[1] = limit;
                String val80 = queryString(db, query, argsCount);
                instruData.setPercent80Time(val80);

                // With 20 samples the 95% offset is 19, which is the highest sample; with 2
                // samples all three offsets are 1.
                offset = (intCount * 95) / 100;
                limit = String.valueOf(offset);
                argsCount[1] = limit;
                String val95 = queryString(db, query, argsCount);
                instruData.setPercent95Time(val95);
            }
        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in get : " + ex.getMessage());
	} finally {
            db.release();
	}

        return instruData;
    }

    /**
     * Returns column 0 of the first result row as a string, or null when the query returns no
     * rows.
     */
    private String queryString(CspDatabase db, String query, String[] args) {
        String colVal = null;
        Cursor cursor = db.rawQuery(query, args);

        if (cursor.moveToFirst()) {
            colVal = cursor.getString(0);    
            cursor.close();
        }
        return colVal;
    }

    /**
     * Returns null when the database cannot be opened and an empty list when the table has no
     * rows; null names are skipped.
     */
    public ArrayList<String> getApiNames() {
        ArrayList<String> apiList = null;
        String query = "SELECT DISTINCT apiname FROM tb_cspinstrumentation";
        Cursor cursor = null;
	CspDatabase db = new CspDatabase();

        try {
	    if (!db.open(context)) {
		DebugLog.error(logTag, "Failed to open database for retrieving api names");

		return null;
	    }

            apiList = new ArrayList<String>();
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                String apiName;
                do {
                    apiName = cursor.getString(0);
                    if (apiName != null) {
                        apiList.add(apiName);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in get : " + ex.getMessage());
	} finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.release();
	}

        return apiList;
    }

    /**
     * The count is passed as text and bound to the LIMIT of the sub-select. The result is true
     * once the statement has run without an exception, whether or not any row matched.
     */
    public boolean deleteRecords(String apiName, String count) {
	boolean bSuccess = false;
	CspDatabase db = new CspDatabase();
        Cursor cursor = null;

        try {
	    if (!db.open(context)) {
		DebugLog.error(logTag, "Failed to open database while deleting record");

		return false;
	    }

            String[] args = new String[2];
            args[0] = apiName;
            args[1] = count;
            // The outer delete matches on rowid, so only the selected rows of this API are
            // removed.
            String query = "DELETE from tb_cspinstrumentation where rowid in (SELECT rowid FROM tb_cspinstrumentation where apiname=? LIMIT ?)";
            cursor = db.rawQuery(query, args);
            // The cursor is stepped so the delete is carried out; its contents are not read.
            cursor.moveToFirst();
            bSuccess = true;
        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in Delete : " + ex.getMessage());
	} finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.release();
	}

        return bSuccess;
    }
}
