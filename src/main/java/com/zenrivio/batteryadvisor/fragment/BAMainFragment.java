/*
 * Drives the battery optimizer main page from events sent by a BatteryHogAppsFragment child and a
 * BatteryStatusFragment child, registered as listeners when each child is added. Each callback
 * updates boolean state and posts updateRunnable to the UI thread only on a first report or a real
 * change. refreshViews waits until the hog-apps, sensors and charging reports have each arrived at
 * least once, then shows the health tip only when there are no hog apps, no charging and no
 * optimizable sensors. It always shows the hog apps card and sets that card's view-all button from
 * the extended and sensorsOptimizable flags.
 */
package com.zenrivio.batteryadvisor.fragment;

import com.zenrivio.batteryoptimizer.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.SubPaneFragment;

import java.util.HashMap;

public final class BAMainFragment extends SubPaneFragment
implements BatteryHogAppsFragment.HogAppsListener, BatteryStatusFragment.StatusListener{
    
    /**
     * Changed only by onShareResult; once true, refreshViews puts the hog card's button into its
     * extend-more form.
     */
    private boolean extended = false;      // State of BatteryAdvisor feature
    private boolean charging = false;      // Determines if device is charging
    private boolean haveHogApp = false;
    private boolean sensorsOptimizable = false;
    /**
     * The three finished flags gate refreshViews; each becomes true on its first report and
     * nothing here sets it back to false.
     */
    private boolean sensorsCheckFinished = false;
    private boolean hogAppsCheckFinished = false;   
    private boolean chargingCheckFinished = false;  
        
    private View healthTipContainer;
    private View hogAppsContainer;
    private ScrollView scroller;
    /**
     * Set in onFragmentAdded only; refreshViews dereferences it, so the hog apps child must have
     * been attached first.
     */
    private BatteryHogAppsFragment hogAppsFragment;
    
    public BAMainFragment() {
        super();
    }
    
    @Override
    protected void onInitialize(Context ctx) {
        super.onInitialize(ctx);
        
        // Title and feature name come from the same string resource.
        title = ctx.getString(R.string.feature_bo);
        featureName = ctx.getString(R.string.feature_bo);
        layoutResId = R.layout.ba_main;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        TextView titleView = (TextView) view.findViewById(R.id.pageTitle);
        titleView.setText(R.string.bo_page_title);
        
        TextView summaryView = (TextView) view.findViewById(R.id.pageSummary);
        summaryView.setVisibility(View.VISIBLE);
        summaryView.setText(R.string.bo_page_summary);
        
        healthTipContainer = view.findViewById(R.id.battery_health_tip_container);
        hogAppsContainer = view.findViewById(R.id.battery_hog_apps_container);
        scroller = (ScrollView)view.findViewById(R.id.scroller);
    }
    
    /**
     * Identifies the child by the type of its wrapped object; null holders and other types are
     * ignored.
     */
    @Override
    protected void onFragmentAdded(FragmentHolder holder) {
        super.onFragmentAdded(holder);
        
        if(holder != null){
            Object obj = holder.getWrapped();
            
            if( obj instanceof BatteryHogAppsFragment ){
                hogAppsFragment = (BatteryHogAppsFragment)obj;
                hogAppsFragment.setListener(this);
            }else if(obj instanceof BatteryStatusFragment){
                ((BatteryStatusFragment)obj).setListener(this);
            }
        }
    }
    
    /**
     * Any charging-time report counts as charging; neither argument is read. Example: the first
     * call with charging false flips both chargingCheckFinished and charging but posts one
     * refresh; a second call changes nothing and posts none.
     */
    @Override
    public void onChargingTimeChanged(long nChargingTime, int status) {
        boolean needsUiRefresh = false;
        Activity activity = getActivity();
        
        if(activity != null) {
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "mIsCharging = " + charging + " new Ischarging = true");
            }
            
            if (!chargingCheckFinished) {
                chargingCheckFinished = true;
                needsUiRefresh = true;
            }
            
            chargingCheckFinished = true;
            
            if (!charging) {
                charging = true;
                needsUiRefresh = true;
            }
            if (needsUiRefresh) {
                activity.runOnUiThread(updateRunnable);
            }
        }
    }
    
    /**
     * Handled exactly like a charging-time report: it marks the charging check finished and
     * charging true.
     */
    @Override
    public void onBatteryReset() {
        boolean needsUiRefresh = false;
        Activity activity = getActivity();
        
        if(activity != null) {
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "mIsCharging = " + charging + " new Ischarging = true");
            }
            
            if (!chargingCheckFinished) {
                chargingCheckFinished = true;
                needsUiRefresh = true;
            }
            
            chargingCheckFinished = true;
            
            if (!charging) {
                charging = true;
                needsUiRefresh = true;
            }
            if (needsUiRefresh) {
                activity.runOnUiThread(updateRunnable);
            }
        }
    }

    /**
     * Marks the device as not charging; a refresh is posted on the first report or when charging
     * was true.
     */
    @Override
    public void onDischargingTimeChanged(long nChargingTime, int status) {
        boolean needsUiRefresh = false;
        Activity activity = getActivity();
        
        if(activity != null) {
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "mIsCharging = " + charging + " new Ischarging = false");
            }
            
            if (!chargingCheckFinished) {
                chargingCheckFinished = true;
                needsUiRefresh = true;
            }
            
            if (charging) {
                charging = false;
                needsUiRefresh = true;
            }
            if (needsUiRefresh) {
                activity.runOnUiThread(updateRunnable);
            }
        }
    }
    
    @Override
    public void onShareResult(final boolean isExtended, final boolean partialExtend,
            final HashMap<String, Object> data, 
            final String lastState,
            final long lastChangeTime) {
        Activity activity = getActivity();
        
        if(activity != null) {
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "mExtended = " + extended + " new mExtended = " + isExtended);
                DebugLog.debug("BAMainFragment", "partialExtend = " + partialExtend);
            }
            
            // Refreshes when the extension state flips or whenever the result is not partial.
            // Example: extended false, then isExtended true with partialExtend true refreshes and
            // keeps sensorsOptimizable; the same report again does nothing; a non-partial true
            // report clears sensorsOptimizable and refreshes.
            if (extended != isExtended || !partialExtend) {
                if (isExtended && !partialExtend) {
                    // a full extension resets the sensors-optimizable state
                    sensorsOptimizable = false;
                }
                extended = isExtended;
                
                activity.runOnUiThread(updateRunnable);
            }
        }
    }
    
    /**
     * Besides tracking optimizability, the first call completes the sensors check that
     * refreshViews waits for.
     */
    @Override
    public void onExtendStateChanged(boolean isSensorsOptimizable) {
        boolean needsUiRefresh = false;
        Activity activity = getActivity();
        
        if(activity != null) {
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "mIsSensorsOptimizable = " + sensorsOptimizable + " new mIsSensorsOptimizable = " + isSensorsOptimizable);
            }
            
            if (!sensorsCheckFinished) {
                sensorsCheckFinished = true;
                needsUiRefresh = true;
            }
            
            if (sensorsOptimizable !=  isSensorsOptimizable) {
                sensorsOptimizable = isSensorsOptimizable;
                needsUiRefresh = true;
            }
            
            if (needsUiRefresh) {
                activity.runOnUiThread(updateRunnable);
            }
        }
    }
    
    /**
     * The first call completes the hog-apps check; later calls refresh only when presence flips.
     */
    @Override
    public void onHogAppsPresence(boolean bHogApps) {
        boolean needsUiRefresh = false;
        Activity activity = getActivity();
        
        if(activity != null) {
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "mHaveHogApp = " + haveHogApp + " new mHaveHogApp = " + bHogApps);
            }
            
            if (!hogAppsCheckFinished) {
                hogAppsCheckFinished = true;
                needsUiRefresh = true;
            }
            
            if (haveHogApp != bHogApps) {
                haveHogApp = bHogApps;
                needsUiRefresh = true;
            }
            if (needsUiRefresh) {
                activity.runOnUiThread(updateRunnable);
            }
        }
    }
    
    @Override
    public void onExpandChanged(boolean scrollToEnd) {
        if(scrollToEnd && scroller != null){
            // Posted to the scroller's queue so the scroll runs after the current work, letting it
            // reach the bottom of the expanded content; the activity check skips it if the
            // fragment detached meanwhile.
            scroller.post(new Runnable() {            
                @Override
                public void run() {
                    if(getActivity() != null){
                        scroller.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            });
        }
    }
    
    public void refreshViews() {
        final Activity activity = getActivity();
        
        if(activity != null){
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "mHogAppsCheckFinished = " + hogAppsCheckFinished + 
                        " mSensorsCheckFinished = " + sensorsCheckFinished + 
                        " mChargingCheckFinished = " + chargingCheckFinished);
            }
            
            // Until all three first reports arrive the page keeps its inflated visibility, so no
            // card flickers from partial state.
            if (!hogAppsCheckFinished || !sensorsCheckFinished || !chargingCheckFinished) {
                return;
            }
            
            boolean bShowHealthTips = true;
            
            // Example: charging true with no hog apps and no optimizable sensors still hides the
            // tip; only all three false shows it.
            if (haveHogApp || charging || sensorsOptimizable) {
                bShowHealthTips = false;
            }
    
            healthTipContainer.setVisibility(bShowHealthTips ? View.VISIBLE : View.GONE);
            
            hogAppsContainer.setVisibility(View.VISIBLE);
            
            // If sensors can be optimized and not extended, the hog card keeps its plain "view all"
            // button; once extended it offers to extend more.
            if (sensorsOptimizable && !extended) {
                hogAppsFragment.updateViewAllButton(false);
            }
            
            // When both flags are false the button is left in whatever state it had.
            if(extended){
                hogAppsFragment.updateViewAllButton(true);
            }
            
            if (DebugLog.isLoggable("BAMainFragment", Log.DEBUG)) {
                DebugLog.debug("BAMainFragment", "showHealthTip = " + bShowHealthTips + 
                        " showHogApps = " + true +
                        " mExtended = " + extended);
            }
        }
    }
    
    /**
     * Handed to runOnUiThread by every state callback so refreshViews always touches views on the
     * UI thread.
     */
    private Runnable updateRunnable = new Runnable(){
        @Override
        public void run() {
            refreshViews();
        }
    };
}
