/*
 * Process-wide holder of the report settings, read from the ba.cloud.collect and ba.cfg storages.
 * The constructor loads the settings with defaults, hands the snapshot count to
 * BatteryChangeExecutor and registers for changes on both storages. After that, onChanged keeps
 * the CollectionConfig copy and the matching settings objects in step. buildReportJson assembles
 * the upload JSON from device info, battery data and engagement events, and flushStats wipes the
 * stored data through BatteryDbUtils.clearAll.
 */
package com.zenrivio.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.BatteryDbUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectionManager implements Storage.ChangeListener
{
	/**
	 * volatile makes the fully constructed instance visible to threads that skip the synchronized
	 * block in getInstance.
	 */
	private static volatile DataCollectionManager instance;

	public static DataCollectionManager getInstance(Context ctx)
	{
		// A null context before the first creation returns null; once the instance exists, the
		// context argument is ignored.
		if (instance == null && ctx != null)
		{
			synchronized (DataCollectionManager.class)
			{
				if (instance == null)
					instance = new DataCollectionManager(ctx);
			}
		}

		return instance;
	}

	private boolean enabled = false;

	private boolean reporting = false;

	private Context context;

	private CollectionConfig config;

	private TimerSetting timerSetting;

	private UnlockIntervalSetting unlockSetting;

	private LevelSetting levelSetting;

	private EngagementHintExecutor engagementExecutor;
	private BatteryChangeExecutor batteryExecutor;

	private DataCollectionManager(Context ctx)
	{
		context = ctx.getApplicationContext();
		Storage collectStore =
				(Storage) new StorageManagerDelegate(context)
						.getStorage("ba.cloud.collect");
		Storage bacfgStore =
				(Storage) new StorageManagerDelegate(context)
						.getStorage("ba.cfg");

		// Reporting is on unless ba.cfg holds enable_ba_cloud_report as false.
		enabled =
				bacfgStore
						.getBoolean(
								"enable_ba_cloud_report",
								true);
		int level =
				collectStore.getInt(
						"level_config", 3); //默认为3
		// battery snapshot count
		int count =
				collectStore
						.getInt(
								"least_count_config",
								5); //电池快照达到5个就开始上传
		// 2 * 60 * 60000 ms is 7,200,000 ms, two hours; the timer default of 10 * 60 * 1000 is
		// 600,000 ms, ten minutes.
		long unlockInterval =
				collectStore
						.getLong(
								"unlock_interval",
								2 * 60 * 60000); //默认为2个小时
		long timerInterval =
				collectStore
						.getLong(
								"timer_interval",
								10 * 60 * 1000); //定时采集间隔，默认为10分钟
		config =
				new CollectionConfig(enabled, level, count, unlockInterval,
						timerInterval);
		batteryExecutor = new BatteryChangeExecutor(context);
		// The executor's threshold comes from the same count as config.leastCount, and onChanged
		// updates both together.
		batteryExecutor.setThreshold(count);
		engagementExecutor = new EngagementHintExecutor(context);

		// Listeners are added after config and the executors are set up, so any change callback
		// finds them initialized.
		bacfgStore.addListener(this);
		collectStore.addListener(this);
	}

	public synchronized void startReporting()
	{
		// Only the flag changes here, and only while config is enabled.
		if (!reporting && config != null && config.enabled)
		{
			reporting = true;
		}
	}

	public synchronized void stopReporting()
	{
		if (reporting)
		{
			reporting = false;
		}
	}

	@Override
	public void onChanged(Storage storage, String key)
	{
		if (TextUtils.isEmpty(key))
		{ return; }

		if (key.equals("enable_ba_cloud_report"))
		{
			if (config != null)
			{
				config.enabled = storage.getBoolean(key, config.enabled);
				// Start or stop is called only when the new enabled value differs from the
				// reporting flag; for example, enabled turning false while reporting clears the
				// flag.
				if (config.enabled != reporting)
				{ //状态发生了变化才需要启动 停止上报
					if (config.enabled)
					{
						startReporting();
					} else
					{
						stopReporting();
					}
				}
			}
		} else if (key.equals("level_config"))
		{
			if (config != null)
			{
				// Each numeric key is re-read with the same default the constructor uses and
				// pushed to its setting object when that object exists.
				config.level = storage.getInt(key, 3);
				if (levelSetting != null)
				{
					levelSetting.setLevel(config.level);
				}
			}
		} else if (key.equals("least_count_config"))
		{
			if (config != null)
			{
				config.leastCount = storage.getInt(key, 5);
				if (batteryExecutor != null){
					batteryExecutor.setThreshold(config.leastCount);
				}
			}
		} else if (key.equals("unlock_interval"))
		{
			if (config != null)
			{
				config.unlockInterval = storage.getLong(key, 2 * 60 * 60000);
				if (unlockSetting != null){
					unlockSetting.setUnlockInterval(config.unlockInterval);
				}
			}
		} else if (key.equals("timer_interval"))
		{
			if (config != null)
			{
				config.timerInterval = storage.getLong(key, 10 * 60 * 1000);
				if (timerSetting != null){
					timerSetting.setInterval(config.timerInterval);
				}
			}
		}

	}

	private boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm =
				(ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only an active network in the CONNECTED state counts; a network that is still
		// connecting, or no active network, gives false.
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null)
		{ return ni.getState() == NetworkInfo.State.CONNECTED; }
		return false;
	}

	// Builds the statistics report once collection is enabled, the network is
	// connected and enough battery snapshots have been stored
	public JSONObject buildReportJson()
	{
		JSONObject ret = null;

		// Every condition must hold before the database is touched, otherwise null is returned.
		// engagementExecutor.isEnabled returns true, so that check never blocks.
		if (config != null && config.enabled && isNetworkConnected(context)
				&& batteryExecutor != null && batteryExecutor.isThresholdReached()
				&& engagementExecutor != null && engagementExecutor.isEnabled())
		{
			JSONObject root = new JSONObject();
			JSONObject dev = null;
			JSONArray app = null;
			JSONArray bss = null;
			JSONArray evt = null;

			BatteryDbUtils db;
			try {
				db = new BatteryDbUtils(context);
			} catch (Exception e) {
				if(DebugLog.isLoggable("DataCollectionManager", Log.DEBUG)){
					DebugLog.debugThrowable("DataCollectionManager", "", e);
				}
				db = null;
			}
			if (db == null) return null;
			
			try
			{
				dev = db.buildDeviceInfo(context);
				if(dev != null){
					root.put("dev", dev);
				}else{
					return null;
				}
				JSONObject bat = batteryExecutor.collectBatteryData();
				if(bat != null){
					app = bat.getJSONArray("app");
					bss = bat.getJSONArray("bss");
				}else{
					return null;
				}
				// The snapshot count is checked again against the data actually read; for example,
				// a leastCount of 5 with four entries in bss returns null.
				if(bss.length() < config.leastCount){
					return null;
				}
				JSONObject eng = engagementExecutor.collectEngagementData();
				// A missing engagement object leaves evt null. org.json's put with a null value
				// removes the key, so the report then has no evt field.
				if(eng != null){
					evt = eng.getJSONArray("evt");
				}
				JSONObject hdr = new JSONObject();
				// tsm comes from the database's timestamp, and vsn is a fixed protocol version
				// string.
				hdr.put("tsm", db.getTimestamp()); //时间戳
				hdr.put("app", app);
				hdr.put("vsn", "1.1"); //协议版本号
				root.put("hdr", hdr);
				root.put("evt", evt);
				root.put("bss", bss);
				ret = root;
				if(DebugLog.isLoggable("DataCollectionManager", Log.DEBUG)){
					DebugLog.debug("DataCollectionManager", root.toString());
				}
			}
			catch (JSONException e)
			{
				if(DebugLog.isLoggable("DataCollectionManager", Log.DEBUG)){
					DebugLog.debugThrowable("DataCollectionManager", "", e);
				}
			}
		}

		return ret;
	}
	
	public void flushStats()
	{
		BatteryDbUtils db;
		try
		{
			db = new BatteryDbUtils(context);
			// Errors while opening or clearing the database are only logged.
			db.clearAll();
		}
		catch (Exception e)
		{
			if(DebugLog.isLoggable("DataCollectionManager", Log.DEBUG)){
				DebugLog.debugThrowable("DataCollectionManager", "", e);
			}
		}
	}
}
