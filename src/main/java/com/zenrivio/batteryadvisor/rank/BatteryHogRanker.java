/*
 * Builds the list of apps presented as battery hogs. getDrainInfos first tries a cloud path:
 * loadBatteryHogs takes running packages from getRunningApps, drops repeated package names, and
 * looks every package up in one CloudDataStore query. It keeps the packages whose
 * estimateExtendTime result is positive and stores that estimate in the uid field. If that path is
 * turned off or finds nothing, getDrainInfos uses BatteryInfo's local drain list instead. The
 * chosen list is sorted largest first by sortHogs, then filtered to installed packages that are
 * neither protected nor on the fixed name list.
 */
package com.zenrivio.batteryadvisor.rank;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.zenrivio.batteryadvisor.clouddata.CloudAppInfo;
import com.zenrivio.batteryadvisor.clouddata.CloudDataStore;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.apptime.extend.AppTimeExtender;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.remaintimelib.RemainTimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatteryHogRanker implements DrainInfoSource {

	@Override
	public List<AppPowerUsage> getDrainInfos(Context context) {
		List<AppPowerUsage> appHog;
		int height;

		// Stored battery level. A value of zero or below skips the cloud path, and so does turning
		// off the "ba.cloud.lookup" flag, which is on by default.
		height = ActionRecorder.getInt(context, "battery_level");
		if(BaStorageAgent.getBoolean(context, "ba.cloud.lookup", "enabled", true) 
				&& height > 0)
			appHog = loadBatteryHogs(context, height);
		else
			appHog = null;
		
		// An empty cloud result counts as a miss, so the locally measured list is used and ordered
		// by score. A non-empty cloud list is ordered by the extend-time estimate held in uid.
		if( appHog == null || appHog.size() == 0) {
			BatteryInfo info = new BatteryInfo(context);
			appHog = info.getAppDrainList();
			if(appHog != null) {
				appHog = sortHogs(IHogAppSorter.SCORE, appHog);
			}
		}
		else
			appHog = sortHogs(IHogAppSorter.SCLOUD, appHog);
		
		Iterator<AppPowerUsage> iterator;
		String application;
		List<String> apps = ApplicationUtils.getInstalledPackageNames(context);
		// If the installed-package lookup fails, the whole result becomes null and any hogs found
		// are dropped. Otherwise a null hog list becomes an empty one, so callers still get a
		// list.
		if (apps == null) appHog = null;
		else {
			if(appHog == null) {
				appHog = Collections.synchronizedList(new ArrayList<AppPowerUsage>());
			}
			iterator = appHog.iterator();
			while(iterator.hasNext()) {
				application = iterator.next().getPackageName();
				// keep only installed apps that are neither protected nor our own
				if ( ApplicationUtils.isSafePackage(context, application)
					|| apps.contains(application) == false
					|| ApplicationUtils.isMcafeeApp( application ) )
				{
					// isSafePackage counts a null or empty package name as protected, so such
					// entries are removed as well.
					iterator.remove();
				}
			}
		}

		return appHog;
	}

	/**
	 * Returns null when getRunningApps lists nothing. Otherwise it returns a list, possibly empty,
	 * of the entries that cloud data gives a positive energy score and a positive extend-time
	 * estimate. Each kept entry is the same object getRunningApps created, changed in place.
	 */
	private List<AppPowerUsage> loadBatteryHogs(Context context, int level) {
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "getBatteryInfo() is called");
		}
		List<AppPowerUsage> hogApplications;
		List<String> exsitingPkgNames;
		CloudDataStore cloudStore = new CloudDataStore(
				context.getApplicationContext());
		List<AppPowerUsage> appPowerUsages = getRunningApps(context);

		if (appPowerUsages == null || appPowerUsages.size() == 0) {
			hogApplications = null;
		} else { // warning,if RunningApps2(context) return null,
					// "for (AppPowerUsage current : appPowerUsages)" will go wrong.
			hogApplications = Collections
					.synchronizedList(new ArrayList<AppPowerUsage>());
			Iterator<AppPowerUsage> itr;
			exsitingPkgNames = new ArrayList<String>();
			// Keeps the first entry for each package name and removes later repeats, so the pkgs
			// array built next has one slot per distinct package. For example, [a, b, a] becomes
			// [a, b].
			itr = appPowerUsages.iterator();
			while (itr.hasNext()) {
				AppPowerUsage current = itr.next();
				if (exsitingPkgNames != null
						&& exsitingPkgNames.contains(current.getPackageName())) {
					// get only the first item
					itr.remove();
				} else {
					exsitingPkgNames.add(current.getPackageName());
				}

			}

			String[] pkgs = new String[appPowerUsages.size()];
			for (int i = 0; i < appPowerUsages.size(); i++) {
				pkgs[i] = appPowerUsages.get(i).getPackageName();
			}
			// One batched query covers all packages. Packages missing from the result, or whose
			// cloud entry has no package name, are skipped below.
			Map<String, CloudAppInfo> map = cloudStore.queryByPkgNames(pkgs);
			CloudAppInfo cloudData;
			for (AppPowerUsage current : appPowerUsages) {
				cloudData = map.get(current.getPackageName());

				if (cloudData == null || cloudData.getPackageName() == null) {
					continue;
				}
				// Every package that has cloud data is reported to AppTimeExtender, whether or not
				// it ends up in the result.
				AppTimeExtender.getInstance(context).onAppLaunched(
						cloudData.getPackageName());
				if (DebugLog.isLoggable(TAG, Log.DEBUG))
					DebugLog.debug(TAG,
							"meanDelta is:" + cloudData.getEnergyScore());
				if (cloudData.getEnergyScore() > 0) {
					// Remaining time is fetched inside the loop, once for each app with a positive
					// energy score, and is passed with the stored level to the estimate.
					int remainTime = (int) RemainTimeManager.getInstance(
							context).getRemainingTime();

					if (DebugLog.isLoggable(TAG, Log.DEBUG))
						DebugLog.debug(TAG,"remainTime:" + remainTime + ";cloudData.getMeanDelta():"
										+ cloudData.getEnergyScore() + ";level:"
										+ level);
					int extendTime = estimateExtendTime(context, remainTime,
							level, cloudData);
					if (DebugLog.isLoggable(TAG, Log.DEBUG))
						DebugLog.debug(TAG, "extendTime:" + extendTime
								+ ";packagename:" + current.getPackageName());
					if (extendTime > 0) { // saveTime
						// Fields carry cloud values: uid holds the extend-time estimate that the
						// SCLOUD sort reads, cpuTime holds the network score, and lastUsage holds
						// the energy score.
						current.setUid(extendTime);
						current.setCpuTime(cloudData.getNetworkScore());
						current.setLastUsage(cloudData.getEnergyScore());
						hogApplications.add(current);
					}
				}
			}
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "batterySippers is:" + hogApplications);
			}
		}
		return hogApplications;
	}

	/**
	 * Estimates the time gained by stopping one app, or returns -1 when the estimate falls outside
	 * a band set by the level. Example: energy score 5 and CPU score 2 give cloudRate 5 - 1.5 =
	 * 3.5. With network score 2 the high rate is used; if it is 10, vx = 6.5. At level 60 the
	 * estimate is (int)(60 / 65 * 3.5) = 3. With remainTime 3,600,000, remainHour is 60, the limit
	 * is 18, and 3 is kept.
	 */
	private int estimateExtendTime(Context context, long remainTime, int deltaLevel, CloudAppInfo data) {
		int extendTime;
	    // remainTime divided by 60,000. The bands below compare the estimate with fractions of
	    // this value.
	    double remainHour = remainTime / (60.0 * 1000);
	    double cloudRate = data.getEnergyScore() - 0.75 * data.getCpuScore();
	    // Three stored drain rates, picked by network score: below 3 uses the high rate, below 4
	    // the mid rate, and anything else the low rate.
	    double vdHight=ActionRecorder.getDouble(context, "drain_rate_hight");
	    double vdMid=ActionRecorder.getDouble(context, "drain_rate_mid");
	    double vdLow=ActionRecorder.getDouble(context, "drain_rate_low");
	    double vx;
	   if(data.getNetworkScore()<3){
		   vx=vdHight-cloudRate;
		   if(DebugLog.isLoggable("HogApplicationImp",Log.DEBUG)){
			   DebugLog.debug("extendTime", "extendTime1=0;cloudRate="
					   +cloudRate+";vdHight="+vdHight+";vx="+vx+";mean="+data.getEnergyScore()
					   +";cloudData.getRating()="+data.getNetworkScore());
		   }
		   // The int cast truncates toward zero, so any estimate below 1 becomes 0 or less and
		   // fails every band.
		   extendTime = (int) (deltaLevel / (vdHight * vx) * cloudRate);
	   }
	   else if(data.getNetworkScore()<4){
		   vx=vdMid-cloudRate;
		   if(DebugLog.isLoggable("HogApplicationImp",Log.DEBUG)){
			   DebugLog.debug("extendTime", "extendTime2=0;cloudRate="
					   +cloudRate+";vdHight="+vdHight+";vx="+vx+";mean="+data.getEnergyScore()
					   +";cloudData.getRating()="+data.getNetworkScore());
		   }
		   extendTime = (int) (deltaLevel / (vdMid * vx) * cloudRate);
	   }
	   else{
		   vx=vdLow-cloudRate;
		   if(DebugLog.isLoggable("HogApplicationImp",Log.DEBUG)){
			   DebugLog.debug("extendTime", "extendTime3=0;cloudRate="
					   +cloudRate+";vdHight="+vdHight+";vx="+vx+";mean="+data.getEnergyScore()
					   +";cloudData.getRating()="+data.getNetworkScore());
		   }
		   extendTime = (int) (deltaLevel / (vdLow * vx) * cloudRate);
	   }
	    // At level 50 or above the estimate must be at least 2 and at most 30% of remainHour. From
	    // 15 to 49 it must be at least 1 and at most 50%. Below 15 it must be at least 1 and at
	    // most 90%.
	    if(deltaLevel>=50){
	    	if(extendTime>=2&&extendTime<=remainHour*0.3)
	    		;
	    	else
	    		extendTime=-1;
	    	
	    }
	    else if(deltaLevel>=15){
	    	if(extendTime>=1&&extendTime<=remainHour*0.5)
	    		;
	    	else
	    		extendTime=-1;
	    }
	    else{
	    	if(extendTime>=1&&extendTime<=remainHour*0.9)
	    		;
	    	else
	    		extendTime=-1;
	    }
		return extendTime;
	}

	/**
	 * Returns null when no processes are running. Otherwise it makes one entry per unskipped
	 * process, holding only that process's first package name. A package with several processes
	 * therefore appears several times until loadBatteryHogs removes the repeats.
	 */
	private List<AppPowerUsage> getRunningApps(Context context) {
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "getRunningApps() is called");
		}
		List<AppPowerUsage> appPowerSippers = Collections
				.synchronizedList(new ArrayList<AppPowerUsage>());
		List<ActivityManager.RunningAppProcessInfo> processInfo = RunningAppProcesses
				.getInstance(context).getRunningAppProcesses();
		// Builds a log line only and does not affect the result.
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			List<String> pkgNameList = new ArrayList<String>();
			if (processInfo != null && processInfo != null
					&& processInfo.size() > 0) {
				ActivityManager.RunningAppProcessInfo info;
				for (int i = 0; i < processInfo.size(); i++) {
					info = processInfo.get(i);
					if (info.pkgList.length > 0)
						pkgNameList.add(info.pkgList[0]);
				}

			}
			DebugLog.debug(TAG, "pkgNameList is:" + pkgNameList);
		}

		if (processInfo == null || processInfo.size() == 0) {
			appPowerSippers = null;
		} else {
			for (ActivityManager.RunningAppProcessInfo rai : processInfo) {
				// Only pkgList[0] is checked. isSafeProcess reports true for a pid of -1, so such
				// a process is skipped.
				if (ApplicationUtils.isSafeProcess(context, rai.pid, rai.pkgList[0])
					|| ApplicationUtils.isMcafeeApp(rai.pkgList[0]))
				{
					// skip protected processes and our own apps
				} 
				else 
				{
					AppPowerUsage package2AppPowerSipper = new AppPowerUsage();
					
					String pack = rai.pkgList[0];
					if (pack != null) {
						package2AppPowerSipper.setPackageName(pack);
					}
					
					appPowerSippers.add(package2AppPowerSipper);
				}
			}
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "return list is:" + appPowerSippers);
			}
		}
		return appPowerSippers;
	}

	/**
	 * Sorts items in place, largest value first, by the field chosen by rule, and returns the same
	 * list. An unknown rule leaves the order unchanged. Each comparator returns 1 when the first
	 * value is smaller: scores 3 and 7 give 3 - 7 < 0, so 1, which puts 7 before 3.
	 */
	private List<AppPowerUsage> sortHogs(int rule, List<AppPowerUsage> items) {
		if (rule == IHogAppSorter.SUSGNMT) {

			Collections.sort(items, new Comparator<AppPowerUsage>() {
				@Override
				public int compare(AppPowerUsage arg0, AppPowerUsage arg1) {
					return (arg0.getCpuPercent() - arg1.getCpuPercent() < 0 ? 1
							: (arg0.getCpuPercent() - arg1.getCpuPercent() > 0 ? -1 : 0));
				}
			});
		} else if (rule == IHogAppSorter.SCORE) 
		{
			Collections.sort(items, new Comparator<AppPowerUsage>() {
				@Override
				public int compare(AppPowerUsage arg0, AppPowerUsage arg1) {
					return (arg0.getScore() - arg1.getScore() < 0 ? 1
							: (arg0.getScore() - arg1.getScore() > 0 ? -1 : 0));
				}
			});
		}
		else if (rule == IHogAppSorter.STASK) 
		{
			Collections.sort(items, new Comparator<AppPowerUsage>() {
				@Override
				public int compare(AppPowerUsage arg0, AppPowerUsage arg1) {
					return (arg0.getCpuTime() - arg1.getCpuTime() < 0 ? 1
							: (arg0.getCpuTime() - arg1.getCpuTime() > 0 ? -1:0));
				}
			});
		} 
		else if (rule == IHogAppSorter.SCLOUD) 
		{
			Collections.sort(items, new Comparator<AppPowerUsage>() {
				@Override
				public int compare(AppPowerUsage arg0, AppPowerUsage arg1) {
					// On the cloud path uid holds the extend-time estimate set in loadBatteryHogs.
					return (arg0.getUid() - arg1.getUid() < 0 ? 1
							: (arg0.getUid() - arg1.getUid() > 0 ? -1:0));
				}
			});
		}
		return items;
	}

	private static final String TAG = "HogApplicationImp";
	// sort rule numbers, each sorting descending by one field
	private interface IHogAppSorter {
		public static int SCORE = 1;
		public static int SUSGNMT = 2;
		public static int STASK = 3;
		public static int SCLOUD = 4;
	}
}
