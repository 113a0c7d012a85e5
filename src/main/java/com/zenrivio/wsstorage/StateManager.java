/*
 * Keeps the app's persistent settings in one private SharedPreferences file and fronts a
 * DatabaseAdapter for buddy and command rows. Most values are stored as text that is AES-encrypted
 * with a key derived from the device id whenever that key is available. getInstance builds one
 * shared instance: it loads the key, creates the adapter, then writes defaults for any missing
 * setting, migrating legacy typed values first. The typed getters and setters funnel through
 * getEncryptedStringPref and setEncryptedStringPref, converting booleans and numbers to and from
 * text. Database access is serialized on DatabaseAdapter.dbLock, and each method opens and closes
 * the adapter itself.
 */
package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.resources.app.R;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.PhoneUtils;

import java.util.Map;
import java.util.Vector;

public class StateManager {
    
    /**
     * Static so every caller and the static getInstance see the same key. Null or empty means no
     * device id was found, and then every put and get path below stores and returns plain text.
     */
    public static String encryptionKey=null;
    /**
     * Filled by loadKeys; it is also the value that loadDefaults hands to setImei when the stored
     * id is first written.
     */
    public static String deviceId=null;
    /**
     * Sole instance, created lazily under the class lock in getInstance.
     */
    private static StateManager instance = null;
    public long lastRefresh = 0;
    public long lastCheck = 0;
    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    public long refreshInterval = (15 * 60 * 1000);
    /**
     * Holds the application context on first creation; every SharedPreferences and string-resource
     * lookup below goes through it.
     */
    public Context context = null;
    /**
     * Created once in getInstance. The database methods below touch it only inside
     * synchronized(DatabaseAdapter.dbLock), opening and closing it around each use.
     */
    public static DatabaseAdapter storage;
    
    protected StateManager() {
    }
    
    /**
     * On the first call the order matters: the context is set before loadKeys reads the device id,
     * and the adapter is created before loadDefaults because a legacy migration reloads its
     * caches. Later calls retry the key while it is still missing and rerun loadDefaults once it
     * appears, so the device id record and any still-missing defaults are then written encrypted.
     * Settings already stored are left as they are.
     */
    public static synchronized StateManager getInstance(Context context) {
        if(instance == null) {
            DebugLog.debug("StateManager"," mInstance is null");
            instance = new StateManager();
            instance.setContext(context.getApplicationContext());
            instance.loadKeys();
            storage = new DatabaseAdapter(context);
            instance.loadDefaults();
        } else {
        	if(encryptionKey==null||encryptionKey.length()==0){//retrying on encryptionKey == null
        		instance.loadKeys();
    			// If the retry still finds no key, loadDefaults is not run again, and the next
    			// getInstance call retries.
    			if(encryptionKey!=null&&encryptionKey.length()>0){
                    instance.loadDefaults();
    			}
        	}
            // Only fills a missing context; an existing one is never replaced.
            if(instance.context == null) {
                instance.setContext(context);
            }
        }
        return instance;
    }
    
    /**
     * Returns null when getInstance has never run. Unlike getInstance, it neither loads keys nor
     * writes defaults.
     */
    public static StateManager getExistingInstance(Context ctx) {
        if(null != instance && null == instance.context) {
            instance.setContext(ctx);
        }
        return instance;
    }
    
    protected void setContext(Context ctx) {
        this.context = ctx;
    }
    
    public String getEncryptionKey(){
	return encryptionKey;
    }
    /**
     * Combines a fixed hex seed with the device id to form the key. An empty or missing id clears
     * the key instead of keeping an older one, which turns encryption off for later writes and
     * reads.
     */
    protected void loadKeys() {
            StateManager.deviceId = PhoneUtils.getDeviceId(context);
            if(StateManager.deviceId == null || StateManager.deviceId.length() == 0) {
                StateManager.encryptionKey = null;
            } else {
                StateManager.encryptionKey = DeviceIdUtils.combineToHex("E5E6E7E9EA292A2B2D256789012345E5", StateManager.deviceId, context);
            }
    }
    
