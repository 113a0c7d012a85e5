/*
 * Collects a device-wide usage snapshot each time the broadcast arrives, if the boolean resource
 * enable is true. onReceive reads the sticky battery intent into the level, percent, voltage and
 * charging fields, then starts a SnapshotTask on a new thread with this receiver, the context and
 * the intent. recordSnapshot is synchronized on the receiver and gathers screen, radio and
 * time-zone settings. It then walks the running processes, summing CPU time, PSS memory and
 * per-uid traffic, and logs one package row per process and one snapshot row through StatsWriter.
 * The prefs and logger fields are only assigned in onReceive, so they must be set before
 * recordSnapshot runs.
 */
package com.zenrivio.phoneutility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;

import com.zenrivio.phoneutility.stats.StatsWriter;
import com.zenrivio.phoneutility.util.ProcStatUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class BatteryReceiver extends BroadcastReceiver {
	
	/**
	 * Battery fields default to -1 (charging to 0) and are overwritten by onReceive before a
	 * snapshot is logged; percent is level scaled to 0–100.
	 */
	int level = -1;
	int percent = -1;
	int scale = -1;
	int voltage = -1;
	int charging = 0;

	/**
	 * The adapter codes 10–13 match BluetoothAdapter's STATE_OFF to STATE_TURNING_OFF values, and
	 * the device codes 0–3 below do not overlap them, so one switch can name either kind.
	 */
	private final static int ANDROID_BLUETOOTH_ADAPTER_STATE_OFF = 10;
	private final static int ANDROID_BLUETOOTH_ADAPTER_STATE_TURNING_ON = 11;
	private final static int ANDROID_BLUETOOTH_ADAPTER_STATE_ON = 12;
	private final static int ANDROID_BLUETOOTH_ADAPTER_STATE_TURNING_OFF = 13;

	private final static int ANDROID_BLUETOOTH_DEVICE_STATE_DISCONNECTING = 0;
	private final static int ANDROID_BLUETOOTH_DEVICE_STATE_CONNECTING = 1;
	private final static int ANDROID_BLUETOOTH_DEVICE_STATE_CONNECTED = 2;
	private final static int ANDROID_BLUETOOTH_DEVICE_STATE_DISCONNECTED = 3;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	private StatsWriter logger;


	/**
	 * Reports whether mobile data is connected or connecting; any exception, such as a missing
	 * mobile network info object, leaves the result "no data plan".
	 */
	private String getDataPlanState(Context context) {
		String result = "no data plan";
		ConnectivityManager connectivityManager;
		boolean isOn;
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			isOn = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			if (isOn)
				result = "on";
			else
				result = "off";
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Default 101 cannot equal a 0–100 percent, so the first call with an empty preference always
	 * stores the level and returns true.
	 */
	private boolean saveLevelIfChanged(int level) {
		boolean changedLevel = false;
		int defaultLevel = 101;
		int oldLevel = prefs.getInt("level", defaultLevel);
		if (level != oldLevel) {
			changedLevel = true;
			prefsEditor.putInt("level", level);
			prefsEditor.commit();
		}
		return changedLevel;
	}

	/**
	 * Only the enabled and disabled states are named; the enabling, disabling and unknown states
	 * return an empty string.
	 */
	private String getWifiStateName(Context context) {
		String stateName = "";
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		int state = manager.getWifiState();
		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			stateName = "on";
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			stateName = "off";
			break;
		}
		return stateName;
	}

	/**
	 * Any code outside the eight constants returns an empty string.
	 */
	private String getBluetoothStateName(int state) {
		String stateName = "";
		switch (state) {
		case ANDROID_BLUETOOTH_ADAPTER_STATE_OFF:
			stateName = "off";
			break;
		case ANDROID_BLUETOOTH_ADAPTER_STATE_ON:
			stateName = "on";
			break;
		case ANDROID_BLUETOOTH_ADAPTER_STATE_TURNING_ON:
			stateName = "turning on";
			break;
		case ANDROID_BLUETOOTH_ADAPTER_STATE_TURNING_OFF:
			stateName = "turning off";
			break;

		case ANDROID_BLUETOOTH_DEVICE_STATE_CONNECTED:
			stateName = "connected";
			break;
		case ANDROID_BLUETOOTH_DEVICE_STATE_CONNECTING:
			stateName = "connecting";
			break;
		case ANDROID_BLUETOOTH_DEVICE_STATE_DISCONNECTED:
			stateName = "disconnected";
			break;
		case ANDROID_BLUETOOTH_DEVICE_STATE_DISCONNECTING:
			stateName = "disconnecting";
			break;
		}
		return stateName;
	}

	/**
	 * Tries the hidden Process.readProcFile through reflection and falls back to parsing the stat
	 * file itself only when that method is absent; the other reflection failures return 0.
	 */
	private long getProcessCpuTime(int pid) {
		long processCpuTime = 0;
		long[] processCpuStats = null;
		try {
			Class<?> processClass = android.os.Process.class;
			Method readProcStats = processClass.getMethod("readProcFile",
					String.class, int[].class, String[].class, long[].class,
					float[].class);
			processCpuStats = new long[7];

			// The fields read are those selected by ProcStatUtil.statFields. The first two
			// outputs are summed as the CPU time.
			readProcStats.invoke(null, "/proc/" + pid + "/stat", ProcStatUtil.statFields, null, processCpuStats,
					null);
			processCpuTime = processCpuStats[0] + processCpuStats[1];
		} catch (NoSuchMethodException nsme) {
			// If can't find Process.readProcFile(), use alternative way to get
			// CPU time for a process

			processCpuTime = readProcStatTime(pid);
			nsme.printStackTrace();
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
		return processCpuTime;
	}

	/**
	 * Reads the whole stat file into memory and sums the user, system and waited-for-children
	 * times, in clock ticks; a read failure or fewer than 17 space-separated fields returns 0.
	 */
	public long readProcStatTime(int pid) {
		long cpuTime = 0;
		String statAsString = null;
		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream("/proc/" + pid + "/stat");
			byte[] buffer = new byte[1024];
			int n;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while ((n = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, n);
			}

			statAsString = outputStream.toString();
			outputStream.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (statAsString != null) {

			String[] statParts = statAsString.split(" ");

			// The length check guarantees index 16 exists before the four fields are parsed.
			if (statParts != null && statParts.length >= 17) {
				// fields 14 to 17 of /proc/<pid>/stat: utime, stime, cutime, cstime
				long userTime = Long.parseLong(statParts[13]);
				long systemTime = Long.parseLong(statParts[14]);
				long childUserTime = Long.parseLong(statParts[15]);
				long childSystemTime = Long.parseLong(statParts[16]);
				cpuTime = userTime + systemTime + childUserTime + childSystemTime;
			}
		}
		return cpuTime;
	}

	/**
	 * Fields are not zero-padded, so month 3, day 7, 9:05:03 gives "...-3-7T9:5:3"; this string
	 * keys both the package rows and the snapshot row of one pass.
	 */
	public String getCurrentTimestamp() {
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1; // January is 0
		int year = c.get(Calendar.YEAR);
		String timeStamp = year + "-" + month + "-" + day + "T" + hour + ":"
				+ minutes + ":" + seconds;
		return timeStamp;

	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	synchronized final void recordSnapshot(Context context, Intent intent) {

		String timePerformance = getCurrentTimestamp();
		int brightness = -1;

		// A missing brightness setting leaves -1 in the snapshot.
		try {
			brightness = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}

		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// Pattern "Z" yields the numeric UTC offset of the default zone, such as "+0100".
		SimpleDateFormat sdf = new SimpleDateFormat("Z");
		String timeZone = sdf.format(cal.getTime());

		String buildVersion = Build.VERSION.RELEASE;
		try {
			buildVersion = new String(buildVersion.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		String wifiState = getWifiStateName(context);
		String dataPlanState = getDataPlanState(context);

		// Any exception while reading the adapter state leaves BTState empty, for example on a
		// device with no Bluetooth adapter.
		String BTState = "";
		int screenTimeoutSecs = 0;
		try {
			Looper.prepare();
			int btState = BluetoothAdapter.getDefaultAdapter().getState();
			BTState = getBluetoothStateName(btState);

		} catch (Exception e) {
		}

		try {
			screenTimeoutSecs = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
			// The setting is stored in milliseconds, so 30000 becomes 30.
			screenTimeoutSecs = screenTimeoutSecs / 1000;
		} catch (Settings.SettingNotFoundException fe) {
			fe.printStackTrace();
		}

		ActivityManager aManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = null;

		procInfos = aManager.getRunningAppProcesses();

		// Get the memory info for each application (will be in same order as in
		// process info list)
		int[] processIds = new int[procInfos.size()];
		for (int i = 0; i < processIds.length; i++) {
			processIds[i] = procInfos.get(i).pid;
		}
		Debug.MemoryInfo[] memInfo = aManager.getProcessMemoryInfo(processIds);

		long cpuTime = 0;
		long pss = 0;

		PackageManager pm = context.getPackageManager();
		long totalNetBytesSent = 0;
		long totalNetBytesReceived = 0;
		boolean isSystemApp=false;
		int versionCode=0;
		
		// Tracks packages already looked up; the cache stores the system flag as 1 or 0 and the
		// version code so later processes of the same package skip the PackageManager call.
		HashSet mAllPkgNames = new HashSet();
		HashMap<String, int[]> pkgInfoCache = new HashMap<String, int[]>();
		for (int i = 0; i < procInfos.size(); i++) {
			// Only the first package of each process is used, and processes of the "android"
			// package are skipped from all totals.
			String pkgName = procInfos.get(i).pkgList[0];
			if (pkgName == null || pkgName.equals("android"))
				continue;
			if (!mAllPkgNames.contains(pkgName))
			{
				isSystemApp = false;
				mAllPkgNames.add(pkgName);
				try {
					PackageInfo pinfo = pm.getPackageInfo(pkgName, 0);
					// FLAG_SYSTEM is bit 0, so the masked value is exactly 1 for system apps and 0
					// otherwise.
					int x = pinfo.applicationInfo.flags
							& ApplicationInfo.FLAG_SYSTEM;
					if (x == 1)
						isSystemApp = true;
					versionCode = pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				pkgInfoCache.put(pkgName, new int[] { isSystemApp ? 1 : 0, versionCode });
			} else {
				int[] cachedInfo = pkgInfoCache.get(pkgName);
				isSystemApp = cachedInfo[0] == 1;
				versionCode = cachedInfo[1];
			}
			cpuTime += getProcessCpuTime(procInfos.get(i).pid);
			// memInfo[i] belongs to the process at the same index because the pid array was built
			// in list order.
			pss += (long) memInfo[i].getTotalPss();
			// Traffic is counted per uid, so the totals are cumulative byte counts reported by
			// TrafficStats for each listed process's uid.
			totalNetBytesSent += TrafficStats.getUidTxBytes(procInfos.get(i).uid);
			totalNetBytesReceived += TrafficStats.getUidRxBytes(procInfos.get(i).uid);
			logger.logPackage(timePerformance,pkgName,isSystemApp,versionCode);
		}

		logger.logSnapshot(timePerformance, cpuTime, pss, totalNetBytesSent, totalNetBytesReceived,
				percent, voltage, brightness, timeZone, wifiState,
				dataPlanState, BTState, screenTimeoutSecs, charging,
				buildVersion);
		// Stores the logged percent under the same "level" key that saveLevelIfChanged compares
		// against.
		prefsEditor.putInt("level", percent);
		prefsEditor.commit();

	}

	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		// The enable resource acts as a build-time switch; when false nothing is read or logged.
		if (!context.getResources().getBoolean(R.bool.enable))
			return;
			
		prefs = context.getSharedPreferences("battery level",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		logger = new StatsWriter(context);
		IntentFilter batIntFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
		// intent without subscribing to later updates.
		Intent batStatusIntent = context.getApplicationContext()
				.registerReceiver(null, batIntFilter);
		level = batStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		scale = batStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Integer division truncates, so level 45 on scale 50 gives 90 and level 1 on scale 3
		// gives 33.
		percent = (level * 100) / scale;
		voltage = batStatusIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		int status = batStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
				-1);
		// Only the charging status counts; a full or discharging battery records 0.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
		charging = isCharging ? 1 : 0;
		synchronized (this) {
			// The snapshot work runs off the broadcast thread, and recordSnapshot's own
			// synchronization keeps concurrent snapshots on this receiver from overlapping.
			new Thread(new SnapshotTask(this, context, intent)).start();
		}
	}

}
