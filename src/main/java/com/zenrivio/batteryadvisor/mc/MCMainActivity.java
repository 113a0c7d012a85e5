/*
 * Hosts the memory clean-up screen by placing a MainMcFragment in the activity's container and
 * giving the action bar a home button. On recreation it looks the fragment up by tag and reuses it
 * instead of adding a second copy, and in both cases it keeps the fragment's instance across
 * configuration changes. The home button opens PSMainActivity and closes this screen. Each resume
 * sets the title and reports the launching intent to BatteryNotifier and
 * RetentionNotificationManager, which may record that a notification brought the user here.
 */
package com.zenrivio.batteryadvisor.mc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.alerts.triggers.RetentionNotificationManager;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;
import com.zenrivio.widget.TextView;

public class MCMainActivity  extends BaseActivity  {

    private final String logTag = "MCMainActivity";

    private TextView titleView;
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mc_main);
        // Clears the window background so nothing is drawn beneath the layout's own views.
        getWindow().setBackgroundDrawable(null);
        mContext = getApplicationContext();
        titleView = (TextView) findViewById(R.id.actionbar_title);

        FragmentManagerWrapper fm = supportFragmentManagerWrapper();
        FragmentTransactionWrapper ft = fm.beginTransaction();
        Fragment moldFF = null;
        // The log tag doubles as the fragment tag, so after recreation the fragment restored by
        // the manager is found here under the same tag.
        FragmentHolder holder = fm.findFragmentByTag(logTag);
        if (holder != null) {
            moldFF = (Fragment) holder.getWrapped();
        }

        if (moldFF == null) {
            moldFF = new MainMcFragment();
            ft.add(R.id.mcmainactivitycontainer, moldFF, logTag);
            // A retained fragment survives rotation as the same instance, so its state is not
            // rebuilt.
            moldFF.setRetainInstance(true);

        } else {
            moldFF.setRetainInstance(true);
        }

        DebugLog.debug(logTag," onCreate");
        // When the fragment was reused the transaction is empty; allowing state loss lets the
        // commit go through even if state has already been saved.
        ft.commitAllowingStateLoss();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set the layout, so the action bar home view exists when it is
        // looked up.
        setupHomeButton();
    }

    private void setupHomeButton() {
        View bPS = findViewById(R.id.actionbar_home);
        bPS.setEnabled(true);
        bPS.setClickable(true);
        bPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MCMainActivity.this.getApplicationContext(),
                        PSMainActivity.class));
                // Finishing keeps this screen off the back stack, so Back from PSMainActivity does
                // not return here.
                MCMainActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        DebugLog.debug(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        DebugLog.debug(logTag," onResume");
        super.onResume();

        if (titleView != null) {
            titleView.setText(mContext.getString(R.string.actionbar_title_memory_clean_up));
        }

        // Notifier id 1 is handled here: once its threshold is reached it is marked noticed and an
        // update is requested.
        if (BatteryNotifier.getInstance(this).isThresholdReached(1)) {
            BatteryNotifier.getInstance(this).setNoticedFlag(1, true);
            BatteryNotifier.getInstance(this).requestUpdate(this);
        }
        // getIntent returns the intent that started the activity, so both calls see that same
        // intent on every resume, not only the first.
        BatteryNotifier.getInstance(this).reportNotificationClick(getIntent(), 1);
        RetentionNotificationManager.getInstance(this).onNotificationClicked(getIntent());
    }
}
