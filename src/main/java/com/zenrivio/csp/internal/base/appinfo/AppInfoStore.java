package com.zenrivio.csp.internal.base.appinfo;

import android.content.Context;

import com.zenrivio.csp.internal.base.enrollment.upload.AppDataStore;

import java.util.HashMap;

/** Whether app-specific data is saved in the SDK under a key (tb_appData). */
public class AppInfoStore {

    private final Context context;

    public AppInfoStore(Context context) {
        this.context = context;
    }

    public boolean isStored(String appInfoKey) {
        HashMap<String, String> data = new AppDataStore(context).getAppData();
        return appInfoKey != null && data != null && data.containsKey(appInfoKey);
    }
}