    /**
     * Only keys absent from the file get a value, so settings the user has changed survive
     * repeated calls from getInstance.
     */
    private void loadDefaults() {
    	DebugLog.debug("StateManager","init stateManager");
        SharedPreferences sm = context.getSharedPreferences(
                "QuaveVexAppConfig", 0);

        // First check if the pref has not yet been created, and it contains the
        // old Imei, so we need to migrate it first
        if (!sm.contains("PTImei") && sm.contains("Imei")) {
            // Migration needs the key because it rewrites every value encrypted. Without a key the
            // legacy values stay untouched, and since PTImei is then not written either, this
            // check runs again on the next call.
            if(encryptionKey != null && encryptionKey.length() > 0) {
                migrateLegacyPrefs();
            }
        }
        if (encryptionKey != null && !encryptionKey.isEmpty()
                && !sm.contains("PTImei")) {
            // Stores the device id under PTImei once a key exists. Because PTImei then exists,
            // both this write and the migration above are skipped on later runs.
            setImei(deviceId);
        }

        // Defaults up to the first set helper call are staged on this one editor and saved
        // together by the commit at the end. The put helpers encrypt each staged value the same
        // way the set helpers do.
        SharedPreferences.Editor ed = sm.edit();

        // Only defaults for prefs that are not stored yet are written
        if (!sm.contains("AlarmOnLock")) {
            putBooleanPref(ed, "AlarmOnLock", false);
        }
        if (!sm.contains("LocationOnLock")) {
            putBooleanPref(ed, "LocationOnLock", true);
        }
        if (!sm.contains("LocationOnLowBattery")) {
            putBooleanPref(ed, "LocationOnLowBattery", true);
        }
        if (!sm.contains("LowBatteryFirstTrigger")) {
            putBooleanPref(ed, "LowBatteryFirstTrigger", true);
        }
        if (!sm.contains("AirplaneLock")) {
            putBooleanPref(ed, "AirplaneLock", false);
        }
        if (!sm.contains("Activated")) {
            putBooleanPref(ed, "Activated", false);
        }
        if (!sm.contains("UserPIN")) {
            putStringPref(ed, "UserPIN", "");
        }
        if (!sm.contains("TempPIN")) {
            putStringPref(ed, "TempPIN", "");
        }
        if (!sm.contains("ISPUserEmailHash")) {
            putStringPref(ed, "ISPUserEmailHash", "");
        }
        if (!sm.contains("CurrentSIM")) {
            putStringPref(ed, "CurrentSIM", "");
        }
        if (!sm.contains("OwnerName")) {
            putStringPref(ed, "OwnerName", "");
        }
        if (!sm.contains("ClientSequenceNumber")) {
            // Long defaults are stored as decimal text: 0 becomes "0", which is then encrypted
            // like any other string.
            putLongPref(ed, "ClientSequenceNumber", 0);
        }
        if (!sm.contains("ServerSequenceNumber")) {
            putLongPref(ed, "ServerSequenceNumber", 0);
        }
        if (!sm.contains("WiFiIssueDetected")) {
            putLongPref(ed, "WiFiIssueDetected", 0);
        }
        if (!sm.contains("ActivationNumber")) {
            putStringPref(ed, "ActivationNumber", "");
        }
        if (!sm.contains("ActivationCountry")) {
            putStringPref(ed, "ActivationCountry", "");
        }
        if (!sm.contains("ISOCountryCode")) {
            putStringPref(ed, "ISOCountryCode", "");
        }
        if (!sm.contains("VersionCode")) {
            putStringPref(ed, "VersionCode", "");
        }
        if (!sm.contains("VersionName")) {
            putStringPref(ed, "VersionName", "");
        }
        if (!sm.contains("isFreshInstallation")) {
            putBooleanPref(ed, "isFreshInstallation", false);
        }
        if (!sm.contains("AsyncKeyExchangeDone")) {
            putBooleanPref(ed, "AsyncKeyExchangeDone", false);
        }
        if (!sm.contains("ShowUPAPrompt")) {
            putBooleanPref(ed, "ShowUPAPrompt", true);
        }
        if (!sm.contains("ACenterNotificationShowTime")) {
            putLongPref(ed, "ACenterNotificationShowTime", 0);
        }
        if (!sm.contains("MIGRATION_REQUIRED")) {
            putBooleanPref(ed, "MIGRATION_REQUIRED", false);
        }
        if (!sm.contains("ShowWarningGps")) {
            putBooleanPref(ed, "ShowWarningGps", true);
        }
        if (!sm.contains("ShowWarningInactivityLock")) {
            putBooleanPref(ed, "ShowWarningInactivityLock" , true);
        }
        if (!sm.contains("ShowWarningTrial")) {
            putBooleanPref(ed, "ShowWarningTrial" , true);
        }
        if (!sm.contains("ShowWarningFree")) {
            putBooleanPref(ed, "ShowWarningFree" , true);
        }
        if (!sm.contains("ShowWarningUpa")) {
            putBooleanPref(ed, "ShowWarningUpa" , true);
        }
        if (!sm.contains("ShowWarningAutobackup")) {
            putBooleanPref(ed, "ShowWarningAutobackup" , true);
        }
        if (!sm.contains("ShowWarningDeviceAdmin")) {
            putBooleanPref(ed, "ShowWarningDeviceAdmin" , true);
        }
        if (!sm.contains("ShowWarningRegisterC2DM")) {
            putBooleanPref(ed, "ShowWarningRegisterC2DM" , true);
        }
        if (!sm.contains("ShowWarningUpdatedApp")) {
            putBooleanPref(ed, "ShowWarningUpdatedApp" , true);
        }
        if (!sm.contains("ShowWarningVSM")) {
            putBooleanPref(ed, "ShowWarningVSM" , true);
        }
        if (!sm.contains("CLUUpdatedFlag")) {
            putBooleanPref(ed, "CLUUpdatedFlag" , true);
        }
        if (!sm.contains("CLUUpdatedURL")) {
            putStringPref(ed, "CLUUpdatedURL" , "");
        }
        if (!sm.contains("IsTablet")) {
            putBooleanPref(ed, "IsTablet", false);
        }
        if (!sm.contains("IsEmailUsername")) {
            putBooleanPref(ed, "IsEmailUsername", false);
        }

        if (!sm.contains("PollingPending")) {
            putBooleanPref(ed, "PollingPending", false);
        }
        if (!sm.contains("PollingFailCounter")) {
            putLongPref(ed, "PollingFailCounter", 0);
        }
        if (!sm.contains("PollingNextPolling")) {
            putLongPref(ed, "PollingNextPolling", 0);
        }

        if (!sm.contains("LatestContactID")) {
            putLongPref(ed, "LatestContactID", 0);
        }

        
        if (!sm.contains("ApplicationName")) {
            // Stored unencrypted, which matches getApplicationName reading it without decryption.
            putStringPref(ed, "ApplicationName",
                    context.getString(R.string.app_name), false);
        }
        if (!sm.contains("MasterPIN")) {
            putStringPref(ed, "MasterPIN", "");
        }
        if (!sm.contains("UserEmail")) {
            putStringPref(ed, "UserEmail", "");
        }
        if (!sm.contains("TempPINValidTill")) {
            putLongPref(ed, "TempPINValidTill", 0);
        }
        if (!sm.contains("StoredSms")) {
            putStringPref(ed, "StoredSms", "");
        }
        if (!sm.contains("SubscriptionExpiryTime")) {
            putLongPref(ed, "SubscriptionExpiryTime", 0);
        }
        if (!sm.contains("IsTablet")) {
            putBooleanPref(ed, "IsTablet", false);
        }
        if (!sm.contains("C2dmToken")) {
            putStringPref(ed, "C2dmToken", "");
        }
        if (!sm.contains("Wipe_In_Progress")) {
            putBooleanPref(ed, "Wipe_In_Progress", false);
        }
        if (!sm.contains("EnableOnWiFiOnly")) {
            putBooleanPref(ed, "EnableOnWiFiOnly", true);
        }
        if (!sm.contains("InitialWiFiState")) {
            putBooleanPref(ed, "InitialWiFiState", true);
        }
        if (!sm.contains("userSelectedWiFiProtectionOn")) {
            putBooleanPref(ed, "userSelectedWiFiProtectionOn", true);
        }
        if (!sm.contains("SEND_FORCED_AUTHSIM")) {
            putBooleanPref(ed, "SEND_FORCED_AUTHSIM", false);
        }
        if (!sm.contains("C2DM_TOKEN_SENT_IN_UU")) {
            putBooleanPref(ed, "C2DM_TOKEN_SENT_IN_UU", false);
        }
        if (!sm.contains("LG_MPI_SENT_ACCOUNT_TYPE")) {
            putBooleanPref(ed, "LG_MPI_SENT_ACCOUNT_TYPE", false);
        }
        if (!sm.contains("LG_CHINA_PRIVICY_MOBILE_DATA_USAGE_SHOW_POPUP")) {
            putBooleanPref(ed, "LG_CHINA_PRIVICY_MOBILE_DATA_USAGE_SHOW_POPUP", true);
        }
        if (!sm.contains("StolenPhone")) {
            // From here on the set helpers are used instead of the editor, so each of these writes
            // opens the file and commits by itself rather than waiting for the final commit.
            setBooleanPref("StolenPhone", false);
        }
        if (!sm.contains("NewOwnerCountdown")) {
            setLongPref("NewOwnerCountdown", -1);
        }
        if (!sm.contains("LastSMSBackupDate")) {
            setLongPref("LastSMSBackupDate", 0);
        }
        if (!sm.contains("LastContactBackupDate")) {
            setLongPref("LastContactBackupDate", 0);
        }
        if (!sm.contains("LastCallLogBackupDate")) {
            setLongPref("LastCallLogBackupDate", 0);
        }
        if (!sm.contains("SetScreenUnlockPassword")) {
            setBooleanPref("SetScreenUnlockPassword", false);
        }
        if (!sm.contains("EnteredValidSubKeyOnce")) {
            setBooleanPref("EnteredValidSubKeyOnce", false);
        }
        // SIM-change locking defaults to on only for devices where PhoneUtils reports telephony.
        boolean isPhone=PhoneUtils.isTelephonyPresent(context);
        
        if (!sm.contains("LockOnSIMChange")) {
            setBooleanPref("LockOnSIMChange", isPhone);
        }
        if (!sm.contains("AutoBackupLastTime")) {
            setLongPref("AutoBackupLastTime", 0);
        }
		if (!sm.contains("LocalLock")) {
			setBooleanPref("LocalLock", false);
		}
		if (!sm.contains("LockOnRestart")) {
			setBooleanPref("LockOnRestart", false);
		}
        if (!sm.contains("UserEmailError")) {
            // The one text default here that is not empty.
            setStringPref("UserEmailError", "None");
        }
		if (!sm.contains("StoredLocationCmd")) {
			setStringPref("StoredLocationCmd", "");
		}
		if (!sm.contains("StoredLockCmd")) {
			setStringPref("StoredLockCmd", "");
		}
		if (!sm.contains("LocationCounter")) {
			setLongPref("LocationCounter", 0L);
		}
        // Saves everything staged on the editor above; the set helper writes were already
        // committed individually.
        ed.commit();
        DebugLog.debug("StateManager","init stateManager finished");
    }

