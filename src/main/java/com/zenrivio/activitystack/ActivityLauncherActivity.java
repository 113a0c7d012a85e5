/*
 * Acts as a trampoline: it starts the Intent carried inside its own launch Intent and then
 * finishes at once. ActivityStackImpl uses it when a target must be started in a new task.
 */
package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

public class ActivityLauncherActivity extends Activity {
    /**
     * Wraps the target Intent as a parcelable extra, which onCreate reads back under the same key.
     */
    static final Intent createLaunchIntent(Context context, Intent activityIntent) {
        Intent intent = new Intent(context, ActivityLauncherActivity.class);
        intent.putExtra("ala:pack_intent", activityIntent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (DebugLog.isLoggable("ActivityLauncherActivity", Log.DEBUG))
            DebugLog.debug("ActivityLauncherActivity", "onCreate(" + intent.toString() + ")");

        // With no wrapped Intent nothing is started. A failed start is logged, and the activity
        // finishes in every case.
        intent = (Intent) intent.getParcelableExtra("ala:pack_intent");
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                DebugLog.warnThrowable("ActivityLauncherActivity", "onCreate()", e);
            }
        }

        finish();
    }
}
