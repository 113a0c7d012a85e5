package com.elmetor.accessibility.battery;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.debug.DebugLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preferences-backed store for accessibility state, held as a process-wide singleton.
 */
public class AccessibilityStorage extends SharedPrefsStorage {

    public static AccessibilityStorage instance;
    private int maxTutorialCycle = 34;

    private AccessibilityStorage(Context context) {
        super(context,"accessibility_db");
    }

    /**
     * Keeps the first context given, and a later different context does not replace it.
     */
    public static synchronized AccessibilityStorage getInstance(Context context)
            throws Exception {
        if (context == null) {
            throw new Exception("can't be null");
        }

        if (instance == null) {
            instance = new AccessibilityStorage(context);
        }
        return instance;
    }

    public void increaseTutorialDuration() {
        int tutorialDuration = computeTutorialDuration();
        // Stores the next wait in days and resets the last-shown time to now.
        edit().putInt("tdd", tutorialDuration).commit();
        DebugLog.debug("AccessibilityStorageManager", "increaseTutorialDuration " +tutorialDuration);
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Date date = new Date();
        edit().putString("lastshowndate", sdf.format(date)).commit();
        DebugLog.debug("AccessibilityStorageManager", "increaseTutorialDuration Date " +sdf.format(date));
    }
    public void resetTutorialDuration() {
        edit().putInt("tdd", 0).commit();
    }
    public boolean canShowTutorial() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        // When nothing has been stored, the default is now, so the wait is measured from this
        // call.
        String lastshowndate = getString("lastshowndate", sdf.format(date));
        DebugLog.debug("AccessibilityStorageManager", "canShowTutorial Date "+lastshowndate);
        return hasElapsed(lastshowndate, getTutorialDuration());
    }

    public boolean isAccessibilityDisabled() {
        return getBoolean("acc_disable_state",false);
    }
    public void setAccessibilityDisabled(boolean accessibilityDisabledState) {
        edit().putBoolean("acc_disable_state",accessibilityDisabledState).commit();
    }
    public boolean isFirstTimeMemoryAccessibility() {
        return getBoolean("firstTime_memory_accessibility",true);
    }
    public void setFirstTimeMemoryAccessibility(boolean isFirstTime) {
        // Stores the negated argument, so passing true records that the first time is over.
        edit().putBoolean("firstTime_memory_accessibility",!isFirstTime).commit();
    }


    private int getTutorialDuration() {
        return getInt("tdd", 0);
    }

    /**
     * Whole days since lastShown, truncated: 47 hours gives 1. A parse failure returns false and
     * keeps the tutorial hidden.
     */
    private boolean hasElapsed(String lastShown, int number_of_the_days) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Date olddate;
        try {
            olddate = sdf.parse(lastShown);
            Date newdate = new Date();
            long diff = newdate.getTime() - olddate.getTime();
            long diffdays = diff / (24 * 60 * 60 * 1000);
            DebugLog.debug("AccessibilityStorageManager", diffdays + " days, Expected  " + number_of_the_days + " lastShown " + lastShown);
            return (diffdays >= number_of_the_days);
        } catch (Exception e) {
            DebugLog.errorThrowable("AccessibilityStorageManager", "Exception ",e);
        }
        return false;
    }

    private int computeTutorialDuration() {
        int number = getTutorialDuration();
        // Values past the cap start over at 0, so the sequence cycles.
        if (number > maxTutorialCycle){
            number = 0;
        }
        int curr = 1;
        int step = 0;
        int seq1 = 0;
        int seq2 = 1;
        // steps the Fibonacci sequence once per stored day plus one
        while (step <= number && number <= maxTutorialCycle) {
            curr = seq1 + seq2;
            step++;
            seq1 = seq2;
            seq2 = curr;
        }
        return curr;
    }

    public boolean isDeviceSupportDone() {
        return getBoolean("device_support_done",false);
    }

    public void setDeviceSupportDone(boolean deviceSupportDone) {
        edit().putBoolean("device_support_done",deviceSupportDone).commit();
    }

    public void setSupportedDevice(boolean supportedDevice){
        edit().putBoolean("supported_Device",supportedDevice).commit();
    }

    public boolean isSupportedDevice() {
        return getBoolean("supported_Device", false);
    }

    public boolean isMemoryCleanupCancelled() {
        return getBoolean("memorycleanupcancelled",false);
    }
    public void setMemoryCleanupCancelled(boolean isMemoryCleanUpCancelled){
        edit().putBoolean("memorycleanupcancelled",isMemoryCleanUpCancelled).commit();
    }

    public void setMuteAudio(boolean isMuteAudio) {
        edit().putBoolean("mute_audio",isMuteAudio).commit();
    }
    public boolean isMuteAudio(){
        return getBoolean("mute_audio",false);
    }

    public boolean isSupportedDeviceFile() {
        return getBoolean("supported_device_file", false);
    }
    public void setSupportedDeviceFile(boolean supported) {
        edit().putBoolean("supported_device_file", supported).commit();
    }
}