    public boolean isAsyncKeyExchangeDone() {
        boolean isDone = false;
        isDone = getBooleanPref("AsyncKeyExchangeDone", false);
        return isDone;
    }
    
    public void setAsyncKeyExchangeDone() {
        setBooleanPref("AsyncKeyExchangeDone", true);
    }
    
    /**
     * Written without encryption, so it must be read back with decryption off, as getImei does.
     */
    public void setImei(String imei) {
        if (DebugLog.isLoggable("StateManager", Log.DEBUG)) {
            DebugLog.debug("StateManager", "Setting IMEI " + imei);
		}
        setStringPref("PTImei", imei, false);
    }
    public String getImei() {
        return getEncryptedStringPref("PTImei", "", false);
    }
    
    public String getVersionCode() {
        return getStringPref("VersionCode", "");
    }
    public void setVersionName(String version) {
        setStringPref("VersionName", version);
    }
    
    public String getVersionName() {
        return getStringPref("VersionName", "");
    }
    
    public void setFreshInstallation(boolean isFresh) {
        setBooleanPref("isFreshInstallation", isFresh);
    }
    /**
     * The true default applies only while the key is absent. loadDefaults stores false when it
     * fills in missing keys, so after that this returns false until setFreshInstallation(true) is
     * called.
     */
    public boolean isFreshInstallation() {
        return getBooleanPref("isFreshInstallation", true);
    }
    public boolean isActivated(){
        return getBooleanPref("Activated", false);
    }
    public boolean isCaptureCamera(){
        // When nothing is stored, the default is fetched from ConfigManager on each call.
        return getBooleanPref("CaptureCamera",
                ConfigManager.getInstance(context).isCaptureCameraVisible());
    }
    public int getDevicePasswordAttempts() {
        // Parsed through getIntPref, so stored text that is not an int yields the ConfigManager
        // default.
        return getIntPref("DevicePasswordAttempts",
                ConfigManager.getInstance(context).getCaptureCameraDefaultAttempts());
    }
    public boolean isUserSelectedWiFiProtectionOn() {
        return getBooleanPref("userSelectedWiFiProtectionOn", true);
    }

