/*
 * Builds per-app mobile data usage reports for a date range, from daily rows in the local database
 * before API 24 and from the platform's NetworkStatsManager summary for the active data
 * subscription on API 24 and later. On the database path, loadReporter groups rows into mCacheMap
 * by date and package. The public methods then sum the rows whose date falls in range, derive a
 * System entry from the stored Total row, and fold packages that are no longer installed with the
 * INTERNET permission into an Uninstalled Apps entry. On the platform path, each stats bucket is
 * mapped to a key from its uid, user and profile, then accumulateBucket or an inline filter adds
 * its bytes. computePercents and its inline equivalents turn byte counts into shares of the
 * entry's own total and of the grand total.
 */
package com.zenrivio.data.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.data.db.BeanDataUsed;
import com.zenrivio.data.db.DataUsageDao;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.Reflect;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code DataUsageReporter} accumulates mobile data usage per application, read from the local
 * database before API 24 and from {@link NetworkStatsManager} afterwards.
 */
public class DataUsageReporter implements Serializable {
    private static final long serialVersionUID = -5304732888437163105L;
    private static final String TAG = "DataUsageReporter";

    /**
     * Keyed by the date string of each stored row, then by package name. The LinkedHashMap keeps
     * dates in the order the DAO returned them. Only the database path reads this map, and it is
     * filled once, by the constructor.
     */
    private LinkedHashMap<String, Map<String,AppUsageInfo>> mCacheMap = new LinkedHashMap<String, Map<String,AppUsageInfo>>();

    /**
     * Uids at or below -2000 are treated as reserved. accumulateBucket uses this to skip the
     * package-name lookup for them.
     */
    public static boolean isReservedUid(int uid) {
        return (uid <= -2000);
    }

    /**
     * Reads every stored row in the date range through DataUsageDao and wraps the rows in a new
     * reporter. Each call queries the database again, so both public methods rebuild the cache on
     * every use.
     */
    private static DataUsageReporter loadReporter(Context context, String startDate,
            String endDate) throws IllegalAccessException, InstantiationException {
        DataUsageDao dao = new DataUsageDao(context);
        ArrayList<BeanDataUsed> list = dao.queryByDateRange(startDate, endDate);
        DataUsageReporter reporter = new DataUsageReporter(context, list);
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
        	DebugLog.debug(TAG, Thread.currentThread().getName() + " DataUsageReporter prepare");
        }

