/*
 * Reads every row of tb_appData into a map from appid to its data string, which
 * ContextEnroller.buildRequest turns into per-app payloads. Each call opens a fresh CspDatabase
 * and releases it in finally, after closing the cursor.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;

public class AppDataStore {
   
        private Context context;
      
        public AppDataStore(Context context){
                this.context = context;
        }
 
        /**
         * Returns null when db.open returns false without throwing. An exception still yields a
         * map holding whatever rows were read before it. Duplicate appids collapse, with a later
         * row overwriting an earlier one.
         */
        public HashMap<String, String> getAppData() { 
                HashMap<String, String> values = null;
                Cursor c = null;
                CspDatabase db = new CspDatabase();
                try {
                        if (db.open(context)) {
                                values = new HashMap<String, String>();
                                c = db.rawQuery("SELECT appid, data from tb_appData", null);
                                // moveToFirst is false on an empty table, which leaves the map
                                // empty rather than null.
                                if (c.moveToFirst()) {
                                        do {
                                                values.put(c.getString(0),c.getString(1));
                                        } while (c.moveToNext());                                      
                                }
                        }
                } catch (Exception e) {
                        DebugLog.error("CspEnrollmentDataStore", "Exception in CspEnrollmentDataStore get : " + e.getMessage());
                        // a failure still yields a (possibly empty) map
                        if (values == null)
                                values = new HashMap<String, String>();
                } finally {
                        if (c != null && !c.isClosed())
                                c.close();
                        db.release();
                }
                return values;
        }
   
}