    protected void putStringPref(SharedPreferences.Editor e, String key, String value){
    	// Encrypts by default; the four-argument form lets callers opt out.
    	putStringPref(e,key,value,true); 
    }
    protected void putStringPref(SharedPreferences.Editor e, String key, String value, boolean encrypt){
    	putEncryptedStringPref(e,key,value,encrypt,false);
    }
    /**
     * Only stages the string on the editor, so nothing reaches disk until the caller commits. Null
     * or empty values, a missing key and an encryption exception all fall through to staging the
     * value as given, so the stored text is plain in those cases.
     */
    protected void putEncryptedStringPref(SharedPreferences.Editor e, String key, String value, boolean encrypt, boolean variableEncryption){
    	if(encrypt==true&&encryptionKey!=null&&encryptionKey.length()>0){
    		String encryptedValue=null;
    		try{
    			if(value!=null&&value.length()>0){
    				encryptedValue=AESEncryption.encrypt(value, encryptionKey);
    				value = encryptedValue;
    			}
    		}catch(Exception ex){
    			if (DebugLog.isLoggable("StateManager", Log.ERROR)) {
                    DebugLog.errorThrowable("StateManager", "Error in encrypting " + key, ex);
    			}
    		}
    	}
        e.putString(key, value);
    }
    protected void putLongPref(SharedPreferences.Editor e, String key,
            long value) {
        // Goes through the encrypting put, so a long is stored as encrypted decimal text rather
        // than as a native long.
        putStringPref(e, key, String.valueOf(value));
    }
    protected void putBooleanPref(SharedPreferences.Editor e, String key,
            boolean value) {
        // Booleans are kept as the text "true" or "false" and encrypted like other strings.
        putStringPref(e, key, value?"true":"false");
    }
    public void setBooleanPref(String key, boolean value){
        setStringPref(key, value?"true":"false");
    }
    public void setStringPref(String key, String value, boolean encrypt){
    	setEncryptedStringPref(key,value,encrypt,false);
    }
    /**
     * Follows the same encryption rules as putEncryptedStringPref, but it opens its own editor and
     * commits synchronously, so each call is a separate disk write.
     */
    public void setEncryptedStringPref(String key, String value, boolean encrypt, boolean variableEncryption){
    	SharedPreferences prefs = context.getSharedPreferences("QuaveVexAppConfig",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
    	if(encrypt==true){
	    	if(encryptionKey != null && encryptionKey.length()>0){
	    		String encryptedValue = null;
	    		try{
	    			if(value!=null&&value.length()>0){
	    				encryptedValue=AESEncryption.encrypt(value, encryptionKey);
	    				value = encryptedValue;
        			}
	    		}catch(Exception ex){
	    			if (DebugLog.isLoggable("StateManager", Log.ERROR)) {
                        DebugLog.errorThrowable("StateManager", "Error in encrypting " + key, ex);
	    			}    			
	    		}
	    	}
    	}
    	ed.putString(key, value);
    	ed.commit();
    }
    public void setStringPref(String key, String value) {
        setStringPref(key,value,true);
    }
    public void setLongPref(String key, long value) {
        // Stored as decimal text, e.g. 1500 becomes "1500" before encryption; getLongPref parses
        // it back.
        setStringPref(key, String.valueOf(value));
    }
    /**
     * The default is passed as text so that a missing key parses back to it: def 5 gives "5",
     * which gives 5. Text that is not an int is logged and def is returned.
     */
    public int getIntPref(String key, int def) {
        String lstr = getStringPref(key, String.valueOf(def));
        int value = def;
        try {
            value = Integer.valueOf(lstr);
        } catch (NumberFormatException e) {
            if (DebugLog.isLoggable("StateManager", Log.ERROR)) {
                DebugLog.errorThrowable("StateManager", "error in parsing int pref value " + key, e);
            }
        }
        return value;
    }
    /**
     * Reads with a null default so that absence can be detected. A missing key or a failed
     * decryption gives def. Any stored text is compared to "true" ignoring case, so "TRUE" gives
     * true and "yes" gives false.
     */
    public boolean getBooleanPref(String key, boolean def) {
        String lstr = getStringPref(key, null);
        boolean value = def;
        if(lstr!=null){
            value=lstr.equalsIgnoreCase("true");
        }
        return value ;
    }
    public String getStringPref(String key, String def) {
    	return getEncryptedStringPref(key,def,true);
    }
    /**
     * Only a stored value is ever decrypted, never the default. When decryption throws, the method
     * returns def rather than the stored text. With no key, the stored text is returned as is. A
     * key written unencrypted must be read with decrypt off, as getImei and getApplicationName do.
     */
    public String getEncryptedStringPref(String key, String def, boolean decrypt) {
        SharedPreferences ss = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);

        if (ss.contains(key)) {
            String value = ss.getString(key, def);
            
            if(decrypt==true){
	            String decValue = value;
	            try{
		            // Empty stored text is returned unchanged, because the put paths never encrypt
		            // empty values.
		            if(value != null && value.length() > 0 && encryptionKey != null && encryptionKey.length() > 0){
		                decValue = AESEncryption.decrypt(value, encryptionKey);
		            }	                
	
	            } catch (Exception ex) {
	            	if (DebugLog.isLoggable("StateManager", Log.ERROR)) {
                        DebugLog.errorThrowable("StateManager", "Error in decrypting " + key + " with value " + value, ex);
	            	}
	            	return def;
	            }
            	value = decValue;
            }
            
            return value;
        }
        return def;
    }

