/*
 * Keeps pairs of nonces in tb_devicenonceinfo, with tempid1 holding the old value and tempid2 the
 * new one. Each method opens its own database handle, runs one query, insert or delete, and
 * releases the handle in a finally block. getNonces finds every new value recorded for an old one,
 * storeNonce appends a pair, and deleteNonces clears the table.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

public class NonceStore {
    private Context context;

    private static final String logTag = NonceStore.class.getSimpleName();

    public NonceStore(Context cntx) {
        this.context = cntx;
    }

    /**
     * Returns an empty list when nothing matches, and also when the database cannot be opened or
     * the query throws, so callers cannot tell these cases apart. Duplicate pairs yield duplicate
     * entries.
     */
    public ArrayList<String> getNonces(String nonce) {
        Cursor cursor = null;
        CspDatabase db = new CspDatabase();
        ArrayList<String> nonceList = new ArrayList<String>();
        try {
	    	if (!db.open(context)) {
				return nonceList;
			}

	        String query = "SELECT tempid2 FROM tb_devicenonceinfo where tempid1=?";

	        cursor = db.rawQuery(query, new String[] { nonce });
	        if (cursor != null && cursor.moveToFirst()) {
	            do {
	            	nonceList.add(cursor.getString(0));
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
	
       return nonceList;
    }

	/**
	 * No uniqueness is checked, so storing the same pair twice adds a second row.
	 */
	public boolean storeNonce(String oldNonce, String newNonce) {
	    boolean storeSuccess = false;
	    CspDatabase db = new CspDatabase();

        try {
			if (!db.open(context)) {
			    return storeSuccess;
			}
	        
	        ContentValues cv = new ContentValues();
	        cv.put("tempid1", oldNonce);
	        cv.put("tempid2", newNonce);
	        long rowId = db.insert("tb_devicenonceinfo", cv);
	        if (rowId > 0) {
	            storeSuccess = true;
	        }
        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in CspDeviceIdStore Store : " + ex.getMessage());
		} finally {
		    db.release();
		}

	    return storeSuccess;
	}

	/**
	 * Returns false when the table was already empty, because zero deleted rows is not counted as
	 * success even though the table ends up empty.
	 */
	public boolean deleteNonces() {
		 boolean deleteSuccess = false;
		 CspDatabase db = new CspDatabase();

       try {
  			if (!db.open(context)) {
  			    return deleteSuccess;
  			}
  	        
  	        long rowId = db.delete("tb_devicenonceinfo", null, null);
  	        if (rowId > 0) {
  	        	deleteSuccess = true;
  	        }
       } catch (Exception ex) {
           DebugLog.error(logTag, "Exception in delete : " + ex.getMessage());
  		} finally {
  		    db.release();
  		}

  	    return deleteSuccess;
	}
}
