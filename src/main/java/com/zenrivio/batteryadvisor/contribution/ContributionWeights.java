/*
 * Builds, once per process, the per-setting base weights and the initial contributor values that
 * ContributionBasedTimeCalculatorEx reads and then updates in place. Each base weight is a fixed
 * coefficient times battery capacity divided by 20. Each contributor is its base weight times the
 * setting's current state: 0 or 1 for toggles, the raw value for brightness, capped milliseconds
 * for timeout and the DTMF stream volume for volume. Toggle states are read through DeviceManager,
 * and failed reads count as 0.
 */
package com.zenrivio.batteryadvisor.contribution;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;

public class ContributionWeights {

	private Context context;

	private HashMap<String, Double> baseWeights;
	private HashMap<String, Double> contributorsMap;
	
	/**
	 * Synchronized so concurrent first calls create a single instance; the context passed on the
	 * first call is the one kept, and later contexts are ignored.
	 */
	public static synchronized ContributionWeights getInstance(Context context) {
		if (instance == null) {
			instance = new ContributionWeights(context);
		}
		return instance;
	}

	private static ContributionWeights instance;
	
	private ContributionWeights(Context context) {
		this.context = context;

		loadWeights();
	}
	
	private void loadWeights() {
		
		baseWeights = new HashMap<String, Double>();

		String[] settings = new String[]{"cpu", "brightness", "wifi", "data", "bt", "timeout", "sync", "volume", "vibrate", "grayscale"};
		double[] weights = new double[]{0.46d, 0.000588235294117647d, 0.1d, 0.1d, 0.06d, 2.777777777777778e-08d, 0.02d, 0.01d, 0.01d, 0.04d};
		double capacity  = new PowerProfileReflector(context).batteryCapacity();
		// Example: capacity 2000 gives index 100, so cpu weighs 46, wifi 10 and bt 6.
		double index = capacity / 20.0d; 
		for (int i = 0; i < settings.length; i++) {
			baseWeights.put(settings[i], weights[i] * index);
		}
		
		contributorsMap = new HashMap<String, Double>();
		// cpu has no toggle and always contributes its full base weight.
		contributorsMap.put("cpu", baseWeights.get("cpu"));
		contributorsMap.put("wifi", baseWeights.get("wifi") * (isEnabled("wifi") ? 1 : 0));
		contributorsMap.put("bt", baseWeights.get("bt") * (isEnabled("bt") ? 1 : 0));
		// Example with index 100: brightness 255 contributes about 15 (255 times 0.0588).
		contributorsMap.put("brightness", baseWeights.get("brightness") * getIntSetting("brightness"));
		// Example with index 100: a 60000 ms timeout contributes about 0.17.
		contributorsMap.put("timeout", baseWeights.get("timeout") * getTimeout());
		contributorsMap.put("data", baseWeights.get("data") * (isEnabled("data") ? 1 : 0));
		contributorsMap.put("volume", baseWeights.get("volume") * getVolume());
		contributorsMap.put("vibrate", baseWeights.get("vibrate") * (isEnabled("vibrate") ? 1 : 0));
		contributorsMap.put("sync", baseWeights.get("sync") * (isEnabled("sync") ? 1 : 0));
		contributorsMap.put("grayscale", baseWeights.get("grayscale") * (isEnabled("grayscale") ? 1 : 0));
	}
	
	public HashMap<String, Double> getBaseWeights() {
		return baseWeights;
	}

	public HashMap<String, Double> getContributors() {
		return contributorsMap;
	}
	
	public boolean isEnabled(String name) {
		int value = 0;
		try {
			value = (Integer) DeviceManager.getInstance(context).findToggle(name).getCurrentState();
		} catch (Exception e) {
		}

		// Only a state of exactly 1 counts as enabled; a missing toggle or a non-Integer state
		// gives false.
		return value == 1 ? true : false;
	}

	public int getIntSetting(String name) {
		int value = 0;
		try {
			value = (Integer) DeviceManager.getInstance(context).findToggle(name).getCurrentState();
		} catch (Exception e) {
		}

		return value;
	}

	public int getBrightness() {
		return getIntSetting("brightness");
	}

	/**
	 * 
	 * @return timeout in milliseconds
	 */
	public int getTimeout() {
		// The result is capped at 1800000 ms; a failed read yields 0.
		return Math.min(getIntSetting("timeout"), 1800000);
	}

	public int getVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
	}

	public static int getScreenBrightness(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		int mode = 0;
		try {
			mode = Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);

		} catch (Settings.SettingNotFoundException e) {
			// When the setting is missing, the error is logged and 0 is returned.
			DebugLog.errorThrowable("Contributor", "exception ", e);
		}
		return mode;
	}

}