    /**
     * A missing key gives def. Stored text that does not parse, e.g. "abc", is logged and also
     * gives def.
     */
    public long getLongPref(String key, long def) {
        String lstr = getStringPref(key, null);
        long value = def;
        if(lstr!=null){
            try{
            value=Long.parseLong(lstr);
            } catch (Exception ex) {
                if (DebugLog.isLoggable("StateManager", Log.ERROR)) {
                    DebugLog.errorThrowable("StateManager", "error in parsing long pref value " + key, ex);
                }
            }
        }        
        return value;
    }
    
    /**
     * Reloads the adapter's caches under the database lock first, then rewrites each stored entry
     * as encrypted text through the set helpers. Each entry is tried first as a string, then as a
     * boolean, then as a long. The ClassCastException from a getter of the wrong type moves on to
     * the next type, so a stored boolean true becomes the encrypted text "true". Entries of any
     * other type are only logged and keep their old form.
     */
    private void migrateLegacyPrefs() {
        synchronized(DatabaseAdapter.dbLock){
            storage.open();
            storage.reloadCaches();
            storage.close();
        }

        SharedPreferences sm = context.getSharedPreferences(
                "QuaveVexAppConfig", 0);
        Map<String, ?> allMap = sm.getAll();
        // Rewrite every stored value encrypted, trying string, boolean and long types in turn
        for (String key : allMap.keySet()) {
            try {
                setStringPref(key, sm.getString(key, ""));
            } catch (ClassCastException ex1) {
                try {
                    setBooleanPref(key, sm.getBoolean(key, false));
                } catch (ClassCastException ex2) {
                    try {
                        setLongPref(key, sm.getLong(key, 0));
                    } catch (ClassCastException ex3) {
                        if (DebugLog.isLoggable("StateManager", Log.ERROR)) {
                            DebugLog.errorThrowable("StateManager", "Error in encrypting key " + key,
    					    ex3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads columns 0 to 3 of each row as name, value, data and owner, and decrypts value and data
     * when a key is set. A null cursor or an empty result gives an empty vector.
     */
    public Vector<ParsedRow> getBuddies() {
        synchronized(DatabaseAdapter.dbLock){
            storage.open();
            Cursor buddyCursor = storage.queryBuddies();
            Vector<ParsedRow> buddyRows = new Vector<ParsedRow>();
            if (buddyCursor == null) {
                // The adapter was already opened, so it must also be closed on this early return.
                storage.close();
                return buddyRows;
            }
            if (buddyCursor.moveToFirst()) {
                String buddy = null;
                String buddyValue = null;
                String buddyData = null;
                String buddyOwner = null;
                String decBuddy = null;
                String decBuddyData = null;
                // The do-while relies on moveToFirst having succeeded, so the body runs at least
                // once.
                do {
                    buddy = buddyCursor.getString(0);
                    buddyValue = buddyCursor.getString(1);
                    buddyData = buddyCursor.getString(2);
                    buddyOwner = buddyCursor.getString(3);
                    
                    if(encryptionKey != null && encryptionKey.length() > 0) {
                        decBuddy = buddyValue;
                        decBuddyData = buddyData;
    				    try {
    					if(buddyValue != null && buddyValue.length() > 0) 
    						decBuddy = AESEncryption.decrypt(buddyValue, encryptionKey);
						if(buddyData != null && buddyData.length() > 0) 
							decBuddyData = AESEncryption.decrypt(buddyData, encryptionKey);
    				    } catch (Exception ex) {
    					    if (DebugLog.isLoggable("StateManager", Log.ERROR)) {
                                DebugLog.errorThrowable("StateManager", "Error in decrypting buddies "
    							    + buddyValue + " and " + buddyData, ex);
    					    }
    				    }
                    } else {
                        decBuddy = buddyValue;
                        decBuddyData = buddyData;
                    }
                    
                    // The array order differs from the column order: data first, then value, then
                    // owner.
                    buddyRows.add(new ParsedRow( buddy, new String [] { decBuddyData, decBuddy, buddyOwner }));
                    buddyCursor.moveToNext();
                } while (!buddyCursor.isAfterLast());
            }
            buddyCursor.close();
            storage.close();
            return buddyRows;
        }
    }

    /**
     * Empty or null input returns false without opening the database. Otherwise the result is
     * whatever the adapter's isArpIgnored reports for the given string.
     */
    public boolean containsBuddy(String buddy) {
        if(TextUtils.isEmpty(buddy)) {
            return false;
        }
        synchronized(DatabaseAdapter.dbLock){
            storage.open();
            boolean containFlag = storage.isArpIgnored(buddy);
            storage.close();
            return containFlag;
        }
    }
    /**
     * Holds the same lock as the readers, so this write cannot interleave with their open, query
     * and close sequence.
     */
    public void removeBuddy(String macAddress){
        synchronized(DatabaseAdapter.dbLock){
            storage.open();
            storage.insertCommandUrl(macAddress);
            storage.close();
        }
    }

    /**
     * Collects column 1 of every row returned by queryCommands. A null cursor is logged and, like
     * an empty result, yields an empty vector.
     */
    public Vector<String> getBuddyNames() {
        synchronized(DatabaseAdapter.dbLock){
            storage.open();
            Vector<String> buddyNames = new Vector<String>();
            Cursor buddyCursor=storage.queryCommands();
            if (buddyCursor == null) {
                if (DebugLog.isLoggable("StateManager", Log.DEBUG)) {
                    DebugLog.debug("StateManager", "dbCursor = " + buddyCursor);
    			}
                storage.close();
                return buddyNames;
            }
            if (buddyCursor.moveToFirst()) {
                do {
                    buddyNames.add(buddyCursor.getString(1));
                    buddyCursor.moveToNext();
                } while (!buddyCursor.isAfterLast());
            }
            buddyCursor.close();
            storage.close();
            return buddyNames;
        }
    }

    public boolean isPinFeatureEnabled() {
        // Both conditions must hold. The stored flag defaults to true, so when it was never
        // written the component's enabled state alone decides.
        return (MSSComponentConfig.EWS.isEnabled(context)) && getBooleanPref("ActivationEnablePINFeatures", true);
    }

    public boolean isDummyMcAfeeAccount() {
        return getBooleanPref("ActivationIsDummyMcAfeeAccount", false);
    }

    public boolean isTablet() {
        return getBooleanPref("IsTablet", false);
    }

    public void setNormalImsiUsed() {
        setBooleanPref("NormalIMSIUsed", true);
    }

    public boolean isNormalImsiUsed() {
        return getBooleanPref("NormalIMSIUsed", false);
    }

    public String getApplicationName() {
        // Read without decryption to match how loadDefaults stores the name. An empty stored value
        // also falls back to the string resource.
        String appName = getEncryptedStringPref("ApplicationName", "", false);
        if (TextUtils.isEmpty(appName)) {
            // The app name is not yet stored in SharedPrefs.
            // Let's use the app name in the strings instead.
            return context.getString(R.string.app_name);
        }
        return appName;
    }
    
    /**
     * Reads a separate preferences file with no encryption. A non-empty result is Base64-decoded
     * and an empty one becomes null, e.g. a stored "aGk=" returns "hi".
     */
    public String getVplValue(String key, String value) {
        SharedPreferences mPrefs = context.getSharedPreferences("IntelVplPreferences", Context.MODE_PRIVATE);
        String lValue = mPrefs.getString(key, value);
        if(!TextUtils.isEmpty(lValue)) {
        	lValue = decodeBase64(lValue);
        } else lValue = null;
        if (DebugLog.isLoggable("StateManager", Log.DEBUG)) {
			DebugLog.debug("StateManager", "lValue VPL = "+lValue);
		}
        return lValue;
    }
    
    /**
     * Decodes with Base64.DEFAULT. Both the input bytes and the resulting string use the platform
     * default charset.
     */
    protected String decodeBase64(String str) {
    	byte[] b64 = str.getBytes();
        b64 = Base64.decode(b64, Base64.DEFAULT);
        b64 = b64.clone();
        str = new String(b64);
        return str;
    }

    public boolean isDebugLoggingEnabled() {
        return getBooleanPref("DebugLoggingEnabled", false);
    }
    public long getNumberOfClicks() {
        // Defaults to 3 when the key is absent or its text does not parse as a long.
        return getLongPref("NumberOfClicks", 3); 
    }
    public long getClicksTimeSpan() {
        // Defaults to 30 under the same rules as getNumberOfClicks.
        return getLongPref("ClicksTimeSpan", 30);
    }
    public boolean isManageNotifications() {
        return getBooleanPref("ManageNotifications", true);
    }
}
