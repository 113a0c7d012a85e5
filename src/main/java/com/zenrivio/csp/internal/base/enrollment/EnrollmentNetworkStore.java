/*
 * Persists enrollment networks in the tb_networkinfo table through CspDatabase, keyed by the id
 * from EnrollmentNetworkInfo.buildNetworkId. getAllNetworks reads the rows into a map by
 * networkid. saveNetwork upserts one network: it refreshes lastEnrollmentTime on a matching row
 * and inserts a full row only when none matched. Each call opens its own CspDatabase and releases
 * it in finally, and only saves are serialized, through a lock shared by all instances.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class EnrollmentNetworkStore
{
	private Context context;
	private static final String TAG = EnrollmentNetworkStore.class.getSimpleName();
	/**
	 * The lock is static and fair, so saves from any store instance in the process run one at a
	 * time, in arrival order. This keeps two callers from both missing on update and both
	 * inserting the same networkid.
	 */
	private static final ReentrantLock storeLock = new ReentrantLock(true);
    public EnrollmentNetworkStore(Context ctx)
    {
    	context = ctx;
    }
    
    /**
     * Returns null when the database cannot be opened. Otherwise it returns a map from networkid
     * to a rebuilt network, which is empty for an empty table. If an exception occurs mid-read, it
     * is logged and the rows read so far are returned. Label and vendor fields are not stored, so
     * they stay null on returned items.
     */
    public HashMap<String, EnrollmentNetworkInfo> getAllNetworks() {
    	HashMap<String, EnrollmentNetworkInfo> networkEntries = null;
    	Cursor c = null;
    	CspDatabase db = new CspDatabase();
    	try{
	    	networkEntries = new HashMap<String,EnrollmentNetworkInfo>();
               // Returning here still runs the finally block, so release is called even though
               // open failed.
               if( !db.open(context) ){
                  return null;
               }

               c = db.rawQuery("SELECT networkid,gatewaymac,routermac,ssid,type from tb_networkinfo", null);
               if(c.moveToFirst()){
                    do{
                    	String networkId = c.getString(0);
                        EnrollmentNetworkInfo item = new EnrollmentNetworkInfo();
                        item.setGatewayMac(c.getString(1));
                        item.setRouterMac(c.getString(2));
                        item.setSsid(c.getString(3));
                        item.setNetworkType(EnrollmentNetworkInfo.parseNetworkType(c.getString(4)));
                        
                        // A repeated networkid overwrites the earlier entry, so the last row read
                        // wins.
                        networkEntries.put(networkId,item);
                   }while(c.moveToNext());
               }
        }catch(Exception ex){
        	DebugLog.warn(TAG, "Exception in get : "+ex.getMessage());
        }finally{
          if (null != c && !c.isClosed()) {
              c.close();
          }
          db.release();
        }

    	return networkEntries;
    }
    
    public boolean saveNetwork(EnrollmentNetworkInfo network)
	{
	  	boolean save = false;
	  	long affectRow = 0;
	  	storeLock.lock();	
	  	CspDatabase db = new CspDatabase();
	  	try
	  	{
				  if( !db.open(context) ){
		        		return save;
				  }

				  ContentValues cv = new ContentValues();
				  // The timestamp is stored as the decimal text of the current Unix seconds.
				  cv.put("lastEnrollmentTime", String.valueOf(CspClock.getCurrentUnixSeconds()));
				  String networkid = network.buildNetworkId();
				  // Update first: an existing row only gets its timestamp refreshed, and its other
				  // columns keep their earlier values.
				  affectRow = db.update("tb_networkinfo", cv, "networkid = ?", new String[] { networkid });  
	  			  // Zero updated rows means the id is new. The same ContentValues, already holding
	  			  // the timestamp, is then filled with the key and descriptive columns and
	  			  // inserted.
	  			  if (affectRow <= 0) {
	  				cv.put("networkid",networkid);
	  				cv.put("gatewaymac",network.getGatewayMac());
	  				cv.put("routermac",network.getRouterMac());
	  				cv.put("ssid",network.getSsid());
	  				cv.put("type",network.getNetworkType().getValueString());
	  				affectRow = db.insert("tb_networkinfo", cv);
	  			  }
				  // Success is whichever count came last, the update's or the insert's, being
				  // positive.
				  if(affectRow > 0)
	  			  {
					  save = true;
	  			  }
	  		}
		    catch (Exception ex)
		    {
		    	DebugLog.warn(TAG, "Exception in Store : "+ex.getMessage());
		    }finally{
		    	db.release(); 
		    	// Unlock runs in finally after release, so the lock is freed on an early return or
		    	// an exception.
		    	storeLock.unlock();
		    }
	  		return save;
	  }
}
