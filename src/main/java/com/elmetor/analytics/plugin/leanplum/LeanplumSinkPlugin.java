/*
 * Forwards analytics parameter maps to the Leanplum SDK as tracked events, screen advances and
 * user attributes. The constructor reads the keyMap entries into configurationKeys, indexed by
 * attribute key, and initializeOptions checks the three mandatory options before starting
 * Leanplum. transform moves configured user-scoped keys out of the parameters and sends them as
 * user attributes, then calls the superclass transform. post chooses between a screen advance and
 * an event by the Event.Type value, and it removes keys from the map it is given.
 */
package com.elmetor.analytics.plugin.leanplum;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LeanplumSinkPlugin extends TelemetrySink {

	private static final String TAG = LeanplumSinkPlugin.class.getSimpleName();
	/**
	 * Filled once at construction and read on every transform; only entries whose scope is "user"
	 * cause filterUserAttribute to move a parameter.
	 */
	private Map<String, ConfigurationKeyMap> configurationKeys = new HashMap<String, ConfigurationKeyMap>();

	public LeanplumSinkPlugin(Context context, IConfiguration configuration) throws InitializationException {
		super(context, configuration);
		List<IConfiguration> keyMaps = mConfiguration.getConfigurations(Constants.Key_KEYMAP);
		initializeConfigurationKeys(keyMaps);
	}

	private void initializeConfigurationKeys(List<IConfiguration> keyMaps) {
		if (keyMaps != null) {
			for (IConfiguration mapConfiguration : keyMaps) {
				String scope = mapConfiguration.getValue(Constants.KEY_SCOPE);
				// Entries without a scope are skipped. A later entry with the same attribute key
				// replaces an earlier one, and a missing attribute key is stored under a null key.
				if (scope != null) {
					ConfigurationKeyMap keyMap = new ConfigurationKeyMap();
					keyMap.setScope(scope);
					keyMap.setAttributeKey(mapConfiguration.getValue(Constants.KEY_ATTRIBUTEKEY));
					keyMap.setSinkKey(mapConfiguration.getValue(Constants.KEY_SINKKEY));
					configurationKeys.put(keyMap.getAttributeKey(), keyMap);
				}
			}
		}
	}

	@Override
	protected void initializeOptions(IConfiguration options) throws InitializationException {
		// With null options nothing is checked and Leanplum is not started here.
		if (options != null) {
			String appId = options.getValue(Constants.KEY_APP_ID);
			// The options are checked in the order appId, debugKey, productionKey, so only the
			// first missing or empty one is named in the exception. All three are required
			// whichever mode follows.
			if (TextUtils.isEmpty(appId)) {
				throw new InitializationException(Constants.MANDATORY_FIELD + Constants.KEY_APP_ID +
						Constants.IS_MISSING_FOR_LEANPLUM_PLUGIN);
			}

			String debugKey = options.getValue(Constants.KEY_DEBUG);
			if (TextUtils.isEmpty(debugKey)) {
				throw new InitializationException(Constants.MANDATORY_FIELD + Constants.KEY_DEBUG +
						Constants.IS_MISSING_FOR_LEANPLUM_PLUGIN);
			}

			String productionKey = options.getValue(Constants.KEY_PRODUCTION);
			if (TextUtils.isEmpty(productionKey)) {
				throw new InitializationException(Constants.MANDATORY_FIELD + Constants.KEY_PRODUCTION +
						Constants.IS_MISSING_FOR_LEANPLUM_PLUGIN);
			}
			// Debug mode pairs the appId with the debug key and turns on verbose logging;
			// otherwise the production key is used.
			if (AnalyticsContext.getContext().isDebug()) {
				Leanplum.setAppIdForDevelopmentMode(appId, debugKey);
				Leanplum.enableVerboseLoggingInDevelopmentMode();
			} else {
				Leanplum.setAppIdForProductionMode(appId, productionKey);
			}
			Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ADVERTISING_ID);
			Leanplum.start(mContext);
		}
	}

	@Override
	protected boolean post(Map<String, String> parameters) {
		// Null or empty input returns false without calling Leanplum.
		if (parameters != null && parameters.size() > 0) {
			if (AnalyticsContext.getContext().isDebug()) {
				JSONObject jsonObject = new JSONObject(parameters);
				Log.d(TAG, "after::" + jsonObject.toString());
			}
			// For a screen hit, Event.Screen is removed and the rest goes along as attributes:
			// {Event.Type=Screen, Event.Screen=Home, a=1} advances to Home with
			// {Event.Type=Screen, a=1}. A missing or empty screen falls through to false.
			if (Constants.HIT_TYPE_SCREEN.equals(parameters.get(Constants.HIGH_LEVEL_HIT_TYPE))) {
				String screenKey = parameters.remove(Constants.KEY_SCREEN);
				if (!TextUtils.isEmpty(screenKey)) {
					logScreen(screenKey, parameters);
					return true;
				}
			} else {
				// Any other hit needs Event.UniqueId as the event name. An Event.Screen entry
				// stays in the map, but a bare screen advance is logged before the event is
				// tracked.
				String eventKey = parameters.remove(Constants.KEY_UNIQUE_ID);
				if (!TextUtils.isEmpty(eventKey)) {
					if (parameters.containsKey(Constants.KEY_SCREEN)) {
						logScreen(parameters.get(Constants.KEY_SCREEN));
					}
					logEvent(eventKey, parameters);
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Use this method to log event.
     *
     * @param eventKey   Analytics param name.
     * @param parameters value for the param
     */
    protected void logEvent(String eventKey, Map<String, String> parameters) {
        Leanplum.track(eventKey, parameters);
    }

    /**
     * Use this method to log screen.
     *
     * @param screenKey Analytics param name.
     */
    protected void logScreen(String screenKey) {
        Leanplum.advanceTo(screenKey);
    }

    /**
     * Use this method to log screen.
     *
     * @param screenKey Analytics param name.
     */
    protected void logScreen(String screenKey, Map<String, String> attributes) {
        Leanplum.advanceTo(screenKey, attributes);
    }

	@Override
	protected Map<String, String> transform(Map<String, String> parameters) {
		// User-scoped keys are taken out before the superclass transform, so they reach Leanplum
		// only as user attributes. With null input the filter returns null and userAttribute sends
		// nothing.
		userAttribute(filterUserAttribute(parameters));
		return super.transform(parameters);
	}

    private Map<String, String> filterUserAttribute(Map<String, String> parameters) {
		Map<String, String> userAttribute = null;
		// Returns null when no key maps are configured or the input is null. Matches are removed
		// through the iterator, so the caller's map is edited in place while it is being walked.
		if (configurationKeys.size() > 0 && parameters != null) {
			userAttribute = new HashMap<String, String>();
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				if (configurationKeys.containsKey(key) && configurationKeys.get(key).getScope().equals(Constants.KEY_SCOPE_USER)) {
					userAttribute.put(key, entry.getValue());
					iterator.remove();
				}
			}
		}
		return userAttribute;
	}

	@Override
	protected Map<String, String> defaultKeyMap() {
		return new HashMap<String, String>();
	}

	@Override
	public boolean userAttribute(Map<String, String> userParameters) {
		// Null or empty input returns false without calling Leanplum.
		if (userParameters != null && userParameters.size() > 0) {
			if (AnalyticsContext.getContext().isDebug()) {
				JSONObject jsonObject = new JSONObject(userParameters);
				Log.d(TAG, "after userAttribute::" + jsonObject.toString());
			}

			Leanplum.setUserAttributes(prepareUserAttribute(userParameters));
			return true;
		}
		return false;
	}

    /**
     * Copies the values into a new Map<String, Object> for setUserAttributes, leaving the caller's
     * map unchanged.
     */
    private Map<String, Object> prepareUserAttribute(Map<String, String> userParameters) {
        Map<String, Object> userParams = new HashMap<String, Object>();
        for (Map.Entry<String, String> entry : userParameters.entrySet()) {
            userParams.put(entry.getKey(), entry.getValue());
        }
        return userParams;
    }
}
