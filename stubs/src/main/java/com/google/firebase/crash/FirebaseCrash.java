package com.google.firebase.crash;

import android.util.Log;

/** Stand-in for Firebase Crash Reporting: report() only logs the throwable. */
public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.w("FirebaseCrash", "report", throwable);
    }
}
