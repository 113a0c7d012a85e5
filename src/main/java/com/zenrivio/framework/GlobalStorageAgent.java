package com.zenrivio.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * MFL内部使用。 提供全局配置的存取方案
 */
public class GlobalStorageAgent implements StorageItemProvider {
    private final Context context;

    /**
     * @param context Context instance
     * @param attrs AttributeSet
     */
    public GlobalStorageAgent(Context context, AttributeSet attrs) {
        // The application context is kept so the agent cannot hold an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<StorageItem> getItems() {
        // The two global items share this one preferences file and differ only by their item
        // name.
        SharedPreferences sp = context.getSharedPreferences("pref.global",
                Context.MODE_PRIVATE);

        List<StorageItem> list = new ArrayList<StorageItem>(3);
        list.add(new SharedPrefsStorage(context, "global.network", sp));
        list.add(new SharedPrefsStorage(context, "global.misc", sp));
        // UserInfo's persisted values
        list.add(new SharedPrefsStorage(context, "provider.user",
                context.getSharedPreferences("provider.user", Context.MODE_PRIVATE)));
        return list;
    }
}
