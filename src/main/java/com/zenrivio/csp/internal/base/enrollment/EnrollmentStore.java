/*
 * Loads and saves the single enrollment row of tb_deviceinfo, with a shared query cache in front
 * of the database under the key pair tb_deviceinfo and deviceid. A load first asks the cache and
 * reads the database only on a miss. It caches a database row only when the row has exactly five
 * values. A save deletes every row and resets the cache entry to an empty list, which later loads
 * treat as a miss. It then inserts the new row and fills the cache again only if the insert
 * succeeds. The five values always follow the order deviceid, tempid, ttl, lastEnrollmentTime,
 * enrollstatus.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.csp.internal.base.database.QueryResultCache;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

public class EnrollmentStore {
    private QueryResultCache cache;
    private Context context;

    private static final String logTag = EnrollmentStore.class.getSimpleName();
    public EnrollmentStore(Context ctx) {
        this.context = ctx;
        this.cache = QueryResultCache.getInstance();
    }

    public EnrollmentRecord loadEnrollment() {
        EnrollmentRecord enrollment = null;
        CspDatabase db = new CspDatabase();
        // A null or empty list is a miss; the empty list is what saveEnrollment leaves in the
        // cache between its delete and its insert.
        ArrayList<String> enrollInfo = cache.get("tb_deviceinfo", "deviceid");
        boolean putInCache = false;

        if (enrollInfo == null || enrollInfo.size() == 0) {
            try {
			if (!db.open(context)) {
				DebugLog.error(logTag, "Unable to open database");

				// Returns null when the database cannot be opened; the finally block still
				// releases the handle.
				return enrollment;
			}

                enrollInfo = db.queryFirstRow("SELECT deviceid, tempid, ttl,lastEnrollmentTime,enrollstatus FROM tb_deviceinfo", null);
                putInCache = true;
            } catch (Exception ex) {
                DebugLog.error(logTag, "Exception in get : " + ex.getMessage());
			} finally {
				db.release();
			}
		}

        // Any other size, including the null left by a failed query, yields null and leaves the
        // cache untouched.
        if (enrollInfo != null && enrollInfo.size() == 5) {
            if (putInCache)
                cache.put("tb_deviceinfo", "deviceid", enrollInfo);

            enrollment = new EnrollmentRecord();
            ClientEnrollment clientIdCsp = new ClientEnrollment();
            // Reads the values by position in the same order as the SELECT columns: client id,
            // nonce, ttl, enroll time, status.
            int i = 0;
            clientIdCsp.setClientId(enrollInfo.get(i++));
            clientIdCsp.setNonce(enrollInfo.get(i++));
            // saveEnrollment stores an empty ttl string when ttl is not positive; the ttl is left
            // unset in that case.
            String ttl = enrollInfo.get(i++);
            if (!"".equals(ttl))
                clientIdCsp.setTtl(Long.valueOf(ttl));
            enrollment.setClientInfo(clientIdCsp);
            enrollment.setEnrollTime(Long.valueOf(enrollInfo.get(i++)));
            enrollment.setStatus(enrollInfo.get(i));
        }
		
        return enrollment;
    }

    /**
     * Replaces the whole table with one row; the cache is cleared after the delete and filled only
     * after the insert succeeds.
     */
    public boolean saveEnrollment(EnrollmentRecord enrollment) {
        // Returns false for a null record, a database that will not open, a failed delete, an
        // insert that returns no positive row id, or an exception.
        boolean bStoreSuccess = false;
        CspDatabase db = new CspDatabase();
        try {
                if (enrollment == null) {
                    DebugLog.error(logTag, "cspEnroll info was null in store method");
                    return bStoreSuccess;
                }

                if (!db.open(context)) {
                    DebugLog.error(logTag, "Unable to open CspDatabase");
                    return bStoreSuccess;
                }

                // A null where clause deletes all rows; a negative result stops the save before
                // the cache or the table receives new data.
                long id = db.delete("tb_deviceinfo", null, null);
                if (id < 0)
                    return bStoreSuccess;
                // Resets the cache to an empty list so that, if the insert below fails, loads go
                // back to the database rather than returning the deleted row.
                cache.put("tb_deviceinfo", "deviceid", new ArrayList<String>());

                ContentValues cv = new ContentValues();
                cv.put("deviceid", enrollment.getClientInfo().getClientId());
                cv.put("tempid", enrollment.getClientInfo().getNonce());
                cv.put("ttl", enrollment.getClientInfo().getTtlAsString());
                cv.put("lastEnrollmentTime", String.valueOf(enrollment.getEnrollTime()));
                cv.put("enrollstatus", enrollment.getStatus());

                long rowId = db.insert("tb_deviceinfo", cv);

                // Only a positive row id counts as a successful insert.
                if (rowId > 0) {
                    // Builds the cache entry in the same column order that loadEnrollment reads by
                    // index.
                    ArrayList<String> enrollInfo = new ArrayList<String>();
                    enrollInfo.add(enrollment.getClientInfo().getClientId());
                    enrollInfo.add(enrollment.getClientInfo().getNonce());
                    enrollInfo.add(String.valueOf(enrollment.getClientInfo().getTtl()));
                    enrollInfo.add(String.valueOf(enrollment.getEnrollTime()));
                    enrollInfo.add(enrollment.getStatus());
                    cache.put("tb_deviceinfo", "deviceid", enrollInfo);
                    bStoreSuccess = true;
                }

        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in Store : " + ex.getMessage());
		} finally {
			db.release();
		}

        return bStoreSuccess;
    }
}
