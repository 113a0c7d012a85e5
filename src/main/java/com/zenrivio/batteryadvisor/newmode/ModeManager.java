/*
 * Keeps the set of battery modes that can be applied, applies a mode's settings through device
 * toggles, and remembers how to undo them. Modes in use are the predefined modes, each replaced by
 * a customized mode of the same name, and they are reloaded whenever the predefined storage
 * reports a change. A forced switch pushes a snapshot of prior toggle values onto a persisted
 * restore stack, which restoreMode later pops back. A non-forced switch merges its snapshot into
 * one persisted manual-mode record, which revertManualMode writes back in one go. init must run
 * before any other call, since it creates the maps, storages and stack the rest use; state
 * listeners hear about every switch at its start, and change listeners hear about forced switches,
 * restores and manual reverts.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.setting.SettingControl;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ModeManager implements Storage.ChangeListener{
    private Context context = null;
    /**
     * Guards predefinedModes and modesInUse; the restore stack and each listener list are guarded
     * by their own monitors instead.
     */
    private Object lock = new Object();
    private Map<String, ModeSettings> predefinedModes = null;
    /**
     * Names mapped to the modes getMode can return: only names also present in predefinedModes,
     * with customized values where they exist.
     */
    private Map<String, ModeSettings> modesInUse = null;
    private ModeStorage predefinedStorage = null;
    private ModeStorage customizedStorage = null;
    private SortedModeStorage restoreStorage = null;
    /**
     * Used as a stack whose top is the last element; each entry is a snapshot named after the mode
     * whose switch created it, and every change is written back through restoreStorage.
     */
    private List<ModeSettings> restoreStack = null;
    /**
     * Prior values gathered from non-forced switches, persisted as JSON under manual_mode_action
     * in ba.cfg; null once reverted or when nothing is recorded.
     */
    private ModeSettings manualMode = null;
    private List<ModeChangeListener> changeListeners = new ArrayList<ModeChangeListener>();
    private List<ModeStateListener> stateListeners = new ArrayList<ModeStateListener>();
    
    public static interface ModeStateListener {
        public void onModeStateChanged(int state);
    }
    
    public static interface ModeChangeListener {
        public void onModeChanged(int operation, ModeSettings mode, ModeSettings currentMode);
    }
    
    public ModeManager(Context context) {
        this.context = context.getApplicationContext();
    }
    
    public void init() {
    	
    	DebugLog.debug("ModeManager", "init");
    	// load predefined modes, restore modes, manual mode, in-use modes
    	loadModes();
    	
    	// loadModes is what assigns predefinedStorage, so the listener can only be added after it.
    	predefinedStorage.addListener(this);
    	
        restoreStorage = (SortedModeStorage)new StorageManagerDelegate(context).getStorage("com.zenrivio.batteryadvisor.mode.restore");
    	// Rebuilds the stack from its persisted copy so forced switches made before a restart can
    	// still be undone.
    	restoreStack = (ArrayList<ModeSettings>)restoreStorage.getSortedModes();
    	String manualModeAction = BaStorageAgent.getString(context, "ba.cfg", "manual_mode_action", "");
    	// An empty stored string means no manual record is pending, so manualMode stays null.
    	if(!TextUtils.isEmpty(manualModeAction)){
    		manualMode = ModeSettings.parse("manual_mode", manualModeAction);
    	}
    	
    	if(DebugLog.isLoggable("ModeManager", Log.DEBUG)){
    		DebugLog.debug("ModeManager", "mModePredefined.size()=" + predefinedModes.size());
    		DebugLog.debug("ModeManager", "mRestoreMode.size()=" + restoreStack.size());
    		DebugLog.debug("ModeManager", "mModeInused.size()=" + modesInUse.size());
    	}
    }
    
    private void loadModes() {
        synchronized (lock) {
            predefinedStorage = (ModeStorage)new StorageManagerDelegate(context).getStorage("com.zenrivio.batteryadvisor.mode");
            predefinedModes = predefinedStorage.getModes();
            
            ModeStorage temp = (ModeStorage)new StorageManagerDelegate(context).getStorage("com.zenrivio.batteryadvisor.mode.customized");
            customizedStorage = temp;
            
            modesInUse = customizedStorage.getModes();
            // Must follow the read of customized modes, since filtering merges them over the
            // predefined ones just read.
            filterInUseModes();
            
            if(DebugLog.isLoggable("ModeManager", Log.DEBUG))
            {
            	// Builds one string of the form [name:(key,value)(key,value)] per mode, only when
            	// debug logging is on.
            	Collection<ModeSettings> values = modesInUse.values();
            	String modeiused = "";
            	for(ModeSettings mode : values)
            	{
            		modeiused += "[";
            		modeiused += mode.getName();
            		modeiused += ":";
            		List<Setting> settings = mode.getSettings();
            		for(Setting set : settings)
            		{
	            		modeiused += "(";
	            		modeiused += set.key;
	            		modeiused += ",";
	            		modeiused += set.value;
	            		modeiused += ")";
            		}
            		modeiused += "]";
            	}
            	
            	DebugLog.debug("ModeManager", "modeiused is " + modeiused);
            }
        }
    }

    /**
     * Rebuilds modesInUse as every predefined mode, with a customized mode replacing the
     * predefined one of the same name; customized names with no predefined match are dropped. For
     * predefined {A, B} and customized {B', C} the result is {A, B'}. It runs inside loadModes,
     * which already holds lock, and the nested synchronized is reentrant.
     */
    private void filterInUseModes() {
        synchronized (lock) {
            Map<String, ModeSettings> modeInUse = new HashMap<String, ModeSettings>();
            modeInUse.putAll(predefinedModes);
            
            Set<Entry<String, ModeSettings>> entries = modesInUse.entrySet();
            if (!entries.isEmpty()) {
                for(Entry<String, ModeSettings> entry : entries) {
                    if (modeInUse.containsKey(entry.getKey())) {
                        modeInUse.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            modesInUse = modeInUse;                       
        }
    }
    
    /**
     * Returns null for a null or unknown name; otherwise a ModeSettings rebuilt by parsing the
     * stored mode's JSON, so the caller is not handed the map entry itself.
     */
    public ModeSettings getMode(String modeName) {
        ModeSettings mode = null;
        if (modeName != null) {
            synchronized(lock) {
                if (!modesInUse.isEmpty()) {
                    ModeSettings settings = modesInUse.get(modeName);
                    if (settings != null) {
                        mode = ModeSettings.parse(settings.getName(), settings.toJson());
                    }                    
                }                
            }
        }
        return mode;
    }

    /**
     * Creates the manual record on first use, appends a copy of each snapshot setting to it, and
     * saves the whole record as JSON so init can reload it after a restart.
     */
    private void recordManualMode(ModeSettings snapshot) {
    	if(manualMode == null){
	    	manualMode = new ModeSettings("manual_mode");
    	}
    	List<Setting> settings = snapshot.getSettings();
    	if(!settings.isEmpty())
    	{
    		for(Setting set : settings)
    		{
    			Setting temp = new Setting(set);
    			manualMode.addSetting(temp);
    		}
    	}
    	
    	BaStorageAgent.putString(context, "ba.cfg", "manual_mode_action", manualMode.toJson());
	}

	/**
	 * Applies the persistent settings of mode and returns the snapshot of prior values, or null
	 * when mode is null. With force the snapshot is pushed on the restore stack and change
	 * listeners get operation 1 with the snapshot and mode; without force it is merged into the
	 * manual record and no change listener is called. State 3 or 5 goes out before any toggle is
	 * touched.
	 */
	public ModeSettings switchMode(ModeSettings mode, boolean force){
    	if(force){
    		notifyStateListeners(3);
    		AnalyticsEvents.sendBatteryEvent(context, 2, null);
    	}else{
    		notifyStateListeners(5);
    	}
    	ModeSettings snapshot;
    	// Snapshotting and pushing share one hold of the stack monitor, so a concurrent restore
    	// cannot run between applying the settings and recording how to undo them.
    	synchronized(restoreStack)
    	{
    		snapshot = snapshotMode(mode);
		    if(force && snapshot != null){
		   		// push current mode to restoring mode stack
		    	restoreStack.add(snapshot);
		    	restoreStorage.saveSortedModes(restoreStack);
		    }else if(!force && snapshot != null){
		    	recordManualMode(snapshot);
		    }
    	}
    	
    	if(force && snapshot != null){
    		
    		if(DebugLog.isLoggable("ModeManager", Log.DEBUG))
    		{
	    		String mode1 = "";
	    		synchronized(restoreStack){
				for(ModeSettings r:restoreStack)
				{
					mode1 += "[";
					mode1 += r.getName();
					mode1 += ":";					
	        		List<Setting> settings = r.getSettings();
	        		for(Setting set : settings)
	        		{
		        		mode1 += "(";
		        		mode1 += set.key;
		        		mode1 += ",";
		        		mode1 += set.value;
		        		mode1 += ")";
	        		}
	        		mode1 += "]";
				}
	    		
				DebugLog.debug("ModeManager", "optimize: the stack is " + mode1);	
	    		}
    		}		
    		notifyChangeListeners(1, snapshot, mode);
    	}
    	
    	return snapshot;
    }
    
    /**
     * Non-persistent settings are neither applied nor recorded. For each persistent one the
     * toggle's applyState result is kept under the same key, and a null result leaves the key out.
     * A missing toggle or any throw is logged and skips only that setting. The snapshot carries
     * mode's name, which restoreMode later searches for, and it is non-null even when no setting
     * was kept.
     */
    private ModeSettings snapshotMode(ModeSettings mode){
    	ModeSettings snapshot = null;
    	if(mode != null){
    		snapshot = new ModeSettings(mode.getName());
        	List<Setting> settings = mode.getSettings();
        	if(!settings.isEmpty()){
        		DeviceManager deviceManager = DeviceManager.getInstance(context);
        		for(Setting set : settings){
        			if(set.persistent){
        				Setting snapshotSetting = new Setting();
                		snapshotSetting.key = set.key;
                		snapshotSetting.persistent = true;
        				try {
    						snapshotSetting.value = deviceManager.findToggle(set.key).applyState(set.value);
    						if(snapshotSetting.value != null){
    							snapshot.addSetting(snapshotSetting);
    						}
    					} catch (Exception e) {
    						DebugLog.debugThrowable("ModeManager", "", e);
    					}
        			}
        		}
        	}
    	}
    	return snapshot;
    }
    
    /**
     * Linear search by name; the only caller holds the restoreStack monitor while calling it.
     */
    private boolean containsRestoreMode(String mode){
    	boolean contains = false;
    	for(ModeSettings r:restoreStack){
    		if(r.getName().equals(mode)){
    			contains = true;
    			break;
    		}
    	}
    	return contains;
    }
    
    /**
     * Drops every snapshot without writing its values back, then persists the empty stack.
     */
    public void clearRestoreStack(){
    	synchronized(restoreStack)
    	{
	    	restoreStack.clear();
	    	restoreStorage.saveSortedModes(restoreStack);
    	}
    }
    
    /**
     * Writes each persistent setting of the manual record back through setState and collects the
     * values setState returns into a mode named old. Change listeners get operation 4 only if at
     * least one toggle was found. Either way the stored record is cleared and manualMode set to
     * null, so settings that failed are not retried.
     */
    public void revertManualMode(){
    	if(manualMode != null){
    		
    		int execCount = 0;
        	DeviceManager deviceManager = DeviceManager.getInstance(context);
        	List<Setting> setlist = manualMode.getSettings();
        	ModeSettings old = new ModeSettings("old");
        	Iterator<Setting> settings = setlist.iterator();
        	while(settings.hasNext()){
        		Setting set = settings.next();
        		if(set.persistent){
        			try {
        				SettingControl control = deviceManager.findToggle(set.key);
        				if(control != null){
        					Setting oldSetting = new Setting();
        					oldSetting.key = set.key;
        					oldSetting.value = control.setState(set.value);
        					oldSetting.persistent = true;
        					old.addSetting(oldSetting);
        					execCount++;
        				}
        			} catch (Exception e) {
        				DebugLog.debugThrowable("ModeManager", "", e);
        			}
        		}
        	}
        	
        	if(execCount > 0){
        		notifyChangeListeners(4, manualMode, old);
        	}
        	
        	BaStorageAgent.putString(context, "ba.cfg", "manual_mode_action", "");
        	manualMode = null;
    	}
    }
    
    /**
     * Only names present in modesInUse can be restored; for any other name nothing happens. If a
     * snapshot of that name is on the stack, snapshots are popped from the top and their
     * persistent values written back until the one with that name has been popped. With a stack
     * [A, B, C] and mode B, C and then B are applied, and [A] is left.
     */
    public void restoreMode(String mode){
    	ModeSettings customized = getMode(mode);
    	if(customized == null)
    		return;
    	
    	boolean found = false;
    	synchronized(restoreStack){
    		
    		if(containsRestoreMode(mode))
    		{
    			found = true;
    		
		    	// keep popping modes from the stack
		    	// until we come to the one we are looking for    	
		    	while(!restoreStack.isEmpty()){
		    		DeviceManager deviceManager = DeviceManager.getInstance(context);
		    		customized = restoreStack.remove(restoreStack.size() - 1);
		    		List<Setting> settingList = customized.getSettings();
		    		Iterator<Setting> set = settingList.iterator();
		    		while(set.hasNext()){
		    			Setting setting = set.next();
		    			if(setting.persistent){
		    				try {
		    					SettingControl control = deviceManager.findToggle(setting.key);
		    					if(control != null){
		    						control.setState(setting.value);
		    					}
		    				} catch (Exception e) {
		    					DebugLog.debugThrowable("ModeManager", "", e);
		    				}
		    			}
        			}
		    		// The matching snapshot is popped and applied before the loop stops; if
		    		// several share the name, only the topmost is reached.
		    		if(customized.getName().equals(mode)){
		    			break;
		    		}		    		
		    	}
		    	restoreStorage.saveSortedModes(restoreStack);
    		}
    	}
    	
    	if(DebugLog.isLoggable("ModeManager", Log.DEBUG))
    	{
	    	// log how the stack looks after popping
	    	String mode1 = "";
	    	synchronized(restoreStack){
			for(ModeSettings r:restoreStack)
			{
				mode1 += "[";
				mode1 += r.getName();
				mode1 += ":";					
        		List<Setting> settings = r.getSettings();
        		for(Setting set : settings)
        		{
	        		mode1 += "(";
	        		mode1 += set.key;
	        		mode1 += ",";
	        		mode1 += set.value;
	        		mode1 += ")";
        		}
        		mode1 += "]";
			}
    		
			DebugLog.debug("ModeManager", "restore: the stack is " + mode1);
	    	}
    	}
    	
    	if(found){
    		// customized now holds the last popped snapshot; the second argument is the in-use
    		// mode named by the new top, or null when the stack is empty, because getMode returns
    		// null for a null name.
    		notifyChangeListeners(2, customized, getMode(peekRestoreModeName()));
    	}
    }
    
    /**
     * Returns null when the stack is empty.
     */
    public String peekRestoreModeName() {
    	String modeName = null;
    	synchronized(restoreStack){
	    	if(!restoreStack.isEmpty()){
	    		ModeSettings settings = restoreStack.get(restoreStack.size() - 1);
	    		modeName = settings.getName();
	    	}
    	}
    	
    	return modeName;
    }

	/**
	 * Any change in the predefined storage reloads both maps, which also drops customized modes
	 * whose names are no longer predefined.
	 */
	@Override
	public void onChanged(Storage storage, String key) {
		DebugLog.debug("ModeManager", "onStorageChanged");
		loadModes();
	}
	
    /**
     * Adding the same listener twice keeps a single entry.
     */
    public void addChangeListener(ModeChangeListener listener){
        synchronized(changeListeners){
            if (!changeListeners.contains(listener)){
                changeListeners.add(listener);
            }
        }
    }
    
    public void removeChangeListener(ModeChangeListener listener){
        synchronized(changeListeners){
            changeListeners.remove(listener);
        }
    }
    
    /**
     * Copies the list under its monitor and calls the listeners outside it, so a listener may add
     * or remove listeners during its callback without a ConcurrentModificationException and
     * without blocking other registrations.
     */
    private void notifyChangeListeners(int operation, ModeSettings mode, ModeSettings currentMode){
    	List<ModeChangeListener> temps = new ArrayList<ModeChangeListener>();
        synchronized(changeListeners){
            temps = new ArrayList<ModeChangeListener>(changeListeners);
        }
        
        if(!temps.isEmpty()){
            for(ModeChangeListener listener : temps){
                listener.onModeChanged(operation, mode, currentMode);
            }
        }
    }
    
    public void addStateListener(ModeStateListener listener){
    	synchronized(stateListeners){
    		if (!stateListeners.contains(listener)){
    			stateListeners.add(listener);
    		}
    	}
    }
    
    public void removeStateListener(ModeStateListener listener){
    	synchronized(stateListeners){
    		stateListeners.remove(listener);
    	}
    }
    
    /**
     * Uses the same copy-then-call pattern as notifyChangeListeners.
     */
    private void notifyStateListeners(int state){
    	List<ModeStateListener> temps = new ArrayList<ModeStateListener>();
    	synchronized(stateListeners){
    		temps = new ArrayList<ModeStateListener>(stateListeners);
    	}
    	
    	if(!temps.isEmpty()){
    		for(ModeStateListener listener : temps){
    			listener.onModeStateChanged(state);
    		}
    	}
    }
}
