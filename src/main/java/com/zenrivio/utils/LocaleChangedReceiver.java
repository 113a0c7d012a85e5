/*
 * Forwards each postponed broadcast intent to the LocaleChangeNotifier instance for the context
 * through notifyLocaleChanged.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.framework.PostponableReceiver;

public final class LocaleChangedReceiver extends PostponableReceiver {
    @Override
    protected void onPostponedReceive(Context context, Intent intent) {
        LocaleChangeNotifier.getInstance(context).notifyLocaleChanged(intent);
    }
}
