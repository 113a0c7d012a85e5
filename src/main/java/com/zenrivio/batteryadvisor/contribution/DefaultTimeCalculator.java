/*
 * Estimates remaining battery time in milliseconds from a map of per-component average currents
 * read from PowerProfileReflector, minus a screen drain term built from brightness and screen
 * timeout. The constructor takes a snapshot of the settings, the battery level and the enabled
 * radios. start() registers receivers, content observers and a battery listener, and stop()
 * removes them. Each callback only posts a Message to EventHandler. EventHandler updates the
 * shared fields on its own thread, recalculates, and pushes the result to every inherited
 * listener. estimateTime reuses the same formula with hypothetical setting values.
 */
package com.zenrivio.batteryadvisor.contribution;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.BatteryStatusManager;
import com.zenrivio.utils.BatteryMonitor.BatteryInfo2;
import com.zenrivio.utils.BatteryMonitor.BatteryListener;

import java.util.HashMap;
import java.util.Map;

public class DefaultTimeCalculator extends TimeCalculator implements BatteryListener {
    private final static String TAG = "DefaultTimeCalculator";
    /**
     * Action of the mode-change Intent that calculateTime builds when the estimate drops below
     * saveThreshold.
     */
    private static final String ACTION_CHANGE_MODE = "mfe.action.CHANGE_MODE";

    private Context context;
    /**
     * Average current per active component key, labelled mA in the debug log; the sum of the
     * values divides the remaining capacity. It is filled by addActiveItems and afterwards changed
     * only inside EventHandler.
     */
    private HashMap<String, Double> activeCurrents;
    private PowerProfileReflector powerProfile;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Raw system brightness on a 0–255 scale, since the formulas divide it by 255.
     */
    private int screenBrightness;
    /**
     * Screen-off timeout in milliseconds; it is added directly to millisecond results.
     */
    private int screenTimeout;
    /**
     * Battery percentage; the formulas divide it by 100 to get the remaining share of capacity.
     */
    private int batteryLevel;
    /**
     * Last level accepted by MSG_LEVEL_CHANGED. It starts at 0, so a first report of level 0 is
     * ignored as unchanged.
     */
    private int lastLevel;
    private int saveThreshold;
    private int criticalThreshold;

    /**
     * Milliseconds taken from the latest app-killed broadcast's "save" extra. Each broadcast
     * replaces it rather than adding to it, and it is subtracted from every estimate.
     */
    private int reclaimedTime;

