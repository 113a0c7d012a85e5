/*
 * Ties automatic mode selection to battery events. A single instance owns the ModeManager and the
 * rule engine trigger, and it turns the auto rules on or off as one switch. It reports which mode
 * the rules currently pick by walking the rules of a type in order. On each battery update it
 * reverts any manual-mode changes once the device is plugged in and charged past the auto-extend
 * threshold. It then asks the diagnostic reporter for dumps and submits a report as a
 * ReportingTask.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.util.Log;

import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.diagnostic.ReportingTask;
import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.BatteryStatusManager;

import java.util.List;

public class OptimizationManager extends ReportingTask implements BatteryMonitor.BatteryListener {
    private final static String TAG = "OptimizationManager";
    private Context appContext = null;
    private RuleEngine modeTrigger = null;
    private ModeManager modeManager = null;
    private EngineTrigger engineTrigger = null;
    private boolean autoModeEnabled = false;
    private Object lock = new Object();
    
    private static volatile OptimizationManager instance = null;
    
    /**
     * ModeManager.init runs here, so the mode maps and restore stack exist before the instance is
     * published; the battery listener is registered last.
     */
    private OptimizationManager(Context context){
    	this.appContext = context.getApplicationContext();
    	modeTrigger = new RuleEngine(appContext);
    	modeManager = new ModeManager(appContext);
    	modeManager.init();
    	
    	RuleManager ruleManager = RuleManager.getInstance(appContext);
    	ruleManager.addFactory(new ModeItemFactory());
    	ruleManager.ensureLoaded();
    	
    	engineTrigger = new EngineTrigger(appContext, modeTrigger);
    	BatteryStatusManager.getInstance(appContext).addListener(this);
    }
    
    public static OptimizationManager getInstance(Context context){
    	// Double-checked creation with volatile on instance; later calls ignore the context
    	// argument.
    	if(instance == null){
    		synchronized(OptimizationManager.class){
    			if(instance == null){
    				instance = new OptimizationManager(context);
    			}
    		}
    	}
    	return instance;
    }
    
    /**
     * The flag, checked under lock, means repeated calls register the trigger and enable the rules
     * only once.
     */
    public void enableAutoMode(){
    	synchronized(lock){
    		if(!autoModeEnabled){
    			
    			DebugLog.debug(TAG, "enableAutoMode");
    			
    			engineTrigger.register();
    			
    			RuleManager ruleManager = RuleManager.getInstance(appContext);
    			ruleManager.enableRules(ruleManager.getRulesByType("auto"));
    			
    			autoModeEnabled = true;
    		}
    	}
   }
   
    public ModeManager getModeManager(){
    	return modeManager;
    }
   
    /**
     * Besides undoing enableAutoMode, clears the restore stack, so snapshots from automatic
     * switches are discarded without their prior values being written back.
     */
    public void disableAutoMode(){
    	synchronized(lock){
    		if(autoModeEnabled){
    			
    			DebugLog.debug(TAG, "disableAutoMode");
    			
   				RuleManager ruleManager = RuleManager.getInstance(appContext);
   				ruleManager.disableRules(ruleManager.getRulesByType("auto"));
   				modeManager.clearRestoreStack();
   
   				engineTrigger.unregister();
   				autoModeEnabled = false;
    		}
    	}
    }

    /**
     * Takes the first rule of the type, in the order getRulesByType returns them, whose condition
     * matches and whose action names a mode present in the ModeManager. Rules with a null
     * condition or action, a non-matching condition, or an unknown mode are passed over. Returns
     * null when no rule qualifies.
     */
    public ModeSettings getCurrentMode(String type){
    	RuleManager ruleMgr = RuleManager.getInstance(appContext);
 		ModeManager modeMgr = OptimizationManager.getInstance(appContext).getModeManager();
           
        List<ModeEntry> rules = ruleMgr.getRulesByType(type);
        ModeSettings currentMode = null;
        for (ModeEntry rule: rules) {
            if (rule == null) {
                continue;
            }
            ModeCondition condition = rule.getCondition();
            if (condition == null) {
                continue;
            }
            boolean matches = condition.matches(appContext);
            if (!matches) {
                continue;
            }
            
            ModeAction action = rule.getAction();
            if (action == null) {
            	continue;
            }
            if (!(action instanceof ModeAction)){
            	return currentMode;
            }
            String modeName = action.getMode();
            currentMode = modeMgr.getMode(modeName);
            if (currentMode != null) {
                return currentMode;
            }                
            
        }
        currentMode = null;
        return currentMode;
    }
    
    /**
     * Never returns null: the result is a mode named custom holding only those settings of the
     * current mode whose toggle is supported and reports it can take the value. A setting whose
     * lookup or check throws is skipped silently, and when there is no current mode the result is
     * empty.
     */
    public ModeSettings getCurrentModeWithItems(String type){
    	ModeSettings currentMode = getCurrentMode(type);
     	ModeSettings temp = new ModeSettings("custom");
    	
        if(DebugLog.isLoggable(TAG, Log.DEBUG)){
        	if(currentMode != null)
        		DebugLog.debug(TAG, "currentMode is " + currentMode.getName());
        	else
        		DebugLog.debug(TAG, "currentMode is " + currentMode);
        }
        
    	if (currentMode != null) {
	    	List<Setting> settings = currentMode.getSettings();
	        DeviceManager dmgr = DeviceManager.getInstance(appContext);
	    	for(Setting s : settings)
	    	{
	            if(DebugLog.isLoggable(TAG, Log.DEBUG)){
	            	DebugLog.debug(TAG, "the item is " + s.key + ", " + s.value + "," +s.persistent);
	            }
	    		try{
					if(dmgr.findToggle(s.key).isSupported()){
						boolean r = dmgr.findToggle(s.key).canSetState(s.value);
						if(r){
							temp.addSetting(s);
						}
					}
				}catch(Exception e){
				}
	    	}
    	}
    	
    	return temp;
    }
    
    /**
     * True when getCurrentModeWithItems yields at least one setting.
     */
    public boolean hasItems(String type){
    	boolean has = false;
     	
    	ModeSettings temp = OptimizationManager.getInstance(appContext).getCurrentModeWithItems(type);
    	if(temp != null){
    		List<Setting> list = temp.getSettings();
    		if(list != null && list.size() > 0)
    			has = true;
    	}
    	
    	return has;
    }

	/**
	 * Reads the latest status from BatteryStatusManager instead of receiving it, then takes the
	 * same steps as onBatteryInfo.
	 */
	@Override
	public void onBatteryChanged() {
		Context context = appContext.getApplicationContext();
		BatteryMonitor.BatteryInfo2 status = BatteryStatusManager.getInstance(context).getBatteryInfo();
		int level = status.level;
		int plug = status.pluggedState;
		
		// Plugged states 1, 2 or 3 with a level at or above the threshold undo the manual changes.
		// With a threshold of 80, level 85 on state 2 reverts, while level 70 does not.
		// revertManualMode does nothing when no manual record exists.
		if((1 == plug || 2 == plug || 3 == plug) && level >= BaConfig.getAutoExtendThreshold(appContext)){
			modeManager.revertManualMode();
		}
		
		refreshBatteryState();
		submitReport(appContext);
	}

	@Override
	public void onBatteryInfo(BatteryMonitor.BatteryInfo2 status) {
		int level = status.level;
		int plug = status.pluggedState;
		if((1 == plug || 2 == plug || 3 == plug) && level >= BaConfig.getAutoExtendThreshold(appContext)){
			modeManager.revertManualMode();
		}
		
		refreshBatteryState();
		submitReport(appContext);
	}

	/**
	 * A report is wanted when any one of the three reporter flags is set.
	 */
	@Override
	public boolean isReportNeeded() {
		DiagnosticReporter reporter = DiagnosticReporter.getInstance(appContext);
		return reporter.isAbnormalState() || reporter.isLowMemory() || reporter.isDeviceSupported();
	}

	/**
	 * Abnormal state takes precedence over low memory; when only the device-supported flag is set,
	 * the data is an empty string.
	 */
	@Override
	public String getReportData() {
		DiagnosticReporter reporter = DiagnosticReporter.getInstance(appContext);
		if(reporter.isAbnormalState()){
			return "overh";
		}else if(reporter.isLowMemory()){
			return "lowm";
		}else{
			return "";
		}
	}
	
	/**
	 * Dumps are requested only while the reporter exists and is enabled.
	 */
	private void refreshBatteryState(){
		DiagnosticReporter reporter = DiagnosticReporter.getInstance(appContext);
		if(reporter != null && reporter.isEnabled()){
			reporter.requestCpuDump();
			reporter.requestMemoryDump();
		}
	}
}