        return reporter;
    }

    /**
     * Groups the rows by date, creating each inner map the first time its date appears. If the
     * same package appears twice for one date, the later row replaces the earlier one, because put
     * overwrites by package name.
     */
    private DataUsageReporter(Context context, ArrayList<BeanDataUsed> list) {
        for (BeanDataUsed beanDataUsed: list) {
            String date = beanDataUsed.getUseDate();
            Map<String, AppUsageInfo> uMap = mCacheMap.get(date);
            if (uMap == null) {
                uMap = new HashMap<String, AppUsageInfo>();
                mCacheMap.put(date, uMap);
            }

            AppUsageInfo usageInfo = toUsageInfo(beanDataUsed);
            uMap.put(usageInfo.pkgName, usageInfo);
        }
    }

    /**
     * Lists installed packages, including those flagged by GET_UNINSTALLED_PACKAGES, that
     * DataManagerUtils reports as holding the INTERNET permission. Each returned entry carries
     * only its package name, and getUsageForAll uses the list purely for name matching.
     */
    private static List<AppUsageInfo> getInternetPackages(Context context) {
        List<AppUsageInfo> packageinfos = new ArrayList<AppUsageInfo>();
        List<PackageInfo> internalPackages = context.getPackageManager().
                getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pi : internalPackages) {
            if (DataManagerUtils.hasPermission(context, Manifest.permission.INTERNET, pi.packageName)) {
                AppUsageInfo item = new AppUsageInfo();
                item.pkgName = pi.packageName;
                packageinfos.add(item);
            }
        }

        return packageinfos;
    }

    /**
     * Copies one stored row into an AppUsageInfo. The total is the received plus transmitted
     * bytes, not background plus foreground. For example, rx 300 and tx 100 give a total of 400
     * whatever the fg/bg split is.
     */
    private AppUsageInfo toUsageInfo(BeanDataUsed beanDataUsed) {
        AppUsageInfo ai = new AppUsageInfo();
        ai.pkgName = beanDataUsed.getPkgName();
        ai.bgUsage = beanDataUsed.getMobiBg();
        ai.fgUsage = beanDataUsed.getMobiFg();
        ai.downLinkUsage = beanDataUsed.getMobiRx();
        ai.upLinkUsage = beanDataUsed.getMobiTx();
        ai.totalUsage = ai.downLinkUsage + ai.upLinkUsage;
        return ai;
    }

	/**
	 * Returns one entry per package plus synthetic System, Uninstalled Apps (and Tethering on API
	 * 24+) entries for the range. The result is never null. On API 24+ it is empty when no
	 * subscriber id is found, and it may hold partly filled entries when an exception stops the
	 * loop.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    public static List<AppUsageInfo> getUsageForAll(Context context, String startDate,
            String endDate) throws IllegalAccessException, InstantiationException {

		ArrayList<AppUsageInfo> result = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            DataUsageReporter reporter = loadReporter(context, startDate, endDate);
            HashMap<String, AppUsageInfo> totalDataInfoMap = new HashMap<String, AppUsageInfo>();
            for (String date: reporter.mCacheMap.keySet()) {
                // Dates are compared as strings, so the range test orders correctly only when
                // every date uses the same zero-padded fixed-width form, such as the yyyy-MM-dd
                // form that the API 24+ branch parses.
                boolean gte = (date.compareTo(startDate) >= 0);
                boolean lte = (date.compareTo(endDate)<=0);
                if (gte && lte) {
                    Map<String, AppUsageInfo> uMap = reporter.mCacheMap.get(date);
                    for (String pkgName: uMap.keySet()) {
                        AppUsageInfo beanDataUsed = uMap.get(pkgName);
                        AppUsageInfo ai = totalDataInfoMap.get(pkgName);
                        if (ai == null) {
                            ai = new AppUsageInfo();
                            ai.pkgName = beanDataUsed.pkgName;
                            totalDataInfoMap.put(pkgName, ai);
                        }
                        addUsage(ai, beanDataUsed);
                    }
                }
            }

            // The stored Total row is taken out so it is not listed as an app and serves only as
            // the denominator. If it is missing, the total stays zero and computePercents leaves
            // totalPercent untouched for every entry.
            AppUsageInfo total = totalDataInfoMap.remove("Total");
            if (total == null) {
                total = new AppUsageInfo();
                total.pkgName = "Total";
            }

            // System starts as the grand total and has each app's usage subtracted from it, so it
            // holds whatever the stored total does not attribute to a package. For example, a
            // total of 1000 with apps of 300 and 200 leaves 500 for System.
            AppUsageInfo system = total.copy();
            system.pkgName = "System";

            for (AppUsageInfo ai: totalDataInfoMap.values()) {
                computePercents(ai, total);
                subtractUsage(system, ai);
            }
            computePercents(system, total);
            // show all system data consumption as BG data
            system.fgUsage = 0;
            system.fgPercent = 0;
            // Background usage is reset to the full up plus down bytes after computePercents has
            // already run, so bgPercent is forced to 1 and fgPercent to 0 directly.
            system.bgUsage = system.upLinkUsage + system.downLinkUsage;
            system.bgPercent = 1;

            Collection<AppUsageInfo> collection = totalDataInfoMap.values();
            result = new ArrayList<AppUsageInfo>(collection);
            // A shallow copy of the app entries, taken before System is appended. The uninstalled
            // scan walks this copy while removing from result, which avoids modifying the list
            // being iterated. It also means System is never merged into Uninstalled Apps.
            ArrayList<AppUsageInfo> appList = (ArrayList<AppUsageInfo>) result.clone();
            if (system.totalUsage > 0) {
                result.add(system);
            }
			
			// usage of apps that are no longer installed is merged into one entry
			List<AppUsageInfo> internalPackages = getInternetPackages(context);
			AppUsageInfo otherInfo = new AppUsageInfo();
			otherInfo.pkgName = "Uninstalled Apps";
			boolean found = false;
			for (AppUsageInfo ai: appList) {
				// Reset for every app. A package counts as installed only when its name exactly
				// equals one returned by getInternetPackages.
				found = false;
				for (AppUsageInfo bean : internalPackages) {
					if (bean.pkgName.equals(ai.pkgName)) {
						found = true;
						break;
					}
				}
				if (!found) {
					// The app's usage moves into otherInfo. Its percent fields were computed
					// against the app's own total, so they are not summed; otherInfo's percents
					// are recomputed below from the summed bytes.
					result.remove(ai);
					otherInfo.totalUsage += ai.totalUsage;
					otherInfo.upLinkUsage += ai.upLinkUsage;
					otherInfo.downLinkUsage += ai.downLinkUsage;
					otherInfo.fgUsage += ai.fgUsage;
					otherInfo.bgUsage += ai.bgUsage;
				}
			}
			
			// The merged entry is listed only when it carries some usage, mirroring the System
			// check above.
			if (otherInfo.totalUsage > 0) {
				computePercents(otherInfo, total);
				result.add(otherInfo);
			}

            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
	            DebugLog.debug(TAG, Thread.currentThread().getName() + " DataUsageReporter getUsageForAll, result.size is " + result.size());
	            for (AppUsageInfo ai: result) {
		            DebugLog.debug(TAG,ai.toString());
	            }
            }

        } else {
			NetworkStatsManager networkStatsManager;
			SubscriptionManager subscriptionManager;
			SubscriptionInfo subInfo;
	
			result = new ArrayList<AppUsageInfo>();
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "getUsageForAll() is called,startDay is:" + startDate
						+ ",endDay is:" + endDate);
			}
	
			networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
	
	    		// Resolves the subscription whose subscriber id selects the mobile stats. The
	    		// default data subscription is tried first, then the first active subscription.
	    		subscriptionManager = SubscriptionManager.from(context);
	    		subInfo = subscriptionManager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
	    		if(DebugLog.isLoggable(TAG, Log.DEBUG)){
	    			DebugLog.debug(TAG, "first get subscription info, subInfo is:" 
	    					+subInfo);
	    		}
	    		if(subInfo == null){
	    			List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();//default get first network
	    			if(subscriptionInfoList != null && subscriptionInfoList.size() > 0){
	    				subInfo = subscriptionInfoList.get(0);
	    				if(DebugLog.isLoggable(TAG, Log.DEBUG)){
	    					DebugLog.debug(TAG, "second get subscription info, subInfo is:" 
	    							+subInfo);
	    				}
	    			}
	    		}
			
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "subInfo is:" + subInfo);
			}
	
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// With no subscription found, the subscriber id comes from the default
			// TelephonyManager instead. A null or blank id skips the query and leaves result
			// empty.
			String subscriberId = (subInfo != null)
					? telephonyManager.createForSubscriptionId(subInfo.getSubscriptionId()).getSubscriberId()
					: telephonyManager.getSubscriberId();
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "subscriberId is:" + subscriberId);
			}
			if (subscriberId != null && subscriberId.trim().length() != 0) {
				NetworkStats networkStatsSummary = null;
				long maxUsage = 0;
				long total = 0;
				// Every failure inside this block, including a date that does not parse as
				// yyyy-MM-dd, is caught below and logged. result keeps any entries already
				// accumulated, possibly without percents, and the finally block closes the
				// summary.
				try {
					int uid;
					Object userIdObj;
					DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date date_start = simpleDateFormat.parse(startDate);
					Date date_end  = simpleDateFormat.parse(endDate);
	
					long startTime = date_start.getTime();
					Calendar endDay = Calendar.getInstance();
					endDay.setTime(date_end);
					endDay.add(Calendar.DAY_OF_MONTH, 1);
	
					 // The end date is parsed as local midnight; the next local midnight minus one
					 // millisecond makes the query cover the whole end day. For example, an end of
					 // 2-Jan 00:00 gives an upper bound of 2-Jan 23:59:59.999.
					 networkStatsSummary = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE,
							 subscriberId, startTime, (endDay.getTimeInMillis() - 1));
	
					UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
					// The current user's profiles, fetched through the Reflect helper. App buckets
					// whose user is not among them are either skipped or counted as removed-user
					// usage.
					List<UserHandle> profiles = (List<UserHandle>) Reflect.invokeDeclared(UserManager.class, "getUserProfiles", new Class<?>[0], userManager, null);
					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					    DebugLog.debug(TAG, "profiles is:" + profiles);
					}
	
					SparseArray<AppUsageInfo> usagePerUid = new SparseArray<AppUsageInfo>();
					PackageManager pm = context.getPackageManager();
	
					NetworkStats.Bucket bucket = new NetworkStats.Bucket();
					while (networkStatsSummary.hasNextBucket()) {
						networkStatsSummary.getNextBucket(bucket);
						uid = bucket.getUid();
						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "loopUid is:" + uid + ",rx is:" + bucket.getRxBytes() + ",tx is:"
									+ bucket.getTxBytes()+",state is:" + bucket.getState());
						}
						
						// Splits the bucket uid into its user id via UserHandle.getUserId. That
						// user id is later wrapped in a UserHandle to check profile membership,
						// and isApp decides which branch of the mapping applies.
						userIdObj = Reflect.invokeStatic(UserHandle.class, "getUserId", new Class<?>[]{int.class}, new Object[]{uid});
						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "userIdObj is:" + userIdObj);
						}
						int newUid = (int)userIdObj;
						Object isAppObj = Reflect.invokeStatic(UserHandle.class, "isApp", new Class<?>[]{int.class}, new Object[]{uid});
						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "isAppObj is:" + isAppObj);
						}
						// key under which this bucket is accumulated
						int collapseKey = uid;
						if ((Boolean) isAppObj) {
							UserHandle userHandle  = Reflect.newInstance(UserHandle.class, new Class<?>[] {int.class}, newUid);
							if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
								DebugLog.debug(TAG, "userHandle is:" + userHandle);
							}
							boolean profilesContainUser = profiles.contains(userHandle);
							if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
								DebugLog.debug(TAG, "profilesContainUser is:" + profilesContainUser);
							}
							// For an app uid in a user outside this user's profiles: if
							// getUserInfo returns null the user no longer exists, and its usage is
							// folded into the -4 Uninstalled Apps entry. Otherwise the user still
							// exists, and the bucket is skipped entirely, so it is not added to
							// total either.
							if (!profilesContainUser) {
								Object userInfoObj = Reflect.invokeDeclared(UserManager.class, "getUserInfo", new Class<?>[] {int.class}, userManager, new Object[]{newUid});
								if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
									DebugLog.debug(TAG, "userInfoObj is:" + userInfoObj);
								}
	
								if (userInfoObj == null) {
									collapseKey = -4;
								} else {
									continue;
								}
							}
						} else {
							// removed (-4) and tethering (-5) keep their own entries, other uids count as system
							if ((uid != -4) && (uid != -5)) {
								collapseKey = Process.SYSTEM_UID;
							}
						}
	
						// Category 2 marks entries produced on this path. The returned entry has
						// already been added to result the first time its key appeared, so later
						// buckets update that same object in place.
						AppUsageInfo usageInfo = accumulateBucket(collapseKey, usagePerUid, bucket, 2, result, pm);
						maxUsage = Math.max(maxUsage, usageInfo.totalUsage);
						// The grand total counts every bucket that was not skipped, including
						// System, removed and tethering buckets. totalPercent is therefore the
						// share of all mobile traffic seen for this user's profiles.
						total += bucket.getRxBytes() + bucket.getTxBytes();
						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "loopUid is:" + uid + ",pkgName is:" + usageInfo.pkgName);
						}
					}
	
					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
						DebugLog.debug(TAG, "total is:" + total);
					}
	
					// Per-entry shares are computed in double and then narrowed to float. An entry
					// with zero usage keeps its percent fields unchanged, as does every entry when
					// total is zero.
					for (int i = 0; i < result.size(); i++) {
						AppUsageInfo ai = result.get(i);
						if (ai.totalUsage > 0) {
							ai.bgPercent = (float) (((double) ai.bgUsage) / ((double) ai.totalUsage));
							ai.downLinkPercent = (float) (((double) ai.downLinkUsage) / ((double) ai.totalUsage));
							ai.fgPercent = (float) (((double) ai.fgUsage) / ((double) ai.totalUsage));
							ai.upLinkPercent = (float) (((double) ai.upLinkUsage) / ((double) ai.totalUsage));
						}
						if (total > 0) {
							ai.totalPercent = (float) (((double) ai.totalUsage) / ((double) total));
						}
					}
	
					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
						DebugLog.debug(TAG, "items is:" + result);
					}
				} catch (Exception e) {
					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
						DebugLog.error(TAG, "get network usage failed,exception is:", e);
					}
				} finally {
					if (networkStatsSummary != null) {
						networkStatsSummary.close();
					}
				}
			} else {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "subscriberId is:" + subscriberId + ",return empty list");
				}
			}
        }

        return result;
    }

	@TargetApi(Build.VERSION_CODES.M)
    private static AppUsageInfo accumulateBucket(int collapseKey,
			SparseArray<AppUsageInfo> accumulate, NetworkStats.Bucket bucket,
			int category, ArrayList<AppUsageInfo> items, PackageManager pm) {
		int uid = bucket.getUid();
		AppUsageInfo appUsageInfo = accumulate.get(collapseKey);
		if (appUsageInfo == null) {
			appUsageInfo = new AppUsageInfo(collapseKey);
			appUsageInfo.category = category;
			// The synthetic keys get fixed names. Any other key is looked up as a uid, and the
			// first package sharing that uid names the entry. Reserved uids (-2000 and below) are
			// not looked up.
			if (collapseKey == Process.SYSTEM_UID) {
				appUsageInfo.pkgName = "System";
			} else if (collapseKey == -4) {
				appUsageInfo.pkgName = "Uninstalled Apps";
			} else if (collapseKey == -5) {
				appUsageInfo.pkgName = "Tethering";
			} else {
				if (!isReservedUid(collapseKey)) {
					String[] packages = pm
							.getPackagesForUid(collapseKey);
					if (packages != null && packages.length > 0) {
						appUsageInfo.pkgName = packages[0];
					}
				}
			}
			if (appUsageInfo.pkgName == null
					|| appUsageInfo.pkgName.trim().length() == 0) {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "can not find pkg name for collapseKey "
							+ collapseKey);
				}
				// When no name is found, the entry is named after the bucket's raw uid, not the
				// collapse key. The two are equal here because only system, removed and tethering
				// buckets get a different key, and each of those has a fixed name.
				appUsageInfo.pkgName = String.valueOf(uid);
			}

			items.add(appUsageInfo);
			// Stored under the entry's key field. The lookup above uses collapseKey, so the two
			// must match or each bucket would create a fresh entry.
			accumulate.put(appUsageInfo.key, appUsageInfo);
		}

		appUsageInfo.addUid(uid);

		// Only STATE_DEFAULT counts as background and STATE_FOREGROUND as foreground. Buckets in
		// any other state add to the totals alone, so bg plus fg can be less than the total. For
		// example, a foreground bucket with rx 700 and tx 300 adds 1000 to fg, 700 down, 300 up
		// and 1000 to the total.
		int state = bucket.getState();
		if (state == NetworkStats.Bucket.STATE_DEFAULT) {
			appUsageInfo.bgUsage = appUsageInfo.bgUsage + bucket.getRxBytes()
					+ bucket.getTxBytes();
		} else if (state == NetworkStats.Bucket.STATE_FOREGROUND) {
			appUsageInfo.fgUsage += bucket.getRxBytes() + bucket.getTxBytes();
		}

		appUsageInfo.downLinkUsage += bucket.getRxBytes();
		appUsageInfo.upLinkUsage += bucket.getTxBytes();
		appUsageInfo.totalUsage += bucket.getRxBytes() + bucket.getTxBytes();

		return appUsageInfo;
	}

    /**
     * Fills the fg, bg, down and up shares as fractions of the entry's own total, and totalPercent
     * as a fraction of the given total. For example, bg 250 of a total of 1000 gives 0.25. Zero
     * totals leave the matching fields as they were, avoiding division by zero.
     */
    private static void computePercents(AppUsageInfo ai, AppUsageInfo total) {
        // compute the percents
        if (ai.totalUsage > 0) {
            ai.bgPercent = (float)ai.bgUsage / (float)ai.totalUsage;
            ai.downLinkPercent = (float)ai.downLinkUsage / (float)ai.totalUsage;
            ai.fgPercent = (float)ai.fgUsage / (float)ai.totalUsage;
            ai.upLinkPercent = (float)ai.upLinkUsage / (float)ai.totalUsage;
        }
        if (total.totalUsage > 0) {
            ai.totalPercent = (float)ai.totalUsage / total.totalUsage;
        }
    }

    /**
     * Adds the five byte counters of ai2 into ai1. The name and percent fields are left alone, so
     * percents must be recomputed afterwards.
     */
    private static void addUsage(AppUsageInfo ai1, AppUsageInfo ai2) {
        ai1.bgUsage = ai1.bgUsage + ai2.bgUsage;
        ai1.fgUsage = ai1.fgUsage + ai2.fgUsage;
        ai1.downLinkUsage = ai1.downLinkUsage + ai2.downLinkUsage;
        ai1.upLinkUsage = ai1.upLinkUsage + ai2.upLinkUsage;
        ai1.totalUsage = ai1.totalUsage + ai2.totalUsage;
    }

    /**
     * Field-wise inverse of addUsage. The results can go negative if ai2 holds more than ai1,
     * which getUsageForAll does not check when it derives System.
     */
    private static void subtractUsage(AppUsageInfo ai1, AppUsageInfo ai2) {
        ai1.bgUsage = ai1.bgUsage - ai2.bgUsage;
        ai1.fgUsage = ai1.fgUsage - ai2.fgUsage;
        ai1.downLinkUsage = ai1.downLinkUsage - ai2.downLinkUsage;
        ai1.upLinkUsage = ai1.upLinkUsage - ai2.upLinkUsage;
        ai1.totalUsage = ai1.totalUsage - ai2.totalUsage;
    }

    /**
     * Returns usage for one package name, or for the synthetic names System, Uninstalled Apps and
     * Total on API 24+. It returns an entry with zeroed usage rather than null when nothing
     * matches, when the name is blank on API 24+, or when a lookup fails.
     */
    public static AppUsageInfo getUsageForApp(Context context,String pkgName,String startDate,String endDate)
			throws IllegalAccessException, InstantiationException {

		NetworkStatsManager networkStatsManager;
		SubscriptionManager subscriptionManager;
		SubscriptionInfo subInfo;
		AppUsageInfo usageInfo = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			// System and Uninstalled Apps only exist after the full aggregation, so they are
			// computed through getUsageForAll and picked out of its result.
			if (("System".equals(pkgName)) || ("Uninstalled Apps".equals(pkgName))) {
				usageInfo = findAppUsage(context, pkgName, startDate, endDate);
			} else {
				DataUsageReporter reporter = loadReporter(context, startDate, endDate);

				// Sums this package's rows and the stored Total rows over in-range dates
				// separately. The package total is the denominator for totalPercent, and a date
				// with no row for either simply adds nothing.
				usageInfo = new AppUsageInfo();
				usageInfo.pkgName = pkgName;
				AppUsageInfo totalInfo = new AppUsageInfo();
				totalInfo.pkgName = "Total";

				for (String date: reporter.mCacheMap.keySet()) {
					boolean gte = (date.compareTo(startDate) >= 0);
					boolean lte = (date.compareTo(endDate)<=0);
					if (gte && lte) {
						Map<String, AppUsageInfo> uMap = reporter.mCacheMap.get(date);
						AppUsageInfo beanDataUsed = uMap.get(pkgName);
						AppUsageInfo total = uMap.get("Total");
						if (beanDataUsed != null) {
							addUsage(usageInfo, beanDataUsed);
						}
						if (total != null) {
							addUsage(totalInfo, total);
						}
					}
				}
				computePercents(usageInfo, totalInfo);
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, Thread.currentThread().getName() + " DataUsageReporter getUsageForApp, AppUsageInfo is " + usageInfo);
				}
			}
		} else {
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "getUsageForApp() is called,pkgName is:" + pkgName + ",startDay is:"
						+ startDate + ",endDay is:" + endDate);
			}

			usageInfo = new AppUsageInfo();
			usageInfo.pkgName = pkgName;
			// A null or blank name returns before any system service is queried.
			if (pkgName == null || pkgName.trim().length() == 0) {
				return usageInfo;
			}

			networkStatsManager = (NetworkStatsManager) context
					.getSystemService(Context.NETWORK_STATS_SERVICE);
	    		subscriptionManager = SubscriptionManager.from(context);
	    		subInfo = subscriptionManager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
	    		if(DebugLog.isLoggable(TAG, Log.DEBUG)){
	    			DebugLog.debug(TAG, "first get subscription info, subInfo is:" 
	    					+subInfo);
	    		}
	    		if(subInfo == null){
	    			List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();//default get first network
	    			if(subscriptionInfoList != null && subscriptionInfoList.size() > 0){
	    				subInfo = subscriptionInfoList.get(0);
	    				if(DebugLog.isLoggable(TAG, Log.DEBUG)){
	    					DebugLog.debug(TAG, "second get subscription info, subInfo is:" 
	    							+subInfo);
	    				}
	    			}
	    		}
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "subInfo is:" + subInfo);
			}

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String subscriberId = (subInfo != null)
					? telephonyManager.createForSubscriptionId(subInfo.getSubscriptionId()).getSubscriberId()
					: telephonyManager.getSubscriberId();
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "subscriberId is:" + subscriberId);
			}
			if (subscriberId != null && subscriberId.trim().length() != 0) {
				NetworkStats networkStatsSummary = null;
				try {
					DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date date_start = simpleDateFormat.parse(startDate);
					Date date_end  = simpleDateFormat.parse(endDate);

					long startTime = date_start.getTime();
					Calendar endDay = Calendar.getInstance();
					endDay.setTime(date_end);
					endDay.add(Calendar.DAY_OF_MONTH, 1);

					PackageManager packageManager = context.getPackageManager();
					// -1 matches every bucket, which is how Total is served. SYSTEM_UID matches
					// the same non-app buckets that getUsageForAll folds into System. A real
					// package uses its uid for the calling user; getPackageUid throws when the
					// package is missing, and the catch below then returns the empty entry.
					int myUid = -1;
					if ("System".equals(pkgName)) {
						myUid = Process.SYSTEM_UID;
					} else if ("Uninstalled Apps".equals(pkgName)) {
						myUid = -4;
					} else if ("Total".equals(pkgName)) {
						myUid = -1;
					} else {
						myUid = packageManager.getPackageUid(pkgName,0);
					}

					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
						DebugLog.debug(TAG, "pkgName is:" + pkgName + ",uid is:" + myUid);
					}

					 networkStatsSummary = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE,
							 subscriberId, startTime, (endDay.getTimeInMillis() - 1));

					UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
					List<UserHandle> profiles = (List<UserHandle>) Reflect.invokeDeclared(UserManager.class, "getUserProfiles", new Class<?>[0], userManager, null);
					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					    DebugLog.debug(TAG, "profiles is:" + profiles);
					}

					SparseArray<AppUsageInfo> usagePerUid = new SparseArray<AppUsageInfo>();
					NetworkStats.Bucket bucket = new NetworkStats.Bucket();
					long total = 0;
					while (networkStatsSummary.hasNextBucket()) {
						networkStatsSummary.getNextBucket(bucket);
						int uid = bucket.getUid();
						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "uid is:" + uid + ",rx is:" + bucket.getRxBytes() + ",tx is:"
									+ bucket.getTxBytes()+ ",state is:" + bucket.getState());
						}
						Object userIdObj = Reflect.invokeStatic(UserHandle.class, "getUserId", new Class<?>[]{int.class}, new Object[]{uid}); //  UserHandle.getUserId(uid)

						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "userIdObj is:" + userIdObj);
						}
						int  newUid = (int) userIdObj;
						Object isAppObj = Reflect.invokeStatic(UserHandle.class, "isApp", new Class<?>[]{int.class}, new Object[]{uid}); // UserHandle.isApp(uid)
						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "isAppObj is:" + isAppObj);
						}
						// non-app uids other than removed (-4) and tethering (-5) count as system usage
						boolean isSystemUid;
						// Uses the same user and profile filtering as getUsageForAll. Buckets of
						// other live users are skipped, and are also left out of the grand total.
						if ((Boolean) isAppObj) {
							UserHandle userHandle  = Reflect.newInstance(UserHandle.class, new Class<?>[] {int.class}, newUid);
							if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
								DebugLog.debug(TAG, "userHandle is:" + userHandle);
							}
							boolean profilesContainUser = profiles.contains(userHandle);
							if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
								DebugLog.debug(TAG, "profilesContainUser is:" + profilesContainUser);
							}
							if (!profilesContainUser) {
								Object userInfoObj = Reflect.invokeDeclared(UserManager.class, "getUserInfo",
										new Class<?>[] {int.class}, userManager, new Object[]{newUid});
								if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
									DebugLog.debug(TAG, "userInfoObj is:" + userInfoObj);
								}
								if (userInfoObj != null) {
									continue;
								}
							}
							isSystemUid = false;
						} else {
							isSystemUid = (uid != -4 && uid != -5);
						}

						// Outside Total and System, only buckets whose raw uid equals myUid are
						// counted. For Uninstalled Apps that is uid -4 alone; app uids of removed
						// users, which getUsageForAll folds into the same entry, are not counted
						// here.
						if ((myUid == -1)
								|| ((myUid == Process.SYSTEM_UID && isSystemUid)
								|| uid == myUid)) {
							usageInfo.category = 2;
							usageInfo.addUid(uid);
							int state = bucket.getState();
							if (state == NetworkStats.Bucket.STATE_DEFAULT) {
								usageInfo.bgUsage = usageInfo.bgUsage + bucket.getRxBytes() + bucket.getTxBytes();
							} else if (state == NetworkStats.Bucket.STATE_FOREGROUND) {
								usageInfo.fgUsage += bucket.getRxBytes() + bucket.getTxBytes();
							}

							usageInfo.downLinkUsage += bucket.getRxBytes();
							usageInfo.upLinkUsage += bucket.getTxBytes();
							usageInfo.totalUsage += bucket.getRxBytes() + bucket.getTxBytes();
						}

						// The grand total includes every non-skipped bucket, whether or not it
						// matched, so totalPercent is this entry's share of all of this user's
						// mobile traffic.
						total += bucket.getRxBytes() + bucket.getTxBytes();

						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debug(TAG, "loopUid is:"+ uid);
						}
					}

					// compute the percents
					if (usageInfo.totalUsage > 0) {
						usageInfo.bgPercent = (float) (((double) usageInfo.bgUsage) / ((double) usageInfo.totalUsage));
						usageInfo.downLinkPercent = (float) (((double) usageInfo.downLinkUsage) / ((double) usageInfo.totalUsage));
						usageInfo.fgPercent = (float) (((double) usageInfo.fgUsage) / ((double) usageInfo.totalUsage));
						usageInfo.upLinkPercent = (float) (((double) usageInfo.upLinkUsage) / ((double) usageInfo.totalUsage));
					}
					if (total > 0) {
						usageInfo.totalPercent = (float) (((double) usageInfo.totalUsage) / ((double) total));
					}

					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
						DebugLog.debug(TAG, "return usageInfo is:" + usageInfo);
					}
				}  catch (Exception e) {
					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
						DebugLog.error(TAG, "get network usage failed,exception is:", e);
					}
				} finally {
					if (networkStatsSummary != null) {
						networkStatsSummary.close();
					}
				}
			} else {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "subscriberId is:" + subscriberId + ",return empty list");
				}
			}
		}

		return usageInfo;
    }

    /**
     * Runs the full getUsageForAll aggregation and picks the entry with the requested name. If
     * several entries share the name the last one wins, and if none does, an entry with only the
     * name set is returned.
     */
    private static AppUsageInfo findAppUsage(Context context, String pkgName, String startDate,
            String endDate) throws IllegalAccessException, InstantiationException {
        List<AppUsageInfo> list = DataUsageReporter.getUsageForAll(context, startDate, endDate);
        AppUsageInfo result = new AppUsageInfo();
        result.pkgName = pkgName;
        for (AppUsageInfo ai : list) {
            if (pkgName.equals(ai.pkgName)) {
                result = ai;
            }
        }

        return result;
    }
}
