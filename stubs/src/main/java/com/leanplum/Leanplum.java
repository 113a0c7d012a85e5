package com.leanplum;

import android.content.Context;

import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Leanplum SDK (the version this app was built against is not served): no
 * server is reached. start() succeeds at once with the variables at their defaults, the fields
 * that {@link com.leanplum.annotations.Parser} registered; the start and variables-changed
 * handlers then run (at once when added later). Events, screens and user attributes are kept as
 * the last ones given and go nowhere.
 */
public final class Leanplum {
    private static final Map<String, Field> variables = new LinkedHashMap<String, Field>();
    private static final List<StartCallback> startHandlers = new ArrayList<StartCallback>();
    private static final List<VariablesChangedCallback> variablesHandlers = new ArrayList<VariablesChangedCallback>();
    private static Context context;
    private static String appId;
    private static String accessKey;
    private static boolean developmentMode;
    private static LeanplumDeviceIdMode deviceIdMode = LeanplumDeviceIdMode.MD5_MAC_ADDRESS;
    private static boolean started;
    private static String lastEvent;
    private static String lastState;
    private static Map<String, ?> userAttributes;

    private Leanplum() {
    }

    public static void setApplicationContext(Context value) {
        context = value != null ? value.getApplicationContext() : null;
    }

    public static void setAppIdForDevelopmentMode(String id, String key) {
        appId = id;
        accessKey = key;
        developmentMode = true;
    }

    public static void setAppIdForProductionMode(String id, String key) {
        appId = id;
        accessKey = key;
        developmentMode = false;
    }

    public static void enableVerboseLoggingInDevelopmentMode() {
    }

    public static void setDeviceIdMode(LeanplumDeviceIdMode mode) {
        deviceIdMode = mode;
    }

    public static synchronized void defineVariable(String name, Field field) {
        variables.put(name, field);
    }

    public static void start(Context value) {
        if (context == null) {
            setApplicationContext(value);
        }
        List<StartCallback> starts;
        List<VariablesChangedCallback> changes;
        synchronized (Leanplum.class) {
            started = true;
            starts = new ArrayList<StartCallback>(startHandlers);
            changes = new ArrayList<VariablesChangedCallback>(variablesHandlers);
        }
        for (StartCallback callback : starts) {
            callback.onResponse(true);
        }
        for (VariablesChangedCallback callback : changes) {
            callback.variablesChanged();
        }
    }

    public static void addStartResponseHandler(StartCallback callback) {
        boolean now;
        synchronized (Leanplum.class) {
            startHandlers.add(callback);
            now = started;
        }
        if (now) {
            callback.onResponse(true);
        }
    }

    public static void addVariablesChangedHandler(VariablesChangedCallback callback) {
        boolean now;
        synchronized (Leanplum.class) {
            variablesHandlers.add(callback);
            now = started;
        }
        if (now) {
            callback.variablesChanged();
        }
    }

    /**
     * The value of the variable named by the components joined with dots, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T objectForKeyPath(Object... components) {
        StringBuilder name = new StringBuilder();
        for (Object component : components) {
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(component);
        }
        Field field;
        synchronized (Leanplum.class) {
            field = variables.get(name.toString());
        }
        try {
            return field != null ? (T) field.get(null) : null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static void track(String event, Map<String, ?> params) {
        lastEvent = event;
    }

    public static void advanceTo(String state) {
        lastState = state;
    }

    public static void advanceTo(String state, Map<String, ?> params) {
        lastState = state;
    }

    public static void setUserAttributes(Map<String, ?> attributes) {
        userAttributes = attributes;
    }
}
