// Stand-in for com.facebook.FacebookSdk of the Facebook Android SDK (facebook-core), which is not
// served: initialization does nothing, with only the member the app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
