/*
 * Background worker that syncs the residual data of every package the table reports as expired,
 * running the sync on its own worker thread and then releasing the wake lock held through
 * WakeLockHelper.
 */
package com.zenrivio.residualfiles.synchronizer;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;

import com.zenrivio.residualfiles.storage.PackageRecord;
import com.zenrivio.residualfiles.storage.PackageTable;
import com.zenrivio.residualfiles.util.Logger;

import java.util.List;

@TargetApi(android.os.Build.VERSION_CODES.CUPCAKE)
public class RegularSyncSerice extends IntentService {

	public RegularSyncSerice() {
		super("RegularSyncSerice");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			Logger.info("RegularSyncSerice", "RegularSyncSerice.onHandleIntent");
			
			PackageTable pt = new PackageTable(this);
			List<PackageRecord> list = pt.getExpiredPackages();
			Logger.info("RegularSyncSerice", "Get " + list.size() + " expired pkgs.");

			if (list != null && list.size() > 0) {
				// Run on this worker thread, so the wake lock below is released only once the sync
				// has finished.
				ResidualSynchronizer.getInstance(this).new SyncThread(list).run();
			}

		}

		// This call sits outside the null check, so the lock is also released when the intent is
		// null or no package has expired.
		WakeLockHelper.release();
	}

}
