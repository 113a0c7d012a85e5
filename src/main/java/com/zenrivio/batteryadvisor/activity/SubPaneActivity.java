/*
 * Hosts the data-manager screen in a single pane and sets up the action bar around it. On
 * creation, only an intent with the dmmain action puts the main data-manager fragment into the
 * pane; that path also marks threshold 5 as noticed when it is reached and reports the click to
 * the battery notifier and the retention manager. After creation, the overflow button is shown.
 * The home view walks back through the fragment back stack before it falls back to the status main
 * screen. Stopping an app from the data manager sends an analytics event with its label, version
 * code and package.
 */
package com.zenrivio.batteryadvisor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.alerts.triggers.RetentionNotificationManager;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.data.manager.activity.DataManagerActivity;
import com.zenrivio.data.manager.fragments.AppInfoHelper;
import com.zenrivio.data.manager.fragments.DMMainFragment;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.fragment.FragmentManagerWrapper;

/**
 * Activity hosting the data manager main view
 */
public class SubPaneActivity extends DataManagerActivity 
{
    private Context appContext;
    private boolean fromNotification = false;
    
    @Override
    protected void onCreate(Bundle state) 
    {
        super.onCreate(state);
        setContentView(R.layout.subpane);
        
        appContext = getApplicationContext();
        
        Intent intent = getIntent();
        String action = intent.getAction();
        // With no action, or any action other than dmmain, no fragment is started and the pane
        // stays empty.
        if (!TextUtils.isEmpty(action)) 
        {
            // The Intent to start the Data Manager main-view
            if (action.equals("com.zenrivio.batteryadvisor.action.dmmain")) 
            {
                DataManagerUtils.startFragment(this, DMMainFragment.class.getCanonicalName(), R.id.subPane, "dmmainfragment", null, null);
                // The extra defaults to false, so only intents that set it mark this screen as
                // opened from a notification.
                Boolean flag = intent.getBooleanExtra("extra_notification", false);
                if (flag)
                {
                    fromNotification = true;
                }
                // Threshold 5 is marked noticed and an update is requested only when it is
                // reached. The click report below runs in either case.
                if (BatteryNotifier.getInstance(this).isThresholdReached(5))
                {
                    BatteryNotifier.getInstance(this).setNoticedFlag(5, true);
                    BatteryNotifier.getInstance(this).requestUpdate(this);
                }
                BatteryNotifier.getInstance(this).reportNotificationClick(this.getIntent(), 5);
                //Report the click of the notification
                RetentionNotificationManager.getInstance(this).onNotificationClicked(getIntent());
                return;
            }
        }
    }
    
    /**
     * On post create hook to allow immediate ui initialization
     * 
     * @param        state
     */
    @Override
    protected void onPostCreate(Bundle state) 
    {
        super.onPostCreate(state);
        // Both helpers look up action-bar views by id, which needs the layout set in onCreate.
        showOverflowButton();
        setupHomeButton();
    }
    
    /**
     * Makes the action bar home button go back, or return to the main screen
     * when there is nothing to go back to
     */
    private void setupHomeButton() 
    {
        View home = findViewById(R.id.actionbar_home);
        home.setEnabled(true);
        home.setClickable(true);
        
        home.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) 
            {
                // Each click pops one fragment. Only when the back stack is empty does it open the
                // status main screen and finish this activity.
                if(supportFragmentManagerWrapper().getBackStackEntryCount() > 0)
                {
                    supportFragmentManagerWrapper().popBackStack();        
                }
                else
                {
                    Intent intent = new Intent(getApplicationContext(), PSMainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Called during onPostCreate. Shows the overflow button of the actionbar
     */
    private void showOverflowButton() 
    {
        View overflowView = findViewById(R.id.actionbar_overflow);
        overflowView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
        boolean result = true;
        int id = item.getItemId();
        
        // Unlike the home view's handler, this pops only when more than one entry is on the back
        // stack. It returns true even when nothing is popped, so the home item is always consumed
        // here.
        if (android.R.id.home == id)
        {
            FragmentManagerWrapper fm = supportFragmentManagerWrapper();
            if(fm.getBackStackEntryCount()>1)
            {
                fm.popBackStackImmediateById(1, 1);
            }
        }
        else
        {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The title is set again on every resume, not only once in onCreate.
        setTitle(getString(R.string.dm_actionbar_title));
    }
    
    @Override
    public void onComplete()
    {
    }
    
    // Sends a GA event with the app's label and version code
    @Override
    public void onAppStopped(boolean fromDetail, String packageName) 
    {
        // Both values are looked up through the application context stored in onCreate. The
        // version code is turned into a string before it is sent.
        String preName = AppInfoHelper.getAppLabel(appContext, packageName);
        String versionCode = String.valueOf(AppInfoHelper.getVersionCode(appContext, packageName));
        
        if (fromDetail)
        {
            // Event id 6 is a stop from the app's detail page, 5 a stop from the main list.
            AnalyticsEvents.sendDataEvent(appContext, 6, null, preName, versionCode, packageName);
        }
        else
        {
            AnalyticsEvents.sendDataEvent(appContext, 5, null, preName, versionCode, packageName);
        }
    }
}
