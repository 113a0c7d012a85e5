/*
 * Keeps the registry of running file-info services by name, creates and starts one on first
 * request, and notifies observers with the service on every add or remove.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class FileInfoServiceManager extends Observable {

	private List<FilesInfoService> services = new ArrayList<FilesInfoService>();

	public void addService(FilesInfoService service) {
		synchronized (services) {
			services.add(service);
		}
		// Observers are notified after the list lock is released, so a listener may call back into
		// this manager.
		setChanged();
		notifyObservers(service);
	}

	public FilesInfoService findService(String serviceName) {
		synchronized (services) {
			Iterator<FilesInfoService> iter = services.iterator();
			FilesInfoService service = null;
			while (iter.hasNext()) {
				service = iter.next();
				// Names match with TextUtils.equals, so a null name finds a service whose name is
				// null; the first match wins.
				if (TextUtils.equals(serviceName, service.getName())) {
					return service;
				}
			}

			return null;
		}
	}
	
	public void removeService(FilesInfoService service) {
		synchronized (services) {
			services.remove(service);
		}
		setChanged();
		notifyObservers(service);
	}
	
	public FilesInfoService obtainService(Context context, String category){
		boolean start = false;
		FilesInfoService currService;
		synchronized(services){
			currService = findService(category);
			if(currService == null){
				start = true;
				// Only the category app gets an AppFileInfoService; any other name gets an
				// AllFilesInfoService.
				if(TextUtils.equals(category, "app")) {
					currService = new AppFileInfoService(context, category);
				}else{
					currService = new AllFilesInfoService(context, category);
				}
			}
		
			// a newly created service is started, and so registered, before the lock is released,
			// so a concurrent call finds it instead of making a second one
			if(start){
				currService.start();
			}
		}
		
		return currService;
	}
}
