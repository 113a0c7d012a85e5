/*
 * Collects per-process usage samples into a DebugDatabase and sends them back as a compact JSON
 * diagnostic report through the feedback upload path. Whether anything is recorded or sent depends
 * on isEnabled: either the device matches the model, SDK and manufacturer resource lists within
 * two days of the first check, or the stored enable flag is set. The request methods each start a
 * thread that must take the shared reportInProgress flag, retrying briefly, before recording a
 * sample. reportIfNeeded takes the same flag without retry, and reports only outside a one-day
 * cool-down, after which sendReport stamps the report time.
 */
package com.zenrivio.diagnostic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zenrivio.batteryadvisor.battery.FeedbackUtil;
import com.zenrivio.batteryadvisor.clouddata.NetworkUtil;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.utils.BatteryStatusManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class DiagnosticReporter {
	
	/**
	 * Stays null until getInstance is called with a non-null context.
	 */
	private static DiagnosticReporter instance = null;
	private Object lock = new Object();
	/**
	 * Guarded by lock and used as a try-lock by reportIfNeeded and runAction, so only one report
	 * or queued sample works at a time; reportInBackground and direct dump calls never consult it.
	 */
	private boolean reportInProgress = false;
	
	private static final String DIAGNOSTIC_ENABLE_KEY = "key_enable";
	/**
	 * Holds the time of the first expiry check, not of the last report, so the two-day window
	 * counts from first use.
	 */
	private static final String DIAGNOSTIC_EXPIRE_KEY = "key_expire";
	// two days
	private static final long DIAGNOSTIC_EXPIRE_TIME = 172800000L;
	private static final String TAG = "Diagnostic";
	
	private Context context = null;
	
	private DiagnosticReporter() {}
	
	private DiagnosticReporter(Context context) {
		initialize(context);
	}
	
	/**
	 * Synchronized so concurrent first calls build one instance; once it exists the context
	 * argument is ignored, and before that a null context yields null.
	 */
	public static synchronized DiagnosticReporter getInstance(Context context) {
		if (instance == null) {
			if (context != null) {
				instance = new DiagnosticReporter(context);
			} else {
				return null;
			}
		}
		
		return instance;
	}

	/**
	 * The first call stores the current time and returns false. Later calls return true once
	 * 172800000 ms have passed, e.g. stored at T, checked at T+47h gives false and at T+48h gives
	 * true. Nothing here resets the stamp, so expiry stays in effect.
	 */
	private boolean isDiagnosticExpired() {
		boolean expired = false;
		SharedPreferences settings = context.getSharedPreferences("diagnostic_config", Context.MODE_PRIVATE);
		long storedExpireMilliSeconds = 0;
		if (settings != null) {
			storedExpireMilliSeconds = settings.getLong(DIAGNOSTIC_EXPIRE_KEY, 0);
		}
		
		long currentTimeMilliSeconds = System.currentTimeMillis();
		// Zero means no stamp has been stored yet.
		if (storedExpireMilliSeconds == 0) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(DIAGNOSTIC_EXPIRE_KEY, currentTimeMilliSeconds);
			editor.commit();
		} else {
			if ((currentTimeMilliSeconds - storedExpireMilliSeconds) >= DIAGNOSTIC_EXPIRE_TIME) {
				expired = true;
				DebugLog.debug(TAG, "diagnostic for this device expired");
			}
		}
		
		return expired;
	}
	
	/**
	 * Each of the three resource lists filters only when it is non-empty, and the method returns
	 * false at the first non-empty list without a match. If all three lists are empty the result
	 * is false; if models matches and the other two are empty it is true.
	 */
	public boolean isDeviceSupported() {
		
		if (isDiagnosticExpired()) {
			return false;
		}
		
		boolean  supported = false;
		
		String val[] = context.getResources().getStringArray(R.array.models);
		if (val != null && val.length > 0) {
			for (String str : val) {
				DebugLog.debug(TAG, "(model)" + str + " vs " + Build.MODEL);
				if (str.equalsIgnoreCase(Build.MODEL)) {
					supported = true;
					break;
				}
			}
			
			if (!supported) {
				return supported;
			}
		}
		
		// SDK levels are compared as decimal strings, so an entry "28" matches SDK_INT 28.
		val = context.getResources().getStringArray(R.array.OS);
		if (val != null && val.length > 0) {
			// Reset because the previous list left it true after a match.
			supported = false;
			for (String str : val) {
				DebugLog.debug(TAG, "(os)" + str + " vs " + Build.VERSION.SDK_INT);
				if (str.equalsIgnoreCase(String.valueOf(Build.VERSION.SDK_INT))) {
					supported = true;
					break;
				}
			}
			
			if (!supported) {
				return supported;
			}				
		}
		
		val = context.getResources().getStringArray(R.array.manufactures);
		if (val != null && val.length > 0) {
			supported = false;
			for (String str : val) {
				DebugLog.debug(TAG, "(manufacture)" + str + " vs " + Build.MANUFACTURER);
				if (str.equalsIgnoreCase(Build.MANUFACTURER)) {
					supported = true;
					break;
				}				
			}
		}

		
		return supported;
	}
	
	/**
	 * A supported device is enabled whatever the stored flag says, so disable() only takes effect
	 * once the device is unsupported or expired.
	 */
	public boolean isEnabled() {
		boolean enabled = isDeviceSupported();
		if (enabled) {
			return enabled;
		}
		
		SharedPreferences settings = context.getSharedPreferences("diagnostic_config", Context.MODE_PRIVATE);
		if (settings != null) {
			enabled = settings.getBoolean(DIAGNOSTIC_ENABLE_KEY, false);
		}
		
		DebugLog.debug(TAG, "diagnostic enable is " + enabled);
		
		return enabled;
	}
	
	public void enable() {
		SharedPreferences settings = context.getSharedPreferences("diagnostic_config", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(DIAGNOSTIC_ENABLE_KEY, true);
			editor.commit();
			DebugLog.debug(TAG, "Diagnostic has been enabled");
		}
	}
	
	public void disable() {
		SharedPreferences settings = context.getSharedPreferences("diagnostic_config", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(DIAGNOSTIC_ENABLE_KEY, false);
			editor.commit();
			DebugLog.debug(TAG, "Diagnostic has been disabled");
		}
	}
	

	/**
	 * Keeps the application context so the long-lived singleton does not hold on to a
	 * shorter-lived context.
	 */
	private void initialize(Context context) {
		DebugLog.debug(TAG, "Diagnostic has been initialized");
		this.context = context.getApplicationContext();
	}

	/**
	 * Sends at once on a new thread, bypassing isEnabled, the in-progress flag and the cool-down.
	 */
	public void reportInBackground(final ReportSource source) {
		new Thread(new Runnable() {
			public void run() {
				sendReport(source.getReportData());
			}
		}).start();
	}
	
	/**
	 * isEnabled is checked on the caller's thread; the rest runs on a worker.
	 */
	public void reportIfNeeded(final ReportSource source) {
		if (!isEnabled()) {
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				boolean proceed = false;
				
				// Check-and-set under lock so only one worker proceeds; a request arriving while
				// another runs is dropped, not queued.
				synchronized (lock) {
					if (reportInProgress) {
						proceed = false;
						DebugLog.debug(TAG, "dropping reporting request");
					} else {
						proceed = true;
						reportInProgress = true;
					}
				}
				
				if (proceed) {
					try {
						// Because of short-circuiting, source.isReportNeeded is only asked outside
						// the cool-down.
						if (!isInCoolDown() && source.isReportNeeded()) {
							sendReport(source.getReportData());
						} else {
							DebugLog.debug(TAG, "report is not needed " + (isInCoolDown() ? "in cool down period" : "need diagnostic needed"));
						}
					} catch (Exception e) {
						DebugLog.error(TAG, "failed to execute debug task");
					}
					
					// Reached even when reporting threw, since the catch above swallows the
					// exception, so the flag never stays set.
					synchronized (lock) {
						reportInProgress = false;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Replaces backspace, form feed, newline, carriage return, tab, backslash and double quote
	 * with underscores.
	 */
	private String sanitize(String raw) {
		return raw.replaceAll("[\b]", "_").replaceAll("[\f]", "_").replaceAll("[\n]", "_")
				.replaceAll("[\r]", "_").replaceAll("[\t]", "_").replaceAll("[\\\\]", "_")
				.replaceAll("[\"]", "_");
	}
	
	/**
	 * The reason goes under "r" and each metric under its own short key. If the stored CPU or
	 * memory average is zero, one sample is attempted and the average reread; that sample is
	 * skipped when isEnabled is false.
	 */
	private void sendReport(String reason) {
		JSONObject jsonObject = new JSONObject();
		
		try {
			DebugDatabase database = DebugDatabase.getInstance(context);
			
			jsonObject.put("r", reason);

			int cpu = database.getAverageCpuUsage();
			if (cpu == 0) {
				dumpCpu();
				cpu = database.getAverageCpuUsage();
			}
			jsonObject.put("c", cpu);
			jsonObject.put("n", database.getNetworkUsage());
			jsonObject.put("f", database.getForegroundTime());
			jsonObject.put("w", database.getWakeLockCount());
			jsonObject.put("i", database.getInterval());
			
			jsonObject.put("o", Build.VERSION.SDK_INT);
			String model = Build.MODEL;
			if (model != null && model.length() > 0) {
				model = sanitize(model);
				// Values are capped at 16 characters: a 20-character model keeps its first 16,
				// while a 16-character one passes through substring unchanged.
				if (model.length() < 16) {
					jsonObject.put("md", model);
				} else {
					jsonObject.put("md", model.substring(0, 16));
				}
			} 
			String manufacture = Build.MANUFACTURER;
			if (manufacture != null && manufacture.length() > 0) {
				manufacture = sanitize(manufacture);
				if (manufacture.length() < 16) {
					jsonObject.put("u", manufacture);
				} else {
					jsonObject.put("u", manufacture.substring(0, 16));
				}
			} 
			
			int memory = database.getAverageMemoryUsage();
			if (memory == 0) {
				dumpMemory();
				memory = database.getAverageMemoryUsage();
			} 
			jsonObject.put("m", memory);
			
			// Network usage is read per type code 1 to 7, each under its own key.
			jsonObject.put("ng", database.getNetworkUsageByType(1));
			jsonObject.put("nm", database.getNetworkUsageByType(2));
			jsonObject.put("nc", database.getNetworkUsageByType(3));
			jsonObject.put("nd", database.getNetworkUsageByType(4));
			jsonObject.put("nm1", database.getNetworkUsageByType(5));
			jsonObject.put("nf", database.getNetworkUsageByType(6));
			jsonObject.put("nfl", database.getNetworkUsageByType(7));
			
			// The timestamp below is written only if upload returns without throwing, which also
			// happens when uploadReport skipped sending for lack of a network.
			uploadReport(jsonObject.toString());
			
			// update timestamp of last diagnostic report
			DebugDatabase.getInstance(context).updateDiagnosticTimeStamp();
		} catch (Exception ex) {
			DebugLog.errorThrowable(TAG, "fail to send debug info", ex);
		}
	}

	/**
	 * The target address comes from the stored "addr" value, with a built-in default. After
	 * sending, the report length is counted as network usage, both in total and under type 4.
	 */
	private void uploadReport(String report) {
		DebugLog.debug(TAG, "send diagnostic to server: " + report);
		
		if (NetworkUtil.isNetworkConnected(context)) {
			StorageManagerDelegate delegate = new StorageManagerDelegate(context);
			Storage storage = (Storage) delegate.getStorage("ba.rating.feedback");
			String serviceUrl = storage.getString("addr", "https://feedback.example/feedbackportal/api/v1/user/feedback");
			
			JSONObject dataObject = FeedbackUtil.buildFeedbackJson(0, report, 1);
			dataObject = FeedbackUtil.buildUserFeedbackJson(context, dataObject,  "Mobile Booster", " ");
			FeedbackUtil.sendFeedback(context, serviceUrl, dataObject.toString());		
			
			dumpNetwork(report.length());
			dumpNetworkByType(4, report.length());
		}
	}
	
	
	/**
	 * True while less than 86400000 ms (one day) has passed since the last report, e.g. last at T
	 * gives true at T+23h and false at T+24h.
	 */
	private boolean isInCoolDown() {
		long lastReport = DebugDatabase.getInstance(context).getDiagnosticTimeStamp();
		long currentStamp = System.currentTimeMillis();
		
		// one day
		return (currentStamp - lastReport) < 86400000L;
	}
	
	/**
	 * Reads the whole /proc stat file, then splits it on spaces; indexes 13 to 16 are the 14th to
	 * 17th fields, the process's user and system CPU time plus those of its waited-for children,
	 * in clock ticks. Returns 0 when the read fails, fewer than 17 fields come back or a field
	 * does not parse.
	 */
	private static long readCpuTime(int pid) {

		String cpuStat = null;
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream("/proc/" + pid + "/stat");
			byte buffer[] = new byte[1024];
			ByteArrayOutputStream os = new ByteArrayOutputStream();			
			while (true) { 
				int count = fis.read(buffer);
				if (count == -1) {
					break;
				}
				
				os.write(buffer, 0, count);
			}
			
			cpuStat = os.toString();
			os.close();
		} catch (Exception ex) {
			DebugLog.errorThrowable(TAG, "fail to read my cpu usage", ex);
		} finally {
			if(fis != null) {
				try{
					fis.close();
				} catch(IOException ignore) {}
			}
		}
		
		long result = 0;
		
		if (cpuStat != null) {
			//0:(1) 1:(2) 2:(3) 3:(4) 4:(5) 5:(6) 6:(7) 7:(8) 8:(9)
			//9:(10) 10:(11) 11:(12) 12:(13) 13:(14) 14:(15) 15:(16) 16:(17) 
			String items[] = cpuStat.split(" "); 
			if (items != null && items.length >= 17) {
				try {
					result = Long.parseLong(items[13]) + Long.parseLong(items[14]) + 
							Long.parseLong(items[15]) + Long.parseLong(items[16]);					
				} catch (Exception e) {
					DebugLog.errorThrowable(TAG, "wrong cpu usage format", e);
				}
			}
		}
		
		return result;
	}
	
	public void dumpCpu() {
		if (!isEnabled()) {
			return;
		}
		
		int pid = android.os.Process.myPid();
		long cpu = readCpuTime(pid);
		// Only a positive total is stored, narrowed to int.
		if (cpu > 0) {		
			DebugDatabase database = DebugDatabase.getInstance(context);			
			if (database != null) {
				database.storeCpuUsage((int)cpu);
			}
		}
	}
	
	public boolean isAbnormalState() {
		BatteryStatusManager batteryManager = BatteryStatusManager.getInstance(context);
		return batteryManager.getBatteryInfo().health == 3;
	}
	
	/**
	 * Uses the system low-memory flag; only without an ActivityManager does it fall back to JVM
	 * free heap below 1 MiB.
	 */
	public boolean isLowMemory() {
		
		boolean lowMem = false;
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	
		if (manager != null) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(mi);
			if (mi.lowMemory) {
				lowMem = true;
			}			
		} else {
			Runtime info = Runtime.getRuntime();
			if (info.freeMemory() < 1024 * 1024) {
				lowMem = true;
			}
		}
		
		return lowMem;
	}
	
	public void dumpMemory() {
		if (!isEnabled()) {
			return;
		}
		
		Runtime info = Runtime.getRuntime();
		
		// Heap in use is total minus free heap of this JVM.
		long memory = info.totalMemory() - info.freeMemory();
		if (memory > 0) {		
			DebugDatabase database = DebugDatabase.getInstance(context);			
			if (database != null) {
				database.storeMemoryUsage(memory);
			}
		}
	}
	
	public void dumpNetwork(long byteCount) {
		if (!isEnabled()) {
			return;
		}		
		
		DebugDatabase database = DebugDatabase.getInstance(context);			
		if (database != null) {
			database.addNetworkUsage(byteCount);
		}		
	}
	
	public void dumpNetworkByType(int event, long byteCount) {
		if (!isEnabled()) {
			return;
		}		
		
		DebugDatabase database = DebugDatabase.getInstance(context);			
		if (database != null) {
			database.addNetworkUsageByType(event, byteCount);
		}		
	}
	
	public void dumpWakeLock() {
		if (!isEnabled()) {
			return;
		}		
		
		DebugDatabase database = DebugDatabase.getInstance(context);
		if (database != null) {
			database.incrementWakeLockCount();
		}
	}
	
	public void increaseForegroundTime(long time) {
		if (!isEnabled()) {
			return;
		}
		
		DebugDatabase database = DebugDatabase.getInstance(context);			
		if (database != null) {
			database.addForegroundTime(time);
		}
	}
	
	/**
	 * retry is compared before it is incremented, so values 0 to 4 pass and there are five
	 * attempts, sleeping 200 ms after each failure: about one second at most before giving up.
	 */
	private boolean acquireLock() {
		int retry = 0;
		
		boolean obtained = false;
		while (retry++ <= 4) {
			boolean ready = false;
			
			synchronized (lock) {
				if (reportInProgress) {
					ready = false;
				} else {
					ready = true;
					reportInProgress = true;
				}
			}
			
			if (ready) {
				obtained = true;
				break;
			} else {
				try {
					Thread.sleep(200);
				} catch (Exception e) {}				
			}
		}
		
		if (!obtained) {
			DebugLog.debug(TAG, "fail to acquire lock for diagnostic action");
		}
		
		return obtained;
	}
	
	private void releaseLock() {
		synchronized (lock) {
			reportInProgress = false;
		}
	}
	
	/**
	 * Codes map to dumps as the switch shows; event is used only by code 6 and byteCount by codes
	 * 2, 4 and 6. An unknown code just releases the flag.
	 */
	private void runAction(final int action, final int event, final long byteCount) {
		new Thread(new Runnable() {
			public void run() {
				if (acquireLock()) {
					switch (action) {
						case 1:
						DebugLog.debug(TAG, "action dump cpu");
							dumpCpu();
							break;
						case 2:
						DebugLog.debug(TAG, "action dump network");
							dumpNetwork(byteCount);
							break;
						case 3:
						DebugLog.debug(TAG, "action dump memory");
							dumpMemory();
							break;
						case 4:
						DebugLog.debug(TAG, "action increase foreground time");
							increaseForegroundTime(byteCount);
							break;
						case 5:
						DebugLog.debug(TAG, "action increase wake lock");
							dumpWakeLock();
							break;
						case 6:
						DebugLog.debug(TAG, "action dump network by type " + event);
							dumpNetworkByType(event, byteCount);
							break;
					}
					
					// Released only when it was acquired; if acquireLock fails the sample is
					// dropped.
					releaseLock();
				}
			}
		}).start();		
	}
	
	/**
	 * Each request is fire-and-forget on its own thread, so calls return before anything is
	 * stored.
	 */
	public void requestCpuDump() {
		runAction(1, 0, 0);
	}
	
	public void requestMemoryDump() {
		runAction(3, 0, 0);
	}
	
	public void requestNetworkDump(long byteCount) {
		runAction(2, 0, byteCount);
	} 
	
	public void requestNetworkDumpByType(int event, long byteCount) {
		runAction(6, event, byteCount);
	}
	
	public void requestWakeLockDump() {
		runAction(5, 0, 0);
	}
	
	public void requestForegroundTimeIncrease(long time) {
		runAction(4, 0, time);
	}

}
