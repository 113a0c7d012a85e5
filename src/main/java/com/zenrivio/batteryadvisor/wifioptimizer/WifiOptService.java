/*
 * Android service that owns a WifiZoneManager for its lifetime and acts as its storage. onCreate
 * builds the manager, sets this service as its storage and starts it, and onDestroy stops it so
 * that the zones are saved. Zones are kept in the app-private file "wifizones" as an int count
 * followed by that many serialized WifiZone objects. That is the format loadZones reads back.
 */
package com.zenrivio.batteryadvisor.wifioptimizer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenrivio.debug.DebugLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WifiOptService extends Service implements WifiZoneStorage {
	private WifiZoneManager zoneManager;
	
	@Override
	public void onCreate() {
		DebugLog.debug("WifiOptService", "onCreate");
		super.onCreate();
		zoneManager = new WifiZoneManager(this);
		// Storage must be set before start, because start loads the saved zones from it.
		zoneManager.setStorage(this);
		zoneManager.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.debug("WifiOptService", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}
	
	@Override
	public void onDestroy() {
		DebugLog.debug("WifiOptService", "onDestroy");
		// Stopping the manager makes it call saveZones, so the zones are written before the
		// service is destroyed.
		zoneManager.stop();
		super.onDestroy();
	}

	@Override
	public void saveZones(List<WifiZone> zones) {
		// A null or empty list returns before the file is opened, so the last saved file stays as
		// it was.
		if(zones == null || zones.size() <= 0) return;

		FileOutputStream fout = null;
		ObjectOutputStream oos = null;
		try {
			fout = openFileOutput("wifizones", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fout);
			// The count goes first so that loadZones knows how many objects to read.
			oos.writeInt(zones.size());
			for(WifiZone zone : zones) {
				oos.writeObject(zone);
			}
			// the object stream must be flushed into the file before the file is closed
			oos.close();
			fout.close();
		} catch(Exception ex) {
			DebugLog.debugThrowable("WifiOptService", "", ex);
		} finally {
			if(oos !=null) {
				try {
					oos.close();
				} catch (Exception e) {
					DebugLog.errorThrowable("WifiOptService", "exception ", e);
				}
			}
			if(fout !=null) {
				try {
					fout.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public List<WifiZone> loadZones() {
		FileInputStream fin = null;
		ObjectInputStream oin = null;
		
		try {
			fin = openFileInput("wifizones");
			oin = new ObjectInputStream(fin);
			// The first int read is the count written by saveZones.
			int count = oin.readInt();
			List<WifiZone> zones = new ArrayList<WifiZone>(count);
			for(int i=0; i < count; i++) {
				zones.add((WifiZone)oin.readObject());
			}
			
			fin.close();
			oin.close();
			
			return zones;
		} catch(Exception ex) {
			DebugLog.debugThrowable("WifiOptService", "", ex);
		} finally {
			if(oin !=null) {
				try {
					oin.close();
				} catch (Exception e) {
					DebugLog.debugThrowable("WifiOptService", "", e);
				}
			}
			if(fin !=null) {
				try {
					fin.close();
				} catch (Exception e) {
					DebugLog.debugThrowable("WifiOptService", "", e);
				}
			}
		}
		// Reached after any failure, such as a missing file or a failed read or cast; the
		// manager's start treats null like an empty list.
		return null;
	}
	
	public class LocalBinder extends Binder {
		
	}
}