    /**
     * Brightness and brightness-mode changes both re-read the raw brightness setting and post it;
     * the mode itself is never stored.
     */
    private ContentObserver brightnessObserver = new ContentObserver(handler) {
        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            DebugLog.debug(TAG, uri.toString());
            sendBrightness();
        }
    };

    private ContentObserver brightnessModeObserver = new ContentObserver(handler) {
        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            DebugLog.debug(TAG, uri.toString());
            sendBrightness();
        };
    };

    /**
     * Re-reads the timeout setting rather than trusting the change notification, then posts it.
     */
    private ContentObserver screenTimeoutObserver = new ContentObserver(handler) {
        @Override
        public void onChange(final boolean selfChange) {
            sendScreenTimeout();
        }
    };

    /**
     * Posts MSG_NETWORK_SETTINGS_CHANGED. EventHandler has no case for that code, so the only
     * effect is a recalculation and a listener notification.
     */
    private ContentObserver connectivityObserver = new ContentObserver(handler) {
        @Override
        public void onChange(final boolean selfChange) {
            Message.obtain(handler, EventHandler.MSG_NETWORK_SETTINGS_CHANGED).sendToTarget();
        }
    };

    /**
     * Same effect as connectivityObserver: a plain recalculation trigger.
     */
    private ContentObserver settingsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(final boolean selfChange) {
            Message.obtain(handler, EventHandler.MSG_NETWORK_SETTINGS_CHANGED).sendToTarget();
        }
    };

    /**
     * A broadcast without a "save" extra yields 0, which clears the reclaimed time.
     */
    private BroadcastReceiver appKilledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            DebugLog.debug(TAG, "Receviced local broadcast: action=" + action);

            if ("mfe_intent_action_app_killed".equals(action)) {
                Message msg = Message.obtain(handler, EventHandler.MSG_APP_KILLED);
                msg.arg1 = intent.getIntExtra("save", 0);
                msg.sendToTarget();
            }
        }
    };

    /**
     * Turns system broadcasts into handler messages, so activeCurrents is only touched on the
     * handler's thread.
     */
    private final BroadcastReceiver systemStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            DebugLog.debug(TAG, "Received message:" + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                Message msg = Message.obtain(handler, EventHandler.MSG_WIFI_STATE_CHANGED);
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                // Transitional states such as enabling or disabling are not forwarded. The Wi-Fi
                // entry therefore changes only on a final on or off state.
                if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
                    msg.arg1 = state;
                    msg.sendToTarget();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Message msg = Message.obtain(handler, EventHandler.MSG_BT_STATE_CHANGED);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Only STATE_ON and STATE_OFF reach the handler; turning-on and turning-off states
                // are dropped.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    msg.arg1 = state;
                    msg.sendToTarget();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Message msg = Message.obtain(handler, EventHandler.MSG_RADIO_STATE_CHANGED);
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // devices without a mobile radio have no mobile network info
                if (null != ni) {
                    // The state travels as its enum ordinal in arg1, and EventHandler compares it
                    // against the same ordinals.
                    msg.arg1 = ni.getState().ordinal();

                    msg.sendToTarget();
                }
            }
        }
    };

    /**
     * Only logs call, cell, signal and data connection events; none of them changes the estimate.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.debug(TAG, "Phone is idle");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.debug(TAG, "Phone is ringing");
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.debug(TAG, "Phone is off hook");
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onCellLocationChanged(final CellLocation location) {
            DebugLog.debug(TAG, "Cell locaton changed. new locaton:" + location);
        }

        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            DebugLog.debug(TAG, "Signal strength changed.");
        }

        @Override
        public void onDataConnectionStateChanged(final int state) {
            switch (state) {
                case TelephonyManager.DATA_DISCONNECTED:
                    DebugLog.debug(TAG, "Network is disconnected.");
                    break;

                case TelephonyManager.DATA_CONNECTING:
                    DebugLog.debug(TAG, "Connecting to network.");
                    break;

                case TelephonyManager.DATA_CONNECTED:
                    DebugLog.debug(TAG, "Connected to network.");
                    break;

                case TelephonyManager.DATA_SUSPENDED:
                    DebugLog.debug(TAG, "Network is suspended.");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Seeds activeCurrents from the live device state. The CPU entry is always added; Bluetooth,
     * Wi-Fi and the mobile radio are added only when the adapter or manager exists and is enabled
     * or connected.
     */
    private void addActiveItems(final Context context) {
        double value = .0;

        value = powerProfile.averagePower(PowerProfileReflector.POWER_CPU_ACTIVE);
        activeCurrents.put(PowerProfileReflector.POWER_CPU_ACTIVE, value);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != btAdapter && btAdapter.isEnabled()) {
            value = powerProfile.averagePower(PowerProfileReflector.POWER_BLUETOOTH_ON);
            activeCurrents.put(PowerProfileReflector.POWER_BLUETOOTH_ON, value);
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null != wm && wm.isWifiEnabled()) {
            value = powerProfile.averagePower(PowerProfileReflector.POWER_WIFI_ON);
            activeCurrents.put(PowerProfileReflector.POWER_WIFI_ON, value);
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (null != ni && ni.isConnected()) {
            value = powerProfile.averagePower(PowerProfileReflector.POWER_RADIO_ACTIVE);
            activeCurrents.put(PowerProfileReflector.POWER_RADIO_ACTIVE, value);
        }
    }

    /**
     * If the setting is missing, nothing is posted and screenBrightness keeps its previous value.
     */
    private void sendBrightness() {
        Message msg = Message.obtain(handler, EventHandler.MSG_BRIGHTNESS_CHANGED);
        ContentResolver cr = context.getContentResolver();
        try {
            msg.arg1 = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (SettingNotFoundException e) {
            DebugLog.debug(TAG, "Failed to get screen brightness.");
            return;
        }

        msg.sendToTarget();
    }

    /**
     * Same pattern as sendBrightness: nothing is posted when the setting is missing, so
     * screenTimeout is left as it was.
     */
    private void sendScreenTimeout() {
        Message msg = Message.obtain(handler, EventHandler.MSG_SCREEN_TIMEOUT_CHANGED);
        ContentResolver cr = context.getContentResolver();
        try {
            msg.arg1 = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (SettingNotFoundException e) {
            DebugLog.debug(TAG, "Failed to get screen timeout.");
            return;
        }

        msg.sendToTarget();
    }

    /**
     * The app-killed action is registered with LocalBroadcastManager, so only in-process
     * broadcasts reach it, while the system state actions go through the context. The observers
     * pass notifyForDescendants true.
     */
    private void registerReceivers() {
        IntentFilter intfilter = new IntentFilter();
        intfilter.addAction("mfe_intent_action_app_killed");

        localBroadcastManager.registerReceiver(appKilledReceiver, intfilter);

        intfilter = new IntentFilter();
        intfilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        intfilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
        intfilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

        context.registerReceiver(systemStateReceiver, intfilter);

        BatteryStatusManager bat = BatteryStatusManager.getInstance(context);
        bat.addListener(this);

        ContentResolver cr = context.getContentResolver();
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessObserver);
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, brightnessModeObserver);
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), true, screenTimeoutObserver);
    }

    /**
     * Call only after registerReceivers. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that was never registered, so stop() without start()
     * fails.
     */
    private void unregisterReceivers() {
        BatteryStatusManager bat = BatteryStatusManager.getInstance(context);
        bat.removeListener(this);

        localBroadcastManager.unregisterReceiver(appKilledReceiver);

        context.unregisterReceiver(systemStateReceiver);

        ContentResolver cr = context.getContentResolver();
        cr.unregisterContentObserver(brightnessObserver);
        cr.unregisterContentObserver(brightnessModeObserver);
        cr.unregisterContentObserver(screenTimeoutObserver);
        cr.unregisterContentObserver(connectivityObserver);
        cr.unregisterContentObserver(settingsObserver);
    }

    /**
     * Must run on a thread that has a Looper, because new EventHandler() binds to the calling
     * thread's looper. Every later state change runs on that thread.
     */
    public DefaultTimeCalculator(final Context context) {
        this.context = context;

        ContentResolver cr = context.getContentResolver();
        // If the brightness lookup throws, the timeout read is skipped as well, and both fields
        // stay 0.
        try {
            this.screenBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            this.screenTimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (SettingNotFoundException e) {
            DebugLog.debugThrowable(TAG, "", e);
        }

        // 120000 ms marks the saving mode and 60000 ms the critical mode.
        this.saveThreshold = 2 * 60 * 1000;
        this.criticalThreshold = 60 * 1000;

        this.powerProfile = new PowerProfileReflector(this.context);
        this.activeCurrents = new HashMap<String, Double>();

        // Runs before start(), so the active set begins with the live radio states rather than
        // empty.
        this.addActiveItems(context);

        this.handler = new EventHandler();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.context);

        // Registering a null receiver for the sticky battery intent returns the last battery
        // broadcast without subscribing. A missing level extra yields 0.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    @Override
    public long calculateTime() {
        //remaining capacity
        //battery remaining(%)
        double capacity = powerProfile.batteryCapacity() * batteryLevel / 100;
        // Collects a key/current list for the info log; the text does not affect the result.
        StringBuffer debug = new StringBuffer("Active items:");

        // total active components' current
        double total = 0;
        for (Map.Entry<String, Double> item : activeCurrents.entrySet()) {
            total += item.getValue();
            debug.append("<" + item.getKey() + ", " + item.getValue() + "mA>, ");
        }

        long timeMillis = 0;
        // A near-zero total would divide by almost nothing, so timeMillis stays 0 here and the
        // fallback below turns it into 180000 ms.
        if (total < 0.001) {
            DebugLog.info(TAG, "active currents is zero");
        }
        else {
            // full screen drain scaled by brightness, over 2 hours plus the screen timeout
            double screenCapacity = ((powerProfile.averagePower(PowerProfileReflector.POWER_SCREEN_FULL) * screenBrightness / 255) * (7200000L + screenTimeout) ) / 3600000;
            // Example: capacity 3000 at 50% gives 1500; full screen 300 at brightness 255 with a
            // 30000 ms timeout gives 300*7230000/3600000 = 602.5; a total of 100 gives
            // (1500-602.5)/100*3600000 + 30000 = 32340000 ms.
            timeMillis = (long) ((capacity - screenCapacity) / total * 3600000 + screenTimeout);

            debug.append("<brightness, " + screenBrightness + ">, ")
                    .append("<screenTimeout, " + screenTimeout + ">");
            DebugLog.info(TAG, debug.toString());
        }
        // Any non-positive result, for example when the screen term exceeds the remaining
        // capacity, becomes 180000 ms, which is three minutes.
        timeMillis = timeMillis <= 0 ? 180000 : timeMillis;
        // Below 120000 ms the target mode is "critical" under 60000 ms and "saving" otherwise.
        // After the fallback, only positive results under two minutes get here.
        if (timeMillis < this.saveThreshold) {
            Intent intent = new Intent(ACTION_CHANGE_MODE);
            intent.putExtra("target-mode", timeMillis < this.criticalThreshold ? "critical" : "saving");
            intent.putExtra("time", timeMillis);
        }

        // The result goes negative when reclaimedTime exceeds the estimate.
        return timeMillis - this.reclaimedTime;
    }

    /**
     * Predicts how much the estimate would move if the given settings were applied, using the
     * current totals as the base.
     */
    @Override
    public long estimateTime(Map<String, Object> changedSettings) {
        long millis = 0;

        // A null or empty map returns 0, meaning no change.
        if (changedSettings == null || changedSettings.size() == 0) {
            return millis;
        }

        double total = 0;
        for (double item : activeCurrents.values()) {
            total += item;
        }

        int brightness = screenBrightness;
        int timeout = screenTimeout;

        for (Map.Entry<String, Object>entry : changedSettings.entrySet()) {
            String action = entry.getKey();
            // Each value must be an Integer: any other type throws ClassCastException, and null
            // throws NullPointerException when unboxed.
            Integer flag = (Integer)entry.getValue();

            // For bt, data and wifi, a flag of 0 subtracts the current only if it is counted now,
            // 1 adds it only if absent, and any other value does nothing. Example: a total of 200
            // that includes Wi-Fi at 80 becomes 120 after {wifi=0}.
            if ("bt".equals(action)) {
                if (activeCurrents.containsKey(PowerProfileReflector.POWER_BLUETOOTH_ON) && flag == 0) {
                    total -= powerProfile.averagePower(PowerProfileReflector.POWER_BLUETOOTH_ON);
                }
                else if (!activeCurrents.containsKey(PowerProfileReflector.POWER_BLUETOOTH_ON) && flag == 1){
                    total += powerProfile.averagePower(PowerProfileReflector.POWER_BLUETOOTH_ON);
                }
            }
            else if ("brightness".equals(action)) {
                // brightness and timeout replace the formula inputs for this estimate only; the
                // fields stay unchanged.
                brightness = flag;
            }
            else if ("data".equals(action)) {
                if (activeCurrents.containsKey(PowerProfileReflector.POWER_RADIO_ACTIVE) && flag == 0) {
                    total -= powerProfile.averagePower(PowerProfileReflector.POWER_RADIO_ACTIVE);
                }
                else if (!activeCurrents.containsKey(PowerProfileReflector.POWER_RADIO_ACTIVE) && flag == 1){
                    total += powerProfile.averagePower(PowerProfileReflector.POWER_RADIO_ACTIVE);
                }
            }
            else if ("wifi".equals(action)) {
                if (activeCurrents.containsKey(PowerProfileReflector.POWER_WIFI_ON) && flag == 0) {
                    total -= powerProfile.averagePower(PowerProfileReflector.POWER_WIFI_ON);
                }
                else if (!activeCurrents.containsKey(PowerProfileReflector.POWER_WIFI_ON) && flag == 1){
                    total += powerProfile.averagePower(PowerProfileReflector.POWER_WIFI_ON);
                }
            }
            else if ("timeout".equals(action)) {
                timeout = flag;
            }
            else if ("vibrate".equals(action)) {

            }
        }

        // Repeats calculateTime's formula with the adjusted total, brightness and timeout,
        // including the 180000 ms fallback and the reclaimedTime subtraction.
        double capacity = powerProfile.batteryCapacity() * batteryLevel / 100;
        double screenCapacity = ((powerProfile.averagePower(PowerProfileReflector.POWER_SCREEN_FULL) * brightness / 255) * (7200000L + timeout) ) / 3600000;
        long newTime = (long) ((capacity - screenCapacity) / total * 3600000 + timeout);
        newTime = (newTime <= 0 ? 180000 : newTime) - this.reclaimedTime;

        // Returns the size of the change, not its direction: gaining an hour and losing an hour
        // both give 3600000.
        return Math.abs(newTime - calculateTime());
    }

    @Override
    public void start() {
        registerReceivers();
    }

    @Override
    public void stop() {
        unregisterReceivers();
    }

    /**
     * Reads the level from BatteryStatusManager and posts it. The handler drops it if the level is
     * unchanged.
     */
    @Override
    public void onBatteryChanged() {
        Message msg = Message.obtain(handler, EventHandler.MSG_LEVEL_CHANGED);
        BatteryStatusManager bsm = BatteryStatusManager.getInstance(this.context.getApplicationContext());
        BatteryInfo2 bi2 = bsm.getBatteryInfo();

        msg.arg1 = bi2.level;
        msg.sendToTarget();
    }

    /**
     * Same as onBatteryChanged, except the caller supplies the level.
     */
    @Override
    public void onBatteryInfo(BatteryInfo2 bi2) {
        Message msg = Message.obtain(handler, EventHandler.MSG_LEVEL_CHANGED);

        msg.arg1 = bi2.level;
        msg.sendToTarget();
    }

    /**
     * After construction this is the only place that changes activeCurrents, the screen fields,
     * batteryLevel and reclaimedTime. Every message it handles ends in a recalculation.
     */
    private class EventHandler extends Handler {
        /**
         * Codes 0–5, 7 and 8 are used. Code 3 has no case below, so it only forces a
         * recalculation.
         */
        final static int MSG_LEVEL_CHANGED = 7;
        final static int MSG_WIFI_STATE_CHANGED = 0;
        final static int MSG_BT_STATE_CHANGED = 1;
        final static int MSG_RADIO_STATE_CHANGED = 2;
        final static int MSG_NETWORK_SETTINGS_CHANGED = 3;
        final static int MSG_BRIGHTNESS_CHANGED = 4;
        final static int MSG_SCREEN_TIMEOUT_CHANGED = 5;
        final static int MSG_APP_KILLED = 8;

        @Override
        public void handleMessage(Message msg) {
            DebugLog.debug(TAG, "Got new message:" + msg.what + ", arg1:" + msg.arg1);
            switch (msg.what) {
            // change activeCurrents here
            case MSG_WIFI_STATE_CHANGED:
                int state = msg.arg1;
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    activeCurrents.put(PowerProfileReflector.POWER_WIFI_ON, powerProfile.averagePower(PowerProfileReflector.POWER_WIFI_ON));
                }
                else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    activeCurrents.remove(PowerProfileReflector.POWER_WIFI_ON);
                }
                break;

            case MSG_BT_STATE_CHANGED:
                state = msg.arg1;
                if (state == BluetoothAdapter.STATE_ON) {
                    activeCurrents.put(PowerProfileReflector.POWER_BLUETOOTH_ON, powerProfile.averagePower(PowerProfileReflector.POWER_BLUETOOTH_ON));
                }
                else if (state == BluetoothAdapter.STATE_OFF) {
                    activeCurrents.remove(PowerProfileReflector.POWER_BLUETOOTH_ON);
                }
                break;

            // CONNECTING adds the scanning current as its own key, apart from the active current.
            // CONNECTED, DISCONNECTED and DISCONNECTING remove it again.
            case MSG_RADIO_STATE_CHANGED:
                state = msg.arg1;
                // arg1 holds the NetworkInfo.State ordinal sent by systemStateReceiver.
                if (state == NetworkInfo.State.CONNECTED.ordinal()) {
                    activeCurrents.put(PowerProfileReflector.POWER_RADIO_ACTIVE, powerProfile.averagePower(PowerProfileReflector.POWER_RADIO_ACTIVE));
                    activeCurrents.remove(PowerProfileReflector.POWER_RADIO_SCANNING);
                }
                else if (state == NetworkInfo.State.DISCONNECTED.ordinal()) {
                    activeCurrents.remove(PowerProfileReflector.POWER_RADIO_ACTIVE);
                    activeCurrents.remove(PowerProfileReflector.POWER_RADIO_SCANNING);
                }
                else if (state == NetworkInfo.State.CONNECTING.ordinal()) {
                    activeCurrents.put(PowerProfileReflector.POWER_RADIO_SCANNING, powerProfile.averagePower(PowerProfileReflector.POWER_RADIO_SCANNING));
                }
                else if (state == NetworkInfo.State.DISCONNECTING.ordinal()) {
                    activeCurrents.remove(PowerProfileReflector.POWER_RADIO_SCANNING);
                }
                break;

            case MSG_BRIGHTNESS_CHANGED:
                screenBrightness = msg.arg1;
                break;

            case MSG_SCREEN_TIMEOUT_CHANGED:
                screenTimeout = msg.arg1;
                break;

            case MSG_LEVEL_CHANGED:
                // An unchanged level returns before the recalculation, so listeners are not
                // notified. Every other message, including unknown codes, reaches the
                // recalculation.
                if (msg.arg1 == lastLevel) {
                    return;
                }

                lastLevel = msg.arg1;
                batteryLevel = msg.arg1;
                break;

            case MSG_APP_KILLED:
                reclaimedTime = msg.arg1;
                break;

            default:
                break;
            }

            // Recomputes from the updated fields and hands the same value to each registered
            // listener in turn.
            long mseconds = calculateTime();
            for (Listener listener : listeners) {
                listener.onTimeChanged(mseconds);
            }
        }
    }
}
