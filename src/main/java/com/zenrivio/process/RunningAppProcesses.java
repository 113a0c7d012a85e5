/*
 * Builds a list of RunningAppProcessInfo records for running app processes and picks the source by
 * Android version: started services plus installed-app data on N and later, the output of the ps
 * command on LOLLIPOP_MR1 through M, and ActivityManager.getRunningAppProcesses() before that. The
 * first two paths create the records themselves, filling in pid, process name, package, uid and an
 * importance taken from started services, with IMPORTANCE_BACKGROUND where none applies. One
 * instance is kept per process and holds the application context it was first created with.
 */
package com.zenrivio.process;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunningAppProcesses {
	private static RunningAppProcesses instance;
	Context context;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; the context passed on
	 * later calls is ignored.
	 */
	public static synchronized RunningAppProcesses getInstance(final Context context) {
		if (instance == null)
			instance = new RunningAppProcesses(context);
		return instance;
	}
	
	private RunningAppProcesses(final Context context) {
		super();
		this.context = context.getApplicationContext();
	}
	
	public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
		List<ActivityManager.RunningAppProcessInfo> running = null;
		
		// The thresholds are inclusive: SDK 24 and up use services, SDK 22 and 23 read ps, and
		// anything lower asks ActivityManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			running = getKillableAppProcesses();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			running = getProcessesFromPs(context);
		} else {
		    final ActivityManager activityManager =
		        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    if (activityManager != null) {
		        running = activityManager.getRunningAppProcesses();
		    }
		}
		// The oldest branch leaves running null when there is no ActivityManager or it returns
		// null; callers get an empty list instead, so the result is never null.
		if (running == null) return Collections.emptyList();
		return running;
	}
	
	private List<ActivityManager.RunningAppProcessInfo> getKillableAppProcesses() {
        List<ActivityManager.RunningAppProcessInfo> pros = new LinkedList<ActivityManager.RunningAppProcessInfo>();
        
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 400 running services are returned. Only started services with a nonzero pid
        // count, and two maps keyed by package collect the most important level seen and every pid
        // its services run in.
        List<ActivityManager.RunningServiceInfo> ress = am.getRunningServices(400);
        Map<String,Integer> importances = new HashMap<String,Integer>();
        Map<String,Set<Integer> > packagePids = new HashMap<String,Set<Integer> >();
        for (ActivityManager.RunningServiceInfo i : ress) {
        	DebugLog.debug("running_app", "getPotentialKillableApps RunningServiceInfo i ="+i
	            +";i.pid="+i.pid
	            +";i.started="+i.started
	            +";i.service.getPackageName()="+i.service.getPackageName());
        	if (!i.started) continue;
        	if (i.pid == 0) continue;
        	
        	// foreground, system and persistent services rank above ordinary started services
        	int importance;
        	if ((i.flags & (ActivityManager.RunningServiceInfo.FLAG_FOREGROUND
		        |ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS
		        |ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS)) != 0) {
        		importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        	} else {
        		importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        	}
        	
        	Integer im = importances.get(i.service.getPackageName());
        	// Lower importance values are more important, so the smallest wins: a package with one
        	// foreground service (100) and one plain started service (300) keeps 100.
        	if(im == null || importance < im) {
        		importances.put(i.service.getPackageName(), importance);
        	}
        	// Pids are kept in a set, so several services in one process still give a single
        	// record later.
        	if (packagePids.get(i.service.getPackageName()) != null) {
        		Set<Integer> set = packagePids.get(i.service.getPackageName());
        		set.add(i.pid);
        		packagePids.put(i.service.getPackageName(), set);
        	} else {
        		Set<Integer> set = new HashSet<Integer>();
        		set.add(i.pid);
        		packagePids.put(i.service.getPackageName(), set);
        	}
        }
        
        DebugLog.debug("running_app", "getPotentialKillableApps importances size="
        	+importances.size());
        
        PackageManager pm = context.getPackageManager();
        // A package with running services is kept only if it is installed, enabled and has code;
        // each of its pids becomes one record, so the records follow the order of the
        // installed-application list.
        List<ApplicationInfo> installApps = pm.getInstalledApplications(0);
        DebugLog.debug("running_app", "getPotentialKillableApps installApps size="
        	+installApps.size());
        for (ApplicationInfo info : installApps) {
            if (info.enabled && (info.flags & ApplicationInfo.FLAG_HAS_CODE) != 0 && packagePids.get(info.packageName) != null) {	
            	for (int pid : packagePids.get(info.packageName)) {
            		if (pid != 0) {
		                // The record uses the app's default process name from ApplicationInfo,
		                // even when the service's pid belongs to a separately named process.
		                ActivityManager.RunningAppProcessInfo proInfo =
		                    new ActivityManager.RunningAppProcessInfo(
		                        info.processName, pid,
		                        new String[] {info.packageName});
		                proInfo.uid = info.uid;
		                // Persistent apps are set to IMPORTANCE_FOREGROUND regardless of their
		                // services.
		                if ((info.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) {
		                	proInfo.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		                } else {
		                	Integer im = importances.get(info.packageName);
		                	proInfo.importance = im != null ? im : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		                }
		                pros.add(proInfo);
		                DebugLog.debug("running_app", "getPotentialKillableApps ApplicationInfo info"
		                    +"{pid="+proInfo.pid
		                    +";processName="+proInfo.processName
		                    +";pakagename="+proInfo.pkgList[0]
		                    +";uid="+proInfo.uid
		                    +";importance="+proInfo.importance
		                    +"}");
            		}
                }
            }
        }
        
        return pros;
    }
	
	private static List<RunningAppProcessInfo> getProcessesFromPs(final Context context) {
        List<RunningAppProcessInfo> pros = new LinkedList<RunningAppProcessInfo>();
        
        List<String> running = runPsCommand();
        // Importances here are keyed by pid rather than package, because ps supplies pids
        // directly.
        Map<Integer, Integer> importances = getImportancesByPid(context);
        
        for(String pid : running) {
        	try {
    	        // Fields are split on runs of spaces: field 0 is the user, field 1 the pid and
    	        // field 8 the process name. Lines with fewer than nine fields, or whose ninth
    	        // field has no '.', are skipped.
    	        String[] matcher = pid.split( "[ ]{1,}" );
    	          
    	        // For a line whose second field is "1234" and ninth is "com.example.app:remote",
    	        // the record gets pid 1234, process name "com.example.app:remote" and package
    	        // "com.example.app"; a name without ':' is used whole as the package.
    	        if(matcher.length >= 9 && matcher[8].contains(".")){
    	        	int pidInt = Integer.valueOf( matcher[1] ); 
    	        	
    	        	int idx = matcher[8].indexOf(":");
    	        	String pkgName = idx != -1 ? matcher[8].substring(0, idx) : matcher[8];
    	        	
    	        	RunningAppProcessInfo info = new RunningAppProcessInfo( matcher[8] , pidInt , new String[] { pkgName });
    	        	info.uid = parseUid(matcher[0]);
    	        	
    	        	Integer importance = importances.get(pidInt);
    	        	// Pids without a started service fall back to IMPORTANCE_BACKGROUND.
    	        	info.importance = importance != null ? importance : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
    	        	
    	        	pros.add( info );
    	        }
        	} catch (Exception e) {
    			if (DebugLog.isLoggable("RunningProcessReader", Log.WARN)) {
    				DebugLog.warnThrowable("RunningProcessReader", "getRunningAppProcessInfo() - " + pid, e);
    			}
    		}
        }
        
        return pros;
	}
	
	private static Map<Integer, Integer> getImportancesByPid(final Context context) {
		Map<Integer,Integer> importances = new HashMap<Integer,Integer>();
		
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// A null service list yields an empty map, and every ps record then gets
		// IMPORTANCE_BACKGROUND.
		if (manager.getRunningServices(400) == null) return importances;
		
		for (RunningServiceInfo info : manager.getRunningServices(400)) {
        	if (!info.started) continue;
        	if (info.pid == 0) continue;
        	
        	// foreground, system and persistent services rank above ordinary started services
        	int importance;
        	if ((info.flags & (ActivityManager.RunningServiceInfo.FLAG_FOREGROUND
        			|ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS
        			|ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS)) != 0) {
        		importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        	} else {
        		importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        	}
        	
        	// Keeps the lowest, most important value per pid, the same rule the N-and-later path
        	// applies per package.
        	Integer im = importances.get(info.pid);
            if(im == null || importance < im) {
            	importances.put(info.pid, importance);
            }
		}
		
		return importances;
	}
	
	/**
	 * Pairs a ps user name with its numeric uid for the table lookup in parseUid.
	 */
	private static class UidEntry {
        public final String name;
        public final int uid;
        public UidEntry(String name, int uid) {
            this.name = name;
            this.uid = uid;
        }
    }
	
    /**
     * Names are matched exactly and case-sensitively, and the first match wins.
     */
    private static final UidEntry[] knownUids = {
        new UidEntry("root", 0),
        new UidEntry("system", 1000),
        new UidEntry("radio", 1001),
        new UidEntry("bluetooth", 1002),
        new UidEntry("graphics", 1003),
        new UidEntry("input", 1004),
        new UidEntry("audio", 1005),
        new UidEntry("camera", 1006),
        new UidEntry("log", 1007),
        new UidEntry("compass", 1008),
        new UidEntry("mount", 1009),
        new UidEntry("wifi", 1010),
        new UidEntry("adb", 1011),
        new UidEntry("install", 1012),
        new UidEntry("media", 1013),
        new UidEntry("dhcp", 1014),
        new UidEntry("sdcard_rw", 1015),
        new UidEntry("vpn", 1016),
        new UidEntry("keystore", 1017),
        new UidEntry("usb", 1018),
        new UidEntry("drm", 1019),
        new UidEntry("mdnsr", 1020),
        new UidEntry("gps", 1021),
        new UidEntry("media_rw", 1023),
        new UidEntry("mtp", 1024),
        new UidEntry("drmrpc", 1026),
        new UidEntry("nfc", 1027),
        new UidEntry("sdcard_r", 1028),
        new UidEntry("clat", 1029),
        new UidEntry("loop_radio", 1030),
        new UidEntry("mediadrm", 1031),
        new UidEntry("package_info", 1032),
        new UidEntry("sdcard_pics", 1033),
        new UidEntry("sdcard_av", 1034),
        new UidEntry("sdcard_all", 1035),
        new UidEntry("logd", 1036),
        new UidEntry("shared_relro", 1037),
        new UidEntry("dbus", 1038),
        new UidEntry("theme_man", 1300),
        new UidEntry("shell", 2000),
        new UidEntry("cache", 2001),
        new UidEntry("diag", 2002),
        new UidEntry("net_bt_admin", 3001),
        new UidEntry("net_bt", 3002),
        new UidEntry("inet", 3003),
        new UidEntry("net_raw", 3004),
        new UidEntry("net_admin", 3005),
        new UidEntry("net_bw_stats", 3006),
        new UidEntry("net_bw_acct", 3007),
        new UidEntry("net_bt_stack", 3008),
        new UidEntry("everybody", 9997),
        new UidEntry("misc", 9998),
        new UidEntry("nobody", 9999)
    };
    
    /**
     * Parses a UID from the user column of the process list. Names of the form
     * "u{user}_a{app}" are mapped to user * 100000 + 10000 + app; other names are
     * looked up in the table of known system users.
     *
     * @param userStr User string from output of the ps command
     * @return unix userid of the process
     */
    private static int parseUid(String userStr) {
        // matches() requires the whole string to fit the pattern, so "u0_a57" passes and becomes 0
        // * 100000 + 10000 + 57 = 10057, while "u10_a3" gives 1000000 + 10000 + 3 = 1010003.
        Pattern user = Pattern.compile("u(\\d+)_a(\\d+)");
        Matcher matcher = user.matcher(userStr);
        if (!matcher.matches()) {
            for (UidEntry e : knownUids) {
                if(e.name.equals(userStr)) {
                    return e.uid;
                }
            }
            // Unknown names get 9998, the uid of the table's "misc" entry.
            return 9998; //misc
        }

        try {
            int k = Integer.valueOf(matcher.group(1)) * 100000;
            return (10000 + k + Integer.valueOf(matcher.group(2)));
        } catch(Exception e) {
            return 9998; //misc
        }
    }
    
    private static List<String> runPsCommand() {

        String line = "";
        List<String> lines = new LinkedList<String>();

        try {
            // Runs "ps" with no arguments and collects every output line unfiltered;
            // getProcessesFromPs does the filtering.
            java.lang.Process process = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader( new InputStreamReader (process.getInputStream()) );
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            process.destroy();
        } catch (Exception e) {
        	DebugLog.warnThrowable("RunningProcessReader", "runPSCommand()", e);
        }
        if (DebugLog.isLoggable("RunningProcessReader", Log.DEBUG)) {
        	DebugLog.debug("RunningProcessReader", "ps = " + lines);
        }

        return lines;
    }
}
