package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for FirebaseAnalytics (shipped obfuscated as "a"): logEvent only logs. */
public class a {
    private static a instance;

    /** getInstance */
    public static synchronized a a(Context context) {
        if (instance == null) instance = new a();
        return instance;
    }

    /** logEvent */
    public void a(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}
