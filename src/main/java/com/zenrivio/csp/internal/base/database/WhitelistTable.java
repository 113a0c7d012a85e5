package com.zenrivio.csp.internal.base.database;

import android.content.Context;

import com.zenrivio.csp.internal.base.discovery.AppIdStore;

/** Whether an app id is enabled for the CSP: tb_appid holds it with a state other than "0". */
public final class WhitelistTable {

    private WhitelistTable() {
    }

    public static boolean isWhitelisted(Context context, String appId) {
        return appId != null && !"0".equals(new AppIdStore(context).getState(appId));
    }
}
