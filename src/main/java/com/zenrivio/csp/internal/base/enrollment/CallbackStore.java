/*
 * Reads every row of the device-callback table and returns the value in each row's second column
 * as a list of callback ids. Each call opens its own database handle and releases it afterward.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class CallbackStore {
    private Context context;
    private static final ReentrantLock lock = new ReentrantLock(true);

    private static final String logTag = CallbackStore.class.getSimpleName();

    public CallbackStore(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null when the database cannot be opened. If the query throws, the exception is only
     * logged and the list gathered so far is returned, which may be empty or partly filled.
     */
    public ArrayList<String> getCallbackIds() {
        ArrayList<String> allCallbackIds = new ArrayList<String>();
        Cursor cursor = null;
        CspDatabase db = new CspDatabase();

        try {
		    if (!db.open(context)) {
                return null;
            }

            // Column index 1 is read below, so the ids come from the table's second column in its
            // declared order.
            cursor = db.rawQuery("SELECT * FROM tb_devicecallback", null);
            if (cursor.moveToFirst()) {
                do {
                    allCallbackIds.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in get : " + ex.getMessage());
		} finally {
			// The cursor is closed before the handle is released, on both the normal path and the
			// exception path.
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.release();
		}

        return allCallbackIds;
    }
}
