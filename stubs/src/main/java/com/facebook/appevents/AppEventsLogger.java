// Stand-in for com.facebook.appevents.AppEventsLogger of the Facebook Android SDK (facebook-core),
// which is not served: app activation is logged nowhere, with only the member the app calls.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
    }
}
